/*
 * Runs the game's save and load slot screen: an overlay list of 21 slots that slides in, lets the
 * player save, overwrite, delete or load a slot, and then slides out. The outer class keeps a
 * phase number that the host activity moves forward by calling tick repeatedly. After the overlay
 * has hidden, control either goes back to the caller's phase or, after a successful load, each
 * image and BGM file the loaded data needs is checked one per tick before the data is handed to
 * the activity and the script restarts. The inner SaveLoad class builds the views and rows from
 * files on storage. Both classes share newIndex, the slot whose row carries the newest marker.
 */
package net.torrario.avg.aqua_gp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TSaveLoad {
	private Context context;

	/**
	 * Slot data read in load mode. It stays null until a load succeeds, and tick uses null to
	 * decide between simply returning and starting the file checks.
	 */
	private LocalData localdata;
	/**
	 * The overlay that is currently built. It is set back to null when a flow ends, and hide and
	 * getVisible check it before use.
	 */
	private SaveLoad saveload;

	private FrameLayout frameLayout;
	private TScreenStatus tScreenStatus;

	/**
	 * Current internal step, one of the Phase constants below.
	 */
	private int phase;
	/**
	 * Host phase to restore when the screen closes without loading.
	 */
	private int returnPhase;

	private static final String SaveFilePath = "save/";
	private static final String SaveFileData = "data";
	private static final String SaveFileThumbnail = "thumb";
	private static final String SaveExtData = ".save";
	private static final String SaveExtThumbnail = ".jpg";

	/**
	 * PhaseShowWait has no case in tick, so tick does nothing there until the end of the show
	 * animation sets PhaseTick.
	 */
	private static final int PhaseShow = 0;
	private static final int PhaseShow1 = 1;
	private static final int PhaseShowWait = 2;
	private static final int PhaseTick = 3;
	private static final int PhaseLoadDL1 = 4;
	private static final int PhaseLoadDL2 = 5;
	private static final int PhaseLoadEnd = 6;

	/**
	 * Slot from 1 to 20 with the greatest timestamp string, or -1 when there is none. Searches
	 * start at 1, so slot 0 is never marked new.
	 */
	private int newIndex;
	/**
	 * File names still to check before a load completes. Only the head entry is processed, and it
	 * is removed when handled.
	 */
	private List<String> downloadList;

	TSaveLoad(Context context, TScreenStatus tScreenStatus, FrameLayout frameLayout) {
		this.context = context;
		this.tScreenStatus = tScreenStatus;
		this.frameLayout = frameLayout;
	}

	/**
	 * The overlay is built invisible here and shown later from tick.
	 */
	public void showSave(int returnPhase) {
		this.returnPhase = returnPhase;
		saveload = new SaveLoad(SaveLoad.ModeSave);
		((Avg) context).setPhase(TStatus.PSaveLoadTick);

		phase = PhaseShow;
	}

	public void showLoad(int returnPhase) {
		this.returnPhase = returnPhase;
		// Cleared so that a result left over from an earlier load screen is not taken as this
		// one's.
		localdata = null;
		saveload = new SaveLoad(SaveLoad.ModeLoad);
		((Avg) context).setPhase(TStatus.PSaveLoadTick);

		phase = PhaseShow;
	}

	public void hide() {
		if (saveload != null) {
			saveload.hide();
		}
	}

	/**
	 * The layout turns VISIBLE when the show animation starts and INVISIBLE when the hide
	 * animation ends. This method therefore stays true for the whole slide-out.
	 */
	public boolean getVisible() {
		if (saveload != null && saveload.getVisibility()) {
			return true;
		} else {
			return false;
		}
	}

	public void tick() {
		switch (phase) {
		case PhaseShow:
			// One tick passes before show, which reads layout.getHeight() to get the slide
			// distance.
			phase = PhaseShow1;
			break;
		case PhaseShow1:
			saveload.show();
			phase = PhaseShowWait;
			break;
		case PhaseTick:
			// Waits until the hide animation's end listener has made the layout invisible. A save,
			// or a load screen closed without loading, returns straight to returnPhase.
			if (saveload != null && !saveload.getVisibility()) {
				if (saveload.mode == SaveLoad.ModeSave) {
					((Avg) context).setPhase(returnPhase);
					saveload = null;
				} else if (saveload.mode == SaveLoad.ModeLoad) {
					if (localdata != null) {
						// Collects the non-null image file names and then the BGM name. For
						// example, three images with one null name plus a BGM give a list of three
						// entries.
						downloadList = new ArrayList<String>();
						for (int i=0; i<localdata.image.length; i++) {
							String fileName = localdata.image[i].getFileName();
							if (fileName!=null) {
								downloadList.add(fileName);
							}
						}
						String fileName = localdata.script.getBGM();
						if (fileName!=null) {
							downloadList.add(fileName);
						}
						phase = PhaseLoadDL1;
					} else {
						((Avg) context).setPhase(returnPhase);
						saveload = null;
					}
				}
			}
			break;
		case PhaseLoadDL1:
			// Handles one file per tick. A file already imported is dropped. The first file not
			// yet imported starts a request and moves to PhaseLoadDL2. An empty list moves on to
			// PhaseLoadEnd.
			if (downloadList!=null && downloadList.size()>0) {
				String fileName = downloadList.get(0);
				if (((Avg) context).tstorage.isFileExistsPack(fileName) == TStorage.FileNotImported) {
					((Avg) context).tHttp.executeCgi(fileName, "this", "pack", true);
					phase = PhaseLoadDL2;
				} else {
					downloadList.remove(0);
				}
			} else {
				phase = PhaseLoadEnd;
			}
			break;
		case PhaseLoadDL2:
			// The status is cleared right after it is read so it does not carry over to the next
			// request. Cancel ends the whole load and returns to the caller. Any other status
			// drops the file and goes back to PhaseLoadDL1.
			int httpStatus = ((Avg) context).tHttp.getErrorStatus();
			((Avg) context).tHttp.clearErrorStatus();
			if (httpStatus==THttp.StatusCancel) {
				((Avg) context).setPhase(returnPhase);
				saveload = null;
				downloadList = null;
			} else {
				downloadList.remove(0);
				phase = PhaseLoadDL1;
			}
			break;
		// Hands a clone of the loaded data to the activity, restarts the script from
		// PScriptLoadStart, and fades in from a black background layer with a wipe of 1000.
		case PhaseLoadEnd:
			((Avg) context).ttitlemenu.hide();
			((Avg) context).cleanScript2();
			((Avg) context).localdata = localdata.clone();
			((Avg) context).setPhase(TStatus.PScriptLoadStart);
			((Avg) context).tCanvasDelta.clearLayers();
			((Avg) context).tCanvasDelta.setLayer("bg", "black", 0, 0, 1.0f, 255, 0);
			((Avg) context).tCanvasDelta.setWipe("fade", 1000);
			saveload = null;
			downloadList = null;
			break;
		}
	}

	public void save(int index) {
		// Slot 0 is the auto-save slot. Writes to it are skipped when the script's auto-save is
		// off or memory mode is set.
		if (index == 0
				&& (((Avg) context).localdata.script.getAutoSave() == false || ((Avg) context).isMemorymodeFlag())) {
			return;
		}

		// When the message window is hidden, the message is written to the file as null and then
		// restored, so the live data keeps its text.
		String tempMessage = ((Avg) context).localdata.script.getMessage();
		if (!((Avg) context).tMessage.meswin.getVisible()) {
			((Avg) context).localdata.script.setMessage(null);
		}

		((Avg) context).tstorage.saveLocalData(((Avg) context).localdata, makeFileName(index));

		((Avg) context).tCanvasDelta.makeThumbnail(makeThumbnailName(index));

		if (!((Avg) context).tMessage.meswin.getVisible()) {
			((Avg) context).localdata.script.setMessage(tempMessage);
		}

		// A save to a slot other than newIndex makes that slot the newest, so the old newest row
		// is rebuilt as well to drop its marker. For example, with newIndex 3, saving to 7 sets
		// old to 3 and newIndex to 7, and rebuilds rows 7 and 3. Saving to slot 0 leaves newIndex
		// unchanged.
		if (saveload != null) {
			int old = -1;
			if (index > 0 && index != newIndex) {
				old = newIndex;
				newIndex = index;
			}
			saveload.setItem(index, true);
			if (old != -1) {
				saveload.setItem(old, true);
			}
			saveload.listAdapter.notifyDataSetChanged();
		}
		((Avg) context).tstorage.saveGlobalData();
	}

	private boolean load(int index) {
		// Reads into a clone so the activity's live data stays untouched until PhaseLoadEnd. On
		// failure localdata goes back to null, so tick returns without loading.
		localdata = ((Avg) context).localdata.clone();
		boolean ret = ((Avg) context).tstorage.loadLocalData(localdata, makeFileName(index));
		if (ret == false) {
			localdata = null;
		}

		return ret;
	}

	/**
	 * Only reached from the long-click dialog while the overlay exists. Deleting the newest slot
	 * rescans slots 1 to 20 the same way the constructor does and marks whichever slot now has the
	 * greatest timestamp.
	 */
	private void delete(int index) {
		((Avg) context).tstorage.rm(makeFileName(index));
		((Avg) context).tstorage.rm(makeThumbnailName(index));

		if (index == newIndex) {
			newIndex = -1;
			String dateString = "";
			for (int i = 1; i < SaveLoad.SaveFileCount; i++) {
				String saveFileName = makeFileName(i);
				String timeStamp = ((Avg) context).tstorage.getTimeStamp2(saveFileName);
				if (timeStamp != null && timeStamp.compareTo(dateString) > 0) {
					newIndex = i;
					dateString = timeStamp;
				}
			}

			if (newIndex != -1) {
				saveload.setItem(newIndex, true);
			}
		}

		// Rebuilds the deleted slot's row from storage.
		saveload.setItem(index, true);
		saveload.listAdapter.notifyDataSetChanged();
	}

	private final String makeFileName(int index) {
		// Zero-pads the index to two digits: 5 gives save/data05.save and 12 gives
		// save/data12.save.
		return SaveFilePath + SaveFileData + String.format("%02d", index) + SaveExtData;
	}

	private final String makeThumbnailName(int index) {
		// Same pattern for the thumbnail: 5 gives save/thumb05.jpg.
		return SaveFilePath + SaveFileThumbnail + String.format("%02d", index) + SaveExtThumbnail;
	}

	private class SaveLoad {
		/**
		 * Row 0 is the auto slot and rows 1 to 20 are manual slots. Rows are appended in slot
		 * order, so a list position equals a slot index, which the click handlers and save/delete
		 * rely on.
		 */
		private final static int SaveFileCount = 21;

		private final static int SaveBackgroundColor = 0xe0200000;
		private final static int SaveSelectorColor = 0xe0c04040;
		private final static int LoadBackgroundColor = 0xe0002020;
		private final static int LoadSelectorColor = 0xe040c0c0;

		private final static int FontSize = 18;
		private final static int MessageFontSize = 14;
		private final static int CaptionFontSize = 18;
		private final static int ThumbnailHeight = 72;
		private final static int FontEnabledColor = 0xffe0e0e0;
		private final static int FontDisabledColor = 0xff808080;
		private final static int DateFontEnabledColor = 0xff00e0e0;
		private final static int DateFontDisabledColor = 0xff008080;

		private static final int ModeSave = 0;
		private static final int ModeLoad = 1;
		private int mode;

		/**
		 * Markers written into a row's date text in place of a timestamp. isEnabled and the click
		 * handlers detect them by substring search.
		 */
		private final static String StringNoData1 = "---- 未使用 ----";
		private final static String StringNoData2 = "---データ破損---";
		private final static String StringAUTO = " AUTO ";
		private final static String StringDATA = "DATA";

		private LinearLayout layout;
		/**
		 * True while a slide animation runs. While it is set, clicks and the close button are
		 * ignored and isEnabled reports every row as disabled.
		 */
		private boolean isAnime;

		private ListAdapter listAdapter;
		private ListView listView;
		/**
		 * Slot chosen before a dialog opens, read later in the dialog's button callback.
		 */
		private int lastSelectIndex;
		private Button button;

		SaveLoad(int mode) {
			this.mode = mode;

			int titleHeight;
			// At density 2.0 or more the height is 32 scaled by density, so 3.0 gives 96. Below
			// 2.0 it is a fixed 48.
			if (TCanvas.getPixelDensity(context)>=2.0f) {
				titleHeight = (int)(TCanvas.getPixelDensity(context)*32);
			} else {
				titleHeight = 48;
			}

			layout = new LinearLayout(context);
			// Sizes and places the overlay to match the game surface.
			FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, Gravity.LEFT| Gravity.TOP);
			frameParams.leftMargin = tScreenStatus.left;
			frameParams.topMargin = tScreenStatus.top;
			layout.setLayoutParams(frameParams);
			layout.setOrientation(LinearLayout.VERTICAL);
			int color;
			if (mode == ModeSave) {
				color = SaveBackgroundColor;
			} else {
				color = LoadBackgroundColor;
			}
			layout.setBackgroundColor(color);

			LinearLayout footerLayout = new LinearLayout(context);
			footerLayout.setGravity(Gravity.CENTER);
			footerLayout.setBackgroundDrawable((BitmapDrawable) context.getResources().getDrawable(R.drawable.close_back));
			footerLayout.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));

			StateListDrawable slDrawable = new StateListDrawable();

			GradientDrawable selectDrawable = new GradientDrawable();
			selectDrawable.setShape(GradientDrawable.RECTANGLE);
			if (mode == ModeSave) {
				color = SaveSelectorColor;
			} else {
				color = LoadSelectorColor;
			}
			selectDrawable.setColor(color);

			slDrawable.addState(new int[] { android.R.attr.state_pressed },
					selectDrawable);

			listAdapter = new ListAdapter(context);
			listView = new ListView(context);
			// The list leaves titleHeight of space for the footer holding the close button.
			FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight-titleHeight, Gravity.CENTER);
			listView.setLayoutParams(listParams);
			listView.setAdapter(listAdapter);
			listAdapter.notifyDataSetChanged();
			listView.setOnItemClickListener(saveLoadOnItemClickListener);
			listView.setOnItemLongClickListener(saveLoadOnItemLongClickListener);
			listView.setCacheColorHint(Color.TRANSPARENT);
			listView.setSelector(slDrawable);
			
			button = new Button(context);
			button.setBackgroundResource(R.drawable.xml_close_button);
			button.setHeight(titleHeight);
			// Keeps an 80:48 width to height ratio, so a titleHeight of 96 gives a width of 160.
			button.setWidth((int)(titleHeight/48.0f*80));

			button.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					if (!isAnime) {
						hide();
					}
				}
			});
			footerLayout.addView(button);

			layout.addView(listView);
			layout.addView(footerLayout);

			frameLayout.addView(layout);

			// newIndex must be known before the rows are built, because setItem compares each
			// index against it to add the new marker.
			newIndex = -1;
			String dateString = "";
			for (int i = 1; i < SaveFileCount; i++) {
				String saveFileName = makeFileName(i);
				String timeStamp = ((Avg) context).tstorage.getTimeStamp2(saveFileName);
				if (timeStamp != null && timeStamp.compareTo(dateString) > 0) {
					newIndex = i;
					dateString = timeStamp;
				}
			}

			for (int i = 0; i < SaveFileCount; i++) {
				// The false flag appends a new row instead of replacing one, which builds rows 0
				// to 20 in order.
				setItem(i, false);
			}

			// Stays invisible until the show animation's start listener makes it visible.
			layout.setVisibility(View.INVISIBLE);
			isAnime = false;
		}

		private void show() {
			// Slides down from one layout height above its place over 250 ms. The end listener
			// sets PhaseTick, which lets tick start watching for the hide. It also refreshes the
			// rows, because isEnabled returns false while isAnime is set.
			TranslateAnimation anim = new TranslateAnimation(0, 0, -layout.getHeight(), 0);
			anim.setDuration(250);
			anim.setFillAfter(true);
			anim.setFillEnabled(true);

			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation a) {
        			saveload.listAdapter.notifyDataSetChanged();
					phase = PhaseTick;
					isAnime = false;
				}

				public void onAnimationRepeat(Animation a) {
				}

				public void onAnimationStart(Animation a) {
					saveload.layout.setVisibility(View.VISIBLE);
				}
			});

			layout.setAnimation(anim);

			listAdapter.notifyDataSetChanged();
			((Avg) context).tCanvasDelta.invalidate();
			isAnime = true;
		}

		private void hide() {
			// Slides up out of view over 250 ms. Visibility changes only in the end listener, so
			// tick's PhaseTick branch waits for the animation to finish. The layout is then
			// removed from the frame and the key state is cleared.
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -layout.getHeight());
			anim.setDuration(250);
			anim.setFillAfter(true);
			anim.setFillEnabled(true);

			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation a) {
					layout.setVisibility(View.INVISIBLE);
					frameLayout.removeView(layout);
					((Avg) context).tKey.clear();
					((Avg) context).tKey.clearKeyCode();
					isAnime = false;
				}

				public void onAnimationRepeat(Animation a) {
				}

				public void onAnimationStart(Animation a) {
				}
			});

			layout.setAnimation(anim);

			listAdapter.notifyDataSetChanged();
			((Avg) context).tCanvasDelta.invalidate();
			isAnime = true;
		}

		private boolean getVisibility() {
			if (layout.getVisibility() == View.VISIBLE) {
				return true;
			}

			return false;
		}
		
		public void setItem(int index, boolean change) {
			// The thumbnail size follows the surface aspect ratio and then the magnification. For
			// a 800x480 surface with magnification 2, the width is 72*800/480=120 and becomes 240,
			// and the height becomes 144.
			int width = ThumbnailHeight * tScreenStatus.surfaceWidth / tScreenStatus.surfaceHeight;
			width *= tScreenStatus.magnification;
			int height = ThumbnailHeight;
			height *= tScreenStatus.magnification;

			String fileName = makeFileName(index);
			String thumbName = makeThumbnailName(index);
			String date, caption, message;
			String indexStr = "";

			// A null timestamp means no file exists, and the row shows StringNoData1.
			String timeStamp = ((Avg) context).tstorage.getTimeStamp(fileName);

			// Row label: index 0 gives " AUTO ", 5 gives "DATA05" and 12 gives "DATA12".
			if (index == 0) {
				indexStr = StringAUTO;
			} else if (index < 10) {
				indexStr = StringDATA + "0" + index;
			} else {
				indexStr = StringDATA + Integer.toString(index);
			}

			byte[] thumbnail = null;
			if (timeStamp != null) {
				// セーブファイルとしてあるけど中身可能性あるっぽい文字列を取得する。
				caption = message = null;
				String[] strings = ((Avg) context).tstorage.loadLocalDataStrings(fileName);
				// error values: 0 when strings is null, -1 when strings[0] is null, -2 when it is
				// "error", and 1 otherwise. Only 1 shows the caption, message and thumbnail,
				// unless debugFlag is set. A negative value shows StringNoData2, and 0 shows
				// StringNoData1.
				int error = 0;
				if (strings != null && strings[0] == null) {
					error = -1;
				}
				if (strings != null && strings[0] != null && strings[0].equals("error")) {
					error = -2;
				}
				if (strings != null && strings[0] != null
						&& !strings[0].equals("error")) {
					error = 1;
				}

				if (((Avg) context).debugFlag || error==1) {
					if (strings != null) {
						caption = strings[1];
						message = strings[2];
						if (caption != null) {
							caption = "Title : " + caption;
						}
					}
					thumbnail = ((Avg) context).tstorage.getStorage(thumbName);
				} else {
					if (error < 0) {
						timeStamp = StringNoData2;
					} else {
						timeStamp = StringNoData1;
					}
				}
			} else {
				timeStamp = StringNoData1;
				caption = message = null;
			}

			// Rows without a thumbnail keep a transparent bitmap. A thumbnail that fails to
			// decode, through a caught error or a null result, fills the bitmap with black
			// instead.
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(0x00000000);
			if (thumbnail!=null) {
				Bitmap thumbBitmap = null;
				try {
					thumbBitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
				} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}

				if (thumbBitmap != null) {
					Canvas canvas = new Canvas(bitmap);
					canvas.drawBitmap(thumbBitmap, null, new Rect(0, 0, width, height), null);
				} else {
					bitmap.eraseColor(0xff000000);
				}
			}

			// The five-space filler matches the width of " new ", so labels line up. For example,
			// slot 3 when newest reads "DATA03 new " followed by the timestamp.
			String newString = "     ";
			if (index == newIndex) {
				newString = " new ";
			}
			date = indexStr + newString + timeStamp;
			// true replaces the existing row at index, while false appends, which only the
			// constructor uses.
			if (change) {
				listAdapter.changeItem(index, bitmap, date, caption, message);
			} else {
				listAdapter.addItem(bitmap, date, caption, message);
			}
		}

		private class ListAdapter extends BaseAdapter {
			private Context context;
			private List<Status> list;

			public ListAdapter(Context _context) {
				context = _context;
				list = new ArrayList<Status>();
			}

			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public Object getItem(int pos) {
				return list.get(pos);
			}

			/**
			 * Also decides the grey text colour in getView. In load mode, rows holding either
			 * no-data marker cannot be chosen. In save mode, row 0 is disabled so the auto slot
			 * cannot be saved by hand.
			 */
			public boolean isEnabled(int position) {
				if (isAnime) {
					return false;
				}
				Status status = (Status) getItem(position);
				if (mode == SaveLoad.ModeLoad) {
					if (status.getDate().indexOf(StringNoData1) != -1) {
						return false;
					} else if (status.getDate().indexOf(StringNoData2) != -1) {
						return false;
					}
				}

				if (mode == SaveLoad.ModeSave && position == 0) {
					return false;
				}

				return true;
			}

			@Override
			public long getItemId(int pos) {
				return pos;
			}

			public void addItem(Bitmap bitmap, String date, String caption, String message) {
				list.add(new Status(bitmap, date, caption, message));
			}

			public void changeItem(int index, Bitmap bitmap, String date, String caption, String message) {
				Status status = ((Status) getItem(index));
				status.set(bitmap, date, caption, message);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				int fontColor;

				Status status = (Status) getItem(position);

				if (convertView == null) {
					holder = new ViewHolder();
					holder.tvDate = new TextView(context);
					holder.tvDate.setPadding(0, 4, 0, 4);
					holder.tvDate.setTextSize(FontSize);
					holder.tvDate.setBackgroundColor(0x80000000);
					holder.tvDate.setGravity(Gravity.CENTER_HORIZONTAL);

					holder.ivThumbnail = new ImageView(context);
					holder.ivThumbnail.setPadding(16, 4, 16, 4);
					if (((Avg)context).settings.saveTitleEnabled) {
						holder.tvCaption = new TextView(context);
						holder.tvCaption.setPadding(0, 4, 0, 4);
						holder.tvCaption.setTextSize(CaptionFontSize);
					}
					holder.tvMessage = new ExTextView(context);
					holder.tvMessage.setPadding(0, 4, 0, 4);
					holder.tvMessage.setTextSize(MessageFontSize);
					holder.tvMessage.setTypeface(((Avg) context).typeface);

					LinearLayout vLayout = new LinearLayout(context);
					vLayout.setOrientation(LinearLayout.VERTICAL);
					LinearLayout hLayout = new LinearLayout(context);
					hLayout.setOrientation(LinearLayout.HORIZONTAL);
					hLayout.setGravity(Gravity.CENTER_VERTICAL);
					LinearLayout tvLayout = new LinearLayout(context);
					tvLayout.setOrientation(LinearLayout.VERTICAL);
					tvLayout.setGravity(Gravity.CENTER_HORIZONTAL);
					tvLayout.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));

					vLayout.addView(holder.tvDate);
					hLayout.addView(holder.ivThumbnail);
					if (((Avg)context).settings.saveTitleEnabled) {
						tvLayout.addView(holder.tvCaption);
					}
					tvLayout.addView(holder.tvMessage);
					vLayout.addView(hLayout);
					hLayout.addView(tvLayout);
					convertView = vLayout;
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				if (isEnabled(position)) {
					fontColor = FontEnabledColor;
				} else {
					fontColor = FontDisabledColor;
				}

				holder.ivThumbnail.setImageBitmap(status.getThumbnail());
				holder.tvDate.setText(status.getDate());
				holder.tvDate.setTextColor(fontColor);

				if (((Avg)context).settings.saveTitleEnabled) {
					holder.tvCaption.setText(status.getCaption());
					holder.tvCaption.setTextColor(fontColor);
				}
				
				// A null message is shown as empty text so a reused row does not keep the previous
				// row's message.
				if (status.getMessage() != null) {
					holder.tvMessage.setExText(status.getMessage());
					holder.tvMessage.setTextColor(fontColor);
				} else {
					holder.tvMessage.setExText("");
					holder.tvMessage.setTextColor(fontColor);
				}

				return convertView;
			}
		}

		/**
		 * Holds the display data of one row. set lets setItem update a row in place.
		 */
		private class Status {
			private Bitmap thumbnail;
			private String date;
			private String caption;
			private String message;

			public Status(Bitmap _thumbnail, String _date,
					String _caption, String _message) {
				thumbnail = _thumbnail;
				date = _date;
				caption = _caption;
				message = _message;
			}

			public void set(Bitmap _thumbnail, String _date,
					String _caption, String _message) {
				thumbnail = _thumbnail;
				date = _date;
				caption = _caption;
				message = _message;
			}

			public Bitmap getThumbnail() {
				return thumbnail;
			}

			public String getDate() {
				return date;
			}

			public String getCaption() {
				return caption;
			}

			public String getMessage() {
				return message;
			}
		}

		private class ViewHolder {
			ImageView ivThumbnail;
			TextView tvDate;
			TextView tvCaption;
			ExTextView tvMessage;
		}

		/**
		 * A successful load hides the overlay, and tick then takes over the file checks. A failed
		 * load leaves the overlay open. In save mode, a slot showing StringNoData1 is saved at
		 * once, and any other slot asks for confirmation before overwriting.
		 */
		private final AdapterView.OnItemClickListener saveLoadOnItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				if (isAnime) {
					return;
				}
				if (mode == ModeLoad && load(position)) {
					hide();
				}
				if (mode == ModeSave) {
					ListView listView = (ListView) adapterView;
					Status status = (Status) listView.getItemAtPosition(position);
					if (status.getDate().indexOf(StringNoData1) == -1) {
						lastSelectIndex = position;
						String message = status.getDate() + "\n\n上書きしますか？";
						AlertDialog.Builder alert = new AlertDialog.Builder(context);
						alert.setMessage(message);
						alert.setPositiveButton("上書き",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int nId) {
										save(lastSelectIndex);
									}
								});
						alert.setNegativeButton("キャンセル",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
									}
								});
						alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
							}
						});
						alert.setCancelable(true);
						alert.create().show();

					} else {
						save(position);
					}
				}
			}
		};

		/**
		 * In save mode, a long press on a manual slot with data asks whether to delete it.
		 * Returning true consumes the long press, so no item click follows it.
		 */
		private final AdapterView.OnItemLongClickListener saveLoadOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView,
					View view, int position, long id) {
				if (mode == ModeSave && position > 0) {
					Status status = (Status) listView.getItemAtPosition(position);
					if (status.getDate().indexOf(StringNoData1) == -1) {
						lastSelectIndex = position;
						String message = status.getDate() + "\n\n削除しますか？";
						AlertDialog.Builder alert = new AlertDialog.Builder(context);
						alert.setIcon(R.drawable.ic_warning);
						alert.setTitle("確認");
						alert.setMessage(message);
						alert.setPositiveButton("削除",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int nId) {
										delete(lastSelectIndex);
									}
								});
						alert.setNegativeButton("キャンセル",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
									}
								});
						alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
							}
						});
						alert.setCancelable(true);
						AlertDialog dlg = alert.create();
						dlg.show();
					}
				}
				return true;
			}
		};
	}
}
