/*
 * Composites a scripted scene on a full-screen Android view. Named image layers (TImageDelta),
 * grouped into LayerLevelCount ordered levels, are drawn into an offscreen canvas-sized bitmap,
 * which is then scaled into the surface rectangle. The caller drives the view through tick(),
 * which reads avg.currentTime. tick() advances queued camera moves and scale changes, derives
 * camera shake offsets from script state, ticks every layer, steps fade or mask wipes on a
 * separate WipeView overlay, and renders the message window. onDraw() erases the bitmap, draws the
 * levels in order, may invert colours, overlays the menu, map and staff-roll renderers, and
 * publishes a debug string. initialize() must run before tick(), onDraw() or any layer call,
 * because it creates the layer tables, the wipe state and the bitmaps.
 */
package net.torrario.avg.aqua_gp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The view's only constructor takes a Context, which must be the Avg activity. Camera targets are
 * kept in avg.localdata.script, while this view holds the values interpolated toward them.
 */
@SuppressLint("ViewConstructor")
public class TCanvasDelta extends View {
	/**
	 * The owning activity, through which the view reaches script state, storage, screen metrics,
	 * the message window and the select view.
	 */
	private Avg avg;

	private BitmapDrawable backDrawable = null;
	/**
	 * Offscreen bitmap of canvasWidth x canvasHeight that every layer renders into. Screenshots
	 * and the wipe snapshot also read it directly.
	 */
	public Bitmap backImage;
	private Canvas backCanvas;
	/**
	 * Maps each layer name to its layer object. A name can sit in layerOrder without an entry
	 * here, as the "bg" and "ev" placeholders do.
	 */
	public Map<String, TImageDelta> layerMap;
	/**
	 * One name list per level, drawn from level 0 upward. Within a level, names are drawn in list
	 * order, so a later entry appears on top.
	 */
	public List<List<String>> layerOrder;
	/**
	 * Camera position and scale, written by tick(). While a camera animation runs they hold
	 * interpolated values; otherwise they copy the script's targets.
	 */
	public int cameraX;
	public int cameraY;
	/**
	 * Shake displacement recomputed each tick; it is zero whenever the script's cameraSTime is
	 * negative.
	 */
	public int cameraOffsetX;
	public int cameraOffsetY;
	public float cameraScale;

	// wipe
	private TWipe tWipe;
	/**
	 * WipeView adds itself to the content frame after this view, so it is stacked above the scene
	 * while visible.
	 */
	private WipeView wipeView;

	/**
	 * Shake state for the message window; tick() adds its current displacement to the window's
	 * render position.
	 */
	private TShake tShakeMessage = new TShake();

