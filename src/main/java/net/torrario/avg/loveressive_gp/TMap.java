package net.torrario.avg.loveressive_gp;

import android.content.Context;
import android.graphics.Canvas;

/**
 * 番号つきマップ。
 */
public class TMap {
	private Avg avg;

	public TMap(Context context) {
		avg = (Avg) context;
	}

	public void start(int no) {
	}

	public void render(Canvas canvas) {
	}
}
