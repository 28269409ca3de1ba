package net.torrario.avg.loveressive_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * 番号つきマップ。img/mapN.img をマップの項目の下に描く。
 */
public class TMap {
	private Avg avg;
	private Bitmap image;

	public TMap(Context context) {
		avg = (Avg) context;
	}

	public void start(int no) {
		image = avg.tstorage.loadImage("img/map" + no + ".img");
		avg.tGeneralMap.start();
	}

	public void render(Canvas canvas) {
		// マップが終われば背景も捨てる
		if (!avg.tGeneralMap.isBusy())
			image = null;
		else if (image != null)
			canvas.drawBitmap(image, 0, 0, null);
	}
}
