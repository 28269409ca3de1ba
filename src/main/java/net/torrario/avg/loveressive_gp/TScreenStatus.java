/*
 * Finds the largest centered 16:9 area on the display, into which the 640x360 canvas is scaled.
 * Example: 2400x1080 gives height 1350, which is too tall, so the area becomes 1920x1080 with left
 * 240 and top 0.
 */
package net.torrario.avg.loveressive_gp;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 画面の大きさ。キャンバス 640x360 を画面内で一番大きい 16:9 の面に中央寄せで描く。
 */
public class TScreenStatus {
	public float magnification;
	public float density;
	public int surfaceWidth;
	public int surfaceHeight;
	public int left;
	public int top;
	public int canvasWidth = 640;
	public int canvasHeight = 360;
	public float canvasScale = 1;

	public TScreenStatus(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		density = metrics.density;
		surfaceWidth = metrics.widthPixels;
		surfaceHeight = surfaceWidth * 9 / 16;
		if (surfaceHeight > metrics.heightPixels) {
			surfaceHeight = metrics.heightPixels;
			surfaceWidth = surfaceHeight * 16 / 9;
		}
		left = (metrics.widthPixels - surfaceWidth) / 2;
		top = (metrics.heightPixels - surfaceHeight) / 2;
		// Example: a 1920 px wide surface gives 2.4.
		magnification = surfaceWidth / 800f;
	}
}
