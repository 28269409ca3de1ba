package net.torrario.avg.loveressive_gp;

import android.content.Context;
import android.graphics.Bitmap;

public class TCanvas {
	public static Bitmap scalingBitmap(Bitmap bitmap, float scale) {
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	public static float getPixelDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
}
