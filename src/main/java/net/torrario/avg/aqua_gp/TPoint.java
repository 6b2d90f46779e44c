package net.torrario.avg.aqua_gp;

/**************************************************************************
 * 
 * 
 * ポイントクラス
 * 
 * 
 *************************************************************************/

class TPoint {
	public int x;	///<X座標
	public int y;	///<Y座標

	/**
	 * コンストラクタ
	 */
	TPoint(){
		// A default point is the origin (0,0).
		x=y=0;
	}

	/**
	 * コンストラクタ
	 * @param x X座標
	 * @param y Y座標
	 */
	TPoint(int x,int y){
		this.x=x;
		this.y=y;
	}
}
