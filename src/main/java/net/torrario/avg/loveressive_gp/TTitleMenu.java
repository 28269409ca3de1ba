/*
 * Draws the title buttons in canvas coordinates and acts on a tap that is pressed and released on
 * the same button: start the game, load slot 0, or show the purchase dialog. The Upgrade button
 * shows only while siteButton is set, and siteButtonhide clears it.
 */
package net.torrario.avg.loveressive_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * タイトル画面。Start・Load（タイトルメニューフラグ 0・1）と、未購入の間は Upgrade。
 */
public class TTitleMenu {
	private static final int ButtonX = 240;
	/**
	 * Buttons share x 240 and start at y 200, 250 and 300.
	 */
	private static final int[] ButtonY = { 200, 250, 300 };

	private Avg avg;
	private Bitmap title;
	private Bitmap[] buttons = new Bitmap[3];
	private boolean siteButton;
	private Paint paint = new Paint();

	public TTitleMenu(Context context) {
		avg = (Avg) context;
		title = avg.tstorage.loadImage("title");
		buttons[0] = avg.tstorage.loadImage("tm_start");
		buttons[1] = avg.tstorage.loadImage("tm_load");
		buttons[2] = avg.tstorage.loadImage("tm_upgrade");
		// Decided once, at construction, from the bought state.
		siteButton = !avg.authentication.bought;
	}

	private boolean isVisible(int i) {
		return i < 2 || siteButton;
	}

	private boolean isEnabled(int i) {
		// Load needs title menu flag 1 and an existing slot 0 save.
		if (i == 1)
			return avg.globaldata.flags.getTitleMenuFlag(1) && avg.tSaveLoad.exists(0);
		// Upgrade is enabled whenever it is shown; Start follows title menu flag 0.
		return i == 2 || avg.globaldata.flags.getTitleMenuFlag(i);
	}

	public void render(Canvas canvas) {
		// Draws nothing unless isMesOffFlag is set.
		if (!avg.isMesOffFlag())
			return;
		canvas.drawBitmap(title, 0, 0, null);
		for (int i = 0; i < buttons.length; i++) {
			if (isVisible(i)) {
				paint.setAlpha(isEnabled(i) ? 255 : 80);
				canvas.drawBitmap(buttons[i], ButtonX, ButtonY[i], paint);
			}
		}
	}

	private int hit(TPoint point) {
		for (int i = 0; i < buttons.length; i++) {
			if (point != null && isVisible(i) && ButtonX <= point.x && point.x < ButtonX + buttons[i].getWidth()
					&& ButtonY[i] <= point.y && point.y < ButtonY[i] + buttons[i].getHeight())
				return i;
		}
		return -1;
	}

	public void tick() {
		TKey tKey = avg.tKey;
		if (tKey.getStatus() != 4)
			return;
		int i = hit(tKey.getDownPoint());
		if (i != hit(tKey.getCurrentPoint()))
			i = -1;
		tKey.clear();
		tKey.clearKeyCode();
		// The tap is cleared even when it hits no button or a disabled one.
		if (i < 0 || !isEnabled(i))
			return;
		if (i == 0)
			avg.startGame();
		else if (i == 1)
			avg.tSaveLoad.load(0);
		else
			avg.authentication.showPurchaseDialog();
		avg.tCanvasDelta.invalidate();
	}

	public void siteButtonhide() {
		siteButton = false;
		avg.tCanvasDelta.invalidate();
	}
}
