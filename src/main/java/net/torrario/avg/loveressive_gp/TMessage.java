/*
 * Shows script messages character by character in a window view drawn over the game canvas.
 * TMessage.tick is polled each frame while a message is active and returns true to hold the
 * script. It grows meswin.typed from startTime, lets a tap or skip show the rest at once, and then
 * either ends or waits for a tap or the auto timer. MesWin keeps the text, the typed count, the
 * mode and the fade state, and onDraw scales canvas coordinates to the screen before drawContent
 * lays the text out.
 */
package net.torrario.avg.loveressive_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

/**
 * メッセージの表示。meswin はキャンバスの上に重ねるビューで、キャンバス座標で描いて画面に拡大する。
 */
public class TMessage {
	private static final int CharTime = 30;				// 1文字の時間
	private static final int FadeTime = 300;
	private static final int DefaultFontSize = 22;

	private Avg avg;
	public MesWin meswin;
	private boolean active;								// 表示中または待ち
	/**
	 * When false, tick ends the message as soon as it is fully typed; when true it stays until a
	 * tap or the auto timer.
	 */
	private boolean wait;
	private long startTime;
	/**
	 * Start of the auto wait: -1 until tick first sees the text fully typed in auto mode, then
	 * moved forward on every frame a voice is still playing.
	 */
	private long shownTime;

	public TMessage(Context context) {
		avg = (Avg) context;
		meswin = new MesWin(context);
	}

	public void startMessage(boolean wait) {
		this.wait = wait;
		active = true;
		// Typing is timed from here and counted on from meswin.from, so text added to a novel page
		// types only its new part.
		startTime = avg.currentTime;
		shownTime = -1;
		if (!meswin.getVisible())
			meswin.setVisible(true);
	}

	/**
	 * true の間スクリプトを止める。タップで全文を出し、待つ場合は次のタップで進む。
	 */
	public boolean tick() {
		if (!active)
			return false;
		int length = meswin.text.length();
		// Example: with from 5 and currentTime 90 past startTime, 5 + 90 / 30 = 8 characters are
		// shown, capped at the length.
		if (meswin.typed < length) {
			// Skip or a tap shows the rest at once; the tap is cleared so it does not also end the
			// message on the next tick.
			if (avg.isSkip() || avg.tKey.isTap()) {
				meswin.typed = length;
				avg.tKey.clear();
				avg.tKey.clearKeyCode();
			} else
				meswin.typed = (int) Math.min(length, meswin.from + (avg.currentTime - startTime) / CharTime);
			meswin.invalidate();
			return true;
		}
		// Messages without wait, and every message in skip mode, end on the first tick after they
		// are fully typed.
		if (!wait || avg.isSkip()) {
			clear();
			return false;
		}
		// Because each frame with a playing voice resets shownTime, the getAutoTime delay counts
		// from whichever ends later, the typing or the voice.
		if (avg.getAutoFlag()) {
			// ボイスが終わってから2秒
			if (shownTime < 0 || avg.tmediaplayer.isPlayingVoice())
				shownTime = avg.currentTime;
			else if (avg.currentTime - shownTime >= avg.getAutoTime()) {
				clear();
				return false;
			}
		}
		// A tap ends the wait and is cleared, so the same tap does not also reveal the next
		// message at once.
		if (avg.tKey.isTap()) {
			avg.tKey.clear();
			avg.tKey.clearKeyCode();
			clear();
			return false;
		}
		return true;
	}

	// ボイスはそのメッセージまで
	public void clear() {
		active = false;
		meswin.setKeyWait(false);
		avg.localdata.script.setVoice(null);
	}

