/*
 * Shows a slide-down log overlay listing past messages, where an entry with a voice can be tapped
 * to replay its voice files in order. The root layout holds a list and a close-button bar, and is
 * attached to the parent FrameLayout only between show() and the end of the hide animation. tick()
 * drives the opening: show() sets PhaseShow, then two ticks later show1() starts the slide, and
 * the slide's end sets PhaseTick. hide() slides the panel up, and its end removes the view, clears
 * TKey and returns to PhaseNone. In PhaseTick, tick() also plays the queued voices one at a time.
 */
package net.torrario.avg.aqua_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * ログウィンドウ
 */
public class TLog
{
	/**
	 * Base size; the constructor scales it by magnification * 1.5 / density.
	 */
	private static final int LogFontSize = 12;
	private static final int LogFontColor = 0xFFE0E0E0;
	private static final int LogBackgroundColor = 0xC0000000;


	/**
	 * PhaseShowWait and PhaseHideWait have no case in tick(), so tick() keeps returning true until
	 * the animation listeners move the phase on.
	 */
	private static final int PhaseNone     = 0;
	private static final int PhaseShow     = 1;
	private static final int PhaseShow1    = 2;
	private static final int PhaseShowWait = 3;
	private static final int PhaseTick     = 4;
	private static final int PhaseHideWait = 5;


	/**
	 * ログ情報
	 */
	public class Log
	{
		/**
		 * addplusItem appends to this field directly on the last entry.
		 */
		private String message; // テキストメッセージ
		/**
		 * Holds one or more voice file names joined by a backquote; null or empty means the row
		 * shows no speaker icon and cannot be clicked.
		 */
		private String voice; // ボイスファイル

		public Log(String msg, String vce)
		{
			message = msg;
			voice = vce;
		}

		public String getMessage()
		{
			return message;
		}

		/**
		 * @return String
		 */
		public String getVoice()
		{
			return voice;
		}
	}


	/**
	 * 子Viewの親へのパディング
	 */
	private int padding;
	private float fontsize;

	//ベースコンテナ
	private LinearLayout layout;

	// リスト
	private ListView listView;
	private ListLogAdapter listLogAdapter;
	private Button button;

	private Context context;
	private FrameLayout frameLayout;

	/**
	 * Read by the adapter's isEnabled, so rows accept clicks only in PhaseTick.
	 */
	private int phase;
	/**
	 * True while a slide animation runs; the close button is ignored then, so hide() is not
	 * restarted mid-slide.
	 */
	private boolean isAnime;
	/**
	 * Set true in show() and false only when the hide animation ends, so it stays true for the
	 * whole slide-out.
	 */
	private boolean visible;

	/**
	 * Position of the next voice in voiceList still to be played; tick() advances it.
	 */
	private int voiceListIndex;
	/**
	 * Voice files of the last clicked row; show() resets it to null so an old queue is not
	 * resumed.
	 */
	private String[] voiceList;

