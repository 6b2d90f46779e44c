/*
 * Shows script choices as caption images over a background image in a full-screen overlay view,
 * and reports which one the user picks. makeSelect builds one SelectCaptionImage per choice, loads
 * the background and makes the view visible. tick must then be called each frame: it passes the
 * touch status to keyAction and hands a chosen index to tScript.decidedSelectMenu. Items take
 * focus on a touch down inside them and keep it during a move only while the down and current
 * points both stay inside. A tap selects the focused item. onDraw and renderSelectView both draw
 * only while the view is visible, items exist and the message-off flag is false.
 */
package net.torrario.avg.aqua_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;

public class TSelect extends View {
  private Context context;
  private SelectCaptionImage items[];
  private boolean visible;
  private Bitmap selectBG;

  /**
   * コンストラクタ
   */
  public TSelect(Context context) {
    super(context);
    this.context = context;
    ((Avg) context).addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    setVisibility(View.INVISIBLE);
  }

  /**
   * 選択肢構築・表示
   */
  public void makeSelect(TScript.Select[] select) {
    items = new SelectCaptionImage[select.length];
    // Starts half a 50-unit step above 175 for each item, so the stack is centred on 175. For
    // example, three items start at 100 and sit at 100, 150 and 200, spanning 100 to 250.
    int top = 175;
    top -= 25 * items.length;

    for(int i = 0; i < items.length; i++) {
      items[i] = new SelectCaptionImage(context, top, select[i].caption,
          select[i].enabled);
      top += 50;
    }


    setVisible(true);

    ((Avg) context).tKey.clear();
    ((Avg) context).tKey.clearKeyCode();

    //イメージ構築
    if(selectBG != null) {
      // Frees the previous background before reloading, so repeated menus do not keep old bitmaps.
      selectBG.recycle();
      selectBG = null;
    }
    selectBG = ((Avg) context).tstorage.loadImage("selectbase");
  }

  /**
   * 選択肢消去
   */
  public void destroy() {
    items = null;
    setVisible(false);
    if(selectBG != null) {
      selectBG.recycle();
      selectBG = null;
    }
  }

  /**
   * 表示/非表示設定
   */
  public void setVisible(boolean flag) {
    visible = flag;
    setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
    invalidate();
  }

  /**
   * 現在の表示状態を取得する
   */
  public boolean getVisible() {
    return visible;
  }

  /**
   * 処理ループ
   */
  public void tick(TKey tKey) {
    int selectPos;
    // keyAction returns -1 until a tap completes on a focused item. Clearing items then makes
    // onDraw draw nothing.
    if((selectPos = keyAction(tKey)) != -1) {
      items = null;
      ((Avg) context).tScript.decidedSelectMenu(selectPos);
    }
  }

  /**
   * キー入力受付（タッチ/ボタン）
   */
  private int keyAction(TKey tKey) {
    // Returns the index of the chosen item, or -1 while nothing has been chosen.
    int ret = -1;
    int status = tKey.getStatus();
    TPoint p;

    // On touch down, the first enabled item under the point gets focus and the method returns at
    // once. Other items keep their focus state.
    if(status == TKey.S_Down) {
      //タッチ開始
      p = tKey.getDownPoint();
      for(int i = 0; i < items.length; i++) {
        if(items[i] != null) {
          if(p != null) {
            if(items[i].checkPos(p.x,p.y)) {
              items[i].setFocused(true);
              return ret;
            }
          }
        }
      }
    } else if(status == TKey.S_SingleTap ||
        status == TKey.S_DoubleTap ||
        status == TKey.S_LongTap) {
      //タッチ終了/クリック
      for(int i = 0; i < items.length; i++) {
        if(items[i] != null) {
          if(items[i].getFocused())
            ret = i;
          items[i].setFocused(false);
        }
      }
      tKey.clear();
      tKey.clearKeyCode();
    } else if(status == TKey.S_Move ||
        status == TKey.S_LongMove) {
      // Focus holds only if the drag both started and currently is inside the same item, so
      // sliding off an item cancels it.
      p = tKey.getDownPoint();
      TPoint p2 = tKey.getCurrentPoint();
      for(int i = 0; i < items.length; i++) {
        if(items[i] != null) {
          if((p != null) && (p2 != null)) {
            if(items[i].checkPos(p.x,p.y) && items[i].checkPos(p2.x,p2.y))
              items[i].setFocused(true);
            else
              items[i].setFocused(false);
          } else {
            items[i].setFocused(false);
          }
        }

      }
    } else if(status == TKey.S_Fling) {
      // A fling never selects. It clears all focus, and it also clears the key state when the
      // fling began on an enabled item.
      p = tKey.getDownPoint();
      for(int i = 0; i < items.length; i++) {
        if(items[i] != null) {
          if(p != null && items[i].checkPos(p.x,p.y)) {
            tKey.clear();
            tKey.clearKeyCode();
          }
          items[i].setFocused(false);
        }
      }
    }

    return ret;
  }