	// サムネイル用：キャンバスの大きさで描いてから g に合わせる
	public void renderMessageView(Canvas g) {
		if (!meswin.visible)
			return;
		Bitmap bitmap = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight,
				Bitmap.Config.ARGB_8888);
		// Offset 0,0 keeps any shake out of the thumbnail; the canvas-sized bitmap is then
		// stretched to the whole of g and recycled.
		meswin.drawContent(new Canvas(bitmap), 0, 0);
		g.drawBitmap(bitmap, null, new Rect(0, 0, g.getWidth(), g.getHeight()), null);
		bitmap.recycle();
	}

	public class MesWin extends View {
		private int mode;								// 0:window 1:novel 2:window2 3:novel1 4:novel2 5:novel3
		String text = "";
		/**
		 * Index where typing starts; characters before it are shown at once.
		 */
		private int from;
		/**
		 * Number of characters of text shown so far, kept between from and text.length().
		 */
		int typed;
		private boolean visible;
		private int fontSize = DefaultFontSize;
		private Bitmap face;
		private int faceX;
		private int faceY;
		private boolean keyWait;
		private boolean keyWaitEx;
		private int sx;
		private int sy;
		private long fadeStart = -1;
		private boolean fadeIn;
		private int opacity = 255;
		private Bitmap frame;
		private int frameNo;
		private Bitmap nameplate;
		private Bitmap novel;
		private Bitmap keywait;
		private Paint paint = new Paint();
		private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		private MesWin(Context c) {
			super(c);
			avg.addContentView(this, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			frame = avg.tstorage.loadImage("meswin");
			nameplate = avg.tstorage.loadImage("meswinname");
			novel = avg.tstorage.loadImage("mesnovel");
			keywait = avg.tstorage.loadImage("keywait");
			textPaint.setColor(0xffffffff);
			textPaint.setTypeface(avg.typeface);
			textPaint.setShadowLayer(2, 1, 1, 0xff000000);
		}

		public int getMode() {
			return mode;
		}

		public void setMode(int mode) {
			this.mode = mode;
			clearString();
		}

		public int getWindowLineCount() {
			return mode == 0 || mode == 2 ? 3 : 10;
		}

		// novel(1) と novel2(4) はページに書き足す
		public void setString(String message) {
			// In these modes the message argument is unused and the whole page comes from the
			// script. Example: a 12-character page that grows to 20 keeps 12 shown and types 12 to
			// 19. A page shorter than before is a new page, so typing starts at 0.
			if (mode == 1 || mode == 4) {
				from = text.length();
				text = avg.localdata.script.getMessage();
				if (from > text.length())
					from = 0;
			} else {
				text = message;
				from = 0;
			}
			typed = from;
			invalidate();
		}

		public void addString(String message, int from) {
			text = message;
			// from is clamped to the length, so typed never passes the end of the text.
			this.from = typed = Math.min(from, message.length());
			invalidate();
		}

		public void setCR() {
			text += "\n";
			from = typed = text.length();
			invalidate();
		}

		public void clearString() {
			text = "";
			from = typed = 0;
			invalidate();
		}

		public void setKeyWait(boolean flag) {
			keyWait = flag;
		}

		public void setKeyWaitEx(boolean flag) {
			keyWaitEx = flag;
			invalidate();
		}

		// つぶやきボタンはスクリプトで有効な間、ウィンドウと一緒に出る
		public void setVisible(boolean flag) {
			visible = flag;
			fadeStart = -1;
			opacity = 255;
			avg.tTsubuyakki.showButton(flag && avg.localdata.script.getTsubuyakkiButton());
			invalidate();
		}

		public boolean getVisible() {
			return visible;
		}

		public void fadeVisible(boolean flag) {
			setVisible(true);
			fadeIn = flag;
			fadeStart = avg.currentTime;
			// A fade in starts transparent and a fade out opaque; render steps opacity and at the
			// end calls setVisible(fadeIn), which hides the window after a fade out.
			opacity = flag ? 0 : 255;
		}

		public void setFontSize(int size) {
			// Size 0 selects the default of 22.
			fontSize = size == 0 ? DefaultFontSize : size;
			invalidate();
		}

		public void setFaceWindow(String name) {
			if ("clear".equals(name)) {
				face = null;
				invalidate();
				return;
			}
			setFaceWindow(name, 0, 0);
			// The face goes at the left edge, aligned to the canvas bottom; if loading failed,
			// face is null and nothing is drawn.
			if (face != null)
				faceY = avg.tScreenStatus.canvasHeight - face.getHeight();
		}

		public void setFaceWindow(String name, int x, int y) {
			face = avg.tstorage.loadImage("img/" + name + ".img");
			faceX = x;
			faceY = y;
			invalidate();
		}

		public void render(int sx, int sy) {
			this.sx = sx;
			this.sy = sy;
			if (fadeStart >= 0) {
				long t = avg.currentTime - fadeStart;
				// Example: 150 into a fade in gives 255 * 150 / 300 = 127.
				if (t >= FadeTime) {
					setVisible(fadeIn);
				} else
					opacity = (int) (fadeIn ? 255 * t / FadeTime : 255 - 255 * t / FadeTime);
			}
			invalidate();
		}

		@Override
		protected void onDraw(Canvas g) {
			super.onDraw(g);
			if (!visible || avg.isMesOffFlag())
				return;
			TScreenStatus s = avg.tScreenStatus;
			g.save();
			g.translate(s.left, s.top);
			g.scale((float) s.surfaceWidth / s.canvasWidth, (float) s.surfaceHeight / s.canvasHeight);
			drawContent(g, sx, sy);
			g.restore();
		}

		private void drawContent(Canvas g, int sx, int sy) {
			int width = avg.tScreenStatus.canvasWidth;
			int height = avg.tScreenStatus.canvasHeight;
			paint.setAlpha(opacity);
			textPaint.setAlpha(opacity);
			textPaint.setTextSize(fontSize);
			String body = text;
			int x, y, right;
			if (mode == 0 || mode == 2) {
				int no = avg.localdata.script.getFrameImage();
				// The frame reloads only when the script's frame number changes, and 0 loads the
				// meswin resource; if the image cannot be loaded, the previous frame stays.
				if (no != frameNo) {
					frameNo = no;
					Bitmap image = avg.tstorage.loadImage(no > 0 ? "img/meswin" + no + ".img" : "meswin");
					if (image != null)
						frame = image;
				}
				int top = mode == 0 ? height - frame.getHeight() : 0;
				g.drawBitmap(frame, sx, top + sy, paint);
				// 最初の行が【名前】なら名前欄へ
				if (body.startsWith("\u3010")) {
					int end = body.indexOf('\n');
					String name = end < 0 ? body : body.substring(0, end);
					body = end < 0 ? "" : body.substring(end + 1);
					int ny = mode == 0 ? top - nameplate.getHeight() : top + frame.getHeight();
					g.drawBitmap(nameplate, sx + 16, ny + sy, paint);
					g.drawText(name, sx + 24, ny + sy + (nameplate.getHeight() + fontSize) / 2 - 2, textPaint);
				}
				x = 24;
				y = top + 12;
				right = width - 24;
			} else {
				if (mode == 1 || mode == 3)
					g.drawBitmap(novel, null, new Rect(sx, sy, sx + width, sy + height), paint);
				x = 40;
				y = 24;
				right = width - 40;
			}
			if (face != null)
				g.drawBitmap(face, faceX + sx, faceY + sy, paint);
			// typed counts from the start of text, so the name line and its newline, cut from
			// body, are subtracted: a 3-character name with typed 6 gives 6 - 4 = 2 body
			// characters.
			int shownInBody = typed - (text.length() - body.length());
			// A 22 px font gives 29 px rows.
			int lineHeight = fontSize * 4 / 3;
			int index = 0;
			for (String line : body.split("\n", -1)) {
				int start = 0;
				do {
					// breakText counts the characters that fit between x and right. Forcing at
					// least one keeps a glyph wider than the row from stalling, and an empty line
					// passes once to leave a blank row.
					int count = textPaint.breakText(line, start, line.length(), true, right - x, null);
					count = Math.max(count, Math.min(1, line.length() - start));
					// index is this line's offset in body, with each newline counted as one, so
					// only the typed part of the row is drawn.
					int end = Math.min(start + count, Math.max(0, shownInBody - index));
					if (end > start)
						g.drawText(line, start, end, x + sx, y + sy + fontSize, textPaint);
					y += lineHeight;
					start += count;
				} while (start < line.length());
				index += line.length() + 1;
			}
			// The key-wait mark shows when forced by keyWaitEx, or when waiting with all of a
			// non-empty text typed; it sits at the right margin below the last row.
			if (keyWaitEx || (keyWait && typed >= text.length() && text.length() > 0))
				g.drawBitmap(keywait, right - keywait.getWidth() + sx, y + sy, paint);
		}
	}
}
