/*
 * Builds and runs the in-game settings overlay: a translucent vertical panel with a scrolling list
 * of setting rows above a close-button bar, placed over the game surface inside the given
 * FrameLayout. ListConfigAdapter builds each row from the current values held by the Avg context,
 * and the item-click listener changes those values and calls notifyDataSetChanged so the rows are
 * rebuilt. Visible row indices are turned into fixed item IDs by getPosition, which skips the
 * items that the current settings hide. Showing takes several steps: show attaches the panel, then
 * later tick calls start the slide-in animation. hide slides the panel out, detaches it and resets
 * the phase.
 */
package net.torrario.avg.aqua_gp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

/**
 * コンフィグ表示クラス
 */
public class TConfig {

	/**
	 * Fixed item IDs in display order, whatever is hidden. getPosition maps list rows onto these
	 * IDs and getCount subtracts the hidden ones, so inserting or reordering an ID changes the
	 * offsets both methods rely on.
	 */
	private static final int ItemCaptionText = 0;
	private static final int ItemMessageSpeed = 1;
	private static final int ItemAutoSpeed = 2;
	private static final int ItemSkipMode = 3;
	private static final int ItemCaptionSystem = 4;
	private static final int ItemEffectMode = 5;
	private static final int ItemVibrationMode = 6;
	private static final int ItemCaptionSound = 7;
	private static final int ItemBGMVolume = 8;
	private static final int ItemSEVolume = 9;
	private static final int ItemVoiceVolume = 10;
	private static final int ItemVoiceMode = 11;
	private static final int ItemVoiceCut = 12;
	private static final int ItemCaptionOther = 13;
	private static final int ItemStore = 14;
	private static final int ItemOther = 15;
	private static final int ItemNavigationBar = 16;
	private static final int ItemReset = 17;
	private static final int ItemDownload = 18;
	private static final int ItemHelp = 19;
	/**
	 * Total number of item IDs. getCount starts from this value and subtracts the rows that are
	 * hidden.
	 */
	private static final int ItemCount = 20;

	/**
	 * ARGB colours. The background and cursor alphas are below FF, so the game screen stays
	 * visible behind the panel and under a pressed row.
	 */
	private static final int ConfigEnableFontColor = 0xFFE0E0E0;
	private static final int ConfigDisableFontColor = 0xFF606060;
	private static final int ConfigBackgroundColor = 0xC0000000;
	private static final int ConfigSelectCursorColor = 0x80808080;
	/**
	 * Text sizes are passed to TextView.setTextSize, which reads them as scaled pixels.
	 */
	private static final int ConfigCaptionFontSize = 18;
	private static final int ConfigCaptionHelpFontSize = 12;
	private static final int ConfigCaptionFontColor = 0xFFE0E0E0;
	private static final int ConfigCaptionHelpFontColor = 0xFF808080;
	private static final int ConfigCaptionDisabledFontColor = 0XFFA0A0A0;
	/**
	 * シーケンスのフェーズ：なし
	 */
	private static final int PhaseNone = 0;
	/**
	 * シーケンスのフェーズ：表示
	 */
	private static final int PhaseShow = 1;
	/**
	 * シーケンスのフェーズ：表示
	 */
	private static final int PhaseShow1 = 2;
	/**
	 * シーケンスのフェーズ：表示
	 */
	private static final int PhaseShow2 = 3;
	/**
	 * シーケンスのフェーズ：待ち
	 */
	private static final int PhaseShowWait = 4;
	/**
	 * シーケンスのフェーズ：待ち
	 */
	private static final int PhaseTick = 5;

	private Context context;
	private FrameLayout frameLayout;
	private LinearLayout layout;
	private ListView listView;
	private ListConfigAdapter listConfigAdapter;
	private Button button;
	private GestureDetector gestureDetector;
	/**
	 * Sequence phase advanced by tick and by the animation callbacks. PhaseNone means the panel is
	 * detached.
	 */
	private int phase;
	private float captionFontsize,captionHelpFontSize;
	/**
	 * isAnime is true while a slide animation runs and blocks the close button. longtap is set by
	 * the gesture listener.
	 */
	private boolean isAnime,longtap;

