/*
 * Holds a shake set by the script and turns it into an offset for a given time, as a square wave
 * on each axis.
 */
package net.torrario.avg.loveressive_gp;

/**
 * 振動。time 0 は終わりなし（startTime == endTime）。
 */
public class TShake {
	int vertical;
	int horizontal;
	int vinterval;
	int hinterval;
	long startTime;
	long endTime;
	private boolean action;

	public void set(int vertical, int horizontal, int vinterval, int hinterval, int time, long startTime) {
		this.vertical = vertical;
		this.horizontal = horizontal;
		this.vinterval = vinterval;
		this.hinterval = hinterval;
		this.startTime = startTime;
		// A time of 0 makes endTime equal startTime, which get treats as endless.
		this.endTime = startTime + time;
		action = true;
	}

	public void clear() {
		action = false;
	}

	public boolean isAction() {
		return action;
	}

	// 振れ幅は間隔ごとに -amplitude と +amplitude を行き来する
	public TPoint get(long currentTime) {
		if (!action)
			return null;
		if (startTime != endTime && currentTime >= endTime) {
			clear();
			// On expiry get clears the shake and returns 0,0 once, so the caller can reset its
			// offset; after that it returns null.
			return new TPoint(0, 0);
		}
		long time = currentTime - startTime;
		// Example: with hinterval 50 and horizontal 4, times 0 to 49 give -4, 50 to 99 give +4,
		// and so on.
		return new TPoint((int) (((time / hinterval) & 1) * 2 - 1) * horizontal,
				(int) (((time / vinterval) & 1) * 2 - 1) * vertical);
	}
}
