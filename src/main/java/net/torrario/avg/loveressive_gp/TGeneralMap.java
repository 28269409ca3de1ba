package net.torrario.avg.loveressive_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * マップ。選んだ項目の番号をローカルフラグ 0 に入れ、ラベルがあればそこへ飛んで終わる。
 */
public class TGeneralMap {
	private static final int DisabledAlpha = 90;

	/**
	 * 項目の画像は上半分が通常、下半分がフォーカス時（TLoveJudgement.TMenu と同じ）。
	 */
	class Item {
		int no;
		Bitmap image;
		int x;
		int y;
		String label;
		boolean enabled = true;

		boolean checkPos(TPoint point) {
			return point != null && x <= point.x && point.x < x + image.getWidth()
					&& y <= point.y && point.y < y + image.getHeight() / 2;
		}
	}

	private Avg avg;
	private Bitmap bg;
	private Bitmap window;
	private int windowX;
	private int windowY;
	private int windowOpacity;
	private List<Item> items = new ArrayList<Item>();
	private Item focus;
	private boolean busy;
	private Paint paint = new Paint();

	public TGeneralMap(Context context) {
		avg = (Avg) context;
	}

	public void initialize() {
		bg = null;
		window = null;
		items.clear();
		focus = null;
		busy = false;
	}

	public void setBG(String file) {
		bg = avg.tstorage.loadImage(file);
	}

	public void setItem(int no, String file, int x, int y, String label) {
		Bitmap image = avg.tstorage.loadImage(file);
		if (image == null)
			return;
		items.remove(find(no));
		Item item = new Item();
		item.no = no;
		item.image = image;
		item.x = x;
		item.y = y;
		item.label = label;
		items.add(item);
	}

	private Item find(int no) {
		for (Item item : items) {
			if (item.no == no)
				return item;
		}
		return null;
	}

	public void setEnabled(int no) {
		Item item = find(no);
		if (item != null)
			item.enabled = true;
	}

	public void setDisabled(int no) {
		Item item = find(no);
		if (item != null)
			item.enabled = false;
	}

	public void setWindow(int x, int y, int opacity) {
		window = avg.tstorage.loadImage("meswin");
		windowX = x;
		windowY = y;
		windowOpacity = opacity;
	}

	public void start() {
		focus = null;
		busy = true;
		avg.tCanvasDelta.invalidate();
	}

	public boolean isBusy() {
		return busy;
	}

	// 選べる項目だけが当たる
	private Item hit(TPoint point) {
		for (Item item : items) {
			if (item.enabled && item.checkPos(point))
				return item;
		}
		return null;
	}

	/**
	 * 押した所と離した所が同じ項目の時だけ選ぶ。
	 */
	public void tick() {
		TKey tKey = avg.tKey;
		int status = tKey.getStatus();
		Item old = focus;
		Item selected = null;
		if (status == 1 || status == 8) {
			Item item = hit(tKey.getDownPoint());
			focus = item == hit(tKey.getCurrentPoint()) ? item : null;
		} else if (status == 4) {
			Item item = hit(tKey.getDownPoint());
			if (item == hit(tKey.getCurrentPoint()))
				selected = item;
			focus = null;
			tKey.clear();
			tKey.clearKeyCode();
		}
		if (old != focus || selected != null)
			avg.tCanvasDelta.invalidate();
		if (selected != null) {
			busy = false;
			avg.localdata.flags.setLocalFlag(0, selected.no);
			if (selected.label != null)
				avg.tScript.gotoLabelorFile(selected.label);
		}
	}

	public void render(Canvas canvas) {
		if (!busy)
			return;
		if (bg != null)
			canvas.drawBitmap(bg, 0, 0, null);
		if (window != null) {
			paint.setAlpha(windowOpacity);
			canvas.drawBitmap(window, windowX, windowY, paint);
		}
		for (Item item : items) {
			int w = item.image.getWidth();
			int h = item.image.getHeight() / 2;
			int top = item == focus ? h : 0;
			paint.setAlpha(item.enabled ? 255 : DisabledAlpha);
			canvas.drawBitmap(item.image, new Rect(0, top, w, top + h),
					new Rect(item.x, item.y, item.x + w, item.y + h), paint);
		}
	}
}
