/*
 * Builds a slide-out side menu for the game activity. A FrameLayout holding a ListView is placed
 * at a negative left margin, so only a narrow touch strip shows at the left edge. Touching the
 * strip starts a drag that follows the finger. On release, or through show() and hide(), translate
 * animations slide the panel open or shut. The shared field mode is the state that the touch
 * listeners, the animation-end callbacks and onResume all read and move between. Item taps reach
 * onItemClick, which hides the panel and dispatches to save, load, config, dialogs, sharing or
 * exit on the Avg activity that must be passed in as the Context.
 */
package net.torrario.avg.aqua_gp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TGameMenuBeta {
	// ナビゲーションバーの操作モード
	public static int NAV_BAR_MODE_3BUTTON = 0;
	/**
	 * Together with the constant above, these match the integers the platform reports through its
	 * config_navBarInteractionMode resource, read in getNavBarInteractionMode.
	 */
	public static int NAV_BAR_MODE_2BUTTON = 1;
	public static int NAV_BAR_MODE_GESTURAL = 2;
	private static final int MenuHeight = 9;
	/**
	 * Divisor of the canvas width giving the panel width, e.g. a 1280 px canvas gives a 320 px
	 * menu.
	 */
	private static final int MenuWidth = 4;
	private static final int AnimationTime = 200;
	/**
	 * Divisor giving the extra touch strip beyond the panel, e.g. 320 / 8 = 40 px left visible
	 * while the menu is hidden.
	 */
	private static final int TouchWidth = 8;
	/**
	 * ARGB colours: a mostly opaque dark grey panel and a translucent light grey highlight for the
	 * pressed row.
	 */
	private static final int BackgroundColor = 0xF0404040;
	private static final int SelectedColor = 0xC0C0C0C0;

	//色の設定
	private static final int FontColorEnabled  = 0xFFFFFFFF;	//有効ボタンの色
	private static final int FontColorDisabled = 0xFFA0A0A0;	//無効ボタンの色

	//項目リスト
	private List<MenuItem> items = new ArrayList<MenuItem>();

	//メニュー項目のインデックス
	private static final int MenuIDSave = 0;
	/**
	 * onItemClick switches on these IDs, not on list positions, because setMenu builds a different
	 * list for each phase.
	 */
	private static final int MenuIDLoad = 1;
	private static final int MenuIDConfig = 2;
	private static final int MenuIDTitle = 3;
	private static final int MenuIDCheckVersion = 4;
	private static final int MenuIDDeleteData = 5;
	private static final int MenuIDHelp = 6;
	private static final int MenuIDInformation = 7;
	private static final int MenuIDDebug = 8;
	private static final int MenuIDTwitter = 10;
	private static final int MenuIDClose = 11;
	private static final int MenuIDExit = 12;

	//メニュー項目の文字列
	private static final String MenuCaptionSave = "セーブ";
	private static final String MenuCaptionLoad = "ロード";
	private static final String MenuCaptionConfig = "環境設定";
	private static final String MenuCaptionTitle = "タイトルに戻る";
	private static final String MenuCaptionCheckVersion = "バージョンチェック";
	private static final String MenuCaptionDeleteData = "データ削除";
	private static final String MenuCaptionHelp = "ヘルプ";
	private static final String MenuCaptionInformation = "バージョン情報 ";
	private static final String MenuCaptionMemoryMode = "回想メニューに戻る";
	private static final String MenuCaptionTwitter = "共有";
	private static final String MenuCaptionClose = "メニューを閉じる";
	private static final String MenuCaptionExit = "ゲームを終了する";
	private static final String MenuCaptionDebug = "debug";

	//タイトル画面に戻ります・回想モードに戻ります時の文字列
	private static final String MessageGoMemory = "回想メニューに戻りますか";
	private static final String MessageGoTitle = "タイトルに戻りますか";
	private static final String MessageYes = "はい";
	private static final String MessageNo = "いいえ";

	// layoutParams
	private FrameLayout.LayoutParams layoutParams;
	private FrameLayout frameLayout;
	private Avg avg;
	private int mode;
	/**
	 * Transitions: Hide to Move on a strip touch, then ShowMove or HideMove on release, then Show
	 * or Hide when the animation ends; show() goes Hide to ShowMove to Show, and hide() goes Show
	 * to HideMove to Hide.
	 */
	private static final int ModeHide = 0;
	private static final int ModeMove = 1;
	private static final int ModeShowMove = 2;
	private static final int ModeShow = 3;
	private static final int ModeHideMove = 4;
	private final int menuWidth;
	private final int menuHeight;
	private final int fontSize;
	private final ListView listView;
	private final ListAdapter listAdapter;
	/**
	 * Position of the row currently pressed, or -1 for none; getView highlights it only if that
	 * item is enabled.
	 */
	private int selectedItem;
	/**
	 * lastX is the panel's current drag offset and lastX2 the one before it, so on release the
	 * last step's direction decides whether the menu opens or closes.
	 */
	private float lastX;
	private float lastX2;

	/**
	 * The two-argument constructor makes an always-enabled item; disabled items are still listed,
	 * but drawn grey and ignored by onItemClick.
	 */
	class MenuItem {
		final int menuId;
		final String caption;
		final boolean enabled;
		private MenuItem(int menuId, String caption) {
			this.menuId = menuId;
			this.caption = caption;
			this.enabled = true;
		}
		private MenuItem(int menuId, String caption, boolean enabled) {
			this.menuId = menuId;
			this.caption = caption;
			this.enabled = enabled;
		}
	}

	/**
	 * Stored as the row view's tag so a recycled row reuses its TextView instead of building a new
	 * one.
	 */
	class ViewHolder {

		TextView caption;
	}

	/**
	 * Reads the outer items list directly, so every change to items must be followed by
	 * notifyDataSetChanged before the list redraws.
	 */
	protected class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public net.torrario.avg.aqua_gp.TGameMenuBeta.MenuItem getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			View view;
			ViewHolder viewHolder;

			// A null convertView means the ListView has no row to recycle, so a FrameLayout
			// wrapping a styled TextView is built and its holder attached.
			if(convertView == null) {
				viewHolder = new ViewHolder();
				FrameLayout baseView = new FrameLayout(avg);
				view = baseView;
				view.setTag(viewHolder);

				viewHolder.caption = new TextView(avg);
				viewHolder.caption.setHeight(menuHeight);
				viewHolder.caption.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				viewHolder.caption.setShadowLayer(1f,2f,2f,0xff000000);
				viewHolder.caption.setGravity(Gravity.CENTER);
				// Padding is a tenth of the row height, e.g. 46 / 10 = 4 px; all four values are
				// equal, so the argument order of setPadding has no effect.
				int left = menuHeight / 10;
				int right = left;
				int top = left;
				int bottom = left;
				viewHolder.caption.setPadding(left,right,top,bottom);
				baseView.addView(viewHolder.caption);

			} else {
				view = convertView;
				viewHolder = (ViewHolder)view.getTag();
			}

			MenuItem item = getItem(i);
			viewHolder.caption.setText(item.caption);
			// Height and colours are set on every bind because a recycled row may carry another
			// item's state.
			viewHolder.caption.setHeight(menuHeight);
			int fontColor;

			if(item.enabled)	//項目の色の定義
				fontColor = FontColorEnabled;
			else
				fontColor = FontColorDisabled;

			viewHolder.caption.setTextColor(fontColor);
			// Background 0 is fully transparent, clearing a highlight a recycled row may still
			// show.
			viewHolder.caption.setBackgroundColor(item.enabled && i == selectedItem ? SelectedColor : 0);
			return view;
		}
	}

	public TGameMenuBeta(Context context) {
		// The cast throws ClassCastException unless the context is the Avg activity, whose canvas,
		// settings and subsystems the menu uses throughout.
		avg = (Avg)context;
		final int width = avg.tCanvasDelta.getWidth();
		final int height = avg.tCanvasDelta.getHeight();
		menuWidth = width / MenuWidth;
		// Row height scales a setting given for a 320 px tall screen, e.g. height 720 and
		// newMenuHeight 20 give 720 / 320 * 20 + 1 = 46 px.
		menuHeight = (int) (height / 320f * avg.settings.newMenuHeight + 1);
		fontSize = width / 48;
		frameLayout = new FrameLayout(context);
		// Width is the panel plus the touch strip; the margin of -menuWidth pushes the panel
		// off-screen, leaving only the strip, e.g. 360 px wide with 320 px hidden leaves 40 px.
		layoutParams = new FrameLayout.LayoutParams(menuWidth + menuWidth / TouchWidth, FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.setMargins(-menuWidth, 0, 0, 0);
		frameLayout.setLayoutParams(layoutParams);
		frameLayout.setOnTouchListener(onTouchListener);
		avg.frameLayout.addView(frameLayout);

		listAdapter = new ListAdapter();
		listView = new ListView(context);
		listView.setLayoutParams(new AbsListView.LayoutParams(menuWidth, AbsListView.LayoutParams.MATCH_PARENT));
		listView.setAdapter(listAdapter);
		listView.setOnTouchListener(listViewOnTouchListener);
		listView.setBackgroundColor(0);
		listView.setCacheColorHint(0);
		listView.setFadingEdgeLength(0);
		// A transparent selector suppresses the ListView's own press highlight, so only the
		// adapter's SelectedColor shows.
		listView.setSelector(new PaintDrawable(0));
		listView.setScrollbarFadingEnabled(false);
		listAdapter.notifyDataSetChanged();
		frameLayout.addView(listView);
		// The panel starts hidden; its list stays empty and transparent until setMenu runs on the
		// first show or drag.
		mode = ModeHide;
	}

	//メニュー項目の決定
	public void setMenu() {
		// The list is rebuilt each time the menu opens: the title screen gets version check and
		// data deletion, a disabled game menu gets only help, information, exit and close, and
		// in-game adds save, load and return.
		items.clear();
		int phase = avg.getPhase();

		if(phase == TStatus.PTitleTick)
		{
			// Version check and data deletion are both greyed while the downloader is busy.
			boolean enable = !avg.tDownloadFiles2.isBusy();
			boolean enable2 = !avg.tDownloadFiles2.isBusy();
			items.add(new MenuItem(MenuIDCheckVersion, MenuCaptionCheckVersion, enable));
			items.add(new MenuItem(MenuIDDeleteData, MenuCaptionDeleteData, enable2));
			items.add(new MenuItem(MenuIDConfig, MenuCaptionConfig));
			items.add(new MenuItem(MenuIDTwitter, MenuCaptionTwitter));
			items.add(new MenuItem(MenuIDHelp, MenuCaptionHelp));
			items.add(new MenuItem(MenuIDInformation, MenuCaptionInformation));
			items.add(new MenuItem(MenuIDExit, MenuCaptionExit));
			items.add(new MenuItem(MenuIDClose, MenuCaptionClose));
			if (avg.debugFlag)
				items.add(new MenuItem(MenuIDDebug, MenuCaptionDebug));
		}
		else if (!avg.isGameMenuEnabled()) {
			items.add(new MenuItem(MenuIDHelp, MenuCaptionHelp));
			items.add(new MenuItem(MenuIDInformation, MenuCaptionInformation));
			items.add(new MenuItem(MenuIDExit, MenuCaptionExit));
			items.add(new MenuItem(MenuIDClose, MenuCaptionClose));
		}
		else {
			// Save is allowed only in the script, select, map and general-map phases or any wait
			// phase in the PWaitStart..PWaitLast range; memory mode or a save-disabled flag turns
			// off save and load alike.
			boolean enable = phase==TStatus.PScriptTick || phase==TStatus.PSelectTick || phase==TStatus.PMapTick || phase==TStatus.PGeneralMapTick || (phase>=TStatus.PWaitStart&&phase<=TStatus.PWaitLast);
			boolean enableLoad = true;
			String caption;
			if (avg.isMemorymodeFlag()) {
				caption = MenuCaptionMemoryMode;
				enable = false;
				enableLoad = false;
			} else {
				caption = MenuCaptionTitle;
			}
			if (avg.getSaveDisabled()) {
				enable = false;
				enableLoad = false;
			}
			items.add(new MenuItem(MenuIDSave, MenuCaptionSave, enable));
			items.add(new MenuItem(MenuIDLoad, MenuCaptionLoad, enableLoad));
			items.add(new MenuItem(MenuIDConfig, MenuCaptionConfig));
			items.add(new MenuItem(MenuIDTwitter, MenuCaptionTwitter));
			items.add(new MenuItem(MenuIDTitle, caption));
			items.add(new MenuItem(MenuIDHelp, MenuCaptionHelp));
			items.add(new MenuItem(MenuIDInformation, MenuCaptionInformation));
			items.add(new MenuItem(MenuIDExit, MenuCaptionExit));
			items.add(new MenuItem(MenuIDClose, MenuCaptionClose));
			if (avg.debugFlag)
				items.add(new MenuItem(MenuIDDebug, MenuCaptionDebug));
		}
		// Clears any leftover highlight and gives the panel its background, which the constructor
		// left transparent.
		selectedItem = -1;
		listView.setBackgroundColor(BackgroundColor);
		listAdapter.notifyDataSetChanged();
	}

	public void show() {
		// Does not check mode, so callers should check canShow or isBusy first.
		setMenu();
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setAnimationListener(new TAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// The final position is set on a later message, outside the animation callback,
				// and mode becomes ModeShow only then, so isBusy stays true until the panel is in
				// place.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						setShowPosition();
						mode = ModeShow;
					}
				});
			}
		});
		animationSet.setFillAfter(true);
		animationSet.setFillEnabled(true);
		animationSet.setDuration(AnimationTime);
		// Slides the hidden panel right by its own width, from off-screen to fully visible;
		// fill-after holds it there until the margin is changed.
		animationSet.addAnimation(new TranslateAnimation(0, menuWidth, 0, 0));
		frameLayout.startAnimation(animationSet);
		mode = ModeShowMove;
		avg.showNavigationBar();
	}

	/**
	 * Returns true only when an open menu starts closing; in any other mode nothing happens and
	 * false tells the caller the menu did not consume the request.
	 */
	public boolean hide() {
		if(mode == ModeShow) {
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.setAnimationListener(new TAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					mode = ModeHide;
				}
			});
			// The margin moves back first, and the animation then starts at +menuWidth, so the
			// panel appears at its open place and slides off.
			setHidePosition();
			animationSet.setFillAfter(true);
			animationSet.setFillEnabled(true);
			animationSet.setDuration(AnimationTime);
			animationSet.addAnimation(new TranslateAnimation(menuWidth, 0, 0, 0));
			frameLayout.startAnimation(animationSet);
			mode = ModeHideMove;
			avg.hideNavigationBar();
			return true;
		}
		return false;
	}

	/**
	 * The zero-length identity animation replaces the previous fill-after translation; without it
	 * the old offset would still apply on top of margin 0 and push the panel a second width to the
	 * right.
	 */
	private void setShowPosition() {
		layoutParams.setMargins(0, 0, 0, 0);
		frameLayout.setLayoutParams(layoutParams);
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, 0);
		translateAnimation.setFillAfter(true);
		translateAnimation.setFillEnabled(true);
		translateAnimation.setDuration(0);
		frameLayout.startAnimation(translateAnimation);
	}

	private void setHidePosition() {
		layoutParams.setMargins(-menuWidth, 0, 0, 0);
		frameLayout.setLayoutParams(layoutParams);
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, 0);
		translateAnimation.setFillAfter(true);
		translateAnimation.setFillEnabled(true);
		translateAnimation.setDuration(0);
		frameLayout.startAnimation(translateAnimation);
	}

	/**
	 * True in every mode but ModeHide, including while dragging or animating, which keeps canShow
	 * from starting a second show.
	 */
	public boolean isBusy() {
		return mode != ModeHide;
	}

	public boolean isShow() {
		return mode == ModeShow;
	}

	/**
	 * The menu may open only when idle, on the title screen or with the game menu enabled, and
	 * when no log, config, save/load, BGM, CG, HTTP or movie component is present and active; the
	 * title menu is checked only on the title screen.
	 */
	public boolean canShow() {
		return !isBusy() && (avg.getPhase()==TStatus.PTitleTick || avg.isGameMenuEnabled()) && (avg.tlog == null || !avg.tlog.getVisible())
				&& (avg.tconfig == null || !avg.tconfig.getVisible()) && (avg.tSaveLoad == null || !avg.tSaveLoad.getVisible())
				&& (avg.tbgmmode == null || !avg.tbgmmode.isBusy()) && (avg.tcgmode == null || !avg.tcgmode.isBusy())
				&& (avg.getPhase()!=TStatus.PTitleTick || avg.ttitlemenu ==null || !avg.ttitlemenu.isBusy()) && (avg.tHttp == null || !avg.tHttp.isBusy())
				&& (avg.tmovie == null || !avg.tmovie.isPlaying());
	}

	/**
	 * Handles the touch strip and the open panel's empty area; events not consumed here are moved
	 * into parent coordinates and passed on to the activity.
	 */
	protected final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (mode == ModeHide) {
				// With gesture navigation and no hidden navigation bar, an edge swipe belongs to
				// the system, so no drag starts.
				if (canShow() && event.getX() < (menuWidth + menuWidth / TouchWidth) && (!avg.tGameMenuBeta.isGestureNavigation() || avg.settings.navigationBarHide)) {
					setMenu();
					// Converts the touch to a panel offset, e.g. x = 340 with menuWidth 320 gives
					// 20; this DOWN event still falls through and is forwarded below.
					lastX2 = lastX = event.getX() - menuWidth;
					mode = ModeMove;
					avg.showNavigationBar();
				}
			}
			else if (mode == ModeMove) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE: {
						// The offset is clamped to 0..menuWidth, and a zero-duration animation
						// from the old to the new offset moves the panel under the finger.
						float x = getX(event);
						AnimationSet animationSet = new AnimationSet(true);
						animationSet.setFillAfter(true);
						animationSet.setFillEnabled(true);
						animationSet.setDuration(0);
						animationSet.addAnimation(new TranslateAnimation(lastX, x, 0, 0));
						frameLayout.startAnimation(animationSet);
						lastX2 = lastX;
						lastX = x;
						break;
					}
					case MotionEvent.ACTION_UP:
						float x = getX(event);
						// A last step to the right or no movement opens; a step to the left
						// closes.
						if (lastX2<=x) {
							AnimationSet animationSet = new AnimationSet(true);
							animationSet.setAnimationListener(new TAnimationListener() {
								@Override
								public void onAnimationEnd(Animation animation) {
									setShowPosition();
									mode = ModeShow;
								}
							});
							animationSet.setFillAfter(true);
							animationSet.setFillEnabled(true);
							// Duration is proportional to the distance left, e.g. menuWidth 320
							// and x 80 give 240 * 200 / 320 = 150 ms to open.
							animationSet.setDuration((int) (menuWidth - x)*AnimationTime/menuWidth);
							animationSet.addAnimation(new TranslateAnimation(lastX, menuWidth, 0, 0));
							frameLayout.startAnimation(animationSet);
							mode = ModeShowMove;
						}
						else {
							AnimationSet animationSet = new AnimationSet(true);
							animationSet.setAnimationListener(new TAnimationListener() {
								@Override
								public void onAnimationEnd(Animation animation) {
									mode = ModeHide;
								}
							});
							animationSet.setFillAfter(true);
							animationSet.setFillEnabled(true);
							// Closing takes x * 200 / menuWidth, e.g. x 80 gives 50 ms.
							animationSet.setDuration((int) x*AnimationTime/menuWidth);
							animationSet.addAnimation(new TranslateAnimation(lastX, 0, 0, 0));
							frameLayout.startAnimation(animationSet);
							mode = ModeHideMove;
							avg.hideNavigationBar();
						}
						break;
					default:
						break;
				}
				// While dragging, every event is consumed and none reaches the activity.
				return true;
			}
			// Adds the left margin to map the x into parent coordinates, e.g. 340 becomes 20 while
			// hidden at -320; when open the margin is 0.
			event.setLocation(event.getX() + layoutParams.leftMargin, event.getY());
			return avg.onTouchEvent(event);
		}
		private float getX(MotionEvent event) {
			float delta;
			float x;
			// Clamps to 0 (fully hidden) and menuWidth (fully open).
			x = event.getX() - menuWidth;
			if (x<0) {
				delta = 0;
			}
			else if (x>menuWidth) {
				delta = menuWidth;
			}
			else {
				delta = x;
			}
			return delta;
		}
	};

	//メニューの内容を処理(項目選択から呼び出される)
	protected void onItemClick(int i) {
		// Disabled items do nothing and the menu stays open; enabled ones first start the
		// slide-out, then run their action.
		listAdapter.notifyDataSetChanged();
		if(items.get(i).enabled) {
			hide();
			switch(items.get(i).menuId) {
				case MenuIDSave:
					avg.tSaveLoad.showSave(avg.getPhase());
					break;
				case MenuIDLoad:
					avg.tSaveLoad.showLoad(avg.getPhase());
					break;
				case MenuIDConfig:
					avg.tconfig.show();
					break;
				case MenuIDTitle:
					showReturnTitleDialog();
					break;
				case MenuIDCheckVersion:
					if (!avg.tDownloadFiles2.isBusy())
						avg.tDownloadFiles2.start(true);
					break;
				case MenuIDHelp:
					// The browser is opened one animation time later, roughly once the slide-out
					// has finished.
					avg.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(avg.settings.helpURL));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							avg.startActivity(intent);
						}
					}, AnimationTime);
					break;
				case MenuIDInformation:
					showInfomationDialog();
					break;
				case MenuIDDeleteData:
					deleteFiles();
					break;
				case MenuIDDebug:
					avg.tDebug.show();
					break;
				case MenuIDTwitter:
					// A file URI is used below API 16; from API 16 a FileProvider URI is used,
					// whose authority must match a provider declared in the manifest, and the
					// grant flags let the receiving app read it.
					File scrnshot = avg.tCanvasDelta.makeScreenShot2();
					Uri uri = Uri.fromFile(scrnshot);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						uri = FileProvider.getUriForFile(avg,"net.torrario.avg.aqua_gp.fileprovider", scrnshot);
					}
					final Intent intent = new Intent(Intent.ACTION_SEND)
							.setType("*/*")
							.putExtra(Intent.EXTRA_TEXT, avg.getResources().getString(R.string.hash_tag_apl) + " " + avg.getResources().getString(R.string.app_link))
							.putExtra(Intent.EXTRA_STREAM, uri)
							.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					avg.startActivity(intent);

					break;
				case MenuIDExit:
					// Exit asks for confirmation; only Yes calls avgFinish.
					AlertDialog.Builder eobuilder = new AlertDialog.Builder(avg);
					eobuilder.setMessage("ゲームを終了しますか");
					eobuilder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							avg.avgFinish();
						}
					});
					eobuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//do nothing
						}
					});
					eobuilder.setCancelable(true);
					AlertDialog alert = eobuilder.create();
					alert.show();
					break;
			}
		}
	}

	//項目の選択が解除された時(項目外でTapUpなど)
	protected void onItemCanceled() {
		// Clears the highlight after a tap completes or the finger leaves the pressed row.
		selectedItem = -1;
		listAdapter.notifyDataSetChanged();
	}


	/**
	 * A tap counts only when DOWN and UP land on the same row of an open menu; moving off the row
	 * cancels. It always returns false so the ListView still scrolls.
	 */
	protected final View.OnTouchListener listViewOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if(mode == ModeShow) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// pointToPosition returns -1 (INVALID_POSITION) when no row is under the
						// point, which leaves nothing selected.
						selectedItem = listView.pointToPosition((int) event.getX(), (int) event.getY());
						if(selectedItem != -1)
							listAdapter.notifyDataSetChanged();
						break;
					case MotionEvent.ACTION_MOVE:
						if(selectedItem != -1 && selectedItem != listView.pointToPosition((int) event.getX(), (int) event.getY())) {
							onItemCanceled();
						}
						break;
					case MotionEvent.ACTION_UP:
						if(selectedItem != -1) {
							if(selectedItem == listView.pointToPosition((int)event.getX(), (int)event.getY()))
								onItemClick(selectedItem);
							onItemCanceled();
						}
						break;
				}
			}
			return false;
		}
	};

	/**
	 * A no-op adapter for Animation.AnimationListener, so the anonymous listeners override only
	 * onAnimationEnd.
	 */
	class TAnimationListener implements Animation.AnimationListener
	{
		public void onAnimationStart(Animation animation) { }
		public void onAnimationEnd(Animation animation) { }
		public void onAnimationRepeat(Animation animation) { }
	}

	//タイトルに戻るダイアログ
	//「タイトルに戻ります」もしくは「回想モードに戻ります」の表記を切り替え
	private void showReturnTitleDialog() {
		// Memory mode is checked again at click time to pick both the message and the phase to
		// return to.
		AlertDialog.Builder builder = new AlertDialog.Builder(avg);
		if(!avg.isMemorymodeFlag())
			builder.setMessage(MessageGoTitle);
		else
			builder.setMessage(MessageGoMemory);
		builder.setPositiveButton(MessageYes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(!avg.isMemorymodeFlag())
					avg.setPhase(TStatus.PTitleStart);	//タイトルモード
				else
					avg.setPhase(TStatus.PTitleMemoryModeReturn);	//回想モード
				// After the phase change the script is cleared and a one-second fade wipe covers
				// the switch.
				avg.cleanScript();
				avg.tCanvasDelta.setWipe("fade", 1000);
			}
		});
		builder.setNegativeButton(MessageNo, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		builder.setCancelable(true);
		builder.create().show();
	}
	
	//バージョン情報ダイアログ
	private void showInfomationDialog() {
		 
		// The body text comes from the string resource ID returned by getInfomationMessage; if the
		// package lookup fails, the version line is omitted.
		String message = null;
		PackageInfo packageInfo;
		String appName = avg.getString(R.string.app_name);
		TextView informationView = new TextView(avg);
		// Web URLs in the text become tappable, and the ScrollView keeps long text reachable in
		// the dialog.
		informationView.setAutoLinkMask(Linkify.WEB_URLS);
		message = avg.getString(avg.getInfomationMessage());
		try {
			packageInfo = avg.getPackageManager().getPackageInfo(avg.getPackageName(), 0);
			message += "\navg version " + packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
		}
		informationView.setText(message);
		informationView.setGravity(Gravity.CENTER);	//中央に配置
		ScrollView scroll = new ScrollView(avg);
		scroll.addView(informationView);

		AlertDialog.Builder builder = new AlertDialog.Builder(avg);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(appName);
		builder.setView(scroll);
		builder.setPositiveButton(R.string.infomation_dialog_close, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// do nothing

			}
		});
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
			}
		});
		builder.setCancelable(true);
		builder.create().show();
	}
	
	
	//データ削除ダイアログ
	private void deleteFiles(){
		// The phase is set to -1 right after the first dialog is shown, and every cancel or Cancel
		// button restores PTitleTick; confirming either deletion instead ends with avgFinish.
		AlertDialog.Builder builder = new AlertDialog.Builder(avg);
		builder.setMessage("削除するデータを選んでください");
		builder.setPositiveButton("シナリオデータ", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(avg);
				builder.setMessage("シナリオデータを削除します\n(セーブデータは削除されません)\nよろしいですか？");
				builder.setPositiveButton("実行", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removes the scenario data; the app then has to exit, whether the user
						// taps Exit or cancels the dialog.
						avg.tstorage.rmgamedata();
						AlertDialog.Builder builder = new AlertDialog.Builder(avg);
						builder.setMessage("削除しました\n\nアプリを終了します");
						builder.setPositiveButton("終了", new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								avg.avgFinish();
							}
						});

						builder.setOnCancelListener(new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								avg.avgFinish();
							}
						});
						builder.setCancelable(true);
						builder.create().show();
					}
				});
				builder.setNegativeButton("取消", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						avg.setPhase(TStatus.PTitleTick);
					}
				});
				builder.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						avg.setPhase(TStatus.PTitleTick);
					}
				});
				builder.setCancelable(true);
				builder.create().show();
			}
		});
		builder.setNeutralButton("セーブデータ", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(avg);
				builder.setMessage("全てのセーブデータを削除します\nよろしいですか？");
				builder.setPositiveButton("実行", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// notSaveFinish is set right after the save directory is removed and
						// before finishing.
						avg.tstorage.rmsavedir();
						avg.notSaveFinish = true;
						AlertDialog.Builder builder = new AlertDialog.Builder(avg);
						builder.setMessage("削除しました\n\nアプリを終了します");
						builder.setPositiveButton("終了", new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								avg.avgFinish();
							}
						});

						builder.setOnCancelListener(new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								avg.avgFinish();
							}
						});
						builder.setCancelable(true);
						builder.create().show();

					}
				});
				builder.setNegativeButton("取消", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						avg.setPhase(TStatus.PTitleTick);
					}
				});
				builder.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						avg.setPhase(TStatus.PTitleTick);
					}
				});
				builder.setCancelable(true);
				builder.create().show();
			}
		});
		builder.setNegativeButton("取消", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				avg.setPhase(TStatus.PTitleTick);
			}
		});
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				avg.setPhase(TStatus.PTitleTick);
			}
		});
		builder.setCancelable(true);
		builder.create().show();
		// Runs right after the non-blocking show(), so the title screen is paused while the dialog
		// is open.
		avg.setPhase(-1);
	}
	
	/**
	 * Any in-progress move is settled at once: an unfinished drag or close ends hidden, and an
	 * opening ends open, with the navigation bar matched to the result.
	 */
	public void onResume(){
		//移動中のアニメーションを終了位置に確定させる
		switch(mode){
		case ModeMove:
			setHidePosition();
			mode = ModeHide;
			avg.hideNavigationBar();
			break;
		case ModeShowMove:
			setShowPosition();
			mode = ModeShow;
			avg.showNavigationBar();
			break;
		case ModeHideMove:
			setHidePosition();
			mode = ModeHide;
			avg.hideNavigationBar();
			break;
		}
	}

	public int getNavBarInteractionMode() {
		int  mode = NAV_BAR_MODE_3BUTTON;
		// Before Android 10 there is no gesture mode, so three-button navigation is assumed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return mode;
		}

		try {
			Resources resources = avg.getResources();
			// Reads the platform's internal integer resource by name; ID 0 means it is absent and
			// any lookup failure keeps the three-button default.
			int resourceId = resources.getIdentifier(
					"config_navBarInteractionMode", "integer", "android");
			if (resourceId != 0) {
				mode = resources.getInteger(resourceId);
			}
		} catch (Exception e) {
			// fallback to 3 button
		}
		return mode;
	}

	public boolean isGestureNavigation() {
		int mode = getNavBarInteractionMode();
		// Only the gestural value counts; two-button mode is treated like three-button for edge
		// swipes.
		return (mode == NAV_BAR_MODE_GESTURAL);
	}
}
