/*
 * Scrolls lines from the "staff" text upward over a set time, then waits for input to return to
 * the script. start computes the total scroll distance and enters the staff-roll phase. tick turns
 * elapsed time into a scroll count and then switches to wait mode. render draws the visible lines
 * and returns false while hidden.
 */
package net.torrario.avg.aqua_gp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.List;

public class TStaffRoll {
	
  private Context context;
  private int pitch = 30;
  private int count;
  private int fontPitch = 24;
  private int fontColor = Color.WHITE;
  private int bgColor = Color.BLACK;
  private int mode;
  private final int modeHide = 0;
  private final int modeTick = 1;
  private final int modeWait = 2;
  private List<String> list;
  private long startTime;
  private long endTime;
  private int countMax;
  
  public TStaffRoll(Context context, int fontColor){
    this.context = context;
    this.fontColor = fontColor;
    mode = modeHide;
  }
  public void start(int color, int time){
    list = ((Avg)context).tstorage.loadText("staff");
    if(list == null){
      //スタッフロールのテキストが無い場合はスクリプト初期化へ
      ((Avg)context).setInitScriptTick();
      return;
    }
    ((Avg)context).tKey.clear();
    ((Avg)context).tKey.clearKeyCode();
    count = 0;
    countMax = pitch * list.size();
    // Scroll distance is all lines plus half of (canvasHeight + fontPitch - 2*pitch). For example,
    // 10 lines on a 480-high canvas give 300 + 222 = 522, which leaves the last line at y 228.
    countMax += (((Avg)context).tScreenStatus.canvasHeight + fontPitch - (pitch * 2)) / 2;
    mode = modeTick;
    startTime = SystemClock.uptimeMillis();
    endTime = startTime + time;
    fontColor = color;
    ((Avg)context).setPhase(TStatus.PStaffRollTick);
  }
  public void tick(TKey	tKey){
    if(mode != modeHide){
      // A long press ends the roll in any visible mode, even mid-scroll.
      if(tKey.getStatus() == TKey.S_LongPress){
        tKey.clear();
        tKey.clearKeyCode();
        mode = modeHide;//終了
        ((Avg)context).setPhase(TStatus.PScriptStart);
      }else if(mode == modeTick){
        long now = SystemClock.uptimeMillis();
        // Progress is linear in elapsed time. time is the divisor, so it must be positive.
        count = (int) (countMax * (now - startTime) / (endTime - startTime));
        count = Math.round(count);
        if(now >= endTime){
          mode = modeWait;
        }
        ((Avg)context).tCanvasDelta.invalidate();
      }else if(tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER){
        tKey.clear();
        tKey.clearKeyCode();
        mode = modeHide;//終了
        ((Avg)context).setPhase(TStatus.PScriptStart);
      }
    }
  }
  public boolean render(Canvas canvas){
    if(mode != modeTick && mode != modeWait){
      return false;
    }
    
    for(int i = 0; i < list.size(); i++){
      // Each line sits pitch below the previous one, and all lines move up by count.
      int dest = ((Avg)context).tScreenStatus.canvasHeight - count + (i * pitch);
      if(dest < -fontPitch){
        continue;
      }
      // Line positions only increase, so the first line below the bottom ends drawing.
      if(dest >= ((Avg)context).tScreenStatus.canvasHeight){
        return true;
      }
      ((Avg)context).tMessage.meswin.centeringChars(
          canvas, 
          list.get(i), 
          ((Avg)context).tScreenStatus.canvasWidth / 2,
          dest, 
          fontColor);
    }
    
    return true;
  }
  public void hide(){
    mode = modeHide;
  }
  public void destroy(){
    
  }
}