	/**
	 * Fires only for rows that isEnabled allows, that is in PhaseTick with a non-empty voice.
	 */
	private final AdapterView.OnItemClickListener logOnItemClickListener = new AdapterView.OnItemClickListener()
	{ // ログ選択時にボイスを順に再生する
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Log log = (Log) ((ListView) parent).getItemAtPosition(position);
			log.getMessage();
			String vce = log.getVoice();
			voiceListIndex = 0;
			if (vce != null)
			{
				// For example, "a`b" splits into ["a","b"]: "a" plays now with the index moving to
				// 1, and tick() plays "b" once no voice is playing.
				voiceList = vce.split("`");
				if (voiceList.length > 0)
				{
					playVoice(voiceList[voiceListIndex++]);
				}
			}
		}
	};

	/**
	 * コンストラクタ
	 *
	 * @param context    Context
	 * @param parent     FrameLayout
	 * @param sys        TScreenStatus
	 */
	public TLog(Context context, FrameLayout parent, TScreenStatus sys)
	{
		this.context = context;
		frameLayout = parent;
		fontsize = LogFontSize;
		padding = 8;
		// The int cast truncates; for example, magnification 1 and density 1.5 give 12 * 1 * 1.5 /
		// 1.5 = 12, and padding works out to 8.
		fontsize = (int) (LogFontSize * sys.magnification * 1.5f / sys.density);
		padding = (int) (8 * sys.magnification * 1.5f / sys.density);
		// Height of the close bar in pixels: 48, or density * 32 at density 2 or more (3.0 gives
		// 96); the list gets the surface height minus this.
		int height = 48;
		if (TCanvas.getPixelDensity(context) >= 2f)
		{
			height = (int) (TCanvas.getPixelDensity(context) * 32);
		}

		layout = new LinearLayout(context);
		/* 大きさを設定 */
		ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(sys.surfaceWidth, sys.surfaceHeight, Gravity.LEFT
				| Gravity.TOP);
		((FrameLayout.LayoutParams) lp).leftMargin = sys.left;
		((FrameLayout.LayoutParams) lp).topMargin = sys.top;
		// Covers the drawing surface exactly, offset by the surface's left and top margins.
		layout.setLayoutParams(lp);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(LogBackgroundColor); // 背景色
		// Draws a gray rectangle behind a row only while it is pressed.
		StateListDrawable stld = new StateListDrawable(); // リストをクリックした時の動作
		GradientDrawable shapedf = new GradientDrawable();
		shapedf.setShape(GradientDrawable.RECTANGLE);
		shapedf.setColor(Color.GRAY);
		stld.addState(new int[] {android.R.attr.state_pressed}, shapedf);

		listLogAdapter = new ListLogAdapter(context);
		listView = new ListView(context);
		listView.setLayoutParams(new FrameLayout.LayoutParams(sys.surfaceWidth, sys.surfaceHeight - height,
				Gravity.CENTER));
		listView.setAdapter(listLogAdapter);
		listLogAdapter.notifyDataSetChanged();
		listView.setOnItemClickListener(logOnItemClickListener);
		listView.setSelector(stld);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setFadingEdgeLength(0);

		LinearLayout ll = new LinearLayout(context);
		ll.setGravity(Gravity.CENTER);

		ll.setBackgroundDrawable((BitmapDrawable) context.getResources().getDrawable(R.drawable.close_back));

		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		button = new Button(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(height);
		// Keeps an 80:48 width-to-height ratio, so a height of 96 gives a width of 160.
		button.setWidth((int) (height / 48.0f * 80));
		button.setOnClickListener(new View.OnClickListener()
		{ //ログを閉じる処理
			@Override
			public void onClick(View v)
			{
				if (isAnime == false)
				{
					hide();
				}
			}
		});

		ll.addView(button);

		layout.addView(listView);
		layout.addView(ll);
		// Stays invisible until the show animation starts, so it never flashes at its final
		// position first.
		layout.setVisibility(View.INVISIBLE);
		phase = PhaseNone;
		isAnime = false;
		visible = false;
	}

	/**
	 * ログに追加
	 * @param _text            追加
	 */
	public void add(String _text, String voice)
	{
		// Drops a single leading '@'; an empty text makes charAt throw
		// StringIndexOutOfBoundsException.
		if (_text.charAt(0) == '@')
		{
			_text = _text.substring(1);
		}
		listLogAdapter.addItem(_text, voice);
		// 通知
		listLogAdapter.notifyDataSetChanged(); // データに変更があったことを通知し、表示を更新する。
	}

	/**
	 * Logを全てクリアすろ
	 */
	public void clear()
	{
		listLogAdapter.clearItem();
		listLogAdapter.notifyDataSetChanged();
	}
	/**
	 * Merges into the newest entry without notifying the list, so rows redraw on the next
	 * notifyDataSetChanged, for example in add(), show1() or hide().
	 */
	public void addplus(String _text, String voice)
	{
		listLogAdapter.addplusItem(_text, voice);
	}
	/**
	 * TLogを表示
	 *
	 */
	public void show()
	{
		visible = true;
		// Adds the layout to the parent; only the hide animation's end removes it again.
		frameLayout.addView(layout);
		voiceList = null;
		voiceListIndex = 0;
		phase = PhaseShow;
	}

	/**
	 * Called from tick() one tick after PhaseShow; getHeight() gives the slide distance, which is
	 * zero until the layout added by show() has been laid out.
	 */
	public void show1()
	{
		// Starts one full height above its place and slides down to it in 250 ms.
		TranslateAnimation tsa = new TranslateAnimation(0, 0, -layout.getHeight(), 0);
		tsa.setDuration(250L);
		// Fill settings keep the view at the animation's end position once it finishes.
		tsa.setFillAfter(true);
		tsa.setFillEnabled(true);
		tsa.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation anm)
			{
				phase = PhaseTick;
				isAnime = false;
			}

			@Override
			public void onAnimationRepeat(Animation anm)
			{
			}

			@Override
			public void onAnimationStart(Animation anm)
			{
				// Jumps to the newest entry as the panel appears.
				listView.setSelection(listView.getCount());
				layout.setVisibility(View.VISIBLE);
			}
		});
		layout.setAnimation(tsa);
		isAnime = true;
		// Refreshes the rows, whose enabled state depends on phase.
		listLogAdapter.notifyDataSetChanged();
		((Avg) context).tCanvasDelta.invalidate();
	}

	/**
	 * TLogにを隠す
	 */
	public void hide()
	{
		// Slides from its place up by its own height.
		TranslateAnimation tsa = new TranslateAnimation(0, 0, 0, -layout.getHeight());
		tsa.setDuration(250L);
		tsa.setFillAfter(true);
		tsa.setFillEnabled(true);
		tsa.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation anm)
			{
				// Removes the overlay and clears TKey's state and key code before returning to
				// PhaseNone.
				layout.setVisibility(View.INVISIBLE);
				frameLayout.removeView(layout);
				((Avg) context).tKey.clear();
				((Avg) context).tKey.clearKeyCode();
				phase = PhaseNone;
				isAnime = false;
				visible = false;
			}

			@Override
			public void onAnimationRepeat(Animation anm)
			{
			}

			@Override
			public void onAnimationStart(Animation anm)
			{
			}
		});
		layout.setAnimation(tsa);
		isAnime = true;
		// Leaving PhaseTick disables every row, so no voice can be started during the slide-out.
		phase = PhaseHideWait;
		listLogAdapter.notifyDataSetChanged();
		((Avg) context).tCanvasDelta.invalidate();
	}

	/**
	 * true maps to show() and false to hide().
	 */
	public void setVisible(boolean vis)
	{
		if (vis)
		{
			show();
		}
		else
		{
			hide();
		}
	}

	/**
	 * Log表示時の処理
	 * @return
	 */
	public boolean getVisible()
	{
		return visible;
	}

	/**
	 * 毎回呼ばれる処理
	 *
	 * @return boolean
	 */
	public boolean tick()
	{
		// Returns false only in PhaseNone; every other phase, including the two wait phases,
		// returns true.
		switch (phase)
		{
			case PhaseShow:
				phase = PhaseShow1;
				break;
			case PhaseShow1:
				show1();
				phase = PhaseShowWait;
				break;
			case PhaseTick:
			{
				// Plays the next queued voice only when none is playing, so a row's voices play
				// back to back; the queue ends when the index reaches its length.
				if (!((Avg) context).tmediaplayer.isPlayingVoice())
				{
					if (voiceList != null)
					{
						if (voiceListIndex < voiceList.length)
						{
							String vce = voiceList[voiceListIndex++];
							playVoice(vce);
						}
					}
				}
			}break;
			case PhaseNone:
				return false;
		}
		return true;
	}
	private void playVoice(String f)
	{
		((Avg) context).tmediaplayer.playVoice(f);
	}

	/**
	 * Keeps the log entries for the ListView and builds a message-plus-speaker-icon row for each
	 * one.
	 */
	private class ListLogAdapter extends BaseAdapter
	{
		// List
		private Context context;
		private List<Log> list;
		private Bitmap speakerimage;
		public ListLogAdapter(Context cn)
		{
			context = cn;
			list = new ArrayList<Log>();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// The speaker icon is scaled by density / 1.5, so density 3.0 doubles it.
			speakerimage = ((Avg) context).tstorage.loadImage("speaker");
			speakerimage = TCanvas.scalingBitmap(speakerimage, (TCanvas.getPixelDensity(context) / 1.5f));
			}

		/**
		 * 全てのコレクションデータ数を返す
		 */
		@Override
		public int getCount()
		{
			return list.size();
		}

		/**
		 * 指定した位置の表示データを返す
		 */
		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Rows are clickable only once the show slide has finished and only when they carry a
			// voice.
			if (phase == PhaseTick)
			{
				Log log = (Log) getItem(position);
				if (log.getVoice() != null && log.getVoice().length() != 0)
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * 指定した行のIDを返す
		 */
		@Override
		public long getItemId(int position)
		{
			// Uses the row position as its id.
			return position;
		}

		/**
		 * 指定した位置の表示Viewを返す
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Log log = (Log) getItem(position);
			ViewHolder viewHolder;

			// Builds a row only when there is no recycled view to reuse; a reused row gets its
			// views back from the ViewHolder tag.
			if (convertView == null)
			{
				LinearLayout viewgroup = new LinearLayout(context);
				convertView = viewgroup;
				viewgroup.setOrientation(LinearLayout.HORIZONTAL);
				viewHolder = new ViewHolder();

				// Message width is the surface width minus the speaker icon and two paddings,
				// leaving room for the icon to its right.
				viewHolder.tvMessage = new ExTextView(context);
				viewHolder.tvMessage.setLayoutParams(new LinearLayout.LayoutParams(((Avg) context).tScreenStatus.surfaceWidth
						- (speakerimage.getWidth() + padding * 2), ViewGroup.LayoutParams.WRAP_CONTENT));
				viewHolder.tvMessage.setPadding(padding * 2, padding, 0, padding);
				viewHolder.tvMessage.setTextSize(fontsize);
				viewHolder.tvMessage.setTextColor(LogFontColor);
				viewHolder.tvMessage.setTypeface(((Avg) context).typeface);
				viewgroup.addView(viewHolder.tvMessage);
				viewHolder.ivVoice = new ImageView(context);
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				llp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
				viewHolder.ivVoice.setLayoutParams(llp);
				viewHolder.ivVoice.setPadding(0, 0, padding * 2, 0);
				viewHolder.ivVoice.setScaleType(ImageView.ScaleType.FIT_END);
				viewgroup.addView(viewHolder.ivVoice);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Sets or clears the icon on every bind, because a recycled row may still show the
			// icon of an earlier entry.
			if (log.getVoice() != null && log.getVoice().length() != 0)
			{
				viewHolder.ivVoice.setImageBitmap(speakerimage);
			}
			else
			{
				viewHolder.ivVoice.setImageBitmap(null);
			}
			viewHolder.tvMessage.setExText(log.getMessage());
			// └ 表示データに応じてテキスト内容を更新
			return convertView;
		}

		public void addItem(String message, String voice)
		{
			// At 100 entries the oldest is dropped before appending, so the list never grows past
			// 100.
			if (getCount() >= 100)
			{
				list.remove(0);
			}
			list.add(new Log(message, voice));
		}

		public void addplusItem(String message, String voice)
		{
			// Requires at least one entry; on an empty list get(-1) throws
			// IndexOutOfBoundsException.
			Log log = list.get(list.size() - 1);//最後のやつ
			log.message += message;
			if (voice != null)
			{
				// Joins voices with a backquote to match the split in the click listener; "a" plus
				// "b" gives "a`b".
				log.voice = (log.voice == null) ? voice : log.voice + "`" + voice;
			}
			list.set(list.size() - 1, log);
		}
		public void removeItem(int position)
		{
			list.remove(position);
		}
		public void clearItem()
		{
			list.clear();
		}
	}

	/**
	 * Caches a row's two child views in its tag so getView skips rebuilding them.
	 */
	private static class ViewHolder
	{
		ExTextView tvMessage;
		ImageView ivVoice;
	}
}
