/*
 * Produces a shake offset that flips sign over time. set arms it, and get(now) returns an offset
 * each frame, or null when idle. When the end time passes, get returns (0,0) once and stops. With
 * wait 0, start equals end, so only clear stops it.
 */
package net.torrario.avg.aqua_gp;

class TShake {
	int vertical;
	int horizontal;
	int vinterval;
	int hinterval;
	long startTime;
	long endTime;
	boolean busy;
	final int[] v = { -1, 1 };

	public void set(int vertical, int horizontal, int vinterval,
			int hinterval, int wait, long startTime) {
		this.vertical = vertical;
		this.horizontal = horizontal;
		// A zero interval becomes 1 so the division in get cannot fail.
		this.vinterval = (vinterval == 0) ? 1 : vinterval;
		this.hinterval = (hinterval == 0) ? 1 : hinterval;
		this.startTime = startTime;
		this.endTime = startTime + wait;
		this.busy = true;
	}

	public TPoint get(long now) {
		TPoint ret = null;
		if (busy) {
			if (startTime != endTime && endTime <= now) {
				ret = new TPoint(0, 0);
				busy = false;
			} else {
				// The quotient's low bit picks the sign. With vinterval 50 and 120 ms elapsed,
				// 120/50 = 2, bit 0, which gives v[0] = -1 and so -vertical.
				int vpos = (int) (now - startTime) / vinterval & 1;
				int hpos = (int) (now - startTime) / hinterval & 1;
				ret = new TPoint();
				boolean vflag = (vertical != 0); 
				boolean hflag = (horizontal != 0);
				if(vflag && hflag){
					//両方のShake
					ret.x = v[hpos] * horizontal;
					ret.y = v[vpos] * vertical;
				}else if(vflag){
					//縦
					ret.y = v[vpos] * vertical;
				}else{
					//横
					ret.x = v[hpos] * horizontal;
				}
			}
		}
		return ret;
	}

	public void clear() {
		busy = false;
	}

	public boolean isAction() {
		return busy;
	}
}
