/*
 * Scrolls the lines of the raw staff resource up over black for a given time. start reads the
 * lines and hides the message window; tick, each frame, discards input, ends busy once time has
 * passed and redraws; render places the lines from the elapsed time.
 */
package net.torrario.avg.loveressive_gp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * スタッフロール。raw の staff の行を、指定時間かけて黒地の下から上へ流す。
 */
public class TStaffRoll {
	private static final int FontSize = 24;
	private static final int LinePitch = 36;

	private Avg avg;
	private List<String> lines = new ArrayList<String>();
	private long startTime;
	private int time;
	private boolean busy;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TStaffRoll(Context context) {
		avg = (Avg) context;
		paint.setTextSize(FontSize);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(avg.typeface);
	}

	public void start(int color, int time) {
		lines.clear();
		// Lines are read again on each start; if reading fails, the lines read so far still roll.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				avg.getResources().openRawResource(R.raw.staff), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
		} catch (IOException e) {
			LogUtil.log("staff roll:" + e);
		}
		// OR-ing in the alpha bits makes any given color opaque.
		paint.setColor(color | 0xff000000);
		startTime = avg.currentTime;
		this.time = time;
		busy = true;
		avg.tMessage.meswin.setVisible(false);
	}

	public boolean isBusy() {
		return busy;
	}

	// 流れている間のタップは捨てる
	public void tick() {
		avg.tKey.clear();
		avg.tKey.clearKeyCode();
		if (avg.currentTime >= startTime + time)
			busy = false;
		avg.tCanvasDelta.invalidate();
	}

	public void render(Canvas canvas) {
		if (!busy)
			return;
		canvas.drawColor(0xff000000);
		// 最初の行の上端が画面の下端から、最後の行の下端が画面の上端まで動く
		int height = avg.tScreenStatus.canvasHeight;
		// Example: height 360 with 10 lines of pitch 36 moves 720 in all, so halfway through top
		// is 360 - 360 = 0.
		float top = height - (height + lines.size() * LinePitch) * (float) (avg.currentTime - startTime) / time;
		for (int i = 0; i < lines.size(); i++)
			canvas.drawText(lines.get(i), avg.tScreenStatus.canvasWidth / 2, top + i * LinePitch + FontSize, paint);
	}
}
