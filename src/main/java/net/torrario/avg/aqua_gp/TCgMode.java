/*
 * Presents an album gallery over a game's frame layout: a grid of album thumbnails, each stamped
 * with how many of its images are unlocked, plus a full-screen swipe viewer for the unlocked
 * images of a chosen album. show() attaches the views, and the host then calls tick() repeatedly.
 * tick() advances the integer phase through list slide-in, list idle, image fetching, viewer
 * slide-in, viewer idle, viewer slide-out and list teardown, and it returns false once the views
 * are removed. Animation listeners, the close button and touch handlers also change phase, so
 * phase and isAnimation are shared between tick() and those callbacks. The viewer reuses three
 * ImageViews as left, centre and right pages, rotating their slot offsets on each swipe and
 * keeping only neighbouring bitmaps loaded.
 */
package net.torrario.avg.aqua_gp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

public class TCgMode {
	/**
	 * Phase values of the state machine. animationListener does phase++, so
	 * PShowCGView→PTickCGView and PHideCGView→PCloseCGView rely on these values staying
	 * consecutive.
	 */
	private final static int PNone = 0, PShowCGList = 1, PShowCGList1 = 2,
			PShowWaitCGList = 3, PTickCGList = 4, PCloseCGList = 5,
			PLoadImageCGView = 6, PShowCGView = 7, PTickCGView = 8,
			PHideCGView = 9,PCloseCGView = 10;

	private FrameLayout frameLayout;
	private Context context;
	private LinearLayout layout;
	private Button button;
	private GestureDetector cglistGestureDetector;
	private GridCGModeAdapter gridCGModeAdapter;
	private GridView gridView;
	private TextView textViewImageCount;
	private ViewFlipper viewFlipper;
	/**
	 * Current phase. hideCGList() also sets -1, which matches no case in tick(), while the list
	 * slides out.
	 */
	private int phase;
	/**
	 * True while a list-viewer transition or swipe animation runs; tick() does nothing but return
	 * true while it is set.
	 */
	private boolean isAnimation;
	private final static int CGModeBackgroundColor = 0xc0000000;
	private final static int CGModeFontColor = 0xffe0e0e0;

	private final static int CGModeEnableFontColor = 0xffe0e0e0;
	private final static int CGModeDisableFontColor = 0xff606060;

	private final static int CGModeSelectCursorColor = 0x80808080;

	private Paint textPaint;
	private FontMetrics fontMetrics;
	private String ImageExt;
	private final static int FlipImageCount = 3;
	private final static int CGViewFlipLimit = 10;
	private final static int CGViewScrollLimit = 128;
	private final static int CGViewScrollSpeed = 200;

	/**
	 * Raw screen X where the current drag began, and the last X and Y seen. Offsets passed to the
	 * page animations are lastX - firstX plus slot offsets.
	 */
	private float firstX;
	private float lastX;
	private float lastY;

	private ImageView[] flipImageView;
	/**
	 * Slot offset of each flip ImageView in page widths: -1 left, 0 centre, 1 right.
	 */
	private int[] cgviewIndex;
	/**
	 * Position in cgviewFiles of the image shown in the centre slot.
	 */
	private int cgviewCurrentIndex;
	/**
	 * File names of the unlocked images of the chosen album, and their lazily loaded bitmaps at
	 * the same indices; both are nulled when the viewer closes.
	 */
	private String[] cgviewFiles;
	private Bitmap[] cgviewBitmaps;

	private ProgressDialog progressDialog;
	/**
	 * Zero when idle. Set to 1 when a swipe animation ends, then incremented once per tick until
	 * it reaches FlipImageCount, when setCGView() runs.
	 */
	private int cgViewCount;

	private final static String MaskPartsFileName = "thum_mask";

	private final static String ImagePath = "img/";

