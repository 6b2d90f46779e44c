/*
 * Turns raw touch events and GestureDetector callbacks into a polled input state: a gesture status
 * code, an Android key code, and press, current and release points in canvas coordinates. The
 * callbacks and onTouchEvent all write to the same fields, so the most recent writer determines
 * what getStatus and getKeyCode report. onDown starts a gesture by resetting the points and the
 * long-press flag. onLongPress sets that flag, which switches onTouchEvent to long-press handling.
 * onFling maps swipes outside the screen-edge safe area to D-pad directions, with pixel thresholds
 * computed from the screen density. clear resets the gesture state between polls.
 */
package net.torrario.avg.aqua_gp;

import android.os.Build;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

// キー(物理/画面タッチ)に関するクラス
public class TKey extends GestureDetector.SimpleOnGestureListener {

    public static final int S_None			= 0;
    public static final int S_Down			= 1;
    public static final int S_ShowPress		= 2;
    public static final int S_LongPress		= 3;
    public static final int S_SingleTap		= 4;
    public static final int S_DoubleTap		= 5;
    public static final int S_LongTap		= 6;
    public static final int S_Fling			= 7;
    public static final int S_Move			= 8;
    public static final int S_LongMove		= 9;

    //------------------------------------------------------------------------------------------
    // プライベートメンバ
    //------------------------------------------------------------------------------------------
    private int status;			//状態
    private int keycode;		//キーコード
    private int maxcount;		//多重押し

    private TScreenStatus tScreenStatus;
    private boolean longPress;			// true : 長押し中
    private int safeAreaSize;			// 安全地域の幅
    private int statusBarSize;			// ステータスバー標準サイズ
    private int naviBarSize;			// ナビゲーションバー標準サイズ

    private TPoint downPoint;			// 画面押下座標(場所)
    private TPoint currentPoint;		// 画面押下座標(現在)
    private TPoint upPoint;				// 画面押下解除座標

    // 画面座標->キャンバス座標変換
    private TPoint screenToCanvasPoint(float x, float y) {
        // The two branches differ only in whether barSize is subtracted from y. For example, with
        // left 60 and magnification 2, a screen x of 300 maps to canvas x 120.
        if(TCanvas.isKindle()) {
            return new TPoint(
                    (int) ((x - tScreenStatus.left) / tScreenStatus.magnification),
                    (int) ((y - tScreenStatus.top - tScreenStatus.barSize) / tScreenStatus.magnification)
            );
        } else {
            return new TPoint(
                    (int) ((x - tScreenStatus.left) / tScreenStatus.magnification),
                    (int) ((y - tScreenStatus.top ) / tScreenStatus.magnification)
            );

        }
    }

	//------------------------------------------------------------------------------------------
	// コンストラクタ
	//------------------------------------------------------------------------------------------
	public TKey(TScreenStatus screenStatus) {
		this.tScreenStatus = screenStatus;
        this.maxcount = 0;
		initialize();
	}