  /**
   * 選択肢描画
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if(visible) {
      if(items == null || ((Avg) context).isMesOffFlag() == true) {
        //何もしない
      } else {
        //選択肢背景のY座標
        final int baseModeImageHHarfSize = 180 - selectBG.getHeight() / 2;

        int top = 0;

        top = (int) (baseModeImageHHarfSize * ((Avg) context).tScreenStatus.magnification);
        final Rect srcR = new Rect(0, 0, selectBG.getWidth(), selectBG
            .getHeight());
        // The background is stretched across the whole surface width, while its height is only
        // scaled.
        final Rect dest = new Rect(((Avg) context).tScreenStatus.left, ((Avg) context).tScreenStatus.top + top,
            ((Avg) context).tScreenStatus.left + ((Avg) context).tScreenStatus.surfaceWidth,  ((Avg) context).tScreenStatus.top + top
                + (int) (selectBG.getHeight() * ((Avg) context).tScreenStatus.magnification));
        canvas.drawBitmap(selectBG, srcR, dest, null);
        for(int i = 0; i < items.length; i++) {
          if(items[i] != null)
            items[i].render(context, canvas);
        }
      }
    }
  }

  /**
   * 選択肢描画（描画キャッシュ経由）
   * 
   * @param canvas
   */
  public void renderSelectView(Canvas canvas) {
    if(visible) {
      if(items == null || ((Avg) context).isMesOffFlag() == true) {
        //何もしない
      } else {
        ((Avg) context).tSelect.setDrawingCacheEnabled(false);
        ((Avg) context).tSelect.setDrawingCacheEnabled(true);
        Bitmap bitmapTmp = ((Avg) context).tSelect.getDrawingCache();

        final Rect src = new Rect(((Avg) context).tScreenStatus.left, ((Avg) context).tScreenStatus.top,
            ((Avg) context).tScreenStatus.left + ((Avg) context).tScreenStatus.surfaceWidth,
            ((Avg) context).tScreenStatus.top + ((Avg) context).tScreenStatus.surfaceHeight);
        final Rect dest = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawBitmap(bitmapTmp, src, dest, null);
      }
    }
  }

  /**
   * 選択肢
   */
  class SelectCaptionImage {
    private static final int SelectCenter = 180;
    private static final int SelectPitch = 40;
    private static final int FontSize = 18;
    private static final int BackGroundColor = Color.TRANSPARENT;
    private static final int EnabledFrameColor = Color.TRANSPARENT;
    private static final int DisabledFrameColor = Color.TRANSPARENT;
    private static final int FocusedFrameColor = Color.TRANSPARENT;
    private static final int EnabledFontColor = Color.WHITE;
    private static final int DisabledFontColor = 0xFF808080;

    private Bitmap bitmapFocused;
    private Bitmap bitmapUnfocused;
    private Canvas canvasFocused;
    private Canvas canvasUnfocused;

    private Context context;
    private Paint textPaint;

    private String caption;
    private boolean focused;
    private boolean enabled;

    private int top, left;