	public TCanvasDelta(Context context) {
		super(context);
		// The cast throws ClassCastException for any context that is not Avg. Building the view
		// also attaches it to the activity's content as a side effect.
		avg = (Avg) context;
		avg.addContentView(this, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setVisibility(VISIBLE);
		// Creating the overlay here only attaches it; its bitmap is not allocated until
		// wipeView.initialize() runs inside initialize().
		wipeView = new WipeView(avg);
	}

	/* 初期化 */
	public void initialize() {
		// canvas
		backImage = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth,
				avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
		// The back canvas draws into backImage at canvas resolution. Because the drawable's bounds
		// are the surface rectangle, the canvas is rescaled only when it is shown.
		backCanvas = new Canvas(backImage);
		backDrawable = new BitmapDrawable(backImage);
		backDrawable.setAntiAlias(true);
		// The bounds map the canvas-sized bitmap onto the surface at (left, top). For example, an
		// 800x600 canvas with an 1600x1200 surface is drawn at twice the size.
		backDrawable.setBounds(avg.tScreenStatus.left,
				avg.tScreenStatus.top, avg.tScreenStatus.left
						+ avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.top
						+ avg.tScreenStatus.surfaceHeight);
		// Filled with opaque black so that a frame drawn before any layer exists is black.
		backImage.eraseColor(0xff000000);

		// layer
		layerMap = new HashMap<String, TImageDelta>();
		// layerOrder must hold all LayerLevelCount lists, and layerMap must exist, before
		// clearLayers(). That method iterates the map and indexes levels 0 and 6 directly.
		layerOrder = new ArrayList<List<String>>();
		for (int i = 0; i < LayerLevelCount; i++)
			layerOrder.add(new ArrayList<String>());
		// Java runs the field initializers of tCameraMove and tCameraScale before any constructor
		// body, so clearCamera() below can clear them even though they are declared further down.
		clearLayers();

		// wipe
		tWipe = new TWipe();
		// Sets the wipe mode to WipeNone, which tick() checks before any wipe has been requested.
		tWipe.initialize();

		wipeView.initialize();

		clearCamera();

		// for Debug
		debugTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		debugTextPaint.setTextSize(debugFontSize);
		debugTextPaint.setColor(0xffffffff);
		debugTextPaint.setTypeface(avg.typeface);
		// A second text paint: a black stroke 5 px wide at alpha 160, paired with the white fill
		// paint above.
		debugTextPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		debugTextPaint2.setTextSize(debugFontSize);
		debugTextPaint2.setColor(0xff000000);
		debugTextPaint2.setAntiAlias(true);
		debugTextPaint2.setStrokeWidth(5);
		debugTextPaint2.setAlpha(160);
		debugTextPaint2.setTypeface(avg.typeface);
		debugTextPaint2.setStyle(Style.STROKE);
	}

	/**
	 * Time seen by the previous tick. It starts at 0, so the first tick's delta equals the whole
	 * of avg.currentTime.
	 */
	long oldCurrentTime = 0;

	/* 経過時間を受け取って各レイヤーの時間を進める */
	public void tick() {
		// The delta is used only to count down a timed camera shake; every interpolation uses
		// absolute times.
		long timeDelta = avg.currentTime - oldCurrentTime;
		long currentTime = avg.currentTime;
		oldCurrentTime = currentTime;

		// camera
		while (tCameraMove.isAction()) {
			// Each finished head command is removed (or requeued when looping) and the loop checks
			// the next one in the same tick, so several short commands can pass in one tick. The
			// first unfinished command is interpolated and the loop stops. Example: (0,0)->(100,0)
			// over 1000..1500 at currentTime 1250 gives elapsed 250 of 500 and cameraX 50.
			TAction<TPoint>.Command command = tCameraMove.get();
			if (currentTime >= command.endTime) {
				tCameraMove.next();
				invalidate();
			} else {
				float time = (command.endTime - command.startTime);
				float elapsed = (currentTime - command.startTime);
				cameraX = Math
						.round(command.start.x
								+ (command.end.x - command.start.x) * elapsed
								/ time);
				cameraY = Math
						.round(command.start.y
								+ (command.end.y - command.start.y) * elapsed
								/ time);
				invalidate();
				break;
			}
		}
		// Once the queue is empty, the camera snaps to the script's target. setCamera() stores
		// that target up front, so the camera ends exactly on it rather than on the last
		// interpolated frame.
		if (!tCameraMove.isAction()) {
			cameraX = avg.localdata.script.getCameraX();
			cameraY = avg.localdata.script.getCameraY();
		}

		// camera
		while (tCameraScale.isAction()) {
			// Scale is interpolated the same way, but without rounding; 1.0->2.0 halfway through
			// gives 1.5.
			TAction<Float>.Command command = tCameraScale.get();
			if (currentTime >= command.endTime) {
				tCameraScale.next();
				invalidate();
			} else {
				float time = (command.endTime - command.startTime);
				float elapsed = (currentTime - command.startTime);
				cameraScale = command.start
						+ ((command.end - command.start) * elapsed / time);
				invalidate();
				break;
			}
		}
		if (!tCameraScale.isAction()) {
			cameraScale = avg.localdata.script.getCameraScale();
		}

		// camera offset
		int cameraSTime = avg.localdata.script.getCameraSTime();
		// cameraSTime < 0 means no shake. A value of 0 means an endless shake whose phase comes
		// from the absolute time. A positive value is the remaining time, counted down by
		// timeDelta, and it becomes -1 once it reaches 0 so that the shake stops.
		if (cameraSTime >= 0) {
			if (cameraSTime != 0) {
				cameraSTime -= timeDelta;
				if (cameraSTime <= 0)
					cameraSTime = -1;
				avg.localdata.script.setCameraSTime(cameraSTime);
			} else {
				cameraSTime = (int) avg.currentTime;
			}
			int cameraSV = avg.localdata.script.getCameraSV();
			int cameraSH = avg.localdata.script.getCameraSH();
			int cameraSVI = avg.localdata.script.getCameraSVI();
			int cameraSHI = avg.localdata.script.getCameraSHI();
			// The parity of time/interval picks the sign: an even quotient gives -SV, an odd one
			// +SV. With SVI 50, time 120 gives 120/50 = 2 (even, so -SV) and time 170 gives 3
			// (+SV). SVI and SHI are divisors here, so a running shake needs both non-zero.
			cameraOffsetX = (2 * ((cameraSTime / cameraSVI) & 1) - 1)
					* cameraSV;
			cameraOffsetY = (2 * ((cameraSTime / cameraSHI) & 1) - 1)
					* cameraSH;
		} else {
			cameraOffsetX = 0;
			cameraOffsetY = 0;
		}

		// layerを進める
		for (String name : layerMap.keySet())
			if (layerMap.get(name).tick(currentTime))
				invalidate();

		// ワイプ処理
		if (tWipe.mode == TWipe.WipeFade) {
			// isTime() returns false on the first tick after setWipe() and stamps the real start
			// time on the second, so the timing begins from the tick after the request.
			if (tWipe.isTime()) {
				if (currentTime < tWipe.endTime) {
					// Opacity falls linearly from 255 to 0. With a 500 ms wipe and 250 ms elapsed,
					// 255 - 250*255/500 = 255 - 127 = 128. A zero duration makes endTime equal
					// startTime, so the else branch ends the wipe without reaching this division.
					long time = tWipe.endTime - tWipe.startTime;
					int opacity = Math
							.round(0xff
									- ((currentTime - tWipe.startTime) * 0xff / time));
					wipeView.setOpacity(opacity);
				} else {
					// Drops the pixel buffers and hides the overlay. Setting WipeNone makes
					// isWipe() false, and the wipe branches stop running.
					wipeView.destroy();
					tWipe.mode = TWipe.WipeNone;
				}
				wipeView.invalidate();
			}
		} else if (tWipe.mode == TWipe.WipeMask) {
			if (tWipe.isTime()) {
				if (currentTime < tWipe.endTime) {
					long time = tWipe.endTime - tWipe.startTime;
					// count rises from 0 to 0x8f (143) over the wipe; at 500 of 1000 ms it is
					// 143*500/1000 = 71. Mask values reach at most 127, and a pixel clears 16
					// counts after its value, so 127 + 16 = 143 clears every pixel by the end.
					int count = Math
							.round(0x8f
									* (currentTime - tWipe.startTime)
									/ time);
					wipeView.renderMask(count);
				} else {
					wipeView.destroy();
					tWipe.mode = TWipe.WipeNone;
				}
				wipeView.invalidate();
			}
		}

		// 描画する
		if (!avg.isMesOffFlag()) {
			// The message window is re-rendered on every tick while messages are shown, with the
			// shake displacement added on top of offset (0,0). The select view is invalidated on
			// the same tick, so it redraws along with the window.
			int meshx = 0, meshy = 0;
			// message window shake
			if (tShakeMessage.isAction()) {
				TPoint shake = tShakeMessage.get(currentTime);
				meshx += shake.x;
				meshy += shake.y;
			}
			avg.tMessage.meswin.render(meshx, meshy);
			if (avg.tSelect.getVisible())
				avg.tSelect.invalidate();
		}
	}

	/* 描画 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// backImage is null until initialize() has run; the caught NullPointerException turns such
		// an early frame into a no-op.
		try {
			backImage.eraseColor(0xff000000);
		} catch (NullPointerException e) {
			return;
		}

		// Debug text built on every frame: the camera line, then one "name:" line per ordered
		// entry, with layer details when the layer exists.
		String temp = "camera:(" + cameraX + "," + cameraY + ") scale="
				+ cameraScale + "\n";
		// 全レイヤーを描く
		for (List<String> list : layerOrder) {
			for (String name : list) {
				temp += name + ":";
				// Names without a map entry, such as the "bg" and "ev" placeholders before
				// setLayer() creates them, are listed but not drawn.
				TImageDelta layer = layerMap.get(name);
				if (layer != null) {
					layer.render(backCanvas);
					temp += layer.getDebugString();
				}
				temp += "\n";
			}
		}

		// ネガ・ポジ反転
		if (avg.localdata.script.getNegative()) {
			// Inverts each RGB channel as max minus value while keeping alpha; for example
			// 0xff336699 becomes 0xffcc9966. It runs after the layers but before the menu, map and
			// staff-roll overlays, so those are not inverted. It allocates a full-frame pixel
			// array on each frame.
			int w = backImage.getWidth();
			int h = backImage.getHeight();
			int[] pixels = new int[w * h];
			backImage.getPixels(pixels, 0, w, 0, 0, w, h);
			for (int i = 0; i < pixels.length; i++) {
				int p = pixels[i];
				pixels[i] = ((p & 0xff000000) | (0x00ff0000 - (p & 0x00ff0000)) | (0x0000ff00 - (p & 0x0000ff00)))
						| (0x000000ff - (p & 0x000000ff));
			}
			backImage.setPixels(pixels, 0, w, 0, 0, w, h);
		}

		// タイトルメニュー
		avg.ttitlemenu.render(backCanvas);
		// 地図の移動処理
		avg.tMap.render(backCanvas);
		// ジェネラルマップ
		avg.tGeneralMap.render(backCanvas);
		// スタッフロール
		avg.tStaffRoll.render(backCanvas);

		// The drawable scales the finished canvas into the surface rectangle. The debug string is
		// published only when a debug object exists.
		backDrawable.draw(canvas);
		if (avg.tDebug != null)
			avg.tDebug.debugStatusText = temp;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// ネガポジ
	// //////////////////////////////////////////////////////////////////////////////////////////////////
	public void setNegative(boolean on) {
		// Only the script flag changes here, and onDraw() reads it, so the inversion shows from
		// the next redraw on.
		avg.localdata.script.setNegative(on);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// メッセージウィンドウシェイク
	// //////////////////////////////////////////////////////////////////////////////////////////////////
	public void startMessageWindowShake(int sv, int sh, int svi, int shi,
										int count, long currentTime) {
		// tick() reads the shake through get(currentTime) and adds the result to the message
		// window's position.
		tShakeMessage.set(sv, sh, svi, shi, count, currentTime);
	}

	public void stopMessageWindowShake() {
		tShakeMessage.clear();
	}

	public boolean isMessageWindowShake() {
		return tShakeMessage.isAction();
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// Wipe
	// //////////////////////////////////////////////////////////////////////////////////////////////////
	public void setWipe(String fname, int time) {
		// Copies the current frame into the overlay and shows it at full opacity. Layers changed
		// after this call draw underneath, and the wipe then uncovers them.
		wipeView.setImage(backImage);
		wipeView.setOpacity(0xff);
		wipeView.setVisibility(VISIBLE);
		// エフェクト有効かつスキップ中でなければワイプする
		if (avg.globaldata.environment.getEffectMode() && !avg.getSkipFlag()) {
			if ("fade".equals(fname)) {
				tWipe.mode = TWipe.WipeFade;
			} else {
				tWipe.mode = TWipe.WipeMask;
				wipeView.setMask(fname);
				// Must follow setImage(), so that the pixel buffer renderMask() edits holds the
				// new snapshot.
				wipeView.makePixels();
			}
		} else {
			tWipe.mode = TWipe.WipeFade;
			time = 0;
		}
		// setTime() stores the duration in endTime and sets a one-tick delay; isTime() later
		// converts endTime to an absolute time.
		tWipe.setTime(time);
		invalidate();
		wipeView.invalidate();
	}

	public boolean isWipe() {
		return tWipe.mode != TWipe.WipeNone;
	}

	/**
	 * Wipe mode and timing. After setTime(), the first isTime() call takes delay from 1 to 0 and
	 * returns false. The second takes it to -1, sets startTime to now and adds it to endTime, then
	 * returns true. Every later call returns true at once.
	 */
	private class TWipe {
		private static final byte WipeNone = 0;
		private static final byte WipeFade = 1;
		private static final byte WipeMask = 2;

		private byte mode;
		private long startTime;
		private long endTime;
		/**
		 * Tick countdown before the start time is stamped; a negative value means the wipe is
		 * running.
		 */
		private int delay;

		private void initialize() {
			mode = WipeNone;
			delay = 0;
		}

		private void setTime(int time) {
			startTime = 0;
			endTime = time;
			delay = 1;
		}

		private boolean isTime() {
			if (delay < 0)
				return true;
			if (--delay < 0) {
				startTime = avg.currentTime;
				endTime += startTime;
				return true;
			}
			return false;
		}
	}

	// 画面全般に対するワイプの制御を行うViewクラス
	@SuppressLint("ViewConstructor")
	private class WipeView extends View {
		/**
		 * Frozen snapshot state for the overlay. currentPixels is an ARGB copy of currentImage
		 * edited in place by mask wipes. maskPixels holds one byte per 2x2 screen block: 0..127 is
		 * a threshold, and -1 marks a cleared block.
		 */
		private Avg avg;
		private Bitmap currentImage = null;
		private Canvas currentCanvas = null;
		private BitmapDrawable currentDrawable = null;
		private Paint paint;
		private int[] currentPixels = null;
		private byte[] maskPixels = null;

		/**
		 * Alpha for the whole overlay, lowered only by fades; mask wipes leave it at 255.
		 */
		private int opacity;

		private WipeView(Context context) {
			super(context);
			avg = (Avg) context;
			avg.addContentView(this, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			// Starts hidden; setWipe() makes it visible, and destroy() hides it again.
			setVisibility(INVISIBLE);

			paint = new Paint();
			paint.setColor(0x00000000);
		}

		private void initialize() {
			currentImage = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth,
					avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
			// Uses the same size and bounds as the main back bitmap, so the snapshot lines up
			// pixel for pixel with the scene beneath.
			currentCanvas = new Canvas(currentImage);
			currentDrawable = new BitmapDrawable(currentImage);
			currentDrawable.setAntiAlias(true);
			currentDrawable.setBounds(avg.tScreenStatus.left,
					avg.tScreenStatus.top, avg.tScreenStatus.left
							+ avg.tScreenStatus.surfaceWidth,
					avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight);
		}

		/**
		 * Keeps the snapshot bitmap for reuse and drops only the arrays, which are reallocated on
		 * the next mask wipe.
		 */
		private void destroy() {
			currentPixels = null;
			maskPixels = null;
			setVisibility(INVISIBLE);
		}

		// Bitmap、Drawable再釈放
		public void recycle() {
			// After this, onDraw() draws nothing, because currentDrawable is null; initialize()
			// must run again before the overlay can be used.
			if (currentImage != null) {
				currentImage.recycle();
				currentImage = null;
			}
			if (currentDrawable != null) {
				if (currentDrawable.getBitmap() != null)
					currentDrawable.getBitmap().recycle();
				currentDrawable = null;
			}
		}

		// フェードワイプ用
		private void setOpacity(int opacity) {
			this.opacity = opacity;
		}

		// マスクワイプ用
		// 指定されたBitmapをマスクワイプ用バッファに書き写す
		private void setImage(Bitmap image) {
			// Draws the source unscaled at (0,0), which matches because both bitmaps are
			// canvas-sized.
			create();
			currentCanvas.drawBitmap(image, 0, 0, null);
		}

		private void makePixels() {
			// The buffer is allocated once and reused while non-null; destroy() clears it, so the
			// next mask wipe allocates a new one.
			if (currentPixels == null)
				currentPixels = new int[avg.tScreenStatus.canvasWidth
						* avg.tScreenStatus.canvasHeight];
			currentImage.getPixels(currentPixels, 0,
					avg.tScreenStatus.canvasWidth, 0, 0,
					avg.tScreenStatus.canvasWidth,
					avg.tScreenStatus.canvasHeight);
		}

		// マスクワイプ用
		// 指定されたBitmapをマスクワイプマップに書き写す
		private void setMask(String fname) {
			// The mask is read at half the canvas size, and getPixels throws if the loaded image
			// is smaller than that. If loading returns null, a blank transparent bitmap is used
			// instead, which gives every block the value 0, so the whole overlay fades out
			// together.
			Bitmap maskImage = avg.tstorage.loadImage(fname);
			int width = avg.tScreenStatus.canvasWidth / 2;
			int height = avg.tScreenStatus.canvasHeight / 2;
			if (maskImage == null) // マスク画像が読めない：一様に消す
				maskImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			int[] pixels = new int[width * height];
			maskImage.getPixels(pixels, 0, width, 0, 0, width, height);
			if (maskPixels == null)
				maskPixels = new byte[width * height];
			for (int y = 0; y < height; y++) {
				int p = y * width;
				for (int x = 0; x < width; x++)
					maskPixels[p + x] = (byte) ((pixels[p + x] & 0xff) >> 1);
			}
			// Recycles the loaded or fallback mask, since only its bytes are kept.
			maskImage.recycle();
		}

		// 指定されたカウント値でマスクワイプ用バッファ上のピクセルを
		// 透明にしていく
		private void renderMask(int count) {
			// Mask byte (x,y) covers screen pixels (2x,2y), (2x+1,2y), (2x,2y+1) and (2x+1,2y+1).
			// i1 walks the upper row of each pair and i2 = i1 + canvasWidth the lower row. After
			// each mask row both skip one more canvas row, because the lower row was already
			// handled.
			int p1 = avg.tScreenStatus.canvasWidth;
			int width = avg.tScreenStatus.canvasWidth / 2;
			int height = avg.tScreenStatus.canvasHeight / 2;
			// マスク1ピクセルが画面の2x2ピクセルに対応する
			for (int y = 0, i1 = 0, i2 = p1, i3 = 0; y < height; y++) {
				for (int x = 0; x < width; x++, i3++) {
					int b = maskPixels[i3];
					if (b < 0 || b > count) {
						// 透過しない
					} else {
						// Alpha is set from count each call rather than accumulated. count - b = 0
						// gives 255 (no change), 1 gives 239 and 15 gives 15. At 16 the result is
						// -1, so the block is cleared and marked -1, and later calls skip it
						// through the b < 0 test.
						int newOpacity = 0xff - ((count - b) << 4);
						if (newOpacity <= 0) {
							// 完全に透過する
							maskPixels[i3] = -1;
							currentPixels[i1] = currentPixels[i1 + 1] = currentPixels[i2] = currentPixels[i2 + 1] = 0;
						} else if (newOpacity >= 0xff) {
							// 透過しない
						} else {
							// 半透明にする
							currentPixels[i1] = (currentPixels[i1] & 0x00ffffff)
									| (newOpacity << 24);
							currentPixels[i1 + 1] = (currentPixels[i1 + 1] & 0x00ffffff)
									| (newOpacity << 24);
							currentPixels[i2] = (currentPixels[i2] & 0x00ffffff)
									| (newOpacity << 24);
							currentPixels[i2 + 1] = (currentPixels[i2 + 1] & 0x00ffffff)
									| (newOpacity << 24);
						}
					}
					i1 += 2;
					i2 += 2;
				}
				i1 += avg.tScreenStatus.canvasWidth;
				i2 += avg.tScreenStatus.canvasWidth;
			}
			// Writes the edited pixels back into the snapshot bitmap so that the next onDraw()
			// shows them.
			currentImage.setPixels(currentPixels, 0,
					avg.tScreenStatus.canvasWidth, 0, 0,
					avg.tScreenStatus.canvasWidth,
					avg.tScreenStatus.canvasHeight);
			currentCanvas.drawPoint(0, 0, paint);
		}

		// 画面表示
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Applies the fade alpha to the whole snapshot; a mask wipe shows through its
			// per-pixel alpha at drawable alpha 255.
			if (currentDrawable != null) {
				currentDrawable.setAlpha(opacity);
				currentDrawable.draw(canvas);
			}
		}

		private void create() {
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// レイヤー
	// //////////////////////////////////////////////////////////////////////////////////////////////////
	static final private int LayerLevelBG = 0;
	/**
	 * Levels index layerOrder, so the valid range is 0..LayerLevelCount-1; any other level makes
	 * layerOrder.get() throw. Level 6 is reserved for the "ev" placeholder.
	 */
	static final private int LayerLevelEV = 6;
	static final private int LayerLevelCount = 8;

	/**
	 * Recycles and forgets every layer, then empties all levels and puts "bg" back at level 0 and
	 * "ev" at level 6. The order methods refuse to move or remove these two names, so they keep
	 * fixed slots around which the other layers are stacked.
	 */
	public void clearLayers() {
		for (String name : layerMap.keySet())
			layerMap.get(name).imageRecycle();
		layerMap.clear();
		for (int i = 0; i < layerOrder.size(); i++)
			layerOrder.get(i).clear();

		// 最低限必要な背景レイヤーを作成
		layerOrder.get(LayerLevelBG).add("bg");
		layerOrder.get(LayerLevelEV).add("ev");
	}

	public void setLayer(String name, String fname, int x, int y, float scale,
						 int opacity, int level) {
		// Defaults noShift to false, so the layer is not flagged as a character.
		setLayer(name, fname, x, y, scale, opacity, level, false);
	}

	public void setLayer(String name, String fname, int x, int y, float scale,
						 int opacity, int level, boolean noShift) {
		// Only a new layer, or an existing one moved to another level, is re-stacked on top of its
		// level. Re-setting a layer at the same level keeps its stacking position. For "bg" and
		// "ev", setLayerOrder() ignores the call, so their slots stay fixed whatever level is
		// passed.
		boolean order = true;
		TImageDelta layer;
		if (layerMap.containsKey(name)) {
			layer = layerMap.get(name);
			// 階層に変化がなければorderをfalseに
			if (layer.getLevel() == level)
				order = false;
		} else {
			layer = new TImageDelta(avg, name);
			layerMap.put(name, layer);
		}
		layer.setFilename(fname);
		layer.setXY(x, y);
		layer.setScale(scale);
		layer.setOpacity(opacity);
		layer.setLevel(level);
		layer.setVisible(true);
		// noShift is stored as the character flag, which the "allchar" operations and the
		// character hides test.
		layer.setIsCharacter(noShift);

		if (order)
			setLayerOrder(name, level);
	}

	public void setLayerXY(String name, int x, int y) {
		setLayerXY(name, x, y, false);
	}

	/**
	 * Unknown names are silently ignored, here and in the per-name setters below. With relative
	 * set, (100,50) moved by (10,-5) ends at (110,45).
	 */
	public void setLayerXY(String name, int x, int y, boolean relative) {
		if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			if (relative) {
				TPoint point = layer.getXY();
				x += point.x;
				y += point.y;
			}
			layer.setXY(x, y);
		}
	}

	public void setLayerScale(String name, float scale) {
		if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			layer.setScale(scale);
		}
	}

	public void setLayerOpacity(String name, int opacity) {
		if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			layer.setOpacity(opacity);
		}
	}