    //////////////////////////////////////////////////////////////////////////////////////////////
    // ** API ** API ** API ** API ** API ** API ** API ** API ** API ** API ** API ** API ** API 
    //////////////////////////////////////////////////////////////////////////////////////////////
	public void onTouchEvent(MotionEvent event) {
		// maxcount keeps the peak pointer count seen since the last clear, not the count in this
		// event.
		int count = event.getPointerCount();
        if(maxcount < count) {
            maxcount = count;
        }
        // longPress is set by onLongPress and cleared only by onDown, so every event after a long
        // press comes here until the next press starts.
        if(longPress) {
            if(event.getAction() == MotionEvent.ACTION_UP) {
                // 長押し中に指をはなした
				upPoint = screenToCanvasPoint(event.getX(), event.getY());
				status = S_LongTap;
                keycode = KeyEvent.KEYCODE_ENTER;
            } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                // 長押し中に指を動かした(ドラッグ)
				currentPoint = screenToCanvasPoint(event.getX(), event.getY());
                // A drag counts as a long drag only when it continues a long-press state.
                // Otherwise it is recorded as an ordinary move.
                if(status == S_LongPress || status == S_LongMove) {
                    status = S_LongMove;
                } else {
                    status = S_Move;
                }
            }
        } else {
            // 通常クリック(ロングタップ以外)
            if(event.getAction() == MotionEvent.ACTION_UP) {
                // This branch is skipped while status is S_Fling, so a directional key code set by
                // onFling is not replaced with DPAD_CENTER.
                if(status != S_Fling) {
					upPoint = screenToCanvasPoint(event.getX(), event.getY());
                    status = S_SingleTap;
					keycode = KeyEvent.KEYCODE_DPAD_CENTER;
                }
            }
		}

	}

    //////////////////////////////////////////////////////////////////////////////////////////////
    // GestureDetector Override Method  ** API ** API ** API ** API ** API ** API ** API ** API **
    //////////////////////////////////////////////////////////////////////////////////////////////
	// 画面が押下され始めた瞬間
	@Override
	public boolean onDown(MotionEvent e) {
		// A fresh press resets the release point and the long-press flag, so nothing from the
		// previous gesture carries over.
		downPoint = screenToCanvasPoint(e.getX(), e.getY());
        currentPoint = screenToCanvasPoint(e.getX(), e.getY());
		upPoint = null;
        longPress = false;
        status = S_Down;
		return super.onDown(e);
	}
    
    // 押したが、まだ押されていることをユーザに伝えたいときに呼ばれる
	@Override
	public void onShowPress(MotionEvent e) {
        status = S_ShowPress;
		super.onShowPress(e);
	}
	
	// 画面が押下され、離された瞬間
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		upPoint = screenToCanvasPoint(e.getX(), e.getY());
        // Only a ShowPress is promoted to SingleTap, but the key code is set whatever the status
        // is.
        if(status == S_ShowPress) status = S_SingleTap;
        keycode = KeyEvent.KEYCODE_DPAD_CENTER;
		return super.onSingleTapUp(e);
	}
	
	// onSingleTapUpに次いで呼ばれるコールバックメソッド
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return super.onSingleTapConfirmed(e);
	}

	// 画面に長めに押され、離されるまではこの後は呼ばれない
	@Override
	public void onLongPress(MotionEvent e) {
		// Holds the point where the long press happened, not a release. onTouchEvent overwrites it
		// when the finger lifts.
		upPoint = screenToCanvasPoint(e.getX(), e.getY());
        longPress = true;
        status = S_LongPress;
		super.onLongPress(e);
	}

	// 画面が二度押下された時に呼び出される
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return super.onDoubleTap(e);
	}

	// onDoubleTapが呼ばれたのを皮切りに以下のアクションごとに呼ばれる
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		e.getAction();
		// Reacts only to the lift of the second tap, so it reports one DoubleTap per double tap.
		if(e.getAction() == MotionEvent.ACTION_UP) {
			upPoint = screenToCanvasPoint(e.getX(), e.getY());
			status = S_DoubleTap;
            keycode = KeyEvent.KEYCODE_DPAD_CENTER;
		}
		return super.onDoubleTapEvent(e);
	}

	// 画面上をスクロールした場合
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Only the latest point is stored; downPoint keeps the start.
		currentPoint = screenToCanvasPoint(e2.getX(), e2.getY());
        status = S_Move;
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	// 画面上をフリックした場合
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		status = S_Fling;
		boolean result = super.onFling(e1, e2, velocityX, velocityY);
		float startx = e1.getX();
		float starty = e1.getY();
		float stopx  = e2.getX();
		float stopy  = e2.getY();
		// absx and absy are the swipe's extent on each axis in raw screen pixels, and abs is the
		// larger of the two.
		float absx = ((stopx-startx) >= 0) ? (stopx-startx) : (startx-stopx);
		float absy = ((stopy-starty) >= 0) ? (stopy-starty) : (starty-stopy);
		float abs  = (absx >= absy) ? absx : absy;

        //安全地域判定
		if(isSafeArea((int)startx, (int)starty)) {
			//安全地域 = 方向キーには変換しない
		    if(abs < 20 * tScreenStatus.density) {
                //20dp未満の動きはタップの可動域
				status = S_Down;
				//入力コードへ変換
		        keycode = KeyEvent.KEYCODE_DPAD_CENTER;
				//入力座標を保存
				upPoint = screenToCanvasPoint(e2.getX(), e2.getY());
		    }
		} else {
		    //非安全地域
	        if(absx > absy) {
	            // A horizontal swipe needs at least 48dp along x and less than 48dp along y. With
	            // density 2, absx 150 and absy 30 pass (150 ≥ 96 and 30 < 96), and a negative
	            // velocityX gives LEFT. When absx equals absy, the vertical branch is taken
	            // instead.
	            if(absx >= 48 * tScreenStatus.density && absy < 48 * tScreenStatus.density) {
	                if(velocityX < 0) {
	                    keycode = KeyEvent.KEYCODE_DPAD_LEFT;
	                } else {
	                    keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
	                }
                } else {
		            // A move under 20dp still counts as a tap. A move between 20dp and 48dp, or
		            // one that is large on both axes, leaves status at S_Fling and keeps the
		            // previous key code.
		            if(abs < 20 * tScreenStatus.density) {
		                //おなじめ可動域
		                status = S_Down;
		                keycode = KeyEvent.KEYCODE_DPAD_CENTER;
						upPoint = screenToCanvasPoint(e2.getX(), e2.getY());
		            }
                }
	        } else {
	            if(absy >= 48 * tScreenStatus.density && absx < 48 * tScreenStatus.density) {
	                if(velocityY < 0) {
	                    keycode = KeyEvent.KEYCODE_DPAD_UP;
	                } else {
	                    keycode = KeyEvent.KEYCODE_DPAD_DOWN;
	                }
                } else {
		            if(abs < 20 * tScreenStatus.density) {
		                //同じめ可動域
		                status = S_Down;
		                keycode = KeyEvent.KEYCODE_DPAD_CENTER;
						upPoint = screenToCanvasPoint(e2.getX(), e2.getY());
		            }
                }
	        }
		}
		return result;
	}


    // データ初期化
    public void clear() {
        // keycode is not reset here; clearKeyCode does that separately.
        status = S_None;
        downPoint = null;
        currentPoint = null;
        upPoint = null;
        maxcount = 0;
    }

    // 現在の状態を返す
    public int getStatus() {
        return status;
    }

    // 押下された座標を取得
    public TPoint getDownPoint() {
        return downPoint;
    }

    // 現在座標を取得
    public TPoint getCurrentPoint() {
        return currentPoint;
    }

    // 押下解除された座標を取得
    public TPoint getUpPoint() {
        return upPoint;
    }

    // 同時押下数を取得
    public int getMaxCount() {
        return maxcount;
    }

    // KeyCode保存
    public void setKeyCode(int keycode) {
        this.keycode = keycode;
    }
    
    // KeyCode無効化
    public void clearKeyCode() {
        // -1 serves as the "no key" value, since Android key codes are not negative.
        this.keycode = -1;
    }

    public int getKeyCode() {
        return keycode;
    }

    // 安全地域指定
    public boolean isSafeArea(int posx, int posy) {
        boolean result = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (tScreenStatus.navigationBarHide) {
                if (posx <= safeAreaSize) {
                    result = true;
                } else if(posx >= tScreenStatus.screenWidth - safeAreaSize) {
                    result = true;
                } else if(posy <= statusBarSize) {
                    result = true;
                } else if(TCanvas.isTablet(tScreenStatus.smallestScreenWidthDp)) {
                    if(posy >= tScreenStatus.screenHeight - safeAreaSize) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    private void initialize() {
        safeAreaSize = 0;

        naviBarSize = 0;
        statusBarSize = 0;
        // In multi-window mode the sizes stay at zero, so the edge strips have no width.
        if(tScreenStatus.multiWindow) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Converts dp constants to pixels with rounding. For example, 24dp at density 2.625
            // gives 63.0 + 0.5, which truncates to 63.
            statusBarSize = (int)(TCanvas.UI_SIZE_STATUSBAR * tScreenStatus.density + 0.5f);
            naviBarSize = (int)(TCanvas.UI_SIZE_NAVIGATIONBAR * tScreenStatus.density + 0.5f);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            if(TCanvas.isTablet(tScreenStatus.smallestScreenWidthDp)) {
                statusBarSize = (int)(TCanvas.UI_SIZE_LEGACY_TABLET_STATUSBAR * tScreenStatus.density + 0.5f);
                naviBarSize = (int)(TCanvas.UI_SIZE_LEGACY_TABLET_NAVIGATIONBAR * tScreenStatus.density + 0.5f);
            } else {
                statusBarSize = (int)(TCanvas.UI_SIZE_LEGACY_HANDHELD_STATUSBAR * tScreenStatus.density + 0.5f);
                naviBarSize = (int)(TCanvas.UI_SIZE_LEGACY_HANDHELD_NAVIGATIONBAR * tScreenStatus.density + 0.5f);
            }
        } else {
            statusBarSize = (int)(TCanvas.UI_SIZE_LEGACY_HANDHELD_STATUSBAR * tScreenStatus.density + 0.5f);
            naviBarSize = (int)(TCanvas.UI_SIZE_LEGACY_HANDHELD_NAVIGATIONBAR * tScreenStatus.density + 0.5f);
        }
        //ナビゲーションバーがステータスバーより幅がある場合
        if(statusBarSize < naviBarSize) safeAreaSize = naviBarSize; else safeAreaSize = statusBarSize;
    }

}
