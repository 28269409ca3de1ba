package net.torrario.avg.loveressive_gp;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * タッチとキーの状態。座標はキャンバス座標。status 1:押下 8:移動 4:離した 0:なし
 */
public class TKey {
	private Avg avg;
	private int status;
	private TPoint downPoint;
	private TPoint currentPoint;
	public int keyCode;

	public TKey(Context context) {
		avg = (Avg) context;
	}

	public void touch(MotionEvent event) {
		TScreenStatus s = avg.tScreenStatus;
		TPoint point = new TPoint((int) ((event.getX() - s.left) * s.canvasWidth / s.surfaceWidth),
				(int) ((event.getY() - s.top) * s.canvasHeight / s.surfaceHeight));
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downPoint = point;
			status = 1;
			break;
		case MotionEvent.ACTION_MOVE:
			status = 8;
			break;
		case MotionEvent.ACTION_UP:
			status = 4;
			break;
		default:
			return;
		}
		currentPoint = point;
	}

	// ENTER と DPAD_CENTER はタップと同じく進める
	public boolean key(int code) {
		if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DPAD_CENTER) {
			keyCode = code;
			return true;
		}
		return false;
	}

	public boolean isTap() {
		return status == 4 || keyCode != 0;
	}

	public void clear() {
		status = 0;
		downPoint = null;
		currentPoint = null;
	}

	public void clearKeyCode() {
		keyCode = 0;
	}

	public int getStatus() {
		return status;
	}

	public TPoint getDownPoint() {
		return downPoint;
	}

	public TPoint getCurrentPoint() {
		return currentPoint;
	}
}
