/*
 * Runs a timed two-choice prompt: two button images and a frame rise and fade in over 300 ms, then
 * three 5000 ms windows follow. At the end of the first two windows the layer named by layerId is
 * swapped to the "2" and then the "3" image variant and given a looping move sequence. show loads
 * the images and sets the phase; the caller then calls tick, which compares against
 * avg.currentTime, calls render each frame, and watches isBusy. A choice (0 for the first button,
 * 1 for the second) or a timeout (2) is written to local flag 0, then a 500 ms fade-out ends in
 * hide, which recycles the bitmaps.
 */
package net.torrario.avg.loveressive_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class TLoveJudgement {
	private final int PNone = 0;
	private final int PShow = 1;
	private final int PTick1 = 2;
	private final int PTick2 = 3;
	private final int PTick3 = 4;
	private final int PHide = 5;
	private final int PHide2 = 6;

	/**
	 * The buttons move from y 358 up to y 258, and the frame is drawn 56 below them (314 − 258).
	 */
	private final int YesX = 69;
	private final int NoX = 381;
	private final int StartY = 358;
	private final int EndY = 258;
	private final int FrameX = 0;
	private final int FrameY = 314;
	private final String FileNameYes = "img/lovejudgementyes.img";
	private final String FileNameNo = "img/lovejudgementno.img";
	private final String FileNameFrame = "img/lj_frame.img";
	private final int ShowTime = 300;
	private final int HideTime = 500;
	private final int WaitTime = 5000;

	private final int ResultYes = 0;
	private final int ResultNo = 1;
	private final int ResultFish = 2;

	/**
	 * Each image holds two stacked states: the top half is drawn normally and the bottom half when
	 * focused, so the drawn size and hit area are half the bitmap's height.
	 */
	class TMenu {
		private Bitmap image;
		private int x;
		private int y;
		private boolean focus;

		TMenu(Bitmap image, int x, int y) {
			this.image = image;
			this.x = x;
			this.y = y;
			this.focus = false;
		}

		private void render(Canvas canvas, Paint paint) {
			if (image != null) {
				int left = 0;
				int top = 0;
				int w = image.getWidth();
				// Example: a 200×160 image draws a 200×80 slice, taken from rows 0–80 normally and
				// from rows 80–160 when focused.
				int h = image.getHeight() / 2;
				int right = left + w;
				int bottom = top + h;
				if (focus) {
					top = top + h;
					bottom = bottom + h;
				}
				canvas.drawBitmap(image, new Rect(left, top, right, bottom),
						new Rect(x, y, x + w, y + h), paint);
			}
		}

		/**
		 * The ranges are half-open, so a point on the right or bottom edge is outside.
		 */
		private boolean checkPos(int x, int y) {
			if (this.x <= x && x < this.x + image.getWidth()
					&& this.y <= y && y < this.y + image.getHeight() / 2) {
				return true;
			} else {
				return false;
			}
		}

		private void setFocused(boolean focus) {
			// A redraw is requested only when the focus actually changes.
			if (this.focus != focus) {
				avg.tCanvasDelta.setWipe("fade", 0);
				avg.tCanvasDelta.invalidate();
			}
			this.focus = focus;
		}

		private boolean getFocused() {
			return focus && image != null;
		}

		/**
		 * image must be non-null here; after recycling, render skips this item because image is
		 * null.
		 */
		private void recycle() {
			this.image.recycle();
			this.image = null;
		}
	}

	private Avg avg;
	private TMenu[] items = new TMenu[2];
	private String layerId;
	private String filename;
	private String voicename;
	private Bitmap frameImage;
	private int frameX;
	private int frameY;
	private long startTime;
	private long endTime;
	private int opacity;
	private int phase;
	private int result;

	public TLoveJudgement(Context context) {
		avg = (Avg) context;
		phase = PNone;
	}

	public void show(String layerId, String filename, String voicename) {
		// Releases any bitmaps from a previous prompt before loading new ones.
		hide();
		this.layerId = layerId;
		this.filename = filename;
		this.voicename = voicename;
		this.items[0] = new TMenu(avg.tstorage
				.loadImage(FileNameYes), YesX, StartY);
		this.items[1] = new TMenu(avg.tstorage
				.loadImage(FileNameNo), NoX, StartY);
		this.frameImage = avg.tstorage.loadImage(FileNameFrame);
		this.frameX = FrameX;
		// The frame starts at 358 + 56 = 414 and keeps its 56 offset while the buttons rise.
		this.frameY = StartY + FrameY - EndY;
		startTime = avg.currentTime;
		endTime = startTime + ShowTime;
		opacity = 0;
		phase = PShow;
	}

	public void hide() {
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				items[i].recycle();
				items[i] = null;
			}
		}
		if (frameImage != null) {
			frameImage.recycle();
			frameImage = null;
		}
		phase = PNone;
	}

	public void tick() {
		int y;
		switch (phase) {
		case PNone:
			break;

		case PShow:
			y = StartY;
			float total = endTime - startTime;
			float current = avg.currentTime - startTime;
			// Linear interpolation. Example: at 150 of 300 ms, y = 358 + (258 − 358) × 0.5 = 308
			// and the opacity is round(127.5) = 128.
			y = Math.round(y + (EndY - y) * current / total);
			opacity = Math.round(255 * current / total);
			// Once time runs out, position and opacity are clamped to their final values, the
			// first 5000 ms window starts, and the voice plays.
			if (avg.currentTime >= endTime) {
				y = EndY;
				opacity = 255;
				endTime = avg.currentTime + WaitTime;
				avg.tmediaplayer.play(1,
						"se/se_count2.snd", false, 1);
				avg.tmediaplayer.playVoice(voicename);
				phase = PTick1;
			}
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null) {
					items[i].y = y;
				}
			}
			frameY = y + FrameY - EndY;
			break;

		case PTick1:
			if (avg.currentTime >= endTime) {
				avg.tCanvasDelta.setLayer(layerId, "img/" + filename + "2.img",
						0, 0, 1.0f, 255,
						2, false);
				avg.tCanvasDelta.stopLayerAnimationMove(layerId);
				avg.tCanvasDelta.setLayerAnimationMove(layerId, -2, -2, 20,
						avg.currentTime, false, false);
				avg.tCanvasDelta.setLayerAnimationMove(layerId, 0, 2, 20,
						avg.currentTime, false, false);
				avg.tCanvasDelta.setLayerAnimationMove(layerId, -2, 2, 20,
						avg.currentTime, false, false);
				avg.tCanvasDelta.setLayerAnimationMove(layerId, 0, 0, 20,
						avg.currentTime, false, false);
				avg.tCanvasDelta.setLayerAnimationMove(layerId, 0, 0, 1000,
						avg.currentTime, false, false);
				avg.tCanvasDelta.setLayerAnimationMoveLoop(layerId, true);
				endTime = avg.currentTime + WaitTime;
				phase = PTick2;
			} else {
				// Input is read only while a window is open; a choice moves straight to PHide,
				// skipping the remaining windows.
				keyAction();
			}
			break;

		case PTick2:
			if (avg.currentTime >= endTime) {
				avg.tCanvasDelta.setLayer(layerId, "img/" + filename + "3.img",
						0, 0, 1.0f, 255,
						2, false);
				// Any running move sequence is stopped before the new looping one is queued, so
				// the two windows' sequences never mix.
				avg.tCanvasDelta.stopLayerAnimationMove(layerId);
				avg.tCanvasDelta.setLayerAnimationMove(layerId, -4, -4, 40,
						avg.currentTime, false, false);
				avg.tCanvasDelta.setLayerAnimationMove(layerId, 4, 4, 40,
						avg.currentTime, false, false);
				avg.tCanvasDelta.setLayerAnimationMove(layerId, -4, 0, 40,
						avg.currentTime, false, false);
				avg.tCanvasDelta.setLayerAnimationMove(layerId, 4, -4, 40,
						avg.currentTime, false, false);
				avg.tCanvasDelta.setLayerAnimationMove(layerId, -4, 4, 40,
						avg.currentTime, false, false);
				avg.tCanvasDelta.setLayerAnimationMoveLoop(layerId, true);
				endTime = avg.currentTime + WaitTime;
				phase = PTick3;
			} else {
				keyAction();
			}
			break;

		case PTick3:
			if (avg.currentTime >= endTime) {
				// A timeout in the third window records the third result.
				result = ResultFish;
				phase = PHide;
			} else {
				keyAction();
			}
			break;

		case PHide:
			// This phase runs for only one tick: it stores the result in local flag 0 and starts
			// the 500 ms fade.
			avg.tmediaplayer.stop(5, true);
			startTime = avg.currentTime;
			endTime = startTime + HideTime;
			avg.localdata.flags.setLocalFlag(0, result);
			phase = PHide2;
			break;

		case PHide2:
			// Reuses total and current, which are declared in the PShow case; they share the
			// switch's scope but must be assigned again here. Example: at 250 of 500 ms the
			// opacity is round(255 − 127.5) = 128.
			total = endTime - startTime;
			current = avg.currentTime - startTime;
			opacity = Math.round(255 - 255 * current / total);
			if (avg.currentTime >= endTime) {
				opacity = 0;
				hide();
			}
			break;
		}
	}

	public void render(Canvas canvas) {
		if (phase != PNone) {
			Paint paint = new Paint();
			// One paint carries the shared opacity, so the frame and the buttons fade together.
			paint.setAlpha(opacity);
			if (frameImage != null) {
				int w = frameImage.getWidth();
				int h = frameImage.getHeight();
				canvas
						.drawBitmap(frameImage, new Rect(0, 0, w, h),
								new Rect(frameX, frameY, frameX + w, frameY + h),
								paint);
			}
			for (int i = 0; i < items.length; i++) {
				if (items != null) {
					items[i].render(canvas, paint);
				}
			}
		}
	}

	public boolean isBusy() {
		return phase != PNone;
	}

	private void keyAction() {
		// keyActionSub returns 0 or 1 for a chosen button and −1 otherwise; −1 leaves the phase
		// unchanged.
		switch (keyActionSub(avg.tKey)) {
		case 0:
			avg.tmediaplayer.play(1,
					"se/se_pinpon.snd", false, 1);
			result = ResultYes;
			phase = PHide;
			break;

		case 1:
			avg.tmediaplayer.play(1,
					"se/se_boo.snd", false, 1);
			result = ResultNo;
			phase = PHide;
			break;
		}
	}

	/**
	 * Maps tKey's status to focus changes and a selection. Status 1 focuses the first item under
	 * the down point without checking title menu flags. Statuses 4, 5 and 6 return the focused
	 * item's index, clear all focus and clear the key state. Statuses 8 and 9 focus an item only
	 * while both the down and current points are inside it. Status 7 clears focus and also clears
	 * the key state when the down point is on an item. Every branch except 4, 5 and 6 returns −1.
	 */
	private int keyActionSub(TKey tKey) {
		int status = tKey.getStatus();
		if (status == 1) {
			TPoint point = tKey.getDownPoint();
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null && point != null
						&& items[i].checkPos(point.x, point.y)) {
					items[i].setFocused(true);
					break;
				}
			}
		} else if (status == 4
				|| status == 5
				|| status == 6) {
			int selectednum = -1;
			for (int i = 0; i < items.length; i++) {
				// Items whose title menu flag is off are skipped; if more than one item were
				// focused, the higher index wins because it is assigned last.
				if (items[i] == null || !avg.globaldata.flags.getTitleMenuFlag(i)) {
					continue;
				}
				if (items[i].getFocused()) {
					selectednum = i;
				}
				items[i].setFocused(false);
			}
			tKey.clear();
			tKey.clearKeyCode();
			return selectednum;
		} else if (status == 8
				|| status == 9) {
			TPoint downPoint = tKey.getDownPoint();
			TPoint currentPoint = tKey.getCurrentPoint();
			for (int i = 0; i < items.length; i++) {
				if (items[i] == null || !avg.globaldata.flags.getTitleMenuFlag(i)) {
					continue;
				}
				if (downPoint == null || currentPoint == null) {
					items[i].setFocused(false);
				} else if (items[i].checkPos(downPoint.x, downPoint.y)
						&& items[i].checkPos(currentPoint.x,
								currentPoint.y)) {
					items[i].setFocused(true);
				} else {
					items[i].setFocused(false);
				}
			}
		} else if (status == 7) {
			TPoint point = tKey.getDownPoint();
			for (int i = 0; i < items.length; i++) {
			if (items[i] == null || !avg.globaldata.flags.getTitleMenuFlag(i)) {
				continue;
			}
			if (point != null && items[i].checkPos(point.x, point.y)) {
				tKey.clear();
				tKey.clearKeyCode();
			}
				items[i].setFocused(false);
			}
		}
		return -1;
	}
}