	public void setLayerMask(String name, String fname) {
		if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			layer.setMask(fname);
		}
	}

	public void setFilename(String name, String fname) {
		if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			layer.setFilename(fname);
		}
	}

	public void captureLayer(String name) {
		if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			layer.capture();
		}
	}

	public void setLayerNocamera(String name, boolean nocamera) {
		if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			layer.setNocamera(nocamera);
		}
	}

	public void setLayerNoshift(String name, boolean noshift) {
		if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			layer.setNoshift(noshift);
		}
	}

	/**
	 * Skips only the name "bg". A non-zero hide fades each layer's opacity to 0 over hide ms with
	 * the nowait flag set, then calls setHide(); zero hides each layer at once.
	 */
	public void hideLayerAll(int hide, long currentTime) {
		for (String name : layerMap.keySet()) {
			if ("bg".equals(name))
				continue;
			TImageDelta layer = layerMap.get(name);
			if (hide != 0) {
				layer.setOpacity(0, hide, currentTime, true);
				layer.setHide();
			} else
				layer.setVisible(false);
		}
	}

	/**
	 * Affects only layers flagged as characters, with the same fade-or-instant rule as
	 * hideLayerAll().
	 */
	public void hideLayerAllChar(int hide, long currentTime) {
		for (String name : layerMap.keySet()) {
			TImageDelta layer = layerMap.get(name);
			if (layer.isCharacter()) {
				if (hide != 0) {
					layer.setOpacity(0, hide, currentTime, true);
					layer.setHide();
				} else
					layer.setVisible(false);
			}
		}
	}

	public void hideLayer(String name) {
		if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			layer.setHide();
		}
	}

	public void setLayerVisible(String name, boolean visible) {
		if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			layer.setVisible(visible);
		}
	}

	/**
	 * "all" and "allchar" are reserved names. Entries are removed from the map only after
	 * iterating keySet, because removing during the iteration would throw
	 * ConcurrentModificationException; "allchar" collects its names first for the same reason.
	 * deleteLayerOrder() leaves "bg" and "ev" in the order lists.
	 */
	public void deleteLayer(String name) {
		if ("all".equals(name)) {
			for (String name2 : layerMap.keySet()) {
				TImageDelta layer = layerMap.get(name2);
				deleteLayerOrder(name2);
				layer.imageRecycle();
				invalidate();
			}
			layerMap.clear();
		} else if ("allchar".equals(name)) {
			List<String> list = new ArrayList<String>();
			for (String name2 : layerMap.keySet()) {
				TImageDelta layer = layerMap.get(name2);
				if (layer.isCharacter()) {
					deleteLayerOrder(name2);
					layer.imageRecycle();
					list.add(name2);
					invalidate();
				}
			}
			for (String name2 : list)
				layerMap.remove(name2);
		} else if (layerMap.containsKey(name)) {
			deleteLayerOrder(name);
			layerMap.get(name).imageRecycle();
			layerMap.remove(name);
			invalidate();
		}
	}

	public void setLayerAnimationMove(String name, int x, int y, int time,
									  long currentTime, boolean nowait, boolean relative) {
		// Relative moves are dispatched to the offset variant; absolute moves to the plain one.
		if (relative)
			setLayerAnimationMoveOffset(name, x, y, time, currentTime, nowait);
		else
			setLayerAnimationMove(name, x, y, time, currentTime, nowait);
	}

	/**
	 * A zero time jumps the layer at once with setXY() instead of queuing an animation. "allchar"
	 * applies the move to every character layer.
	 */
	public void setLayerAnimationMove(String name, int x, int y, int time,
									  long currentTime, boolean nowait) {
		if ("allchar".equals(name)) {
			for (String name2 : layerMap.keySet()) {
				TImageDelta layer = layerMap.get(name2);
				if (layer.isCharacter()) {
					if (time != 0)
						layer.setMove(x, y, time, currentTime, nowait);
					else
						layer.setXY(x, y);
				}
			}
		} else if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			if (time != 0)
				layer.setMove(x, y, time, currentTime, nowait);
			else
				layer.setXY(x, y);
		}
	}

	/**
	 * Offsets are added to the current position; a zero time applies the shift at once.
	 */
	public void setLayerAnimationMoveOffset(String name, int x, int y,
											int time, long currentTime, boolean nowait) {
		if ("allchar".equals(name)) {
			for (String name2 : layerMap.keySet()) {
				TImageDelta layer = layerMap.get(name2);
				if (layer.isCharacter()) {
					if (time != 0)
						layer.setMoveOffset(x, y, time, currentTime, nowait);
					else {
						TPoint point = layer.getXY();
						layer.setXY(point.x + x, point.y + y);
					}
				}
			}
		} else if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			if (time != 0)
				layer.setMoveOffset(x, y, time, currentTime, nowait);
			else {
				TPoint point = layer.getXY();
				layer.setXY(point.x + x, point.y + y);
			}
		}
	}

	public void setLayerAnimationMove2(String name, int x, int y, int time,
									   long currentTime, boolean nowait, boolean relative) {
		if (relative)
			setLayerAnimationMoveOffset2(name, x, y, time, currentTime, nowait);
		else
			setLayerAnimationMove2(name, x, y, time, currentTime, nowait);
	}

	/**
	 * For a single named layer, setMove() is called even when time is 0; only the "allchar" branch
	 * turns a zero time into an immediate setXY().
	 */
	public void setLayerAnimationMove2(String name, int x, int y, int time,
									   long currentTime, boolean nowait) {
		if ("allchar".equals(name)) {
			for (String name2 : layerMap.keySet()) {
				TImageDelta layer = layerMap.get(name2);
				if (layer.isCharacter()) {
					if (time != 0)
						layer.setMove(x, y, time, currentTime, nowait);
					else
						layer.setXY(x, y);
				}
			}
		} else if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			layer.setMove(x, y, time, currentTime, nowait);
		}
	}

	/**
	 * Always passes the offset to setMoveOffset(), with no special case for a zero time.
	 */
	public void setLayerAnimationMoveOffset2(String name, int x, int y,
											 int time, long currentTime, boolean nowait) {
		if ("allchar".equals(name)) {
			for (String name2 : layerMap.keySet()) {
				TImageDelta layer = layerMap.get(name2);
				if (layer.isCharacter())
					layer.setMoveOffset(x, y, time, currentTime, nowait);
			}
		} else if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			layer.setMoveOffset(x, y, time, currentTime, nowait);
		}
	}

	/**
	 * A zero time sets the scale at once; otherwise an animated scale change is queued.
	 */
	public void setLayerAnimationScale(String name, float scale, int time,
									   long currentTime, boolean nowait) {
		if ("allchar".equals(name)) {
			for (String name2 : layerMap.keySet()) {
				TImageDelta layer = layerMap.get(name2);
				if (layer.isCharacter()) {
					if (time != 0)
						layer.setScale(scale, time, currentTime, nowait);
					else
						layer.setScale(scale);
				}
			}
		} else if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			if (time != 0)
				layer.setScale(scale, time, currentTime, nowait);
			else
				layer.setScale(scale);
		}
	}

	/**
	 * Always queues an animated scale change, with no special case for a zero time.
	 */
	public void setLayerAnimationScale2(String name, float scale, int time,
										long currentTime, boolean nowait) {
		if ("allchar".equals(name)) {
			for (String name2 : layerMap.keySet()) {
				TImageDelta layer = layerMap.get(name2);
				if (layer.isCharacter())
					layer.setScale(scale, time, currentTime, nowait);
			}
		} else if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			layer.setScale(scale, time, currentTime, nowait);
		}
	}

	/**
	 * A zero time sets the opacity at once; otherwise an animated change is queued.
	 */
	public void setLayerAnimationOpacity(String name, int opacity, int time,
										 long currentTime, boolean nowait) {
		if ("allchar".equals(name)) {
			for (String name2 : layerMap.keySet()) {
				TImageDelta layer = layerMap.get(name2);
				if (layer.isCharacter()) {
					if (time != 0)
						layer.setOpacity(opacity, time, currentTime, nowait);
					else
						layer.setOpacity(opacity);
				}
			}
		} else if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			if (time != 0)
				layer.setOpacity(opacity, time, currentTime, nowait);
			else
				layer.setOpacity(opacity);
		}
	}

	/**
	 * Always queues an animated opacity change, with no special case for a zero time.
	 */
	public void setLayerAnimationOpacity2(String name, int opacity, int time,
										  long currentTime, boolean nowait) {
		if ("allchar".equals(name)) {
			for (String name2 : layerMap.keySet()) {
				TImageDelta layer = layerMap.get(name2);
				if (layer.isCharacter())
					layer.setOpacity(opacity, time, currentTime, nowait);
			}
		} else if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			layer.setOpacity(opacity, time, currentTime, nowait);
		}
	}

	public void setLayerAnimationMoveLoop(String name, boolean loop) {
		if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			layer.setMoveLoop(loop);
		}
	}

	public void setLayerAnimationScaleLoop(String name, boolean loop) {
		if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			layer.setScaleLoop(loop);
		}
	}

	public void setLayerAnimationOpacityLoop(String name, boolean loop) {
		if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			layer.setOpacityLoop(loop);
		}
	}

	/**
	 * "camera" stores the shake in the script state that tick() turns into camera offsets;
	 * currentTime is not passed on for the camera.
	 */
	public void setLayerShake(String name, int sv, int sh, int svi, int shi,
							  int count, long currentTime) {
		if ("camera".equals(name)) {
			avg.localdata.script.setCameraShake(sv, sh, svi, shi, count);
		} else if (layerMap.containsKey(name))
			layerMap.get(name).setShake(sv, sh, svi, shi, count, currentTime);
	}

	/**
	 * Only named layers are handled; the camera shake is stopped through stopLayerAnimationAll()
	 * with "camera" or "all".
	 */
	public void stopLayerShake(String name) {
		if (layerMap.containsKey(name))
			layerMap.get(name).stopShake();
	}

	public void stopLayerAnimationMove(String name) {
		stopLayerAnimationMove(name, false);
	}

	public void stopLayerAnimationMove(String name, boolean isImmediate) {
		if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			layer.stopMove(isImmediate);
		}
	}

	public void stopLayerAnimationScale(String name) {
		stopLayerAnimationScale(name, false);
	}

	public void stopLayerAnimationScale(String name, boolean isImmediate) {
		if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			layer.stopScale(isImmediate);
		}
	}

	public void stopLayerAnimationOpacity(String name) {
		stopLayerAnimationOpacity(name, false);
	}

	public void stopLayerAnimationOpacity(String name, boolean isImmediate) {
		if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			layer.stopOpacity(isImmediate);
		}
	}

	public void stopLayerAnimationAll(String name) {
		stopLayerAnimationAll(name, false);
	}

	/**
	 * For "all" and "camera", setting cameraSTime to -1 zeroes the shake offsets from the next
	 * tick on. The camera move and scale queues are not cleared here.
	 */
	public void stopLayerAnimationAll(String name, boolean isImmediate) {
		// camera
		if ("all".equals(name) || "camera".equals(name)) {
			avg.localdata.script.setCameraSTime(-1);
		}

		if ("all".equals(name)) {
			for (String name2 : layerMap.keySet()) {
				TImageDelta layer = layerMap.get(name2);
				layer.stopAnimation(isImmediate);
			}
		} else if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			layer.stopAnimation(isImmediate);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// カメラレイヤー
	// //////////////////////////////////////////////////////////////////////////////////////////////////
	public void clearCamera() {
		// Resets only the view's fields and queues, not the script targets, so the next tick
		// copies those targets back.
		cameraX = cameraY = cameraOffsetX = cameraOffsetY = 0;
		cameraScale = 1;
		tCameraMove.clear();
		tCameraScale.clear();
	}

	public void setCamera(int x, int y, float scale, int time, long currentTime) {
		// The new animation starts from the previous target, not from the current interpolated
		// position, so a call during a camera move first jumps to the old target. The queues are
		// cleared first, so the new command starts at currentTime. With time 0, the command's
		// endTime equals its startTime, and the first tick drops it and snaps to the target.
		int beforeCameraX = avg.localdata.script.getCameraX();
		int beforeCameraY = avg.localdata.script.getCameraY();
		float beforeCameraScale = avg.localdata.script.getCameraScale();
		tCameraMove.clear();
		tCameraScale.clear();
		tCameraMove.add(new TPoint(beforeCameraX, beforeCameraY), new TPoint(x,
						y), time, currentTime);
		tCameraScale.add(beforeCameraScale, scale, time, currentTime);
		avg.localdata.script.setCameraX(x);
		avg.localdata.script.setCameraY(y);
		avg.localdata.script.setCameraScale(scale);
	}

	/**
	 * A FIFO queue of timed start/end commands, interpolated by tick() from the head.
	 */
	private class TAction<T> {
		private class Command {
			T start;
			T end;
			long startTime;
			long endTime;

			Command(T start, T end, long startTime, long endTime) {
				this.start = start;
				this.end = end;
				this.startTime = startTime;
				this.endTime = endTime;
			}
		}

		/**
		 * Commands in play order; the head is the one being interpolated.
		 */
		private List<TAction<T>.Command> command = new ArrayList<TAction<T>.Command>();
		private boolean loop;

		/**
		 * Each command starts when the last queued one ends, and currentTime is used only for an
		 * empty queue. Starting at 1000, add(500) gives 1000..1500, then add(300) gives
		 * 1500..1800.
		 */
		private void add(T start, T end, int time, long currentTime) {
			long millis;
			if (command.size() != 0)
				millis = command.get(command.size() - 1).endTime;
			else
				millis = currentTime;
			command.add(new Command(start, end, millis, millis + time));
		}

		/**
		 * Returns null on an empty queue; tick() calls it only after isAction() returns true.
		 */
		private TAction<T>.Command get() {
			if (command.size() == 0)
				return null;
			return command.get(0);
		}

		private TAction<T>.Command getLast() {
			if (command.size() == 0)
				return null;
			return command.get(command.size() - 1);
		}

		/**
		 * When looping, the finished head is shifted to run after the last queued command.
		 * Example: 1000..1500 removed while the queue ends at 1800 shifts by 800 to 1800..2300. A
		 * lone command shifts by its own duration to run back to back.
		 */
		private void next() {
			if (command.size() != 0) {
				TAction<T>.Command temp = command.get(0);
				command.remove(0);
				// ループなら再度コマンドリストに追加する
				if (loop) {
					long time;
					if (command.size() != 0)
						time = command.get(command.size() - 1).endTime - temp.startTime;
					else
						time = temp.endTime - temp.startTime;
					temp.startTime += time;
					temp.endTime += time;
					command.add(temp);
				}
			}
		}

		/**
		 * Shifts every command so the head starts at currentTime, keeping their spacing. It
		 * requires a non-empty queue, because it reads command.get(0).
		 */
		private void refresh(long currentTime) {
			long time = currentTime - command.get(0).startTime;
			for (TAction<T>.Command temp : command) {
				temp.startTime += time;
				temp.endTime += time;
			}
		}

		private void clear() {
			command.clear();
			loop = false;
		}

		private boolean isAction() {
			return command.size() != 0;
		}
	}

	// カメラ移動用
	private TAction<TPoint> tCameraMove = new TAction<TPoint>();
	// カメラスケール用
	private TAction<Float> tCameraScale = new TAction<Float>();

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// 階層
	// //////////////////////////////////////////////////////////////////////////////////////////////////
	public void setLayerOrder(String name, int level) {
		// bgとeventは移動できない
		if ("bg".equals(name) || "ev".equals(name))
			return;

		// いったんすべてのレイヤーに対して削除する
		for (int j = 0; j < layerOrder.size(); j++) {
			// List.remove drops only the first match, so the loop repeats until the name is gone
			// from every level. Appending afterwards puts the layer on top of its level.
			List<String> list2 = layerOrder.get(j);
			while (list2.remove(name))
				;
		}

		// 追加する
		layerOrder.get(level).add(name);
	}

	/**
	 * Updates both the layer's own level and its slot in the order lists; "bg" and "ev" keep their
	 * slots, but their level field still changes.
	 */
	public void changeLayerOrder(String name, int level) {
		if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			layer.setLevel(level);
			setLayerOrder(name, level);
		}
	}

	public void deleteLayerOrder(String name) {
		// bgとeventは移動できない
		if ("bg".equals(name) || "ev".equals(name))
			return;

		// Removes every occurrence from all levels; "bg" and "ev" are never removed.
		for (int j = 0; j < layerOrder.size(); j++) {
			List<String> list2 = layerOrder.get(j);
			while (list2.remove(name))
				;
		}
	}

	/**
	 * Re-appends the layer at its own level, so it is drawn last and appears in front within that
	 * level.
	 */
	public void frontLayerOrder(String name) {
		if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			setLayerOrder(name, layer.getLevel());
		}
	}

	/**
	 * Inserts the layer at index 0 of its level, so it is drawn first there; at level 0 that is
	 * even beneath "bg".
	 */
	public void backLayerOrder(String name) {
		if (layerMap.containsKey(name)) {
			TImageDelta layer = layerMap.get(name);
			int level = layer.getLevel();
			deleteLayerOrder(name);
			layerOrder.get(level).add(0, name);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// アクションの有無
	// //////////////////////////////////////////////////////////////////////////////////////////////////
	public boolean isLayerAction() {
		// Checks the layers only; camera animations are reported only by isLayerAction("camera").
		for (String name : layerMap.keySet())
			if (layerMap.get(name).isAnimation())
				return true;
		return false;
	}

	public boolean isLayerAction(String name) {
		// Counts both camera queues and the shake; cameraSTime == 0, the endless shake, keeps this
		// true until the shake is stopped.
		if ("camera".equals(name))
			return tCameraMove.isAction() || tCameraScale.isAction()
					|| avg.localdata.script.getCameraSTime() >= 0;
		else if (layerMap.containsKey(name))
			return layerMap.get(name).isAnimation();
		else
			return false;
	}

	public boolean isLayerMove(String name) {
		if (layerMap.containsKey(name))
			return layerMap.get(name).isMove();
		else
			return false;
	}

	public boolean isLayerScale(String name) {
		if (layerMap.containsKey(name))
			return layerMap.get(name).isScale();
		else
			return false;
	}

	public boolean isLayerOpacity(String name) {
		if (layerMap.containsKey(name))
			return layerMap.get(name).isOpacity();
		else
			return false;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// スクリーンショット
	// //////////////////////////////////////////////////////////////////////////////////////////////////
	public void makeScreenShot(String fname) {
		// Composites the back image at canvas size, renders the message view onto it, then takes
		// the surface-sized region of the select view's drawing cache and scales it down to the
		// canvas size. Toggling the cache off and on makes getDrawingCache() build a fresh cache.
		int width = avg.tScreenStatus.canvasWidth;
		int height = avg.tScreenStatus.canvasHeight;

		@SuppressWarnings("deprecation")
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// create bitmap screen capture
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(backImage, null, new Rect(0, 0, width, height), null);
		avg.tMessage.renderMessageView(canvas);
		avg.tSelect.setDrawingCacheEnabled(false);
		avg.tSelect.setDrawingCacheEnabled(true);
		canvas.drawBitmap(avg.tSelect.getDrawingCache(), new Rect(
						avg.tScreenStatus.left, avg.tScreenStatus.top,
						avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth,
						avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight),
				new Rect(0, 0, width, height), null);

		// 保存
		avg.tstorage.putStorageJpeg(fname, bitmap);
		bitmap.recycle();
	}

	/**
	 * Builds the same composite, then writes it as a JPEG at quality 86 under the cache
	 * directory's "screenshots" folder, named img plus a second-resolution timestamp, so two shots
	 * in the same second overwrite each other. On IOException the error is logged and the path is
	 * still returned.
	 */
	public File makeScreenShot2() {
		int width = avg.tScreenStatus.canvasWidth;
		int height = avg.tScreenStatus.canvasHeight;

		@SuppressWarnings("deprecation")
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// create bitmap screen capture
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(backImage, null, new Rect(0, 0, width, height), null);
		avg.tMessage.renderMessageView(canvas);
		avg.tSelect.setDrawingCacheEnabled(false);
		avg.tSelect.setDrawingCacheEnabled(true);
		canvas.drawBitmap(avg.tSelect.getDrawingCache(), new Rect(
						avg.tScreenStatus.left, avg.tScreenStatus.top,
						avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth,
						avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight),
				new Rect(0, 0, width, height), null);

		// 保存
		File dir = new File(avg.getCacheDir(), "screenshots");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyyMMddHHmmss");
		File path = new File(dir, "img"
				+ simpleDateFormat.format(new Date(System.currentTimeMillis()))
				+ ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 86, out);
			out.close();
		} catch (IOException e) {
			LogUtil.log("IOException:" + e);
		}

		bitmap.recycle();

		return path;
	}

	/**
	 * Height is 72 scaled by magnification, and width keeps the surface's aspect ratio; the
	 * expression is evaluated left to right. With a 1280x720 surface at magnification 1, that
	 * gives 72*1280/720 = 128 by 72.
	 */
	public void makeThumbnail(String fname) {
		int width = (int) (72 * avg.tScreenStatus.surfaceWidth
				/ avg.tScreenStatus.surfaceHeight * avg.tScreenStatus.magnification);
		int height = (int) (72 * avg.tScreenStatus.magnification);

		@SuppressWarnings("deprecation")
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// create bitmap screen capture
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(backImage, null, new Rect(0, 0, width, height), null);
		avg.tMessage.renderMessageView(canvas);
		avg.tSelect.setDrawingCacheEnabled(false);
		avg.tSelect.setDrawingCacheEnabled(true);
		canvas.drawBitmap(avg.tSelect.getDrawingCache(), new Rect(
						avg.tScreenStatus.left, avg.tScreenStatus.top,
						avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth,
						avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight),
				new Rect(0, 0, width, height), null);

		// 保存
		avg.tstorage.putStorageJpeg(fname, bitmap);
		bitmap.recycle();
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// アイコン表示
	// //////////////////////////////////////////////////////////////////////////////////////////////////
	private IconView iconView;

	/**
	 * Overlay that draws the auto or skip icon at the top-right of the surface. It exists only
	 * after initializeIconView(); setIconMode() before that throws NullPointerException.
	 */
	private class IconView extends View {
		private Avg avg;
		private Bitmap imageAuto;
		private Bitmap imageSkip;
		private int mode;

		public IconView(Context context) {
			super(context);
			avg = (Avg) context;
			avg.addContentView(this, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			imageAuto = avg.tstorage.loadImage("icon_auto");
			imageSkip = avg.tstorage.loadImage("icon_skip");
			// Mode values come from TCanvas: ModeOff hides the view, and ModeSkip or ModeAuto
			// choose the icon.
			mode = TCanvas.ModeOff;
			setVisibility(INVISIBLE);
		}

		private void setMode(int mode) {
			this.mode = mode;
			if (mode == TCanvas.ModeOff)
				setVisibility(INVISIBLE);
			else
				setVisibility(VISIBLE);
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			Bitmap image = null;
			BitmapDrawable drawable = null;
			if (mode == TCanvas.ModeSkip) {
				image = imageSkip;
				drawable = new BitmapDrawable(image);
			} else if (mode == TCanvas.ModeAuto) {
				image = imageAuto;
				drawable = new BitmapDrawable(image);
			}
			if (drawable != null) {
				drawable.setAntiAlias(true);
				int width = (int) (image.getWidth() * avg.tScreenStatus.magnification);
				int height = (int) (image.getHeight() * avg.tScreenStatus.magnification);
				// The icon's scaled width is subtracted from the surface's right edge, so the icon
				// stays right-aligned at any magnification.
				int x = avg.tScreenStatus.left
						+ avg.tScreenStatus.surfaceWidth
						- (int) (image.getWidth() * avg.tScreenStatus.magnification);
				int y = avg.tScreenStatus.top;
				drawable.setBounds(x, y, x + width, y + height);
				drawable.draw(canvas);
			}
		}
	}

	public void initializeIconView() {
		iconView = new IconView(avg);
	}

	public void setIconMode(int mode) {
		iconView.setMode(mode);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// デバッグ用レイヤー
	// //////////////////////////////////////////////////////////////////////////////////////////////////
	static final private int debugFontSize = 12;
	/**
	 * Outlined debug text paints set up in initialize(): a white fill and a translucent black
	 * stroke, both at debugFontSize.
	 */
	private Paint debugTextPaint;
	private Paint debugTextPaint2;
}
