/*
 * Runs a choice screen of up to 30 image buttons over a background. Set it up in this order:
 * initialize, then setBG, setItem and setWindow; then start, which switches the Avg phase so that
 * tick runs each frame. tick turns touch input into focus changes. When a tap lands on a focused
 * item, tick stores that item's index, hides the screen, fades to black and moves to the end
 * phase, where end writes the index to local flag 0 and resumes the script. The disabled array and
 * each Item's own disabled field are kept in step.
 */
package net.torrario.avg.aqua_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class TGeneralMap {
  private Context context;

  private boolean visible;

  /**
   * Slot indices passed to setItem, setDisabled and setEnabled must be 0..29.
   */
  private static final int ItemCount = 30;
  private Item[] items;
  private String bgname;
  private int wx, wy, wc;
  private boolean[] disabled;
  private String[] message;
  /**
   * Index of the chosen item, or -1 while no choice has been made; end reads it.
   */
  private int result;

  public TGeneralMap(Context _context) {
    context = _context;
    items = new Item[ItemCount];
    disabled = new boolean[ItemCount];
    message = new String[ItemCount];

    visible = false;
  }

  /**
   * Clears the slots only; the background and the message window position are kept.
   */
  public void initialize() {
    for (int i = 0; i < ItemCount; i++) {
      items[i] = null;
      disabled[i] = false;
      message[i] = null;
    }
  }

  public void show() {
    visible = true;
  }
  public void hide() {
    visible = false;
    initialize();
  }

  /**
   * Turns off skip and auto so the player has to pick, then fades in the background.
   */
  public void start() {
    ((Avg)context).setPhase(TStatus.PGeneralMapTick);
    ((Avg)context).setSkipFlag(false);
    ((Avg)context).setAutoFlag(false);

    ((Avg)context).tCanvasDelta.setLayer("bg", bgname, 0, 0, 1.0f, 255, 0);
    ((Avg)context).tCanvasDelta.setWipe("fade", 1000);
    show();
  }
  public void end() {
    ((Avg)context).localdata.flags.setLocalFlag(0, result);
    ((Avg)context).setInitScriptTick();
  }

  public void setBG(String _bgname) {
    bgname = _bgname;
  }
  public void setItem(int index, String filename, int x, int y, String message) {
    if (items[index] != null) items[index] = null;
    Bitmap bmp = ((Avg)context).tstorage.loadImage(filename);
    items[index] = new Item(bmp, x, y); 
    // Applies the slot's current disabled state to the new Item, so replacing an image does not
    // re-enable it.
    items[index].disabled = disabled[index];
    this.message[index] = message;
  }
  /**
   * setItem must already have filled this slot, because this dereferences items[index]; the same
   * holds for setEnabled.
   */
  public void setDisabled(int index) {
    disabled[index] = true;
    items[index].disabled = true;
  }
  public void setEnabled(int index) {
    disabled[index] = false;
    items[index].disabled = false;
  }
  public void setWindow(int x, int y, int c) {
    wx = x; wy = y; wc = c;
  }

  public void tick(TKey Key) {
    if ((result = keyAction(Key)) >= 0) {
      hide();
      ((Avg)context).tCanvasDelta.setLayer("bg", "black", 0, 0, 1.0f, 255, 0);
      ((Avg)context).tCanvasDelta.setWipe("fade", 1000);
      ((Avg)context).setPhase(TStatus.PGeneralMapEnd);
    }
  }
  /**
   * Down focuses the item under the touch. A tap returns the focused item's index. A move keeps
   * the focus only while both the down point and the current point are inside the same item, so
   * dragging off cancels. A fling just clears the focus.
   */
  private int keyAction(TKey Key) {
    int key_status = Key.getStatus();

    if (key_status == TKey.S_Down) {
      TPoint p = Key.getDownPoint();
      for (int i = 0; i < items.length; i++) {
        if (disabled[i]) continue;
        if (p != null && items[i] != null) {
          if (items[i].checkPos(p.x, p.y)) {
            items[i].setFocused(true);
            // Only one item is focused per press; where items overlap, the lowest index wins.
            break;
          }
        }
      }
	    return -1;
	}
	else if (key_status == TKey.S_SingleTap || key_status == TKey.S_DoubleTap || key_status == TKey.S_LongTap) {
      int result = -1;
      for (int i = 0; i < items.length; i++) {
        if (disabled[i]) continue;
        if (items[i] != null) {
          if (items[i].getFocused()) {
            // If several items are focused, the highest index is returned; either way the focus is
            // cleared.
            result = i;
          }
          items[i].setFocused(false);
        }
	  }
      // Clears the key so the same tap is not handled again on the next tick.
      Key.clear();
      Key.clearKeyCode();
      return result;
    }
    else if (key_status == TKey.S_Move || key_status == TKey.S_LongMove) {
      TPoint down = Key.getDownPoint();
      TPoint cur = Key.getCurrentPoint();
      for (int i = 0; i < items.length; i++) {
        if (disabled[i]) continue;
        if (items[i] != null) {
          if (down != null && cur != null) {
            if (items[i].checkPos(down.x, down.y) && items[i].checkPos(cur.x, cur.y)) {
              items[i].setFocused(true);
            } else {
              items[i].setFocused(false);
            }
          }
          else { items[i].setFocused(false); }
        }
      }
      return -1;
    }
    else if (key_status == TKey.S_Fling) {
      TPoint down = Key.getDownPoint();
      for (int i = 0; i < items.length; i++) {
        if (disabled[i]) continue;
        if (items[i] != null) {
          if (down != null && items[i].checkPos(down.x, down.y)) {
            // A fling that started on an item clears the key state and produces no choice.
            Key.clear();
            Key.clearKeyCode();
          }
          items[i].setFocused(false);
        }
      }
      return -1;
    }
    return -1;
  }

  /**
   * Items are drawn in index order, so higher slots are drawn over lower ones; the focused item's
   * message goes into the window at (wx, wy).
   */
  public void render(Canvas canvas) {
    if (visible) {
      for (int i = 0; i < items.length; i++) {
        if (items[i] != null) {
          items[i].render(canvas);
          if (items[i].getFocused() && message[i] != null) {
            ((Avg)context).tMessage.meswin.drawChars(canvas, message[i], wx, wy, wc);
          }
        }
      }
    }
  }

  class Item {
    private Bitmap image;
    private int x, y;
    private boolean visible;
    private boolean focus;
    private boolean disabled;

    Item(Bitmap b, int _x, int _y) {
      image = b;
      x = _x;
      y = _y;
      visible = true;
      focus = false;
    }
    private void render(Canvas canvas) {
      if (image == null || !visible) return;

      // image holds three frames side by side: normal, focused, disabled
      int w = image.getWidth() / 3;
      int h = image.getHeight();
      int offx = 0;
      if (disabled) {
        // With a frame width of 64, a disabled item draws x 128 to 192 of the image, and a focused
        // one draws x 64 to 128.
        offx += w * 2;
      } else {
        if (focus) { offx += w; }
      }
      canvas.drawBitmap(image,
          new Rect(offx, 0, offx + w, h),
          new Rect(x, y, x + w, y + h),
          null);
    }

    private void setPos(int _x, int _y) { x = _x; y = _y; }
    private int getX() { return x; }
    private int getY() { return y; }

    /**
     * Hit-tests against a single frame's width, with the left and top edges inside and the right
     * and bottom edges outside.
     */
    private boolean checkPos(int _x, int _y) {
      if (getVisible()) {
        if (x <= _x && _x < x + image.getWidth() / 3 &&
            y <= _y && _y < y + image.getHeight()) return true;
      }
      return false;
    }

    private void setVisible(boolean flag) { visible = flag; }
    private boolean getVisible() { return (visible && image != null ); }

    private void setFocused(boolean flag) {
      // Only an actual change of focus starts a fade, a short one (100 against the 1000 used for
      // screen changes).
      if (focus != flag) { ((Avg)context).tCanvasDelta.setWipe("fade", 100); }
      focus = flag;
    }
    private boolean getFocused() { return (focus && image != null); }
  }
}
