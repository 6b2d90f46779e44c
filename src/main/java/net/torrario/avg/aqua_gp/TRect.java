package net.torrario.avg.aqua_gp;

/**************************************************************************
 * 
 * 
 * 四角形クラス
 * 
 * 
 *************************************************************************/

class TRect {
	public TPoint origin=new TPoint();		///<四角形の左上座標
	public TSize size=new TSize();		///<四角形の大きさ
	
	/**
	 * コンストラクタ
	 */
	TRect(){
		origin.x=origin.y=0;
		// Unlike the zero origin, the default width and height are -1 rather than 0.
		size.w=size.h=-1;
	}

	/**
	 * コンストラクタ
	 * @param x 左上X座標
	 * @param y 左上Y座標
	 * @param w 幅
	 * @param h 高さ
	 */
	TRect(int x,int y,int w,int h){
		origin.x=x;
		origin.y=y;
		size.w=w;
		size.h=h;
	}
}
