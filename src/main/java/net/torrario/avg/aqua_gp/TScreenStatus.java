package net.torrario.avg.aqua_gp;

/**************************************************************************
 * 
 * 
 * 画面状態クラス
 * 
 * 
 *************************************************************************/

class TScreenStatus {
	//screen
	boolean multiWindow;	///<マルチウィンドウモードか否か
	boolean wide;	///<ワイドモードか否か
	/**
	 * Overlay views use this size and the left/top offsets to sit over the game surface.
	 */
	int surfaceWidth;	///<レイアウトの幅
	int surfaceHeight;	///<レイアウトの高さ

	//screenSize
	int screenWidth;	///<画面の幅
	int screenHeight;	///<画面の高さ
	int left;	///<レイアウトの左位置
	int top;	///<レイアウトの上位置
	/**
	 * Scales the memory-mode font and thumbnails.
	 */
	float magnification;	///<倍率

	//canvas
	float canvasScale;	///<キャンバスの倍率
	int canvasWidth;	///<キャンバスの幅
	int canvasHeight;	///<キャンバスの高さ
	int barSize;	///<マルチウィンドウのバーサイズ

	//etc
	int screenLayout;	///<レイアウトの幅と高さの比率
	float density;	///<device.densty
	int densityDpi;	///<device.densityDpi

	boolean navigationBarHide;	///<ナビゲーションバーを隠すか否か

	int smallestScreenWidthDp;
}
