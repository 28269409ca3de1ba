package net.torrario.avg.loveressive_gp;

import android.content.Context;

/**
 * ムービー再生。
 */
public class TMovie {
	private Avg avg;

	public TMovie(Context context) {
		avg = (Avg) context;
	}

	public void play(String name) {
	}

	public boolean isBusy() {
		return false;
	}
}
