/*
 * A width and height pair that defaults to -1 for both.
 */
package net.torrario.avg.aqua_gp;

class TSize {
	public int w;
	public int h;
	TSize(){
		w = h = -1;
	}
	TSize(int w, int h){
		this.w = w;
		this.h = h;
	}
}