	/**
	 * Every branch that changes a value calls notifyDataSetChanged, because getView rebuilds every
	 * row from current state and the highlighted option would otherwise stay stale.
	 */
	private final OnItemClickListener configOnItemClickListener = new OnItemClickListener() {
		/**
		 * リストボタンのイベントリスナー
		 */
		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int index,
				long id) {
			// The click index is a visible row, so it is first mapped to an item ID. For example,
			// with voice disabled, row 10 maps to ItemCaptionOther.
			int pos = getPosition(index);
			switch (pos) {
			// The change is delegated to the environment, and the row then highlights whichever of
			// the three speed labels matches the new value.
			case ItemMessageSpeed:	// 文字表示速度
				((Avg) context).globaldata.environment.incMessageSpeed();
				listConfigAdapter.notifyDataSetChanged();
				break;
			case ItemAutoSpeed: // オート速度
				((Avg) context).globaldata.environment.incAutoSpeed();
				listConfigAdapter.notifyDataSetChanged();
				break;
			// Each boolean setting flips on click, and the row shows index 1 for true and index 0
			// for false.
			case ItemSkipMode:	// スキップ
					((Avg) context).globaldata.environment.setSkipMode(!((Avg) context).globaldata.environment.getSkipMode());
				listConfigAdapter.notifyDataSetChanged();
				break;
			case ItemEffectMode:	// 画面効果
					((Avg) context).globaldata.environment.setEffectMode(!((Avg) context).globaldata.environment.getEffectMode());
				listConfigAdapter.notifyDataSetChanged();
				break;
			case ItemVibrationMode:	// バイブレーション
					((Avg) context).globaldata.environment.setVibrationMode(!((Avg) context).globaldata.environment.getVibrationMode());
				listConfigAdapter.notifyDataSetChanged();
				break;
			case ItemVoiceMode:	// ボイス
					((Avg) context).globaldata.environment.setVoiceMode(!((Avg) context).globaldata.environment.getVoiceMode());
				listConfigAdapter.notifyDataSetChanged();
				break;
			case ItemVoiceCut:	// ボイスつまみ
					((Avg) context).globaldata.environment.setVoiceCut(!((Avg) context).globaldata.environment.getVoiceCut());
				listConfigAdapter.notifyDataSetChanged();
				break;
			// Store mode flips between 0 and 1. Any non-zero value becomes 0.
			case ItemStore:	// ストア
					((Avg) context).globaldata.environment.setStoreMode(((Avg) context).globaldata.environment.getStoreMode()!=0?0:1);
				listConfigAdapter.notifyDataSetChanged();
				break;
			// Flips the raw global flag whose number comes from settings. The row may display it
			// inverted when otherMenuFlagNot is set, but the stored flag is toggled here without
			// inversion.
			case ItemOther:	// その他
					int other = ((Avg) context).settings.otherMenuFlagNum;
					((Avg) context).globaldata.flags.setGlobalFlag(other, ((Avg) context).globaldata.flags.getGlobalFlag(other)!=0?0:1);
				listConfigAdapter.notifyDataSetChanged();
				break;
			// The state is persisted only on KitKat and later. isEnabled already disables this row
			// on older versions, so this check is a second guard.
			case ItemNavigationBar:	// ナビゲーションバー
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						((Avg) context).navigationbar.hide = !((Avg) context).navigationbar.hide;
						((Avg) context).navigationbar.save();
					listConfigAdapter.notifyDataSetChanged();
				}
				break;
			// Data download does nothing on click. isEnabled also keeps this row from being
			// clicked.
			case ItemDownload:	// データ
				break;
			case ItemHelp:	// ヘルプ
				// Opens the configured help URL in an external viewer, started as a new task.
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(((Avg) context).settings.helpURL));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				((Avg) context).startActivity(intent);
				break;
			// Reset asks for confirmation first. Only the positive button restores defaults; the
			// negative button and cancel do nothing.
			case ItemReset:	// リセット
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(R.string.config_reset_dialog_message);
				// Restores the defaults: message and auto speed 1, skip off, effects on, vibration
				// off, voice on, voice cut off, the navigation bar's initial value, and volume 50
				// on the BGM, all four SE tracks and voice.
				builder.setPositiveButton(R.string.config_reset_dialog_yes,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						((Avg) context).globaldata.environment.setMessageSpeed(1);
						((Avg) context).globaldata.environment.setAutoSpeed(1);
						((Avg) context).globaldata.environment.setSkipMode(false);
						((Avg) context).globaldata.environment.setEffectMode(true);
						((Avg) context).globaldata.environment.setVibrationMode(false);
						((Avg) context).globaldata.environment.setVoiceMode(true);
						((Avg) context).globaldata.environment.setVoiceCut(false);
						((Avg) context).navigationbar.hide = ((Avg) context).navigationbar.initial();
						((Avg) context).navigationbar.save();
						((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackBGM, 50);
						((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackSE0, 50);
						((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackSE1, 50);
						((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackSE2, 50);
						((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackSE3, 50);
						((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackVoice, 50);
						// Refreshes the rows so the restored values and seek-bar positions appear
						// at once.
						listConfigAdapter.notifyDataSetChanged();
				    }
			    });
				builder.setNegativeButton(R.string.config_reset_dialog_no,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
				    }
			    });

				builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
				    }      
			    });
				// A back press or a tap outside closes the dialog through the empty cancel
				// listener, leaving the settings unchanged.
				builder.setCancelable(true);
				builder.create().show();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Passes each touch to the gesture detector. It returns false so the ListView still handles
	 * the touch and item clicks keep working.
	 */
	private final OnTouchListener configOnTouchListener = new OnTouchListener() {
		/**
		 * リストボタンのタッチリスナー
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			gestureDetector.onTouchEvent(event);
			return false;
		}
	};
	/**
	 * Tracks whether the current touch became a long press. onDown clears the flag at the start of
	 * each gesture, and onLongPress sets it.
	 */
	private final SimpleOnGestureListener simpleOnGestureListener = new SimpleOnGestureListener(){
		public boolean onDown(MotionEvent e) {
			longtap = false;
			return super.onDown(e);
		}
		public void onLongPress(MotionEvent e) {
			longtap = true;
			super.onLongPress(e);
		}};

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	TConfig(Context context,FrameLayout frameLayout,TScreenStatus ss) {
		// The close button height scales with density from 2 upward; for example, density 3 gives
		// 96px. Below 2 it is a fixed 48px.
		int buttonHeight;
		this.context = context;
		this.frameLayout = frameLayout;
		captionFontsize = ConfigCaptionFontSize;
		captionHelpFontSize = ConfigCaptionHelpFontSize;
		// TCanvas.getPixelDensity is called twice here; both calls use the same context.
		if (TCanvas.getPixelDensity(context)>=2f){
			buttonHeight = (int)(32f*TCanvas.getPixelDensity(context));
		}else{
			buttonHeight = 48;
		}
		layout = new LinearLayout(context);
		// The panel has exactly the game surface's size and offset, so it covers the surface area
		// and nothing else.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ss.surfaceWidth,ss.surfaceHeight,Gravity.LEFT | Gravity.TOP);
		params.leftMargin = ss.left;
		params.topMargin = ss.top;
		layout.setLayoutParams(params);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(ConfigBackgroundColor);
		// Only the pressed state gets a drawable, so a row shows the grey cursor only while it is
		// being touched.
		StateListDrawable sld = new StateListDrawable();
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setColor(ConfigSelectCursorColor);
		sld.addState(new int[] {android.R.attr.state_pressed}, gd);  
		gestureDetector = new GestureDetector(this.context,simpleOnGestureListener);
		listConfigAdapter = new ListConfigAdapter(this.context);
		listView = new ListView(context);
		// The list height is the surface height minus the button height, which leaves exactly
		// enough room for the close bar below it.
		listView.setLayoutParams(new FrameLayout.LayoutParams(ss.surfaceWidth,ss.surfaceHeight-buttonHeight,Gravity.CENTER));
		listView.setAdapter(listConfigAdapter);
		// ローカルのアダプタデータが更新されたことをビューに通知する
		listConfigAdapter.notifyDataSetChanged();
		listView.setOnTouchListener(configOnTouchListener);
		listView.setOnItemClickListener(configOnItemClickListener);
		listView.setSelector(sld);
		// A transparent cache colour hint stops the ListView from painting an opaque colour behind
		// rows while scrolling, which would hide the translucent background.
		listView.setCacheColorHint(0x00000000);
		listView.setFadingEdgeLength(0);

		LinearLayout l2 = new LinearLayout(context);
		l2.setGravity(Gravity.CENTER);
		BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.close_back);
		l2.setBackgroundDrawable(bd);
		l2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		button = new Button(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(buttonHeight);
		// The width keeps an 80:48 ratio to the height. For example, 48 gives 80 and 96 gives 160.
		button.setWidth((int)(buttonHeight / 48f * 80f));
		button.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				LogUtil.log("onClick");
				// A click during a running slide is ignored, so a second hide cannot start on top
				// of an animation.
				if (isAnime == false){
					hide();
				}
			}
		});
		l2.addView(button);
		layout.addView(listView);
		layout.addView(l2);
		// The panel stays invisible until the slide-in animation starts. This also makes
		// getVisible report false before that point.
		layout.setVisibility(View.INVISIBLE);
		phase = PhaseNone;
		isAnime = false;
	}
	/**
	 * コンフィグの表示を開始します
	 */
	public void show() {
		// Must only be called while the panel is detached, because addView throws
		// IllegalStateException for a view that already has a parent. The animation is deferred to
		// tick so that it starts on a later call.
		frameLayout.addView(layout);
		phase = PhaseShow;
	}
	public void show1() {
		// Slides from one full panel height above down to the resting position. The height is read
		// here, after the panel has been attached by show.
		Animation animation = new TranslateAnimation(0, 0, -layout.getHeight(), 0);
		animation.setDuration(250);
		// setFillAfter keeps the end position applied after the animation finishes, so the panel
		// does not jump back.
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		animation.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
				// Visibility is switched on only when the animation actually starts, so the panel
				// never appears in place before sliding.
				layout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Marks the show as finished and clears isAnime, which re-enables the close
				// button.
				phase = PhaseTick;
				isAnime = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}});
		(layout).setAnimation(animation);
		// Rows are rebuilt with current values for the new display, and a redraw is requested so
		// the scheduled animation begins.
		isAnime = true;
		listConfigAdapter.notifyDataSetChanged();
		//描画イベントを発行する
		((Avg) context).tCanvasDelta.invalidate();
	}
	/**
	 * コンフィグの表示を終了します
	 */
	public void hide() {
		// Reverse of show1: slides from the resting position up by one full height.
		Animation animation = new TranslateAnimation(0, 0, 0, -layout.getHeight());
		animation.setDuration(250);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		animation.setAnimationListener(
			new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.INVISIBLE);
				// Once the slide ends, the panel is hidden and detached, and pending key state is
				// cleared, so input from the panel does not leak into the game. After this, show
				// can attach it again.
				frameLayout.removeView(layout);
				((Avg) context).tKey.clear();
				((Avg) context).tKey.clearKeyCode();
				// Returning to PhaseNone makes tick return false again.
				phase = PhaseNone;
				isAnime = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}});
		(layout).setAnimation(animation);
		isAnime = true;
		listConfigAdapter.notifyDataSetChanged();
		//描画イベントを発行する
		((Avg) context).tCanvasDelta.invalidate();
	}
	/**
	 * 表示／非表示を設定します
	 * @param isVisible 表示の場合はtrue、非表示の場合はfalse
	 */
	public void setVisible(boolean isVisible) {
		// Follows the same rules as show and hide. Passing true while the panel is attached fails
		// in show's addView.
		if (isVisible) {
			show();
		}else{
			hide();
		}
	}
	/**
	 * 表示／非表示の状態を取得します
	 * @return 表示の場合はtrue、非表示の場合はfalse
	 */
	public boolean getVisible() {
		// Only visibility is checked, so this stays true throughout the hide animation until
		// onAnimationEnd makes the panel invisible.
		return layout.getVisibility() == View.VISIBLE;
	}
	/**
	 * シーケンスを进めます
	 * @return 状態が变化した場合はtrue、变化しなかった場合はfalse
	 */
	public boolean tick() {
		// Sequence: PhaseShow advances to PhaseShow1 on one call, and the next call runs show1 and
		// waits. PhaseShowWait and PhaseTick fall through to true, so every phase except PhaseNone
		// reports a change.
		switch (phase) {
		case PhaseNone:
			return false;
		case PhaseShow:
			phase = PhaseShow1;
			break;
		case PhaseShow1:
			show1();
			phase = PhaseShowWait;
			break;
		}
		return true;
	}
	/**
	 * 設定項目の位置を取得します。
	 * @param i 設定項目の順番
	 * @return 設定項目の正しい位置
	 */
	private int getPosition(int i){
		// Shifts are applied in ascending ID order to the already shifted value, so each later
		// threshold compares against the real ID. For example, with voice and store both off, row
		// 11 becomes 14 and then 15 (ItemOther).
		int ret = i;
		if (!((Avg) context).settings.voiceUse){
			// Skips the three voice items (volume, mode and cut) as one block.
			ret = ret >= ItemVoiceVolume?ret + 3:ret;
		}
		if (!((Avg) context).storePackageFlag){
			ret = ret >= ItemStore?ret + 1:ret;
		}
		if (!((Avg) context).settings.otherMenuUse){
			ret = ret >= ItemOther?ret + 1:ret;
		}
		// ItemDownload is always skipped. With nothing hidden, row 17 stays ItemReset and row 18
		// becomes 19 (ItemHelp).
		ret = ret >= ItemDownload?ret + 1:ret;
		return ret;
	}
	/**
	 * BaseAdapterのカスタム継承
	 */
	private class ListConfigAdapter extends BaseAdapter{
		private Context context;
		/**
		 * コンストラクタ
		 * @param context コンテキスト
		 */
		public ListConfigAdapter(Context context) {
			this.context = context;
		}
		/*
		 * アイテムの数(必須)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			// Must hide exactly the IDs that getPosition skips. With nothing hidden the count is
			// 19; with voice, store and other all hidden it is 14.
			int count;
			count = ItemCount;
			count -= ((Avg)context).settings.voiceUse?0:3;
			count -= ((Avg)context).settings.otherMenuUse?0:1;
			count -= ((Avg)context).storePackageFlag?0:1;
			// This 1 is the always-skipped download row.
			count -= 1;
			return count;
		}
		/*
		 * アイテムを取得*必須
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int pos) {
			// Rows are built straight from the Avg context state, so no item object is needed.
			return null;
		}
		/*
		 * アイテムのID(必須)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		@Override
		public boolean isEnabled(int position){
			boolean ret;
			int pos = getPosition(position);
			// Section captions and the download row are not clickable, and the list draws no press
			// cursor on them.
			ret = (pos != ItemCaptionText) 
					&& (pos != ItemCaptionSystem) 
					&& (pos != ItemCaptionSound)
					&& (pos != ItemCaptionOther)
					&& (pos != ItemDownload)?true:false;
			// This check replaces the result above, so the navigation bar row is clickable only on
			// KitKat and later.
			if (pos == ItemNavigationBar){
				ret = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)?true:false;
			}
			return ret;
		}
		//viewを作成&設定
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new row for every call from the current item ID and settings values.
			int pos = getPosition(position);
			LinearLayout lf = new LinearLayout(context);
			lf.setOrientation(LinearLayout.VERTICAL);
			// Caption rows are a single header image. Any caption that is not text, system or
			// sound falls through to the "other" image.
			if ((pos == ItemCaptionText)  
					|| (pos == ItemCaptionSystem) 
					|| (pos == ItemCaptionSound)
					|| (pos == ItemCaptionOther)){
				ImageView iv = new ImageView(context);
				iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				iv.setImageResource(
						 pos==ItemCaptionText?R.drawable.config_caption_text
						:pos==ItemCaptionSystem?R.drawable.config_caption_system
						:pos==ItemCaptionSound?R.drawable.config_caption_sound
						:R.drawable.config_caption_other);
				iv.setBackgroundResource(R.drawable.config_back);
				iv.setScaleType(ImageView.ScaleType.FIT_START);
				lf.addView(iv);
			}else{
				TextView tv;
				// Padding scales with the screen magnification; for example, 1.5 gives 24, and the
				// caption and help text get 48 on each side.
				int padding = (int)(16f * ((Avg) context).tScreenStatus.magnification);
				LinearLayout captionLayout = new LinearLayout(context);
				captionLayout.setOrientation(LinearLayout.HORIZONTAL);
				tv = new TextView(context);
				tv.setTextSize(captionFontsize);
				tv.setTextColor(ConfigCaptionFontColor);
				tv.setPadding(padding * 2,4,padding*2,2);
				captionLayout.addView(tv);
				lf.addView(captionLayout);
				TextView tvHelp = new TextView(context);
				tvHelp.setTextSize(captionHelpFontSize);
				tvHelp.setTextColor(ConfigCaptionHelpFontColor);
				tvHelp.setPadding(padding*2,2,padding*2,4);
				lf.addView(tvHelp);
				LinearLayout contentLayout = new LinearLayout(context);
				contentLayout.setOrientation(LinearLayout.HORIZONTAL);
				contentLayout.setGravity(Gravity.RIGHT);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				contentLayout.setLayoutParams(lp);
				// Option rows list every choice, and only the label whose index equals the current
				// value gets the enabled colour.
				if (pos == ItemMessageSpeed){
					tv.setText(R.string.config_caption_message_speed);
					tvHelp.setText(R.string.config_help_message_speed);
					int value = ((Avg) context).globaldata.environment.getMessageSpeed();
					// Speed values 0, 1 and 2 light slow, normal and fast. A value outside 0 to 2
					// leaves every label dimmed.
					for (int i = 0;i < 3;i++){
						TextView tv1 = new TextView(context);
						tv1.setTextSize(captionFontsize);
						tv1.setTextColor(i==value?ConfigEnableFontColor:ConfigDisableFontColor);
						if (i == 0){
							tv1.setText(R.string.config_speed_slow);
						}else if (i == 1){
							tv1.setText(R.string.config_speed_normal);
						}else if (i == 2){
							tv1.setText(R.string.config_speed_fast);
						}
						tv1.setPadding(padding, 0, padding, 0);
						contentLayout.addView(tv1);
					}
					captionLayout.addView(contentLayout);
				}else if (pos == ItemAutoSpeed){
					tv.setText(R.string.config_caption_auto_speed);
					tvHelp.setText(R.string.config_help_auto_speed);
					int value = ((Avg) context).globaldata.environment.getAutoSpeed();
					for (int i = 0;i < 3;i++){
						TextView tv1 = new TextView(context);
						tv1.setTextSize(captionFontsize);
						tv1.setTextColor(i==value?ConfigEnableFontColor:ConfigDisableFontColor);
						if (i == 0){
							tv1.setText(R.string.config_speed_slow);
						}else if (i == 1){
							tv1.setText(R.string.config_speed_normal);
						}else if (i == 2){
							tv1.setText(R.string.config_speed_fast);
						}
						tv1.setPadding(padding, 0, padding, 0);
						contentLayout.addView(tv1);
					}
					captionLayout.addView(contentLayout);
				}else if (pos == ItemSkipMode){
					tv.setText(R.string.config_caption_skip_mode);
					tvHelp.setText(R.string.config_help_skip_mode);
					for (int i = 0;i < 2;i++){
						TextView tv1 = new TextView(context);
						tv1.setTextSize(captionFontsize);
						// The boolean is turned into an index (false is 0, true is 1) so it can be
						// compared with the loop index.
						tv1.setTextColor(i==(((Avg) context).globaldata.environment.getSkipMode()?1:0)?ConfigEnableFontColor:ConfigDisableFontColor);
						if (i == 0){
							tv1.setText(R.string.config_skip_kidoku);
						}else if (i == 1){
							tv1.setText(R.string.config_skip_midoku);
						}
						tv1.setPadding(padding, 0, padding, 0);
						contentLayout.addView(tv1);
					}
					captionLayout.addView(contentLayout);
				}else if (pos == ItemEffectMode){
					tv.setText(R.string.config_caption_screen_effect);
					tvHelp.setText(R.string.config_help_screen_effect);
					for (int i = 0;i < 2;i++){
						TextView tv1 = new TextView(context);
						tv1.setTextSize(captionFontsize);
						tv1.setTextColor(i==(((Avg) context).globaldata.environment.getEffectMode()?1:0)?ConfigEnableFontColor:ConfigDisableFontColor);
						if (i == 0){
							tv1.setText(R.string.config_disabled);
						}else if (i == 1){
							tv1.setText(R.string.config_enabled);
						}
						tv1.setPadding(padding, 0, padding, 0);
						contentLayout.addView(tv1);
					}
					captionLayout.addView(contentLayout);
				}else if (pos == ItemVibrationMode){
					tv.setText(R.string.config_caption_vibration);
					tvHelp.setText(R.string.config_help_vibration);
					for (int i = 0;i < 2;i++){
						TextView tv1 = new TextView(context);
						tv1.setTextSize(captionFontsize);
						tv1.setTextColor((i==(((Avg) context).globaldata.environment.getVibrationMode()?1:0))?ConfigEnableFontColor:ConfigDisableFontColor);
						if (i == 0){
							tv1.setText(R.string.config_disabled);
						}else if (i == 1){
							tv1.setText(R.string.config_enabled);
						}
						tv1.setPadding(padding, 0, padding, 0);
						contentLayout.addView(tv1);
					}
					captionLayout.addView(contentLayout);
				}else if (pos == ItemBGMVolume){
					tv.setText(R.string.config_caption_bgm_volume);
					tvHelp.setText(R.string.config_help_bgm_volume);
					SeekBar sb = new SeekBar(context);
					// The seek bar size scales with magnification, for example 320x36 at
					// magnification 1. Its range is 0 to 100.
					sb.setLayoutParams(new FrameLayout.LayoutParams((int)(320f*((Avg) context).tScreenStatus.magnification),(int)(36f*((Avg) context).tScreenStatus.magnification),Gravity.NO_GRAVITY));
					sb.setPadding(padding, 0, padding, 0);
					sb.setMax(100);
					// The progress is set before the listener is attached, so building or
					// rebuilding the row never writes a volume back. Later drags send each new
					// value to the media player for the BGM track.
					sb.setProgress(((Avg) context).globaldata.environment.getBGMVolume());
					sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackBGM,progress);
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}});
					contentLayout.addView(sb);
					captionLayout.addView(contentLayout);
				}else if (pos == ItemSEVolume){
					tv.setText(R.string.config_caption_se_volume);
					tvHelp.setText(R.string.config_help_se_volume);
					SeekBar sb = new SeekBar(context);
					// Dragging this bar sets the volume of TrackSE0 only.
					sb.setLayoutParams(new FrameLayout.LayoutParams((int)(320f*((Avg) context).tScreenStatus.magnification),(int)(36f*((Avg) context).tScreenStatus.magnification),Gravity.NO_GRAVITY));
					sb.setPadding(padding, 0, padding, 0);
					sb.setMax(100);
					sb.setProgress(((Avg) context).globaldata.environment.getSEVolume());
					sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackSE0,progress);
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}});
					contentLayout.addView(sb);
					captionLayout.addView(contentLayout);
				}else if (pos == ItemVoiceVolume){
					tv.setText(R.string.config_caption_voice_volume);
					tvHelp.setText(R.string.config_help_voice_volume);
					SeekBar sb = new SeekBar(context);
					sb.setLayoutParams(new FrameLayout.LayoutParams((int)(320f*((Avg) context).tScreenStatus.magnification),(int)(36f*((Avg) context).tScreenStatus.magnification),Gravity.NO_GRAVITY));
					sb.setPadding(padding, 0, padding, 0);
					sb.setMax(100);
					sb.setProgress(((Avg) context).globaldata.environment.getVoiceVolume());
					sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackVoice,progress);
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}});
					contentLayout.addView(sb);
					captionLayout.addView(contentLayout);
				}else if (pos == ItemVoiceMode){
					tv.setText(R.string.config_caption_voice_mode);
					tvHelp.setText(R.string.config_help_voice_mode);
					for (int i = 0;i < 2;i++){
						TextView tv1 = new TextView(context);
						tv1.setTextSize(captionFontsize);
						tv1.setTextColor(i==(((Avg) context).globaldata.environment.getVoiceMode()?1:0)?ConfigEnableFontColor:ConfigDisableFontColor);
						if (i == 0){
							tv1.setText(R.string.config_disabled);
						}else if (i == 1){
							tv1.setText(R.string.config_enabled);
						}
						tv1.setPadding(padding, 0, padding, 0);
						contentLayout.addView(tv1);
					}
					captionLayout.addView(contentLayout);
				}else if (pos == ItemVoiceCut){
					tv.setText(R.string.config_caption_voice_cut);
					tvHelp.setText(R.string.config_help_voice_cut);
					for (int i = 0;i < 2;i++){
						TextView tv1 = new TextView(context);
						tv1.setTextSize(captionFontsize);
						tv1.setTextColor(i==(((Avg) context).globaldata.environment.getVoiceCut()?1:0)?ConfigEnableFontColor:ConfigDisableFontColor);
						if (i == 0){
							tv1.setText(R.string.config_disabled);
						}else if (i == 1){
							tv1.setText(R.string.config_enabled);
						}
						tv1.setPadding(padding, 0, padding, 0);
						contentLayout.addView(tv1);
					}
					captionLayout.addView(contentLayout);
				}else if (pos == ItemStore){
					tv.setText(R.string.config_caption_store);
					tvHelp.setText(R.string.config_help_store);
					for (int i = 0;i < 2;i++){
						TextView tv1 = new TextView(context);
						tv1.setTextSize(captionFontsize);
						// Only a store mode of exactly 1 lights "yes"; any other value lights
						// "no".
						tv1.setTextColor(i==(((Avg) context).globaldata.environment.getStoreMode()==1?1:0)?ConfigEnableFontColor:ConfigDisableFontColor);
						if (i == 0){
							tv1.setText(R.string.config_no);
						}else if (i == 1){
							tv1.setText(R.string.config_yes);
						}
						tv1.setPadding(padding, 0, padding, 0);
						contentLayout.addView(tv1);
					}
					captionLayout.addView(contentLayout);
				}else if (pos == ItemOther){
					tv.setText(R.string.config_caption_other);
					tvHelp.setText(R.string.config_help_other);
					for (int i = 0;i < 2;i++){
						TextView tv1 = new TextView(context);
						tv1.setTextSize(captionFontsize);
						// The value is read inside the loop, once per label.
						int value = ((Avg) context).globaldata.flags.getGlobalFlag(((Avg) context).settings.otherMenuFlagNum);
						// When otherMenuFlagNot is set, the displayed state is the inverse of the
						// flag: 0 shows as 1 and any non-zero value shows as 0.
						value = ((Avg) context).settings.otherMenuFlagNot?(value==0?1:0):value;
						tv1.setTextColor(i==(value==1?1:0)?ConfigEnableFontColor:ConfigDisableFontColor);
						if (i == 0){
							tv1.setText(R.string.config_other_switch2);
						}else if (i == 1){
							tv1.setText(R.string.config_other_switch1);
						}
						tv1.setPadding(padding, 0, padding, 0);
						contentLayout.addView(tv1);
					}
					captionLayout.addView(contentLayout);
				}else if (pos == ItemNavigationBar){
					// Below KitKat the caption and both labels are drawn dimmed, and the hide
					// state is not read.
					boolean navibarDisabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
					tv.setText(R.string.config_caption_navibar);
					if (navibarDisabled){
						tv.setTextColor(ConfigDisableFontColor);
					}
					tvHelp.setText(R.string.config_help_navibar);
					for (int i = 0;i < 2;i++){
						TextView tv1 = new TextView(context);
						tv1.setTextSize(captionFontsize);
						if (navibarDisabled){
							tv1.setTextColor(ConfigDisableFontColor);
						}else{
							// The show label (index 1) is lit when hide is false.
							tv1.setTextColor(i==(!((Avg) context).navigationbar.hide?1:0)?ConfigEnableFontColor:ConfigDisableFontColor);
						}
						if (i == 0){
							tv1.setText(R.string.config_navigationbar_hide);
						}else if (i == 1){
							tv1.setText(R.string.config_navigationbar_show);
						}
						tv1.setPadding(padding, 0, padding, 0);
						contentLayout.addView(tv1);
					}
					captionLayout.addView(contentLayout);
				}else if (pos == ItemReset){
					tv.setText(R.string.config_caption_reset);
					tvHelp.setText(R.string.config_help_reset);
				}else if (pos == ItemDownload){
					// The caption colour and help text depend on whether the purchase is recorded.
					// The row stays disabled in either case.
					tv.setTextColor((((Avg) context).authentication.bought)?ConfigEnableFontColor:ConfigCaptionDisabledFontColor);
					tv.setText(R.string.config_caption_data_download);
					tvHelp.setText(((Avg) context).authentication.bought?R.string.config_help_data_download:R.string.config_help_data_download_disabled);
				}else if (pos == ItemHelp){
					tv.setText(R.string.config_caption_help);
					tvHelp.setText(R.string.config_help_help);
				}
			}
			// The returned row is always a new vertical LinearLayout.
			return lf;
		}
	}
	/**
	 * オプション項目の選択肢を表示するViewHolder
	 */
	private static class ViewHolder {
		/**
		 * 項目名を表示するTextView
		 */
		TextView tvCaption;
		/**
		 * 項目説明を表示するTextView
		 */
		TextView tvHelp;
		/**
		 * 選択肢を表示するTextView
		 */
		TextView[] tvItem = new TextView[3];
		SeekBar sbVolume;
	}
}
