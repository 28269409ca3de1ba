package net.torrario.avg.loveressive_gp;

import android.content.Context;
import android.graphics.Canvas;

/**
 * スタッフロール。
 */
public class TStaffRoll {
	private Avg avg;

	public TStaffRoll(Context context) {
		avg = (Avg) context;
	}

	public void start(int color, int time) {
	}

	public boolean isBusy() {
		return false;
	}

	public void tick() {
	}

	public void render(Canvas canvas) {
	}
}
