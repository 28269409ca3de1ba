/*
 * A mutable pair of int coordinates; the no-argument form gives 0,0.
 */
package net.torrario.avg.loveressive_gp;

public class TPoint {
	public int x;
	public int y;

	public TPoint() {
	}

	public TPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
