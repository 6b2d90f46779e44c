/*
 * A TextView that renders script text as HTML. setExText rewrites escape tags with
 * ExUtils.convertTag, parses the result with Html.fromHtml, and resolves each img tag through
 * exGetter. The getter looks up the src value as a drawable resource name in the app package and
 * draws it at 125 percent size.
 */
package net.torrario.avg.aqua_gp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class ExTextView extends TextView {
	private Context context;
	
	public ExTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	public ExTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public ExTextView(Context context) {
		super(context);
		this.context = context;
	}
	
	public void setExText(String str) {
		setText(Html.fromHtml(ExUtils.convertTag(str), exGetter, null));
	}
	
	private Html.ImageGetter exGetter = new Html.ImageGetter()
	{
		@Override
		public Drawable getDrawable(String str)
		{
			int resid = getResources().getIdentifier(str, "drawable", context.getPackageName());
			Drawable drawable = getResources().getDrawable(resid);
			// adjust size of image
			drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()*1.25), (int)(drawable.getIntrinsicHeight()*1.25));
			return drawable;
		}
	};
}