	TCgMode(Context context, FrameLayout frameLayout, TScreenStatus tScreenStatus) {
		ImageExt=".img";
		this.context = context;
		this.frameLayout = frameLayout;
		// Button height defaults to 48 px; at density 2.0 or more it becomes density*32, e.g. 3.0
		// gives 96.
		int buttonSize = 48;
		if (TCanvas.getPixelDensity(context) >= 2.0f)
			buttonSize = (int) (TCanvas.getPixelDensity(context) * 32.0f);
		Avg avg =(Avg) context;

		if(avg.settings.fileExtIsImg){
			ImageExt=".img";
		}

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize((int)(16*avg.tScreenStatus.magnification));
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(Typeface.create(TCanvas.getFontFamily(),
				TCanvas.getFontStyle()));
		fontMetrics = textPaint.getFontMetrics();

		// Vertical container that covers the surface: the thumbnail grid on top and a bottom bar
		// with the count text and the close button.
		layout = new LinearLayout(context);
		FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(
				tScreenStatus.surfaceWidth,
				tScreenStatus.surfaceHeight,Gravity.LEFT | Gravity.TOP);
		layoutParams1.leftMargin = tScreenStatus.left;
		layoutParams1.topMargin = tScreenStatus.top;
		layout.setLayoutParams(layoutParams1);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(CGModeBackgroundColor);
		this.context = context;
		cglistGestureDetector = new GestureDetector(context,
				cglistOnGestureListener);
		gridCGModeAdapter = new GridCGModeAdapter(this.context);

		gridView = new GridView(this.context);

		int width = tScreenStatus.surfaceWidth;
		// The grid gets the surface height minus the button height, so the bottom bar fits below
		// it.
		int height = tScreenStatus.surfaceHeight - buttonSize;
		gridView.setLayoutParams(new FrameLayout.LayoutParams(width,
				height,Gravity.CENTER));
		gridView.setAdapter(gridCGModeAdapter);
		gridCGModeAdapter.notifyDataSetChanged();

		gridView.setOnTouchListener(cglistOnTouchListener);
		gridView.setOnItemClickListener(cglistOnItemClickListener);

		gridView.setSelector(new PaintDrawable(CGModeSelectCursorColor));

		gridView.setNumColumns(GridView.AUTO_FIT);
		gridView.setColumnWidth((int)(96*avg.tScreenStatus.magnification));
		gridView.setCacheColorHint(0);
		gridView.setFadingEdgeLength(0);

		FrameLayout bottomLayout = new FrameLayout(context);
		bottomLayout.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		textViewImageCount = new TextView(context);
		textViewImageCount.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		textViewImageCount.setPadding(4, 4, 4, 4);

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setGravity(Gravity.CENTER);

		linearLayout.setBackgroundDrawable((BitmapDrawable) context
				.getResources().getDrawable(R.drawable.close_back));

		button = new Button(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(buttonSize);
		// Keeps the 80:48 aspect of the close image: 48 gives 80 wide, 96 gives 160.
		button.setWidth((int) (buttonSize / 48.0f * 80.0f));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The close button only works while the list is idle, so it cannot restart the
				// slide-out mid-animation.
				if (phase == PTickCGList)
					hideCGList();
			}
		});

		linearLayout.addView(button);

		this.layout.addView(gridView);
		bottomLayout.addView(textViewImageCount);
		bottomLayout.addView(linearLayout);
		this.layout.addView(bottomLayout);
		this.layout.setVisibility(View.INVISIBLE);

		// Three ImageViews serve as the viewer's pages; each gets its index as view id.
		viewFlipper = new ViewFlipper(context);
		flipImageView = new ImageView[FlipImageCount];
		cgviewIndex = new int[FlipImageCount];
		for (int i = 0; i < FlipImageCount; i++) {
			flipImageView[i] = new ImageView(context);
		}
		viewFlipper.setVisibility(View.INVISIBLE);
		viewFlipper.setOnTouchListener(cgviewOnTouchListerner);
		// Setting a click listener makes the flipper clickable, so its own touch handling consumes
		// ACTION_DOWN and later MOVE/UP events still reach the touch listener, which always
		// returns false.
		viewFlipper.setOnClickListener(cgviewOnClickListener);
		viewFlipper.setBackgroundColor(0xff000000);
		viewFlipper.setLayoutParams(new FrameLayout.LayoutParams(
				tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight,Gravity.CENTER));

		for (int i = 0; i < FlipImageCount; i++) {
			viewFlipper.addView(flipImageView[i]);
			flipImageView[i].setId(i);
		}
	}

	/**
	 * Counts unlocked versus total images, attaches the list and viewer to the frame layout and
	 * starts the phase machine. Flags are read with a running global index, so album i's flags
	 * follow those of all earlier albums in order.
	 */
	public void show() {
		LogUtil.log("System.gc()");
		System.gc();
		int itemCount = 0;
		int itemImgCount = 0;
		int ttlCnt = ((Avg) context).albumdata.getAlbumItemCount();
		int glbIndex = 0;
		for (int i = 0; i < ttlCnt; i++) {
			int cnt = ((Avg) context).albumdata.getAlbumImageCount(i);
			itemCount += cnt;
			for (int j = 0; j < cnt; j++) {
				if (((Avg) context).globaldata.flags.getAlbumFlag(glbIndex++))
					itemImgCount++;
			}
		}
		// Shown as unlocked/total, e.g. 12 of 40 images unlocked gives "12/40".
		textViewImageCount.setText(itemImgCount + "/" + itemCount);
		frameLayout.addView(layout);
		frameLayout.addView(viewFlipper);
		// Called in PShowCGList1, the tick after show(): fills the adapter with one thumbnail per
		// album and slides the list down from one layout height above.
		cgViewCount = 0;
		phase = PShowCGList;
	}

	public void show1() {
		int ttlCnt = ((Avg) context).albumdata.getAlbumItemCount();
		for (int i = 0; i < ttlCnt; i++) {
			gridCGModeAdapter.addItem(((Avg) context).albumdata
					.getThumFileName(i), i);
		}
		gridView.setSelection(0);
		gridCGModeAdapter.notifyDataSetChanged();

		// The start offset uses layout.getHeight(); before the attached layout has been measured
		// this is 0 and there would be no visible slide.
		TranslateAnimation translateAnimation = new TranslateAnimation(0.0f,
				0.0f, -layout.getHeight(), 0.0f);
		translateAnimation.setDuration(250);
		translateAnimation.setFillAfter(true);
		translateAnimation.setFillEnabled(true);
		translateAnimation
				.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
						layout.setVisibility(View.VISIBLE);
					}

					public void onAnimationEnd(Animation animation) {
						// Only when the slide-in finishes does the list become interactive.
						phase = PTickCGList;
					}

					public void onAnimationRepeat(Animation animation) {
					}
				});
		layout.setAnimation(translateAnimation);

		gridCGModeAdapter.notifyDataSetChanged();
		((Avg) context).tCanvasDelta.invalidate();
	}

	/**
	 * Slides the list up out of view; when the slide ends it hides the list, drops all thumbnails
	 * and sets PCloseCGList so the next tick tears down the views.
	 */
	private void hideCGList() {
		TranslateAnimation translateAnimation = new TranslateAnimation(0.0f,
				0.0f, 0.0f, -layout.getHeight());
		translateAnimation.setDuration(250);
		translateAnimation.setFillAfter(true);
		translateAnimation.setFillEnabled(true);
		translateAnimation
				.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						layout.setVisibility(View.INVISIBLE);
						gridCGModeAdapter.clearItem();
						phase = PCloseCGList;
					}

					public void onAnimationRepeat(Animation animation) {
					}
				});
		layout.setAnimation(translateAnimation);
		// -1 blocks the close button and back key until the animation ends.
		phase = -1;
		gridCGModeAdapter.notifyDataSetChanged();
		((Avg) context).tCanvasDelta.invalidate();
	}
	
	/**
	 * Drops the three pages in from above at their slot offsets. Only view 0's animation carries
	 * animationListener, so the phase advances once, from PShowCGView to PTickCGView.
	 */
	public void showCGView(){
		for(int i=0;i<flipImageView.length;i++){
			// Initial slots: view 0 centre (0), view 1 right (1), view 2 left (-1). This matches
			// setCGView() for cgviewCurrentIndex 0.
			cgviewIndex[i]=i==2?-1:i;
			TranslateAnimation translateAnimation = new TranslateAnimation(cgviewIndex[i]*gridView.getWidth(),cgviewIndex[i]*gridView.getWidth(),-gridView.getHeight(),0);
			translateAnimation.setDuration(CGViewScrollSpeed);
			translateAnimation.setFillAfter(true);
			translateAnimation.setFillEnabled(true);
			if(i==0){
				translateAnimation.setAnimationListener(animationListener);
			}
			flipImageView[i].setAnimation(translateAnimation);
			flipImageView[i].setVisibility(View.INVISIBLE);
		}
		// The view holding the current image sits at (cgviewCurrentIndex mod 3), since setCGView()
		// assigns images to views by the same modulus.
		flipImageView[(cgviewCurrentIndex+flipImageView.length)%flipImageView.length].bringToFront();
		viewFlipper.setVisibility(View.VISIBLE);
		phase=PShowCGView;
		viewFlipper.invalidate();
	}
	
	/**
	 * Slides all pages up off screen from their current horizontal positions; the end of view 0's
	 * animation moves PHideCGView to PCloseCGView.
	 */
	public void hideCGView(){
		for(int i=0;i<flipImageView.length;i++){
			// After a completed drag firstX and lastX are both 0, so x is just the slot offset.
			float x=lastX-firstX+cgviewIndex[i]*gridView.getWidth();
			TranslateAnimation translateAnimation = new TranslateAnimation(x,x,0,-gridView.getHeight());
			translateAnimation.setDuration(CGViewScrollSpeed);
			translateAnimation.setFillAfter(true);
			translateAnimation.setFillEnabled(true);
			if(i==0){
				translateAnimation.setAnimationListener(animationListener);
			}
			flipImageView[i].setAnimation(translateAnimation);
		}
		phase=PHideCGView;
		viewFlipper.invalidate();
	}
	

	/**
	 * True from the start of the list slide-in until the end of the slide-out.
	 */
	public boolean getVisible() {
		return layout.getVisibility() == View.VISIBLE ? true : false;
	}

	/**
	 * Runs one step of the phase machine per host tick. Returns false only on the tick that
	 * removes the views, and true otherwise, meaning the mode still owns input.
	 */
	public boolean tick(TKey tKey) {
		if (tKey.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (phase == PTickCGList) {
				hideCGList();
				return true;
			} else if (phase==PTickCGView) {
				LogUtil.log("key.getKeyBack():"+"PTickCGView");
				hideCGView();
				return true;
			}else if(phase == PLoadImageCGView) {
				if(((Avg) context).tHttp.isBusy()){
					((Avg) context).tHttp.cancel(false);
				}
				phase = PTickCGList;
				hideCGList();
				return true;
			}
		}
		// While a download or any animation runs, phases are frozen.
		if (((Avg) context).tHttp.isBusy())
			return true;
		if (isAnimation)
			return true;
		// after a flip, wait a few ticks before loading the neighbouring images
		if (cgViewCount > 0) {
			// Starting from 1 at animation end, setCGView() runs on the second following tick,
			// when the count reaches 3.
			if (++cgViewCount == FlipImageCount) {
				setCGView();
			}
			return true;
		}

		// Phases that only wait on an animation or on user input break with no action.
		switch (phase) {
		case PNone:
			break;
		// One idle tick passes before show1() runs.
		case PShowCGList:
			phase = PShowCGList1;
			break;
		case PShowCGList1:
			show1();
			phase = PShowWaitCGList;
			break;
		case PShowWaitCGList:
			break;
		case PTickCGList:
			break;
		// Detaches both views and clears pending key state so the key that closed the gallery is
		// not seen by the caller.
		case PCloseCGList:
			frameLayout.removeView(viewFlipper);
			frameLayout.removeView(layout);
			((Avg) context).tKey.clear();
			((Avg) context).tKey.clearKeyCode();
			phase = PNone;
			return false;
		// Makes sure every image file of the chosen album is in local storage before the viewer
		// opens. At most one missing file is requested per pass; the tick returns and the loop
		// re-checks on a later tick once tHttp is no longer busy.
		case PLoadImageCGView: {
			int status = ((Avg) context).tHttp.getErrorStatus();
			((Avg) context).tHttp.clearErrorStatus();
			// A cancelled download returns to the list without opening the viewer.
			if (status == THttp.StatusCancel) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				phase = PTickCGList;
				break;
			}
			for (int i = 0; i < cgviewBitmaps.length; i++) {
				String filename = ImagePath + cgviewFiles[i]+ImageExt;
				// The file is requested by its lower-cased name, while existence is checked with
				// the original case.
				if (((Avg) context).tstorage.isFileExistsPack(filename) != TStorage.FileExists) {
					((Avg) context).tHttp.executeCgi(filename.toLowerCase(),
							"this", "pack", true);
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(context);
						progressDialog
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setTitle("通信中");
						progressDialog.setMessage("しばらくお待ちください");
						progressDialog.setCancelable(true);
						progressDialog
								.setOnCancelListener(new OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										if (((Avg) context).tHttp.isBusy()) {
											((Avg) context).tHttp.cancel(false);
											phase = PTickCGList;
											progressDialog = null;
										}
									}
								});
						progressDialog.show();
					}
					return true;
				}
			}
			// All files are present: load the centre and neighbour bitmaps, then animate the
			// viewer in.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			setCGView();
			showCGView();
		}
			break;
		case PShowCGView:
			break;
		case PTickCGView:
			break;
		case PHideCGView:
			break;
		// Hides the viewer after the slide-out and releases the album's bitmaps and names.
		case PCloseCGView:
			viewFlipper.setVisibility(View.INVISIBLE);
			cgviewBitmaps=null;
			cgviewFiles=null;
			phase=PTickCGList;
			break;
		}
		return true;
	}

	/**
	 * True from show() until the teardown tick resets phase to PNone.
	 */
	public boolean isBusy() {
		return phase != PNone;
	}

	/**
	 * Supplies one cell per album to the grid. Unlocked albums show their stamped thumbnail,
	 * locked ones a shared mask image, and albums with no thumbnail name an empty cell.
	 */
	private class GridCGModeAdapter extends BaseAdapter {
		private Context context;
		private List<CGMode> list;

		private Bitmap maskBitmap;

		public GridCGModeAdapter(Context context) {
			this.context = context;
			list = new ArrayList<CGMode>();
			Avg avg =(Avg) context;
			
			// The mask is loaded and scaled once here and shared by every locked cell.
			maskBitmap = avg.tstorage.loadImage(ImagePath
					+ MaskPartsFileName+ImageExt);
			
			maskBitmap =TCanvas.scalingBitmap(maskBitmap, avg.tScreenStatus.magnification);
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * An album is selectable only if it has a thumbnail name and at least one of its images
		 * has its flag set. A position outside the list or album data counts as disabled.
		 */
		public boolean isEnabled(int position) {
			try {
				if (((CGMode) getItem(position)).getItem() != null) {
					int ttlCnt = ((Avg) context).albumdata
							.getAlbumImageCount(position);
					for (int j = 0; j < ttlCnt; j++) {
						if (((Avg) context).globaldata.flags
								.getAlbumFlag(((Avg) context).albumdata
										.getAlbumGlobalIndex(position, j)))
							return true;
					}
					return false;
				} else
					return false;

			} catch (IndexOutOfBoundsException e) {
				return false;
			}
		}

		/**
		 * convertView is reused for thumbnails and masks, but a cell with no thumbnail name always
		 * gets a fresh empty ImageView.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			CGMode item = (CGMode) getItem(position);
			ImageView imageView = null;
			if (convertView == null) {
				imageView = new ImageView(context);
				imageView.setPadding(8, 8, 8, 8);
			} else {
				imageView = (ImageView) convertView;
			}
			if (isEnabled(position))
				imageView.setImageBitmap(item.getBitmap());
			else
				if (item.getItem() != null)
					imageView.setImageBitmap(maskBitmap);
				else{
					imageView = new ImageView(context);
					imageView.setPadding(8, 8, 8, 8);
				}
			return imageView;
		}

		/**
		 * Builds the cell immediately, so each call loads and stamps a bitmap.
		 */
		public void addItem(String fileName, int index) {
			list.add(new CGMode(fileName, index));
		}

		public void clearItem() {
			list.clear();
		}
	}

	/**
	 * Holds one album's thumbnail name and a mutable copy of its scaled thumbnail with the
	 * unlocked/total count drawn in the top-left corner.
	 */
	public class CGMode {
		private String item;
		private Bitmap bitmap;

		public CGMode(String fileName, int index) {
			item = fileName;
			// With a null name no bitmap is loaded, and the adapter treats the cell as empty.
			if (fileName != null) {
				bitmap = ((Avg) context).tstorage
						.loadImage(ImagePath + fileName + ImageExt);
				bitmap = TCanvas.scalingBitmap(bitmap,((Avg)context).tScreenStatus.magnification);
				// A thumbnail that fails to load is replaced by the mask image.
				if(bitmap==null){
					bitmap=((Avg) context).tstorage.loadImage(ImagePath + MaskPartsFileName + ImageExt);
					bitmap = TCanvas.scalingBitmap(bitmap,((Avg)context).tScreenStatus.magnification);
				}
				// Canvas needs a mutable bitmap, so an immutable one is copied as ARGB_8888, or as
				// RGB_565 if that copy returns null.
				if (!bitmap.isMutable()){
					Bitmap workBitmap = bitmap;
					bitmap = workBitmap.copy(Bitmap.Config.ARGB_8888, true);
					if(bitmap == null)
						bitmap = workBitmap.copy(Bitmap.Config.RGB_565, true);
				}
				try {
					Canvas canvas = new Canvas(bitmap);
					int cnt=((Avg) context).albumdata.getAlbumImageCount(index);
					int addIndex = 0;
					// The album's first global flag index is the sum of the image counts of all
					// earlier albums, e.g. counts 3, 5 give index 8 for album 2.
					for (int i = 0; i < index; i++) {
						addIndex += ((Avg) context).albumdata
								.getAlbumImageCount(i);
					}
					int getCnt = 0;
					for (int i = 0; i < cnt; i++) {
						if (((Avg) context).globaldata.flags
								.getAlbumFlag(addIndex + i)) {
							getCnt++;
						}
					}
					// fontMetrics.top is negative, so its absolute value used as the baseline puts
					// the text's top about 2-3 px below the bitmap edge.
					int fontMetricsY=Math.abs(new Float(fontMetrics.top).intValue());
					// A 2 px black stroke drawn 1 px lower-right, then white fill, gives an
					// outlined label. The shared paint is restored to fill style afterwards.
					textPaint.setStrokeWidth(2);
					textPaint.setColor(Color.BLACK);
					textPaint.setStyle(Style.STROKE);
					canvas.drawText(String.valueOf(getCnt) + "/" + cnt, 3,
							fontMetricsY+3, textPaint);
					textPaint.setStrokeWidth(0);
					textPaint.setColor(Color.WHITE);
					textPaint.setStyle(Style.FILL);
					canvas.drawText(String.valueOf(getCnt) + "/" + cnt, 2,
							fontMetricsY+2, textPaint);
				} catch (Exception e) {
					LogUtil.log(e.toString());
				}
			}
		}

		public String getItem() {
			return item;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}
	}

	/**
	 * Shared by the viewer show and hide animations; on end it advances phase by one.
	 */
	private final AnimationListener animationListener = new AnimationListener() {
		public void onAnimationEnd(Animation a) {
			isAnimation = false;
			phase++;
		}

		public void onAnimationRepeat(Animation a) {
		}

		public void onAnimationStart(Animation a) {
			isAnimation = true;
		}
	};

	/**
	 * Attached to view 0's swipe animation; on end it starts the cgViewCount delay before
	 * neighbours are loaded.
	 */
	private final AnimationListener cgviewAnimationListener = new AnimationListener() {
		public void onAnimationEnd(Animation a) {
			isAnimation = false;
			cgViewCount=1;
		}

		public void onAnimationRepeat(Animation a) {
		}

		public void onAnimationStart(Animation a) {
			isAnimation = true;
		}
	};

	// OnItemClickListener
	private final AdapterView.OnItemClickListener cglistOnItemClickListener = new AdapterView.OnItemClickListener() {
		// On an enabled album while the list is idle, collects the names of only its unlocked
		// images and switches to PLoadImageCGView, so the viewer pages through unlocked images
		// only, starting at the first.
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (phase == PTickCGList && gridCGModeAdapter.isEnabled(position)) {
				List<Integer> searchlist=new ArrayList<Integer>();
				int ttlCnt=((Avg) context).albumdata.getAlbumImageCount(position);
				for (int j = 0; j < ttlCnt; j++) {
					if (((Avg) context).globaldata.flags
							.getAlbumFlag(((Avg) context).albumdata
									.getAlbumGlobalIndex(position, j))){
						searchlist.add(j);
					}
				}
				cgviewBitmaps=new Bitmap[searchlist.size()];
				//絵一覧
				cgviewFiles=new String[searchlist.size()];
				for(int i=0;i<searchlist.size();i++){
					cgviewFiles[i]=((Avg)context).albumdata.getAlbumFileName(position,searchlist.get(i));
				}
				cgviewCurrentIndex=0;
				phase=PLoadImageCGView;
			}
		}
	};

	/**
	 * Feeds the gesture detector but returns false, so the GridView still scrolls and handles item
	 * clicks.
	 */
	private final View.OnTouchListener cglistOnTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			cglistGestureDetector.onTouchEvent(event);
			return false;
		}
	};

	private final GestureDetector.SimpleOnGestureListener cglistOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		public boolean onDown(MotionEvent e) {
			return super.onDown(e);
		}

		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
		}
	};

	/**
	 * Handles dragging and swiping in the viewer. MOVE drags all three pages with the finger; UP
	 * chooses the next, previous or same image, or closes the viewer on an upward flick.
	 */
	private final View.OnTouchListener cgviewOnTouchListerner = new View.OnTouchListener() {
		private boolean onTouch=false;
		// Per-move deltas in px, plus the most negative and most positive seen in the current
		// window; they act as flick speeds.
		private int velocityX,velocityY,min_velocityX,max_velocityX,min_velocityY,max_velocityY;
		private boolean isScroll;
		private long time;
		public boolean onTouch(View v, MotionEvent event) {
			// Touches are ignored unless the viewer is idle.
			if (phase != PTickCGView) return false;
			viewFlipper.invalidate();
			float nowX = event.getRawX();
			float nowY = event.getRawY();

			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (!isAnimation && phase == PTickCGView) {
					firstX = lastX = nowX;
					lastY = nowY;
					velocityX=0;velocityY=0;
					time=System.currentTimeMillis();
					min_velocityX=max_velocityX=velocityX;
					min_velocityY=max_velocityY=velocityY;
					isScroll = false;
					onTouch=true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(onTouch){
					velocityX=(int) (nowX-lastX);
					velocityY=(int) (nowY-lastY);
					if(velocityX<0 && min_velocityX>velocityX)min_velocityX=velocityX;
					if(velocityX>0 && max_velocityX<velocityX)max_velocityX=velocityX;
					if(velocityY<0 && min_velocityY>velocityY)min_velocityY=velocityY;
					if(velocityY>0 && max_velocityY<velocityY)max_velocityY=velocityY;
					// The min/max window restarts every 600 ms, so only recent motion counts as a
					// flick.
					if(time+600<System.currentTimeMillis()){
						min_velocityX=max_velocityX=velocityX;
						min_velocityY=max_velocityY=velocityY;
						time=System.currentTimeMillis();
					}
					// No dragging right past the first image or left past the last.
					if (cgviewCurrentIndex == 0 && nowX > firstX)
						nowX = firstX;
					else if (cgviewCurrentIndex == cgviewFiles.length - 1
							&& nowX < firstX)
						nowX = firstX;
					if (!isScroll){
						// Dead zone of density/1.5*32 px: 32 px at density 1.5, 64 at 3.0. Until
						// the finger leaves it, the pages stay put; after that the drag follows
						// freely.
						if(firstX-nowX<(int) (((Avg) context).tScreenStatus.density/1.5f*32) && firstX-nowX>(int) (((Avg) context).tScreenStatus.density/1.5f*-32)){
							nowX = firstX;
						}else{
							isScroll = true;
						}
					}
					// The drag is clamped to one page width either way.
					if (nowX - firstX < -gridView.getWidth())
						nowX = firstX - gridView.getWidth();
					if (nowX - firstX > gridView.getWidth())
						nowX = firstX + gridView.getWidth();
					for (int i = 0; i < flipImageView.length; i++) {
						TranslateAnimation translateAnimation = new TranslateAnimation(
								lastX - firstX + (cgviewIndex[i])
										* gridView.getWidth(), nowX
										- firstX + (cgviewIndex[i])
										* gridView.getWidth(), 0f, 0f);
						// Zero duration with fill-after simply places each page at its slot offset
						// plus the drag distance.
						translateAnimation.setDuration(0);
						translateAnimation.setFillAfter(true);
						translateAnimation.setFillEnabled(true);
						flipImageView[i].setAnimation(translateAnimation);
					}
					flipImageView[(cgviewCurrentIndex + flipImageView.length)
							% flipImageView.length].bringToFront();
					lastX = nowX;
					lastY = nowY;
				}
				break;
			case MotionEvent.ACTION_UP:
				if(onTouch){
					onTouch=false;
					// 1 = next image, -1 = previous image, 0 = stay
					int direction;
					// By position alone, dragging over half a page left moves to the next image
					// (1) and over half right moves to the previous one (-1).
					if (nowX-firstX + gridView.getWidth()/2<=0)
						direction=1;
					else if(nowX-firstX +  gridView.getWidth()/2>=gridView.getWidth())
						direction=-1;
					else direction=0;
					// If horizontal speed dominates, a flick of 10 px or more per move overrides
					// position, right flick first. If vertical dominates, an upward flick with no
					// page change closes the viewer.
					if((max_velocityX>=-min_velocityX? max_velocityX:-min_velocityX) >(max_velocityY<-min_velocityY? -min_velocityY:max_velocityY)){
						if(max_velocityX>=10)direction=-1;
						else if(min_velocityX<=-10)direction=1;
					}else
						if(min_velocityY<=-10 && direction==0){
							hideCGView();
							return false;
						}
					// At either end of the list a move past it becomes 0, so the pages spring
					// back.
					if(cgviewCurrentIndex==0 && direction==-1
							|| cgviewCurrentIndex==cgviewFiles.length-1 && direction==1)direction=0;
					cgviewCurrentIndex+=direction;
					for (int i = 0; i < flipImageView.length; i++) {
						float beforeX=lastX-firstX+ cgviewIndex[i]*gridView.getWidth();
						// afterX uses the unwrapped slot, e.g. 0 → -2 on next, so the leaving page
						// slides further out. The wrap then moves it to the far side, -2 → 1,
						// ready for the next image.
						cgviewIndex[i]-=direction;
						float afterX=cgviewIndex[i]*gridView.getWidth();
						if (cgviewIndex[i] >= flipImageView.length-1)
							cgviewIndex[i] = -1;
						else if (cgviewIndex[i] < -1)
							cgviewIndex[i] = flipImageView.length - 2;
						TranslateAnimation translateAnimation = new TranslateAnimation(beforeX,afterX,0f,0f);
						translateAnimation.setDuration(CGViewScrollSpeed);
						translateAnimation.setFillAfter(true);
						translateAnimation.setFillEnabled(true);
						if (i == 0) translateAnimation.setAnimationListener(cgviewAnimationListener);
						flipImageView[i].setAnimation(translateAnimation);
					}
					// A finished drag resets firstX and lastX so hideCGView() sees no drag offset.
					flipImageView[(cgviewCurrentIndex + flipImageView.length)% flipImageView.length].bringToFront();
					firstX=lastX=0;
				}
			}
			return false;
		}
	};

	/**
	 * Loads bitmaps for the current image and its neighbours on both sides, wrapping around the
	 * list, and puts them into the three views. Every other bitmap reference is dropped to limit
	 * memory.
	 */
	private void setCGView(){
		boolean[] isBitmap=new boolean[cgviewBitmaps.length];
		for(int i=-1;i<flipImageView.length-1;i++){
			// Example with 5 images and cgviewCurrentIndex 4: images 3, 4, 0 go to views 0, 1, 2.
			// With one image all three views show image 0.
			int index=(cgviewCurrentIndex+i + cgviewBitmaps.length)% cgviewBitmaps.length;
			if(cgviewBitmaps[index]==null){
				cgviewBitmaps[index] = ((Avg)context).tstorage.loadImage(ImagePath + cgviewFiles[index]+ImageExt);
			}
			isBitmap[index]=true;
			flipImageView[(cgviewCurrentIndex +i + flipImageView.length)% flipImageView.length].setImageBitmap(cgviewBitmaps[index]);
		}
		flipImageView[(cgviewCurrentIndex + flipImageView.length)% flipImageView.length].bringToFront();
		// Only the up to three neighbours marked above keep their bitmaps.
		for(int i=0;i<cgviewBitmaps.length;i++){
			if(!isBitmap[i])cgviewBitmaps[i]=null;
		}
		cgViewCount = 0;
	}
	/**
	 * Does nothing; it exists so the flipper is clickable and keeps receiving the drag events.
	 */
	private final View.OnClickListener cgviewOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};
}
