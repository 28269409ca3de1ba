package net.torrario.avg.loveressive_gp;

public class TFPoint {
	public float x;
	public float y;
}
