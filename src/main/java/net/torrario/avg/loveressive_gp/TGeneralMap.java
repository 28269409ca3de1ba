package net.torrario.avg.loveressive_gp;

import android.content.Context;
import android.graphics.Canvas;

/**
 * マップ。
 */
public class TGeneralMap {
	private Avg avg;

	public TGeneralMap(Context context) {
		avg = (Avg) context;
	}

	public void initialize() {
	}

	public void setBG(String file) {
	}

	public void setItem(int no, String file, int x, int y, String label) {
	}

	public void setEnabled(int no) {
	}

	public void setDisabled(int no) {
	}

	public void setWindow(int x, int y, int opacity) {
	}

	public void start() {
	}

	public boolean isBusy() {
		return false;
	}

	public void tick() {
	}

	public void render(Canvas canvas) {
	}
}
