package net.torrario.avg.loveressive_gp;

import android.content.Context;

/**
 * セーブとロード。
 */
public class TSaveLoad {
	private Avg avg;

	public TSaveLoad(Context context) {
		avg = (Avg) context;
	}

	public void save(int slot) {
	}

	public boolean load(int slot) {
		return false;
	}

	public boolean exists(int slot) {
		return false;
	}
}