    private SelectCaptionImage(Context context, int top, String caption,
        boolean enabled) {
      this.context = context;
      this.caption = caption;
      this.top = top;
      this.enabled = enabled;

      focused = false;

      // The images are copied into mutable ARGB_8888 bitmaps so the caption can be drawn onto
      // them. Disabled items use "select2" for both states, so focus does not change their look.
      bitmapUnfocused = ((Avg) context).tstorage.loadImage(enabled ? "select0"
          : "select2").copy(Bitmap.Config.ARGB_8888, true);
      bitmapFocused = ((Avg) context).tstorage.loadImage(enabled ? "select1" : "select2")
          .copy(Bitmap.Config.ARGB_8888, true);
      canvasUnfocused = new Canvas(bitmapUnfocused);
      canvasFocused = new Canvas(bitmapFocused);
      // left is the horizontally centred x in canvas units. checkPos compares it with unscaled
      // coordinates.
      left = (((Avg) context).tScreenStatus.canvasWidth - bitmapUnfocused.getWidth()) / 2;
      textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      textPaint.setTextSize(FontSize);
      textPaint.setTypeface(Typeface.create(TCanvas.getFontFamily(),
          TCanvas.getFontStyle()));
      // 文字の縦位置補正
      int adj;
      if(TCanvas.kindle) {
        // On Kindle, the font's bottom metric, rounded, is added to the base 12-pixel offset.
        adj = (int) (12 + (textPaint.getFontMetrics().bottom + 0.5f));
      } else {
        adj = 12;
      }

      textPaint.setColor(enabled ? EnabledFontColor : DisabledFontColor);
      int w = bitmapUnfocused.getWidth();
      int h = bitmapUnfocused.getHeight();
      h = h / 3;

      int strWidth = (int) textPaint.measureText(caption);
      int strLen = caption.length();
      int startL = 0;
      // x is (w - strWidth) / 2, so a 400-wide image and a 100-wide caption start the text at 150.
      // The baseline lies the font's ascent plus adj minus 2 below the top.
      canvasUnfocused.drawText(caption, startL, strLen,
          (float) ((w - strWidth) / 2),
          -textPaint.getFontMetrics().top + adj - 2, textPaint);
      canvasFocused.drawText(caption, startL, caption.length(),
          (float) ((w - strWidth) / 2),
          -textPaint.getFontMetrics().top + adj - 2, textPaint);

    }

    private void render(Context context, Canvas canvas) {
      Bitmap bitmapTmp = (this.focused == true) ? bitmapFocused
          : bitmapUnfocused;
      BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmapTmp);
      bitmapDrawable.setAntiAlias(true);

      // Scales the image by magnification and centres it in the surface. The y is top *
      // magnification, so top 100 at magnification 2 lands 200 below the surface top.
      int tmpW = (int) (bitmapTmp.getWidth() * ((Avg) context).tScreenStatus.magnification);
      int tmpH = (int) (bitmapTmp.getHeight() * ((Avg) context).tScreenStatus.magnification);
      int L = ((Avg) context).tScreenStatus.left
          + ((((Avg) context).tScreenStatus.surfaceWidth - tmpW) / 2);
      int T = ((Avg) context).tScreenStatus.top
          + ((int) (this.top * ((Avg) context).tScreenStatus.magnification));
      bitmapDrawable.setBounds(L, T, L + tmpW, T + tmpH);
      bitmapDrawable.draw(canvas);
    }

    private boolean checkPos(int x, int y) {
      // Disabled items never register a hit, so they can never gain focus or be selected.
      if(!enabled) {
        return false;
      }
      if(x < left || x >= left + canvasUnfocused.getWidth()) {
        return false;
      }
      if(y < top || y >= top + canvasUnfocused.getHeight()) {
        return false;
      }
      return true;
    }

    private void setEnabled(boolean flag) {
      enabled = flag;
    }

    private boolean getEnabled() {
      return enabled;
    }

    private void setFocused(boolean flag) {
      focused = flag;
    }

    private boolean getFocused() {
      return focused;
    }

  }
}
