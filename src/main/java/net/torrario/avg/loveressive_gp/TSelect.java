/*
 * A view over the canvas that draws script choices as rows centered in canvas coordinates.
 * makeSelect shows them; tick, polled each frame, tracks focus while pressed and on release
 * returns the chosen index and hides the view.
 */
package net.torrario.avg.loveressive_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 選択肢。キャンバスの上に重ねるビューで、選べない選択肢は暗く描く。
 */
public class TSelect extends View {
	private static final int Pitch = 50;

	private Avg avg;
	private TScript.Select[] select;
	private boolean visible;
	private int focus = -1;
	private Bitmap image;
	private Paint paint = new Paint();
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TSelect(Context context) {
		super(context);
		avg = (Avg) context;
		avg.addContentView(this, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		image = avg.tstorage.loadImage("select");
		textPaint.setColor(0xffffffff);
		textPaint.setTextSize(20);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(avg.typeface);
	}

	public void makeSelect(TScript.Select[] select) {
		this.select = select;
		focus = -1;
		visible = true;
		invalidate();
	}

	public boolean getVisible() {
		return visible;
	}

	private int left() {
		return (avg.tScreenStatus.canvasWidth - image.getWidth()) / 2;
	}

	private int top(int i) {
		// The block of rows is centered vertically: with 3 choices the first top is (360 - 150) /
		// 2 = 105, so rows start at 105, 155 and 205.
		return (avg.tScreenStatus.canvasHeight - select.length * Pitch) / 2 + i * Pitch;
	}

	private int hit(TPoint point) {
		// A null point gives -1.
		for (int i = 0; point != null && i < select.length; i++) {
			if (left() <= point.x && point.x < left() + image.getWidth()
					&& top(i) <= point.y && point.y < top(i) + image.getHeight())
				return i;
		}
		return -1;
	}

	/**
	 * 選ばれた選択肢の位置、なければ -1。押した所と離した所が同じ選択肢の時だけ選ぶ。
	 */
	public int tick() {
		TKey tKey = avg.tKey;
		int status = tKey.getStatus();
		int old = focus;
		int selected = -1;
		// While status is 1 or 8, focus shows only if the pointer is still over the choice it went
		// down on.
		if (status == 1 || status == 8) {
			int i = hit(tKey.getDownPoint());
			focus = i == hit(tKey.getCurrentPoint()) ? i : -1;
		} else if (status == 4) {
			int i = hit(tKey.getDownPoint());
			// Status 4 ends the gesture; a disabled choice is not chosen, but the tap is still
			// cleared.
			if (i >= 0 && i == hit(tKey.getCurrentPoint()) && select[i].enabled)
				selected = i;
			focus = -1;
			tKey.clear();
			tKey.clearKeyCode();
		}
		if (selected >= 0)
			visible = false;
		// Redraws only when focus changes or a choice is made.
		if (old != focus || selected >= 0)
			invalidate();
		return selected;
	}

	@Override
	protected void onDraw(Canvas g) {
		super.onDraw(g);
		if (!visible)
			return;
		TScreenStatus s = avg.tScreenStatus;
		g.save();
		g.translate(s.left, s.top);
		g.scale((float) s.surfaceWidth / s.canvasWidth, (float) s.surfaceHeight / s.canvasHeight);
		for (int i = 0; i < select.length; i++) {
			paint.setAlpha(select[i].enabled ? 255 : 90);
			// Disabled rows get grey text and a dimmed image, the focused row yellow text, the
			// others white.
			textPaint.setColor(!select[i].enabled ? 0xff9e9e9e : i == focus ? 0xffffd600 : 0xffffffff);
			g.drawBitmap(image, left(), top(i), paint);
			g.drawText(select[i].caption, avg.tScreenStatus.canvasWidth / 2, top(i) + 27, textPaint);
		}
		g.restore();
	}
}
