/*
 * Shows script text in an overlay message window, either one character at a time or all at once,
 * then waits for a confirm key, skip or an auto-advance timer before letting the script continue.
 * The outer class is a small state machine driven by the activity's phases: startMessage or
 * restartMessage selects PMessageTick, tickMessage reveals text until it ends and switches to
 * PMessageWait, and tickMessageWait hands control back to the script. The inner Message class owns
 * the window bitmaps and reads its layout from an XML resource. It draws shadowed characters into
 * a text layer and composes frame, text, name plate, face and an animated key-wait icon into a
 * bitmap shown by an ImageView, which renderMessageView copies onto a canvas. Font size, frame
 * images, face file, face position and message mode are shared with the script's local data, read
 * from it and written back.
 */
package net.torrario.avg.aqua_gp;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TMessage {
	private Context context;
	private GlobalData globaldata;
	private Avg activity;

	private TScreenStatus tScreenStatus;

	/**
	 * Frames left before the next text step; reset to 2 minus the message speed, so speed 0 waits
	 * 2 ticks, speed 1 one tick and speed 2 none.
	 */
	private int messageWaitCounter;
	/**
	 * When false, tickMessageWait continues the script at once without a key press; set from
	 * startMessage's argument.
	 */
	private boolean messageWait;

	/**
	 * Time in milliseconds when the current text finished showing; the auto-advance delay in
	 * tickMessageWait is measured from it.
	 */
	private long autoTimer;

	public Message meswin;

	TMessage(Context context, TScreenStatus tScreenStatus) {
		this.context = context;
		activity = (Avg) context;
		this.globaldata = activity.globaldata;

		this.tScreenStatus = tScreenStatus;

		// Created only after tScreenStatus is assigned, because the Message constructor reads the
		// canvas size and margins through this outer instance.
		meswin = new Message(context);
	}

	/**
	 * At speed 2 or while skipping, the whole text is drawn at once by flashChar and the phase
	 * jumps to PMessageWait with the auto timer restarted. Otherwise the phase becomes
	 * PMessageTick and tickMessage reveals it step by step. flag decides whether the wait phase
	 * needs a key press.
	 */
	public void startMessage(boolean flag) {
		messageWait = flag;
		messageWaitCounter = 2 - globaldata.environment.getMessageSpeed();
		//	メッセージスピードが2（瞬時）、またはスキップ中の場合は一括表示
		if (!activity.isSkip() && globaldata.environment.getMessageSpeed() != 2) {
			activity.setPhase(TStatus.PMessageTick);
			return;
		}
		meswin.setVisible(true);
		meswin.flashChar();
		autoTimer = System.currentTimeMillis();
		activity.setPhase(TStatus.PMessageWait);
		return;
	}

	/**
	 * Resumes step-by-step display by resetting the delay and returning to PMessageTick, leaving
	 * the text already drawn in place.
	 */
	public void restartMessage() {
		messageWaitCounter = 2 - globaldata.environment.getMessageSpeed();
		activity.setPhase(TStatus.PMessageTick);
		return;
	}

	/**
	 * Runs once per frame in PMessageTick. A confirm key or skip draws the rest at once and moves
	 * to the wait phase. Otherwise, when the counter runs out, meswin.tick draws one step and the
	 * counter is reloaded from that step's wait value.
	 */
	public void tickMessage(TKey tKey) {
		//	キー処理は先で処理する
		if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || activity.isSkip()) {
			//	キーコードをクリア
			if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				// Both the key state and the stored key code are cleared so the same press is not
				// seen again by tickMessageWait as a request to advance.
				tKey.clear();
				tKey.clearKeyCode();
			}
			messageWaitCounter = 0;
			meswin.flashChar();
			autoTimer = System.currentTimeMillis();
			//	メッセージが終わったら、次のメッセージを待つフェースに移動
			activity.setPhase(TStatus.PMessageWait);
			return;
		}
		//	中間の文字をカウンタ分だけ表示
		if (--messageWaitCounter <= 0) {
			// tick returns -1 once the text is exhausted, otherwise the wait value of the last
			// character it drew.
			int ret = meswin.tick();
			//	メッセージが終わっていれば次のフェースに移動
			if (ret == -1) {
				autoTimer = System.currentTimeMillis();
				//	メッセージが終わったら、次のメッセージを待つフェースに移動
				activity.setPhase(TStatus.PMessageWait);
			}
			// The delay scales with the wait value: at speed 0 a wait of 0 gives 2 ticks and a
			// wait of 3 gives 8. At speed 2 the product is always 0, so the next decrement goes
			// negative and a step is drawn every frame. With ret -1 it is also 0.
			messageWaitCounter = (2 - globaldata.environment.getMessageSpeed()) * (ret + 1);
		}
		return;
	}

	//	メッセージ待ちのとき
	public void tickMessageWait(TKey tKey) {
		//	オートの処理はキー入力とは別なので先にする
		if (activity.isAuto() && (autoTimer + (2 - globaldata.environment.getAutoSpeed()) * 1000 < System.currentTimeMillis()) && !((Avg)context).tmediaplayer.isPlayingVoice()) {
			((Avg)context).localdata.script.setVoice(null);
			//	メッセージを受け付ける
			activity.setInitScriptTick();
			//	今のメッセージが終わったことを知らせる
			((Avg)context).tScript.flashDelay();
		}
		//	メッセージ待ち処理
		if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || activity.isSkip() || !messageWait) {
			//	キーコードをクリア
			if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				// The auto-advance check above runs separately from this key handling: it fires
				// when auto is on, no voice is playing and 2 minus the auto speed seconds have
				// passed since autoTimer, e.g. 2000 ms at speed 0.
				tKey.clear();
				tKey.clearKeyCode();
			}
			//	ボイスカットが有効で音声が再生中ならここで止める
			if (activity.tmediaplayer.isPlayingVoice() && ((Avg)context).globaldata.environment.getVoiceCut()) {
				// Voice is only cut when the voice-cut setting is on; otherwise it keeps playing
				// into the next text.
				activity.tmediaplayer.stopVoice(false);
			}
			// Clearing the key-wait flag stops render from drawing the key-wait icon before the
			// script is re-armed and told the text is done.
			meswin.setKeyWait(false);
			((Avg)context).localdata.script.setVoice(null);
			//	メッセージを受け付ける
			activity.setInitScriptTick();
			//	今のメッセージが終わったことを知らせる
			((Avg)context).tScript.flashDelay();
			if (((Avg)context).isSkip())
				((Avg)context).nowait = true;
			return;
		}
	}

	/**
	 * Only hides the window; tickMessageWindowOff shows it again.
	 */
	public void startMessageWindowOff() {
		if (meswin.getVisible())
			meswin.setVisible(false);
	}

	/**
	 * Brings the window back after startMessageWindowOff hid it.
	 */
	public void tickMessageWindowOff(int counter) {
		meswin.setVisible(true);
		return;
	}

	public void renderMessageView(Canvas canvas) {
		if (meswin.getVisible()) {
			// Turning the drawing cache off and on again drops the old cache, so getDrawingCache
			// builds a fresh bitmap of the view's current content. It can return null, hence the
			// check below.
			meswin.imageView.setDrawingCacheEnabled(false);
			meswin.imageView.setDrawingCacheEnabled(true);

			Bitmap base = meswin.imageView.getDrawingCache();
			if (base != null) {
				Rect crect = new Rect(0, 0, ((Avg)context).tScreenStatus.surfaceWidth, ((Avg)context).tScreenStatus.surfaceHeight);
				// The surface-sized source area is stretched over the whole destination canvas, so
				// a canvas twice the surface width draws the window twice as wide.
				Rect crect2 = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
				canvas.drawBitmap(base, crect, crect2, null);
			}
		}
	}

	/**
	 * Holds one message window: its layout from XML, its bitmaps and the pen position of the text
	 * being drawn. mode chooses between the bottom window layouts (ModeWindow, ModeWindow2) and
	 * the novel layouts drawn from the top-left corner.
	 */
	class Message {
		private int mode;
		private int frameType;
		public static final int ModeWindow = 0;
		public static final int ModeNovel = 1;
		public static final int ModeWindow2 = 2;
		public static final int ModeNovel1 = 3;
		public static final int ModeNovel2 = 4;
		public static final int ModeNovel3 = 5;

		private Bitmap frameimage;
		private Bitmap nameframeimage;
		private Bitmap nameimage;
		private Bitmap stringimage;
		private Bitmap keywaitimage;

		public Bitmap faceimage;
		private Bitmap exstringimage;
		private int windowx;
		private int windowy;
		private int windowwidth;
		private int windowheight;
		private int namewidth;
		private int messagex;
		private int messagey;
		private int messagewidth;
		private int messageLength;
		/**
		 * Pen position in the text layer, advanced by each character's pitch and moved down a line
		 * on newlines.
		 */
		private int fx;
		private int fy;
		/**
		 * Pen position right after the last character drawn; ModeNovel places the key-wait icon
		 * there.
		 */
		private int lastfx;
		private int lastfy;
		/**
		 * Characters revealed so far by putChar(); putChar(int) does not change it, and flashChar
		 * sets it to Integer.MAX_VALUE.
		 */
		private int fcnt;
		/**
		 * Number of characters tick must redraw at once before drawing more; set by addString and
		 * cleared after use.
		 */
		private int renderpoint;
		/**
		 * Animation counter for the key-wait icon; one sprite frame lasts 4 renders while visible
		 * and 8 while hidden.
		 */
		private int keywaitcount;
		private boolean keywait;
		private boolean keywaitEx;
		private boolean messagefinish;
		/**
		 * Set by addString so the next putChar(int) erases the text layer before redrawing.
		 */
		private boolean addClear;

		final private int START = 0;
		final private int RESTART = 1;

		private TString string;
		private Canvas stringcanvas;
		private Canvas namecanvas;
		private Avg avg;
		private Paint textPaint;
		private Paint textPaint2;
		private Paint.FontMetrics fontMetrics;
		private boolean visible;

		private int fontSize = 24;
		private int fontSizeDefault = 24;		// フォントのデフォルトサイズ
		private int nameFontSize = 24;

		private int fontPitchX = 24; //メッセージ表示フォントサイズX
		private int fontPitchY = 26;

		private int WinPitchX  = 24; //メッセージ表示フォントサイズX for Window
		private int WinPitchY  = 26;
		private int NovelPitchX = 24; //メッセージ表示フォントサイズX for Novel
		private int NovelPitchY = 26;

		private int fontPitchXAd  = 0; //揃え用サイズ調整
		private int fontPitchYAd  = 2;

		private int WinPitchXAd  = 0; //揃え用サイズ調整
		private int WinPitchYAd  = 2;
		private int NovelPitchXAd = 0; //揃え用サイズ調整
		private int NovelPitchYAd = 2;


		/**
		 * Each layout value has up to three fields: the one ending in 1 holds the first layout
		 * from XML, the one ending in 2 the second, and the unsuffixed one is the value in effect,
		 * which setMode copies from them.
		 */
		private int winMessagex1; //xmlからの変数
		private int winMessagex;
		private int winMessagey1;
		private int winMessagey;
		private int winMessagex2;
		private int winMessagey2;

		private int novelMessagex1;
		private int novelMessagex;
		private int novelMessagey1;
		private int novelMessagey;
		private int novelMessagex2;
		private int novelMessagey2;

		private int winMessageLength;
		private int winLineCount;
		private int novelMessageLength;

		private int nameOffsetX1;
		private int nameOffsetX;
		private int nameOffsetY1;
		private int nameOffsetY;
		private int nameOffsetX2;
		private int nameOffsetY2;

		private int nameStringOffsetX1;
		private int nameStringOffsetX;
		private int nameStringOffsetY1;
		private int nameStringOffsetY;
		private int nameStringOffsetX2;
		private int nameStringOffsetY2;

		private int waitx1;
		private int waitx;
		private int waity1;
		private int waity;
		private int waitx2;
		private int waity2;
		private int waitWidth;
		private int waitHeight;

		private int exOffsetY;

		public int faceDefaultX;
		public int faceDefaultY;

		/**
		 * The view added to the activity; it displays imageBase, which render redraws from scratch
		 * through canvasBase each time.
		 */
		private ImageView imageView;
		private Canvas canvasBase;
		private Bitmap imageBase;


		public Message(Context context){
			// Reads each known tag of R.xml.xml_meswin as an integer into the matching field and
			// ignores other tags. An IOException or XmlPullParserException stops parsing and
			// leaves the remaining fields at their initial values; a non-numeric value throws
			// NumberFormatException, which is not caught.
			try {
			avg = ((Avg) context);
			Resources res = context.getResources();
			XmlResourceParser xrp = res.getXml(R.xml.xml_meswin);
			int et;
				et = xrp.getEventType();
				while (et != XmlPullParser.END_DOCUMENT) {
					if(et == XmlPullParser.START_TAG){
						if (xrp.getName().equals("FontSize"))
							fontSizeDefault = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("WinOffsetX"))
							winMessagex = winMessagex1 = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("WinOffsetY"))
							winMessagey = winMessagey1 = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("WinOffsetX2"))
							winMessagex2 = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("WinOffsetY2"))
							winMessagey2 =Integer.parseInt(xrp.nextText());

						else if (xrp.getName().equals("NovelOffsetX"))
							novelMessagex = novelMessagex1 = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("NovelOffsetY"))
							novelMessagey = novelMessagey1 = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("NovelOffsetX2"))
							novelMessagex2 = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("NovelOffsetY2"))
							novelMessagey2 =Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("WinPitchX"))
							WinPitchX = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("WinPitchY"))
							WinPitchY = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("NovelPitchX"))
							NovelPitchX = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("NovelPitchY"))
							NovelPitchY = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("WinLength"))
							winMessageLength = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("WinLineCount"))
							winLineCount = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("NovelLength"))
							novelMessageLength = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("NameFontSize"))
							nameFontSize = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("NameOffsetX"))
							nameOffsetX = nameOffsetX1 = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("NameOffsetY"))
							nameOffsetY = nameOffsetY1 = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("NameOffsetX2"))
							nameOffsetX2 = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("NameOffsetY2"))
							nameOffsetY2 = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("NameStringOffsetX"))
							nameStringOffsetX = nameStringOffsetX1 = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("NameStringOffsetY"))
							nameStringOffsetY = nameStringOffsetY1 = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("NameStringOffsetX2"))
							nameStringOffsetX2 = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("NameStringOffsetY2"))
							nameStringOffsetY2 = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("WaitX"))
							waitx = waitx1 = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("WaitY"))
							waity = waity1 = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("WaitX2"))
							waitx2 = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("WaitY2"))
							waity2 = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("WaitWidth"))
							waitWidth = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("WaitHeight"))
							waitHeight = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("ExWinOffsety"))
							exOffsetY = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("FaceX"))
							faceDefaultX = Integer.parseInt(xrp.nextText());
						else if (xrp.getName().equals("FaceY"))
							faceDefaultY = Integer.parseInt(xrp.nextText());
					}
					et = xrp.next();
				}
				xrp.close();
			} catch (IOException e) {}
			  catch (XmlPullParserException e) {}
				// Runs even when parsing failed. Each adjustment is pitch minus default font size;
				// TString receives fontSize plus the X adjustment as pitch, so with WinPitchX 26
				// and default 24 a 30-point font advances 32 pixels.
				fontSize = fontSizeDefault;
				avg.localdata.script.setFontSizeDefault(fontSizeDefault);
				WinPitchXAd = WinPitchX - fontSizeDefault; //揃え用サイズ調整
				WinPitchYAd = WinPitchY - fontSizeDefault;
				NovelPitchXAd = NovelPitchX - fontSizeDefault; //揃え用サイズ調整
				NovelPitchYAd = NovelPitchY - fontSizeDefault;
				avg.localdata.script.setFontSize(fontSize);
				// mode starts at -1 so the setMode call below counts as a change and loads the
				// frames; imageView is still null then, so setMode's alpha reset is skipped.
				mode = -1;
				frameType = 0;
				setMode(ModeWindow);
				imageView = new ImageView(avg);
				// The view is sized to the surface and offset by the screen's left and top
				// margins, while its bitmap has the canvas size; renderMessageView maps between
				// the two.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						 avg.tScreenStatus.surfaceWidth,
						 avg.tScreenStatus.surfaceHeight,
						 Gravity.TOP|Gravity.LEFT);
				params.leftMargin = tScreenStatus.left;
				params.topMargin = tScreenStatus.top;
				avg.addContentView(imageView, params);
				imageBase = Bitmap.createBitmap(tScreenStatus.canvasWidth,
						tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
				canvasBase = new Canvas(imageBase);
				imageView.setImageBitmap(imageBase);

				textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				textPaint.setTextSize(fontSize);
				textPaint.setColor(Color.WHITE);
				textPaint.setTypeface(avg.typeface);
				// Black translucent stroke paint (alpha 160 of 255, width 2); setFontSize and
				// setNameFontSize keep its text size in step with textPaint.
				textPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
				textPaint2.setTextSize(fontSize);
				textPaint2.setColor(Color.BLACK);
				textPaint2.setAntiAlias(true);
				textPaint2.setStrokeWidth(2);
				textPaint2.setAlpha(160);
				textPaint2.setTypeface(avg.typeface);
				textPaint2.setStyle(Paint.Style.STROKE);

				// Metrics must be refreshed whenever the text size changes, because drawChar uses
				// top to place glyphs.
				fontMetrics = textPaint.getFontMetrics();
				keywaitimage = avg.tstorage.loadImage("keywait");
				// Starts hidden until setVisible(true) or setString.
				visible = false;
				imageView.setVisibility(View.INVISIBLE);
				namewidth =0;
		}

		/**
		 * Hiding also invalidates tCanvasDelta so the area under the window is redrawn; showing
		 * does not.
		 */
		public void setVisible(boolean flag){
			if (visible != flag) {
				if (!flag) {
					((Avg)context).tCanvasDelta.invalidate();
				}
			}
			visible = flag;
			imageView.setVisibility(visible ? View.VISIBLE :View.INVISIBLE);
		}

		/**
		 * Acts only on a change. render runs while visible still holds the old value, so it draws
		 * with the old visibility before the view is switched.
		 */
		public void fadeVisible(boolean flag){
			if (visible != flag) {
				render();
				((Avg)context).tCanvasDelta.invalidate();
				visible = flag;
				imageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			}
		}

		public boolean getVisible() {
			return visible;
		}

		/**
		 * Resets the finished and add-clear flags. For the same mode nothing else happens unless
		 * the script's frame type changed, which forces the frames to reload. Every reload
		 * rebuilds the text layer, erasing any drawn text.
		 */
		public void setMode(int value) {
			messagefinish = false;
			addClear = false;
			if (mode != value) {
				mode = value;
				((Avg)context).localdata.script.setMessageMode(value);
			} else {
				// メッセージ窓の再描画のための処理。モードが変わらない場合はフレームの種類が変わった時のみ処理を行う
				if (frameType == ((Avg)context).localdata.script.getFrameType())
					return;
				frameType = ((Avg)context).localdata.script.getFrameType();
			}

			if (imageView != null) {
				imageView.setAlpha(255);
			}

			if (mode == ModeWindow || mode == ModeWindow2) {
				if(mode == ModeWindow2) {
					winMessagex = winMessagex2;
					winMessagey = winMessagey2;
					nameOffsetX = nameOffsetX2;
					nameOffsetY = nameOffsetY2;
					nameStringOffsetX = nameStringOffsetX2;
					nameStringOffsetY = nameStringOffsetY2;
					waitx = waitx2;
					waity = waity2;
				} else {
					winMessagex = winMessagex1;
					winMessagey = winMessagey1;
					nameOffsetX = nameOffsetX1;
					nameOffsetY = nameOffsetY1;
					nameStringOffsetX = nameStringOffsetX1;
					nameStringOffsetY = nameStringOffsetY1;
					waitx = waitx1;
					waity = waity1;
				}
				fx = messagex = winMessagex;
				fy = messagey = winMessagey;
				messageLength = winMessageLength;

				// Element 0 names the window frame image and element 1 the name plate image.
				String[] imageFile = ((Avg)context).localdata.script.getFrameImage(); // フレームの画像ファイル名を取得する

				// Old bitmaps are recycled before replacement to free their memory at once;
				// nothing may draw the old references afterwards.
				if (frameimage != null) {
					frameimage.recycle();
				}
				if (nameframeimage != null) {
					nameframeimage.recycle();
				}

				frameimage = avg.tstorage.loadImage(imageFile[0]);
				nameframeimage = avg.tstorage.loadImage(imageFile[1]);

				windowwidth = frameimage.getWidth();
				windowheight = frameimage.getHeight();
				// The frame is centered horizontally at the bottom of the canvas: with an 800×480
				// canvas and a 760×160 frame, windowx is 20 and windowy 320.
				windowx = (tScreenStatus.canvasWidth - windowwidth) / 2;
				windowy = tScreenStatus.canvasHeight - windowheight;

				fontPitchX = WinPitchX;
				fontPitchY = WinPitchY;
				fontPitchXAd = WinPitchXAd;
				// Line width in pixels, e.g. (24 + 0) × 30 characters = 720.
				messagewidth = (fontPitchX + fontPitchXAd) * messageLength;
				if (stringimage != null) {
					stringimage.recycle();
				}
				// If an ARGB_8888 layer cannot be allocated, a 4444 layer using half the memory
				// per pixel is tried; a second OutOfMemoryError is not caught.
				try {
					stringimage = Bitmap.createBitmap(windowwidth, windowheight, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError ex) {
					stringimage = Bitmap.createBitmap(windowwidth, windowheight, Bitmap.Config.ARGB_4444);
				}
				stringimage.eraseColor(Color.TRANSPARENT);
				stringcanvas = new Canvas(stringimage);

				if (nameimage != null) {
					nameimage.recycle();
				}
				// The name layer is window-wide and 1.5 name font sizes tall, e.g. 36 pixels for
				// size 24.
				nameimage =
					Bitmap.createBitmap(
							windowwidth,
							nameFontSize * 3/2,
							Bitmap.Config.ARGB_8888);
				nameimage.eraseColor(Color.TRANSPARENT);
				namecanvas = new Canvas(nameimage);
			}
			// All novel modes start text at the first novel offsets. Every novel mode except
			// ModeNovel2 also moves the key-wait icon to the second wait offsets, while ModeNovel2
			// keeps the last ones set. ModeNovel2 and ModeNovel3 share the "mesnovel2" frame, and
			// there is no name plate, so the name bitmaps are dropped.
			if (mode == ModeNovel || mode == ModeNovel1 || mode == ModeNovel2 || mode == ModeNovel3) {
				if(mode == ModeNovel2) {
					novelMessagex = novelMessagex1;
					novelMessagey = novelMessagey1;
				} else {
					novelMessagex = novelMessagex1;
					novelMessagey = novelMessagey1;
					waitx = waitx2;
					waity = waity2;
				}
				fx = messagex = novelMessagex;
				fy = messagey = novelMessagey;
				messageLength = novelMessageLength;
				
				if (frameimage != null) {
					frameimage.recycle();
				}
				if (nameframeimage != null) {
					nameframeimage.recycle();
				}
				frameimage = avg.tstorage.loadImage(mode == ModeNovel ? "mesnovel" : (mode == ModeNovel1 ? "mesnovel1" : "mesnovel2"));
				nameframeimage = null;

				windowwidth = frameimage.getWidth();
				windowheight = frameimage.getHeight();
				windowx = 0;
				windowy = 0;

				fontPitchX = NovelPitchX;
				fontPitchY = NovelPitchY;
				fontPitchXAd = NovelPitchXAd;
				messagewidth = (fontPitchX + fontPitchXAd) * messageLength;
				if (stringimage != null) {
					stringimage.recycle();
				}
				try {
					stringimage = Bitmap.createBitmap(windowwidth, windowheight, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError ex) {
					System.gc();
					stringimage = Bitmap.createBitmap(windowwidth, windowheight, Bitmap.Config.ARGB_4444);
				}
				stringimage.eraseColor(Color.TRANSPARENT);
				stringcanvas = new Canvas(stringimage);

				if (nameimage != null) {
					nameimage.recycle();
				}
				nameimage = null;
				namecanvas = null;
			}
		}

		public int getMode() {
			return mode;
		}

		public void render() {
			render(0, 0);
		}

		/**
		 * Composes everything into imageBase, shifted by left and top; when hidden only the
		 * optional key-wait icon is drawn.
		 */
		public void render(int left, int top) {
			final Canvas canvas = canvasBase;
			imageBase.eraseColor(Color.TRANSPARENT);
			if (visible) {
				TF.DrawBitmap(canvas, frameimage, windowx + left, windowy + top);
				TF.DrawBitmap(canvas, stringimage, windowx + left, windowy + top);
				// The name plate's bottom edge sits on windowy before nameOffsetY is added; it is
				// skipped while namewidth is 0, such as after clearString.
				if ((mode == ModeWindow || mode == ModeWindow2) && namewidth > 0) {
					int x = windowx + nameOffsetX + left;
					int y = windowy - nameframeimage.getHeight() + nameOffsetY + top;
					TF.DrawBitmap(canvas, nameframeimage, x, y);
					x = x + nameStringOffsetX;
					y = y + nameStringOffsetY;
					TF.DrawBitmap(canvas, nameimage, x, y);
				}
				// A face freed while hidden is reloaded here from the file name kept in the script
				// unless it is "clear"; the stored position then includes left and top, because
				// setFaceWindow writes it back to the script.
				if (faceimage == null && !"clear".equals(((Avg)context).localdata.script.getFaceFileName()))
					setFaceWindow(((Avg)context).localdata.script.getFaceFileName(), ((Avg)context).localdata.script.getFaceX() + left, ((Avg)context).localdata.script.getFaceY() + top);
				// Script face coordinates are multiplied by canvasScale, while left and top are
				// added unscaled.
				if (faceimage != null)
				TF.DrawBitmap(canvas, faceimage, (int)(((Avg)context).localdata.script.getFaceX() * activity.tScreenStatus.canvasScale) + left, (int)(((Avg)context).localdata.script.getFaceY() * activity.tScreenStatus.canvasScale) + top);
				//	キーウェイトのアニメーション表示
				if (!activity.isSkip() && (messagefinish && keywait || keywaitEx)) {
					// The strip holds imagex frames side by side, each waitWidth wide, and
					// keywaitcount >> 2 picks one, so each frame lasts 4 renders. A 192-pixel
					// strip with waitWidth 32 has 6 frames and the counter wraps after 23.
					int imagex = (keywaitimage.getWidth() / waitWidth);
					switch (mode) {
						case ModeWindow:
						case ModeWindow2:
							// Window modes and ModeNovel1 to ModeNovel3 anchor the icon to the
							// window's bottom-right corner, inset by waitx and waity; ModeNovel
							// puts it 8 pixels after the last character with its bottom at the
							// line's font size.
							left = left + windowx + windowwidth - waitWidth - waitx;
							top  = top + windowy + windowheight - waitHeight - waity;
							break;
						case ModeNovel:
							left = left + lastfx + 8;
							top  = top + lastfy + fontSize - keywaitimage.getHeight();
							break;
						case ModeNovel1:
						case ModeNovel2:
						case ModeNovel3:
							left = left + windowx + windowwidth - waitWidth - waitx;
							top  = top + windowy + windowheight - waitHeight - waity;
							break;
					}

					canvas.drawBitmap(keywaitimage, new Rect((keywaitcount >> 2) * waitWidth, 0, ((keywaitcount >> 2) * waitWidth) + waitWidth, waitHeight), new Rect(left, top, left + waitWidth, top + waitHeight), null);
					if (keywaitcount >= imagex * 4 - 1) {
						keywaitcount = 0;
					} else {
						keywaitcount ++;
					}
					((Avg)context).tCanvasDelta.invalidate();
					// Both invalidations request another redraw so the next animation frame is
					// shown.
					imageView.invalidate();
				}
			} else {
				//	スキップ時はキーウェイト表示無し
				if (!activity.isSkip() && keywaitEx) {
					if (imageView.getVisibility() == View.INVISIBLE) {
						imageView.setVisibility(View.VISIBLE);
					}

						int imagex = (keywaitimage.getWidth() / waitWidth);
						left  = windowx + windowwidth - waitWidth - waitx;
						top   = windowy + windowheight - waitHeight - waity;
						canvas.drawBitmap(keywaitimage, new Rect((keywaitcount / 8) * waitWidth, 0, ((keywaitcount / 8) * waitWidth) + waitWidth, waitHeight), new Rect(left, top, left + waitWidth, top + waitHeight), null);
						if (keywaitcount >= imagex * 8 - 1) {
							keywaitcount = 0;
						} else {
							keywaitcount ++;
						}
						((Avg)context).tCanvasDelta.invalidate();
						imageView.invalidate();
				} else {
					if (imageView.getVisibility() == View.VISIBLE) {
						imageView.setVisibility(View.INVISIBLE);
					}

				}

				// The face is freed whenever a hidden render runs; the visible branch reloads it.
				if (faceimage != null) {
					faceimage.recycle();
					faceimage = null;
				}
			}
		}

		public void setAlpha(int alpha) {
			imageView.setAlpha(alpha);
		}

		/**
		 * If addString left a renderpoint, those characters are first redrawn at once by
		 * putChar(int) and then one new step is drawn. A result of -1 marks the text finished so
		 * render can show the key-wait icon.
		 */
		public int tick() {
			int ret;
			if (renderpoint == 0) {
				ret = putChar();
			} else {
				putChar(renderpoint);
				ret = putChar();
				renderpoint = 0;
			}
			if (ret == -1)
				messagefinish = true;
			return ret;
		}

		/**
		 * Builds TString twice: first with the name font size to get the speaker's name and its
		 * width for the name plate, then with the body size for the text itself. Only the window
		 * modes draw a name, since the novel modes have no name layer.
		 */
		public void setString(String string) {
			setNameFontSize(nameFontSize);
			this.string = new TString(string, nameFontSize, nameFontSize + fontPitchXAd, textPaint);
			renderpoint = fcnt = 0;
			messagefinish = false;
			keywaitcount = 0;
			setVisible(true);
			if (mode == ModeWindow || mode == ModeWindow2) {
				fx = getMessageX();
				fy = messagey;
				stringimage.eraseColor(Color.TRANSPARENT);
				namewidth = this.string.getNameWidth(true);
				nameimage.eraseColor(Color.TRANSPARENT);

				//	名前を全角・半角スペースで埋めて9文字幅の中央に揃える
				String nametemp = this.string.getName();
				// Padding shrinks by one half-width space per extra character: 1 character gets
				// four full-width spaces and a half-width one, 2 get four full-width, 9 get one
				// half-width. Empty names and names over 9 characters are not padded.
				if (nametemp.length() == 1){ //1〜9文字揃え処理
					nametemp = "　　　　 " + nametemp;
				} else if (nametemp.length() == 2) {
					nametemp = "　　　　" + nametemp;
				} else if (nametemp.length() == 3) {
					nametemp = "　　　 " + nametemp;
				} else if (nametemp.length() == 4) {
					nametemp = "　　　" + nametemp;
				} else if (nametemp.length() == 5) {
					nametemp = "　　 " + nametemp;
				} else if (nametemp.length() == 6) {
					nametemp = "　　" + nametemp;
				} else if (nametemp.length() == 7) {
					nametemp = "　 " + nametemp;
				} else if (nametemp.length() == 8) {
					nametemp = "　" + nametemp;
				} else if (nametemp.length() == 9) {
					nametemp = " " + nametemp;
				}
				drawChars(namecanvas, nametemp, 0, 0, Color.WHITE);
			}
			// The else branch matters too: setNameFontSize changed the paints to the name size,
			// and setFontSize puts them back to the body size.
			if (fontSize != ((Avg)context).localdata.script.getFontSize()) {
				//	\font命令で設定された場合はそちらの値を優先する
				this.setFontSize(((Avg)context).localdata.script.getFontSize());
			} else {
				//	本文
				this.setFontSize(fontSize);
			}
			this.string = new TString(string, fontSize, fontSize + fontPitchXAd, textPaint);
			// Centered text must be measured before the pen x can be set.
			if (this.string.center) {
				this.string.makeStringWidth(textPaint);
				fx = getMessageX();
			}
		}

		/**
		 * Centered text is centered on the window width, ignoring messagex: width 760 and text
		 * width 400 give x 180.
		 */
		private int getMessageX() {
			if (string == null || !string.center) {
				return messagex;
			}
			return (windowwidth - string.stringWidth) / 2;
		}

		/**
		 * tick later redraws the first point characters of the new string at once, after
		 * putChar(int) erases the layer because addClear is set. The pen returns to the window
		 * offsets in every mode, novel modes included.
		 */
		public void addString(String string, int point) {
			messagefinish = false;
			keywaitcount = 0;
			setVisible(true);
			this.string = new TString(string, fontSize, fontSize + fontPitchXAd, textPaint);
			fx = messagex = winMessagex;
			fy = messagey = winMessagey;
			fcnt = 0;
			renderpoint = point;
			addClear = true;
		}

		/**
		 * Size 0 restores the XML default. Despite the indentation, every line after the else runs
		 * for both branches, storing the size in the script and resizing both paints.
		 */
		public void setFontSize(int size) {
			if (size == 0)
				fontSize = fontSizeDefault;
			else
				fontSize = size;
				avg.localdata.script.setFontSize(fontSize);
				textPaint.setTextSize(fontSize);
				textPaint2.setTextSize(fontSize);
				fontMetrics = textPaint.getFontMetrics();
				messagewidth = (fontPitchX + fontPitchXAd) * messageLength;
		}

		/**
		 * Changes only the paints, not fontSize, so a later setFontSize is needed to return to the
		 * body size.
		 */
		public void setNameFontSize(int size) {
				textPaint.setTextSize(size);
				textPaint2.setTextSize(size);
				fontMetrics = textPaint.getFontMetrics();
				messagewidth = (fontPitchX + fontPitchXAd) * messageLength;
		}
		
		/**
		 * A name other than "clear" loads face/<name>.img and resets the script's face position to
		 * the XML defaults. "clear" records that no face is shown and frees the bitmap, which also
		 * keeps render from reloading one.
		 */
		public void setFaceWindow(String filename) {
			if (!"clear".equals(filename)) {
				((Avg)context).localdata.script.setFaceFileName(filename);
				faceimage = makeFace(filename);
				((Avg)context).localdata.script.setFaceX(faceDefaultX);
				((Avg)context).localdata.script.setFaceY(faceDefaultY);	
			} else {
				((Avg)context).localdata.script.setFaceFileName("clear");
				if (faceimage != null) {
					faceimage.recycle();
					faceimage = null;
				}
			}
		}
		
		/**
		 * Unlike the one-argument form, this always loads, even for "clear", and stores the given
		 * position.
		 */
		public void setFaceWindow(String filename, int x, int y) {
			((Avg)context).localdata.script.setFaceFileName(filename);	
			((Avg)context).localdata.script.setFaceX(x);
			((Avg)context).localdata.script.setFaceY(y);
			faceimage = makeFace(filename);
		}
		
		private Bitmap makeFace(String filename) {
			String path = "face/" + filename + ".img";
			return avg.tstorage.loadImage(path);
		}

		/**
		 * Advances one line: with pitch 26 and adjustment 2, y moves down 28 pixels.
		 */
		public void setCR() {
			fx = getMessageX();
			fy += fontPitchY+fontPitchYAd;
		}

		public void setKeyWait(boolean keywait) {
			this.keywait = keywait;
		}
		public void setKeyWaitEx(boolean keywait) {
			this.keywaitEx = keywait;
		}
		/**
		 * Sets exactly the pair of flags render checks before drawing the key-wait icon.
		 */
		public void setKeyWait2() {
			messagefinish = true;
			keywait = true;
		}

		/**
		 * namewidth 0 hides the name plate, and a null string makes putChar return -1 at once.
		 */
		public void clearString() {
			string = null;
			fx = getMessageX();
			fy = messagey;
			namewidth = 0;
			stringimage.eraseColor(Color.TRANSPARENT);
			((Avg)context).tCanvasDelta.invalidate();
		imageView.invalidate();
		}
		
		/**
		 * Draws the next character and returns its wait value, or -1 when the string is null or
		 * ended before anything was drawn. Newlines move the pen without ending the step. Name
		 * characters, and all characters after one with wait -2, are drawn in the same call, so
		 * one call can draw many.
		 */
		public int putChar() {
			if (string == null)
				return -1;

			TCharacter character;
			int ret = -1;
			boolean bNoWait = false;
			while (true) {
				character = string.getCharacter(textPaint);
				//	改行
				if (character != null && character.character == '\n') {
					fx = getMessageX();
					fy += fontPitchY + fontPitchYAd;
					continue;
				}

				// A character code of 0 ends the text too; ret is still -1 if nothing was drawn in
				// this call.
				if (character == null || character.character == 0)
					return ret;
				if (!"".equals(character.excharacter)) {
					if (character.character == '\u5916') {
						if (exstringimage != null)
							exstringimage.recycle();
						exstringimage = avg.tstorage.loadImage(character.excharacter);
					}
					stringcanvas.drawBitmap(exstringimage, fx-1 , fy-1 + exOffsetY, null);
					character.excharacter = "";
				} else {
					drawChar(stringcanvas, character.character, fx, fy, character.color);
				}
				((Avg)context).tCanvasDelta.invalidate();
				imageView.invalidate();
				ret = character.wait;

				fx += character.pitch;
				lastfx = fx;
				lastfy = fy;
				fcnt ++;

				//	-2が来たら以降の文字は待たずに最後まで続けて表示する
				if (ret == -2) {
					// From here to the end of the string this call no longer stops after each
					// character.
					ret = 0;
					bNoWait = true;
				}
				//	名前の文字も待たずに続けて表示する
				if (!bNoWait && !character.isName)
					return ret;
			}
		}

		/**
		 * Redraws characters without waits and returns count; null text or a count of 0 or less
		 * draws nothing. Unlike putChar(), a character code of 0 does not stop it, only the end of
		 * the string.
		 */
		public int putChar(int count) {
			TCharacter character;
			
			if (string == null || count <= 0)
				return count;

			// 追加時、フレームをクリアする
			if (addClear) {
				stringimage.eraseColor(Color.TRANSPARENT);
				addClear = false;
			}		
			
			//	表示済み文字数は作業用の変数で数え、fcntは更新しない
			int i = fcnt;
			while (true) {
				//	該当文字の取得とフォント適用
				character = string.getCharacter(textPaint);
				//	改行
				if (character != null && character.character == '\n') {
					fx = getMessageX();
					fy += fontPitchY + fontPitchYAd;
					continue;
				}
				
				if (character == null) {
					return count;
				}
				
				if (!"".equals(character.excharacter)) {
					if (character.character == '\u5916') {
						if (exstringimage != null)
							exstringimage.recycle();
						exstringimage = avg.tstorage.loadImage(character.excharacter);
					}
					stringcanvas.drawBitmap(exstringimage, fx-1 , fy-1 + exOffsetY, null);
					character.excharacter = "";
				} else {
					drawChar(stringcanvas, character.character, fx, fy, character.color);	
				}
				
				((Avg)context).tCanvasDelta.invalidate();
				imageView.invalidate();
					
				fx += character.pitch;
				lastfx = fx;
				lastfy = fy;

				// The counter starts at fcnt. With fcnt at Integer.MAX_VALUE, as flashChar sets
				// it, ++i wraps to Integer.MIN_VALUE and never reaches count, so drawing goes on
				// until the string runs out.
				if (++i >= count) {
					return count;
				}
			}
		}

		public void reputChar() {
			putChar(fcnt);
		}

		/**
		 * Draws everything left and marks the text finished; fcnt stays at Integer.MAX_VALUE until
		 * setString or addString resets it.
		 */
		public void flashChar() {
			fcnt = Integer.MAX_VALUE;
			putChar(Integer.MAX_VALUE);
			messagefinish = true;
		}

		
		public int drawChars(Canvas canvas, String string, int x, int y, int color) {
			return drawChars(canvas, string, x, y, color, 0);
		}

		/**
		 * Returns the color of the last character drawn, or the given color if there were none, so
		 * a caller can continue a run in that color. A newline returns x to its starting value and
		 * moves y down one line.
		 */
		public int drawChars(Canvas canvas, String string, int x, int y, int color, int black) {
			TString tstring = new TString(string, color, fontPitchX, fontPitchX + fontPitchXAd, textPaint);
			TCharacter character;
			int ofx = x;
			
			while(true) {
				character = tstring.getCharacter(textPaint);
				if (character == null) {
					break;
				}

				if (character.character == '\n') {
					x = ofx;
					y += fontPitchY + fontPitchYAd;
				} else {
					color = character.color;
					drawChar(canvas, character.character, x, y, color, black);
					x += character.pitch;
				}
			}
			
			return color;
		}

		public int centeringChars(Canvas canvas, String string, int x, int y, int color) {
			return centeringChars(canvas, string, x, y, color, 0);
		}

		public int centeringChars(Canvas canvas, String string, int x, int y, int color ,int black) {
			// The width is the sum of all character pitches and drawing starts half of it left of
			// x: width 240 at x 400 starts at 280.
			TString tstring = new TString(string, fontPitchX, fontPitchX + fontPitchXAd, textPaint);
			TCharacter character;
			int width = 0;
			while(true) {
				character = tstring.getCharacter(textPaint);
				if (character == null) {
					break;
				}
				width += character.pitch;
			}
			return drawChars(canvas, string, x - width / 2, y, color, black);
		}

		public void drawChar(Canvas canvas, char character, int x, int y, int color) {
			drawChar(canvas, character, x, y, color, 0);
		}

		public void drawChar(Canvas canvas, char character, int x, int y, int color, int black) {
			char[] c = new char[1];
			c[0] = character;

			// FontMetrics.top is negative, so subtracting it moves the baseline down and makes y
			// the top of the glyph box: with top -22, y 100 draws on baseline 122.
			y -= fontMetrics.top;

			//	右下に1ドットずらして黒で影を描き、その上に指定色で描く
			textPaint.setColor(Color.BLACK);
			canvas.drawText(c, 0, 1, x+1, y+1, textPaint);
			// textPaint keeps the last color drawn; each call sets it again before drawing.
			textPaint.setColor(color);
			canvas.drawText(c, 0, 1, x, y, textPaint);
		}

		/**
		 * Number of text lines from the XML WinLineCount tag; 0 if the tag is missing.
		 */
		public int getWindowLineCount() {
			return winLineCount;
		}
	}
}
