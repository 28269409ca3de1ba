/*
 * Composes a scene from named image layers into one off-screen bitmap, animates a camera, and runs
 * screen-transition wipes over that scene. A host activity calls tick once per frame: it advances
 * the camera move and scale queues and the camera shake, ticks every layer, steps any running fade
 * or mask wipe, and redraws the message window. onDraw clears the bitmap, draws the layers level
 * by level, optionally inverts colours, adds menu and map overlays, and stretches the result onto
 * the surface. The constructor must run first, then initialize, before tick or onDraw, because the
 * bitmaps and layer tables are only created there. A separate overlay view holds a frozen snapshot
 * for wipes, and a small view shows the auto and skip icons.
 */
package net.torrario.avg.loveressive_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TCanvasDelta extends View {
	
	/**
	 * Host activity that owns screen geometry, script state, storage and the other UI parts used
	 * throughout this class.
	 */
	private Avg avg;
	
	// 背景画像
	public Bitmap backImage;				// 背景Bitmap
	/**
	 * Drawing target for backImage; layers and overlays render into it, and backDrawable scales it
	 * to the surface rectangle.
	 */
	private Canvas backCanvas;				// 背景Canvas
	private BitmapDrawable backDrawable;	// 背景Drawable

	// 各種フラグ
	private WipeView wipeView;				// ワイプ処理用

	// レイヤ
	public Map<String, TImageDelta> layerMap;	// レイヤデータ
	/**
	 * One list of layer ids per stacking level, indexed by level. Lower levels draw first, and
	 * within a list earlier ids draw behind later ones.
	 */
	public List<List<String>> layerOrder;		// レイヤ順序

	// レイヤ順序
	private static final int ThumbnailHeight = 72;			// サムネイルの縦幅
	/**
	 * Fixes the number of lists in layerOrder, so any level passed to setLayerOrder or setLayer
	 * must be between 0 and 9.
	 */
	private static final int LayerLevelCount = 10;			// レイヤ重ね順の最大値+1
	private static final int LayerLevelBG = 0;				// 背景レイヤID
	private static final int LayerLevelEV = 6;				// イベントレイヤID

	/**
	 * Overlay view stacked above the canvas. During a wipe it shows a frozen copy of the old scene
	 * and fades it out or erases it block by block, revealing the new scene drawn underneath.
	 */
	private class WipeView extends View {					// フェード・マスク処理用クラス
		private Avg avg;
		private Bitmap currentImage;
		private Canvas currentCanvas;
		private BitmapDrawable currentDrawable;
		/**
		 * ARGB copy of currentImage, edited in place by renderMask and written back each frame.
		 */
		private int[] currentPixels;
		/**
		 * One byte per 2x2 pixel block. Values 0..127 give the count at which a block starts to
		 * vanish, and -1 marks a block already cleared.
		 */
		private byte[] maskPixels;
		private int opacity;
		private Paint paint;								// Bitmapの塗りつぶし時に透明色を使う時に使用する

		/**
		 * Adding itself to the activity after the canvas view places the overlay on top of it. It
		 * starts hidden until setWipe shows it.
		 */
		private WipeView(Context c) {
			super(c);
			currentImage = null;
			currentCanvas = null;
			currentDrawable = null;
			currentPixels = null;
			maskPixels = null;
			avg = (Avg)c;
			avg.addContentView(this, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			setVisibility(View.INVISIBLE);
			paint = new Paint();
			paint.setColor(android.graphics.Color.TRANSPARENT);		// 透明色を指定する
		}
		
		/**
		 * Needs tScreenStatus sizes to be set already. The snapshot bitmap has canvas size, and
		 * the drawable stretches it to the same surface rectangle as the main canvas.
		 */
		private void initialize() {
			currentImage = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
			currentCanvas = new Canvas(currentImage);
			currentDrawable = new BitmapDrawable(currentImage);
			currentDrawable.setAntiAlias(true);
			currentDrawable.setBounds(avg.tScreenStatus.left, avg.tScreenStatus.top,
										avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight);
		}
		private void create() {
		}
		/**
		 * Frees the per-wipe pixel buffers and hides the overlay, but keeps the snapshot bitmap
		 * for the next wipe.
		 */
		private void destroy() {
			currentPixels = null;
			maskPixels = null;
			setVisibility(View.INVISIBLE);
		}
		/**
		 * Releases the snapshot bitmap. After this, initialize must run again before setImage can
		 * be used.
		 */
		public void recycle(){
			if (currentImage!=null){
				currentImage.recycle();
				currentImage=null;
			}
			if (currentDrawable!=null){
				if (currentDrawable.getBitmap()!=null){
					currentDrawable.getBitmap().recycle();
				}
				currentDrawable=null;
			}
		}
		private void setOpacity(int opacity) {
			this.opacity = opacity;
		}
		/**
		 * Copies the current scene into the snapshot at the origin. It must come before
		 * makePixels, which reads the snapshot.
		 */
		private void setImage(Bitmap image) {
			create();
			currentCanvas.drawBitmap(image, 0, 0, null);
		}
		/**
		 * The buffer is allocated once and reused across wipes until destroy drops it.
		 */
		private void makePixels() {
			if(currentPixels == null)
				currentPixels = new int[avg.tScreenStatus.canvasWidth * avg.tScreenStatus.canvasHeight];
			currentImage.getPixels(currentPixels, 0, avg.tScreenStatus.canvasWidth, 0, 0, avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight);
		}
		/**
		 * Returns false when the image does not load, and setWipe then falls back to a fade. The
		 * mask image is read at half the canvas size in each direction, one sample per 2x2 block.
		 */
		private boolean setMask(String maskname) {
			Bitmap image = avg.tstorage.loadImage(maskname);
			if(image == null)
				return false;
			int width = avg.tScreenStatus.canvasWidth / 2;
			int height = avg.tScreenStatus.canvasHeight / 2;
			int[] pixels = new int[width * height];
			image.getPixels(pixels, 0, width, 0, 0, width, height);
			if(maskPixels == null)
				maskPixels = new byte[width * height];
			// Keeps the low 8 bits of each sample and halves them, so every mask value lies in
			// 0..127 and stays non-negative as a signed byte.
			for(int y=0; y<height; y++) {
				int i = y * width;
				for(int x=0; x<width; x++)
					maskPixels[i + x] = (byte)((pixels[i + x] & 255) >> 1);
			}
			image.recycle();
			return true;
		}
		private static final int WipeMaskCountPitch = 16;				// マスク表示毎のカウントピッチ
		private static final int WipeMaskCountMax = 143;
																		// マスク値の最大127にピッチ分を加え、最後のマスクも空にする
		private void renderMask(int count) {					// ワイプマスク処理
			// Walks mask bytes in row order. i0 points at the top-left pixel of the matching 2x2
			// block and i1 at the pixel directly below it, so each mask value controls four
			// pixels.
			int mi = 0;
			int i0 = 0;
			int i1 = avg.tScreenStatus.canvasWidth;
			int w = avg.tScreenStatus.canvasWidth / 2;
			int h = avg.tScreenStatus.canvasHeight / 2;
			for(int y=0; y<h; y++) {
				for(int x=0; x<w; x++) {
					int m = maskPixels[mi];
					// Blocks still waiting (m greater than count) and blocks already cleared (m
					// equal to -1) are skipped.
					if(m >= 0 && m <= count) {
						// The alpha falls by 16 per count past m. With count 10 and m 2, a is 255
						// − 8×16 = 127, so the block is half transparent. Once count − m reaches
						// 16, a is 0 or less, and the block is zeroed and marked -1.
						int a = 255 - (count - m) * WipeMaskCountPitch;
						if(a <= 0) {
							maskPixels[mi] = -1;
							currentPixels[i0] = 0;
							currentPixels[i0 + 1] = 0;
							currentPixels[i1] = 0;
							currentPixels[i1 + 1] = 0;
						} else if(a < 255) {
							currentPixels[i0] = (currentPixels[i0] & 0x00ffffff) | (a<<24);
							currentPixels[i0 + 1] = (currentPixels[i0 + 1] & 0x00ffffff) | (a<<24);
							currentPixels[i1] = (currentPixels[i1] & 0x00ffffff) | (a<<24);
							currentPixels[i1 + 1] = (currentPixels[i1 + 1] & 0x00ffffff) | (a<<24);
						}
					}
					mi++;
					i0 += 2;
					i1 += 2;
				}
				// Inside the row, i0 and i1 each moved by 2 per block, a full pixel row. This step
				// skips the second pixel row, which was already handled through i1.
				i0 += avg.tScreenStatus.canvasWidth;
				i1 += avg.tScreenStatus.canvasWidth;
			}
			// Writes the edited pixels back into the snapshot, which onDraw shows through
			// currentDrawable.
			currentImage.setPixels(currentPixels, 0, avg.tScreenStatus.canvasWidth, 0, 0, avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight);
			currentCanvas.drawPoint(0, 0, paint);
		}
		/**
		 * Opacity applies to the whole overlay and is used by fade wipes. Mask wipes leave it at
		 * 255 and change per-pixel alpha instead.
		 */
		protected void onDraw(Canvas g) {
			super.onDraw(g);
			if(currentDrawable != null) {
				currentDrawable.setAlpha(opacity);
				currentDrawable.draw(g);
			}
		}
	}
	/**
	 * Holds the wipe kind and its timing. The timing is fixed one frame late, so the first tick
	 * after setWipe only arms the clock.
	 */
	private class TWipe {									// Wipe情報管理用クラス
		private static final byte WipeNone = 0;
		private static final byte WipeFade = 1;
		private static final byte WipeMask = 2;
		private byte mode;
		private int delay;
		private long startTime;
		private long endTime;
		private void initialize() {
			mode = WipeNone;
			delay = 0;
		}
		/**
		 * Stores the duration in endTime for now. isTime adds the real start time once the
		 * one-frame delay has passed.
		 */
		private void setTime(int time) {
			startTime = 0;
			endTime = time;
			delay = 1;								// 1フレームのみ待つ。
		}
		/**
		 * First call after setTime: delay goes 1→0 and the result is false. Second call: delay
		 * goes 0→-1, startTime takes avg.currentTime, endTime becomes startTime plus the duration,
		 * and the result is true. Later calls return true without changing anything.
		 */
		private boolean isTime() {
			boolean flag = true;
			if(delay >= 0) {
				delay--;
				if(delay < 0) {
					startTime = avg.currentTime;
					endTime += startTime;			// 待機終了時に開始・終了時間を確定
				} else
					flag = false;
			}
			return flag;
		}
	}
	/**
	 * Queue of timed transitions from start to end. tick interpolates the head command and drops
	 * it once its end time has passed.
	 */
	private class TAction <T> {								// 移動処理用クラス
		private boolean loop;							// ループフラグ
		private List<Command> command;					// 命令内容リスト [0]が最初かつ未実行
		private class Command {
			T start;									// 始点
			T end;										// 終点
			long startTime;								// 開始時間
			long endTime;								// 終了時間
			Command(T start, T end, long startTime, long endTime) {
				this.start = start;
				this.end = end;
				this.startTime = startTime;
				this.endTime = endTime;
			}
		}
		private TAction() {
			command = new ArrayList<Command>();
		}
		/**
		 * Queued commands chain end to start. The currentTime argument is used only when the queue
		 * is empty; otherwise the new command starts at the last command's endTime.
		 */
		private void add(T start, T end, int time, long currentTime) {
			if(command.size() != 0)
				currentTime = command.get(command.size() - 1).endTime;
			command.add(new Command(start, end, currentTime, currentTime + time));
		}
		private Command get() {
			return command.size() == 0 ? null : command.get(0);
		}
		private Command getLast() {
			return command.size() == 0 ? null : command.get(command.size() - 1);
		}
		/**
		 * Removes the head command. When looping, the head is shifted in time and re-appended, so
		 * the cycle repeats seamlessly.
		 */
		private void next() {
			if(command.size() != 0) {
				Command com = command.get(0);
				command.remove(0);
				// Example: A runs 0–100 and B runs 100–300. Removing A leaves B last with endTime
				// 300, so time is 300 − 0 = 300 and A is re-queued as 300–400, right after B.
				if(loop) {
					long time;
					if(command.size() != 0)			// 次の命令がある場合
						time = command.get(command.size() - 1).endTime - com.startTime;
					else							// もう命令がない場合
						time = com.endTime - com.startTime;
					com.startTime += time;			// 命令の時間を進める
					com.endTime += time;
					command.add(com);
				}
			}
		}
		/**
		 * Shifts every command by the same amount so the head starts at currentTime and the
		 * spacing is kept. The queue must not be empty.
		 */
		private void refresh(long currentTime) {			// 現在の時刻で命令内容を更新する
			long time = currentTime - command.get(0).startTime;
			for(Command com : command) {
				com.startTime += time;
				com.endTime += time;
			}
		}
		private void clear() {
			command.clear();
			loop = false;
		}
		private boolean isAction() {
			return command.size() != 0;
		}
	}
	private TWipe tWipe;								// ワイプ情報データ
	private TShake tShakeMessage;							// メッセージウィンドウのシェイク処理用
	/**
	 * Time of the previous tick. It starts at 0, so the first tick sees a large elapsed time.
	 */
	long oldCurrentTime;
	private IconView iconView;
	/**
	 * Top-right status icon. mode 0 hides it, 1 draws the skip image and 2 draws the auto image,
	 * with both images loaded once in the constructor.
	 */
	private class IconView extends View {
		private Avg avg;
		private Bitmap imageAuto;
		private Bitmap imageSkip;
		private int mode;

		public IconView(Context c) {
			super(c);
			avg = (Avg)c;
			avg.addContentView(this, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			imageAuto = avg.tstorage.loadImage("icon_auto");
			imageSkip = avg.tstorage.loadImage("icon_skip");
			mode = 0;
			setVisibility(View.INVISIBLE);
		}
		private void setMode(int mode) {							// アイコン表示状態 0:非表示 1:スキップ 2:オート
			this.mode = mode;
			if(mode == 0)
				setVisibility(View.INVISIBLE);
			else
				setVisibility(View.VISIBLE);
			invalidate();
		}

		protected void onDraw(Canvas g) {
			super.onDraw(g);
			Bitmap bitmap = null;
			BitmapDrawable drawable = null;
			if(mode == 1) {
				bitmap = imageSkip;
				drawable = new BitmapDrawable(bitmap);
			} else if(mode == 2) {
				bitmap = imageAuto;
				drawable = new BitmapDrawable(bitmap);
			}
			if(drawable != null) {
				drawable.setAntiAlias(true);
				// The icon is scaled by magnification and right-aligned to the surface. With left
				// 0, surface width 800, icon width 64 and magnification 1.5, the icon is 96 wide
				// and its left edge is at 704.
				int w = (int)(bitmap.getWidth() * avg.tScreenStatus.magnification);
				int h = (int)(bitmap.getHeight() * avg.tScreenStatus.magnification);
				int l = avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth - (int)(bitmap.getWidth() * avg.tScreenStatus.magnification);
				int t = avg.tScreenStatus.top;
				drawable.setBounds(l, t, l + w, t + h);
				drawable.draw(g);
			}
		}
	}
	/**
	 * Queues for camera position and zoom. Only setCamera fills them, and tick consumes them.
	 */
	private TAction<TPoint> tCameraMove;
	private TAction<Float> tCameraScale;
	/**
	 * Shake displacement added to the camera. tick recomputes it while a camera shake time is set,
	 * and clearCamera resets it.
	 */
	public int cameraOffsetX;
	public int cameraOffsetY;
	public int cameraX;							// カメラの現在座標
	public int cameraY;
	public float cameraScale;
	
	/**
	 * Adds itself to the activity first and then creates the wipe overlay, which is therefore
	 * stacked above this view. The bitmaps are not created until initialize.
	 */
	public TCanvasDelta(Context context) {
		super(context);
		backDrawable = null;
		tShakeMessage = new TShake();
		oldCurrentTime = 0;
		tCameraMove = new TAction<TPoint>();
		tCameraScale = new TAction<Float>();
		avg = (Avg)context;
		avg.addContentView(this, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		setVisibility(View.VISIBLE);
		wipeView = new WipeView(context);
	}
	
	/**
	 * The back bitmap has canvas resolution and is stretched to the surface rectangle on every
	 * draw. layerMap and layerOrder must exist before clearLayers runs, because clearLayers reads
	 * both.
	 */
	public void initialize() {
		backImage = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
		backCanvas = new Canvas(backImage);
		backDrawable = new BitmapDrawable(backImage);
		backDrawable.setAntiAlias(true);
		backDrawable.setBounds(avg.tScreenStatus.left, avg.tScreenStatus.top,
								avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight);
		backImage.eraseColor(0xff000000);		// 最初は汚れているので黒のベースで塗りつぶしておく
		
		layerMap = new HashMap<String, TImageDelta>();
		layerOrder = new ArrayList<List<String>>();
		for(int i=0; i<LayerLevelCount; i++)
			layerOrder.add(new ArrayList<String>());
		clearLayers();
		tWipe = new TWipe();
		tWipe.initialize();
		wipeView.initialize();
		
		clearCamera();
		
		debugTextPaint = new Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
		debugTextPaint.setTextSize(debugFontSize);
		debugTextPaint.setColor(0xffffffff);
		debugTextPaint.setTypeface(avg.typeface);
		debugTextPaint2 = new Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
		debugTextPaint2.setTextSize(debugFontSize);
		debugTextPaint2.setColor(0xff000000);
		debugTextPaint2.setAntiAlias(true);
		debugTextPaint2.setStrokeWidth(5);
		debugTextPaint2.setAlpha(0xa0);
		debugTextPaint2.setTypeface(avg.typeface);
		debugTextPaint2.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * Per-frame update, driven by avg.currentTime. It also redraws the message window and
	 * selection view every frame unless messages are switched off.
	 */
	public void tick() {
		long diff = avg.currentTime - oldCurrentTime;		// 前回のtick処理からの経過時間
		long currentTime = avg.currentTime;
		oldCurrentTime = currentTime;

		// Drops every command that has already finished, invalidating for each one. It then
		// interpolates linearly within the first unfinished command and stops there.
		while(tCameraMove.isAction()) {		// カメラの座標変化計算
			TAction<TPoint>.Command com = tCameraMove.get();
			if(currentTime >= com.endTime) {
				tCameraMove.next();
				invalidate();
			} else {
				float t = com.endTime - com.startTime;
				float p = currentTime - com.startTime;
				float x = com.start.x + (com.end.x - com.start.x) * p / t;
				cameraX = Math.round(x);
				float y = com.start.y + (com.end.y - com.start.y) * p / t;
				cameraY = Math.round(y);
				invalidate();
				break;
			}
		}
		// With no move in progress, the position comes from the script, which setCamera already
		// updated to the final target.
		if(!tCameraMove.isAction()) {
			cameraX = avg.localdata.script.getCameraX();
			cameraY = avg.localdata.script.getCameraY();
		}

		while(tCameraScale.isAction()) {	// カメラのスケール変化計算
			TAction<Float>.Command com = tCameraScale.get();
			if(currentTime >= com.endTime) {
				tCameraScale.next();
				invalidate();
			} else {
				float t = com.endTime - com.startTime;
				float p = currentTime - com.startTime;
				cameraScale = com.start + (com.end - com.start) * p / t;
				invalidate();
				break;
			}
		}
		if(!tCameraScale.isAction())
			cameraScale = avg.localdata.script.getCameraScale();

		// Camera shake time from the script: a negative value means no shake, 0 means shake with
		// no end, and a positive value is the remaining duration.
		int time = avg.localdata.script.getCameraSTime();
		if(time >= 0) {
			// The remaining time counts down by the elapsed frame time. When it reaches 0 or less
			// it is stored as -1, which ends the shake and also stops isLayerAction("camera") from
			// reporting it.
			if(time != 0) {
				time -= diff;
				if(time <= 0)
					time = -1;
				avg.localdata.script.setCameraSTime(time);
			} else
				time = (int)avg.currentTime;
			int sv = avg.localdata.script.getCameraSV();
			int sh = avg.localdata.script.getCameraSH();
			int svi = avg.localdata.script.getCameraSVI();
			int shi = avg.localdata.script.getCameraSHI();
			// The offset flips between −sv and +sv each svi milliseconds of the phase value. With
			// svi 50, a value of 120 gives 120/50 = 2, which is even, so the offset is −sv. svi
			// and shi must be nonzero.
			cameraOffsetX = (((time / svi) & 1) * 2 - 1) * sv;
			cameraOffsetY = (((time / shi) & 1) * 2 - 1) * sh;
		}
		// Once the shake has ended, the offset is put back to zero once and a redraw is requested.
		if(time < 0 && (cameraOffsetX != 0 || cameraOffsetY != 0)) {
			cameraOffsetX = 0;
			cameraOffsetY = 0;
			invalidate();
		}

		Set<String> keySet = layerMap.keySet();
		for(String key : keySet) {
			TImageDelta tLayer = layerMap.get(key);
			if(tLayer.tick(currentTime))
				invalidate();
		}

		// Nothing changes until isTime reports that the one-frame delay has passed.
		if(tWipe.mode == TWipe.WipeFade) {
			if(tWipe.isTime()) {
				if(currentTime < tWipe.endTime) {
					long t = tWipe.endTime - tWipe.startTime;
					long p = currentTime - tWipe.startTime;
					// Opacity drops linearly from 255 to 0. With t 1000 and p 250, 255 −
					// 63750/1000 = 255 − 63 = 192.
					int opacity = Math.round(0xff - 0xff * p / t);
					wipeView.setOpacity(opacity);
				} else {
					wipeView.destroy();
					tWipe.mode = TWipe.WipeNone;
				}
				wipeView.invalidate();
			}
		} else if(tWipe.mode == TWipe.WipeMask) {
			if(tWipe.isTime()) {
				if(currentTime < tWipe.endTime) {
					long t = tWipe.endTime - tWipe.startTime;
					long p = currentTime - tWipe.startTime;
					// The count runs from 0 to 143 over the wipe, enough for the last mask value,
					// 127, to reach zero alpha.
					int count = Math.round(WipeView.WipeMaskCountMax * p / t);
					wipeView.renderMask(count);
				} else {
					wipeView.destroy();
					tWipe.mode = TWipe.WipeNone;
				}
				wipeView.invalidate();
			}
		}

		// Message window shake is separate from camera shake and only moves the window by the
		// sampled offset.
		if(!avg.isMesOffFlag()) {
			int sx = 0, sy = 0;
			if(tShakeMessage.isAction()) {
				TPoint p = tShakeMessage.get(currentTime);
				sx = p.x;
				sy = p.y;
			}
			avg.tMessage.meswin.render(sx, sy);
			if (avg.tSelect.getVisible()){
				avg.tSelect.invalidate();
			}
		}
	}
	
	private Paint debugTextPaint;
	private Paint debugTextPaint2;
	private static final int debugFontSize = 12;
	
	/**
	 * Rebuilds the whole scene each time. The bitmap is cleared to opaque black, then layers draw
	 * in level order, so the wipe snapshot always shows a complete frame.
	 */
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		String debugString = "";
		
		backImage.eraseColor(0xff000000);
		
		debugString += "camera:(" + cameraX + "," + cameraY + ") scale=" + cameraScale + "\n";
		for(List<String> layerOrderList : layerOrder) {
			for(String key : layerOrderList) {
				debugString += key + ":";
				TImageDelta tLayer = layerMap.get(key);
				// Order lists can name ids with no layer, such as the fixed "bg" and "ev" entries,
				// and those are skipped.
				if(tLayer != null) {
					tLayer.render(backCanvas);
					debugString += tLayer.getDebugString();
				}
				debugString += "\n";
			}
		}
		if(avg.localdata.script.getNegative()) {	// ネガ＝ポジ処理
			int width = backImage.getWidth();
			int height = backImage.getHeight();
			int i = width * height;
			int[] data = new int[i];
			backImage.getPixels(data, 0, width, 0, 0, width, height);
			for(i=0; i<data.length; i++) {
				int a = data[i] & 0xff000000;
				// Each colour channel is subtracted from its maximum and alpha is kept. A red
				// channel of 0x30 becomes 0xcf.
				int r = 0x00ff0000 - (data[i] & 0x00ff0000);
				int g = 0x0000ff00 - (data[i] & 0x0000ff00);
				int b = 0x000000ff - (data[i] & 0x000000ff);
				data[i] = a | r | g | b;
			}
			backImage.setPixels(data, 0, width, 0, 0, width, height);
		}
		
		// These overlays are drawn after the inversion, so negative mode leaves them unchanged.
		avg.ttitlemenu.render(backCanvas);
		avg.tMap.render(backCanvas);
		avg.tGeneralMap.render(backCanvas);
		avg.tLoveJudgement.render(backCanvas);
		avg.tStaffRoll.render(backCanvas);

		// The drawable stretches the canvas-size bitmap to the surface bounds set in initialize.
		backDrawable.draw(canvas);

		if(avg.tDebug != null)
			avg.tDebug.debugStatusText = debugString;
	}
	
	public void setNegative(boolean flag) {
		avg.localdata.script.setNegative(flag);
	}
	
	public void startMessageWindowShake(int sv, int sh, int svi, int shi, int time, long st) {
		tShakeMessage.set(sv, sh, svi, shi, time, st);
	}
	
	public void stopMessageWindowShake() {
		tShakeMessage.clear();
	}
	
	public boolean isMessageWindowShake() {
		return tShakeMessage.isAction();
	}
	
	/**
	 * Freezes the current scene in the overlay at full opacity. Scene changes made after this call
	 * draw underneath the overlay and appear as it fades or is masked away.
	 */
	public void setWipe(String filename, int time) {						// フェード・マスク処理を設置する
		wipeView.setImage(backImage);
		wipeView.setOpacity(255);
		wipeView.setVisibility(VISIBLE);

		// Effects off, or skipping, forces a zero-length fade. The overlay is then removed on the
		// second tick after this call.
		if(avg.globaldata.environment.getEffectMode() && !avg.getSkipFlag()) {
			// A mask that does not load gives a fade.
			if("fade".equals(filename) || !wipeView.setMask(filename))
				tWipe.mode = TWipe.WipeFade;
			else {
				tWipe.mode = TWipe.WipeMask;
				// Must follow setImage so the pixel buffer holds the frozen scene.
				wipeView.makePixels();
			}
		} else {
			tWipe.mode = TWipe.WipeFade;
			time = 0;
		}

		// Arms the one-frame delay. tick turns the duration into absolute start and end times.
		tWipe.setTime(time);
		invalidate();
		wipeView.invalidate();
	}
	
	public boolean isWipe() {										// フェード・マスク処理中かどうか判定する
		return tWipe.mode != TWipe.WipeNone;
	}
	
	/**
	 * Recycles every layer bitmap and empties all levels. It then puts back the fixed "bg" at
	 * level 0 and "ev" at level 6, which setLayerOrder and deleteLayerOrder never touch.
	 */
	public void clearLayers() {
		Set<String> keySet = layerMap.keySet();
		for(String key : keySet)
			layerMap.get(key).imageRecycle();
		layerMap.clear();
		for(int i=0; i<layerOrder.size(); i++)
			layerOrder.get(i).clear();
		layerOrder.get(LayerLevelBG).add("bg");				// 背景は必ず最奥
		layerOrder.get(LayerLevelEV).add("ev");				// イベントはbgの少し前
	}
	
	public void setLayer(String id, String filename, int x, int y, float scale, int opacity, int level) {
		setLayer(id, filename, x, y, scale, opacity, level, false);
	}
	
	/**
	 * Reuses the layer for an existing id and creates one otherwise. The stacking order is rebuilt
	 * only for new layers or a changed level, so restyling a layer at the same level keeps its
	 * place within that level.
	 */
	public void setLayer(String id, String filename, int x, int y, float scale, int opacity, int level, boolean isCharacter) {
		TImageDelta tLayer;
		boolean differentLevel = true;
		
		if(layerMap.containsKey(id)) {
			tLayer = layerMap.get(id);
			if(tLayer.getLevel() == level)
				differentLevel = false;
		} else {
			tLayer = new TImageDelta(avg, id);
			layerMap.put(id, tLayer);
		}

		tLayer.setFilename(filename);
		tLayer.setXY(x, y);
		tLayer.setScale(scale);
		tLayer.setOpacity(opacity);
		tLayer.setLevel(level);
		tLayer.setVisible(true);
		tLayer.setIsCharacter(isCharacter);
		
		if(differentLevel)
			setLayerOrder(id, level);
	}
	
	public void setLayerXY(String id, int x, int y) {
		setLayerXY(id, x, y, false);
	}
	
	/**
	 * With offset true, x and y are added to the layer's current position instead of replacing it.
	 */
	public void setLayerXY(String id, int x, int y, boolean offset) {
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			if(offset) {
				TPoint point = tLayer.getXY();
				x += point.x;
				y += point.y;
			}
			tLayer.setXY(x, y);
		}
	}
	
	public void setLayerScale(String id, float scale) {
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			tLayer.setScale(scale);
		}
	}
	
	public void setLayerOpacity(String id, int opacity) {
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			tLayer.setOpacity(opacity);
		}
	}
	
	public void setLayerMask(String id, String imagename) {
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			tLayer.setMask(imagename);
		}
	}
	
	public void setFilename(String id, String filename) {
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			tLayer.setFilename(filename);
		}
	}
	
	public void captureLayer(String id) {
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			tLayer.capture();
		}
	}
	
	public void setLayerNocamera(String id, boolean flag) {
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			tLayer.setNocamera(flag);
		}
	}
	
	public void setLayerNoshift(String id, boolean flag) {
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			tLayer.setNoshift(flag);
		}
	}
	
	/**
	 * Every layer except "bg" is hidden. A nonzero fotime fades the layer to 0 over that time and
	 * also calls setHide. A zero fotime hides it at once.
	 */
	public void hideLayerAll(int fotime, long currentTime) {			// 背景以外全消し
		Set<String> keySet = layerMap.keySet();
		for(String key : keySet){
			if("bg".equals(key))
				continue;
			TImageDelta tLayer = layerMap.get(key);
			if(fotime != 0) {
				tLayer.setOpacity(0, fotime, currentTime, true);
				tLayer.setHide();
			} else
				tLayer.setVisible(false);
		}
	}
	
	public void hideLayerAllChar(int fotime, long currentTime) {			// キャラ全消し
		Set<String> keySet = layerMap.keySet();
		for(String key : keySet) {
			TImageDelta tLayer = layerMap.get(key);
			if(tLayer.isCharacter()) {
				if(fotime != 0) {
					tLayer.setOpacity(0, fotime, currentTime, true);
					tLayer.setHide();
				} else
					tLayer.setVisible(false);
			}
		}
	}
	
	public void hideLayer(String id) {
		if(layerMap.containsKey(id))
			layerMap.get(id).setHide();
	}
	
	public void setLayerVisible(String id, boolean flag) {
		if(layerMap.containsKey(id))
			layerMap.get(id).setVisible(flag);
	}
	
	/**
	 * "all" and "allchar" act on groups, and any other id must match a layer exactly. In the group
	 * cases the map is changed only after iterating its key set.
	 */
	public void deleteLayer(String id) {
		if("all".equals(id)) {
			Set<String> keySet = layerMap.keySet();
			for(String key : keySet) {
				TImageDelta tLayer = layerMap.get(key);
				deleteLayerOrder(key);
				tLayer.imageRecycle();
				invalidate();
			}
			// The order lists still hold "bg" and "ev" after this, and onDraw skips them while
			// they have no layer.
			layerMap.clear();
		} else if("allchar".equals(id)) {
			// Keys are collected first and removed after the loop, because removing from layerMap
			// while iterating its key set is not allowed.
			List<String> list = new ArrayList<String>();
			Set<String> keySet = layerMap.keySet();
			for(String key : keySet) {
				TImageDelta tLayer = layerMap.get(key);
				if(tLayer.isCharacter()) {
					deleteLayerOrder(key);
					tLayer.imageRecycle();
					list.add(key);
					invalidate();
				}
			}
			for(String key : list)
				layerMap.remove(key);
		} else if(layerMap.containsKey(id)) {
			deleteLayerOrder(id);
			layerMap.get(id).imageRecycle();
			layerMap.remove(id);
			invalidate();
		}
	}
	
	public void setLayerAnimationMove(String id, int x, int y, int time, long startTime, boolean relative, boolean offset) {
		if(offset)
			setLayerAnimationMoveOffset(id, x, y, time, startTime, relative);
		else
			setLayerAnimationMove(id, x, y, time, startTime, relative);
	}
	
	/**
	 * "allchar" applies to every character layer. A time of 0 places the layer at once instead of
	 * starting a timed move.
	 */
	public void setLayerAnimationMove(String id, int x, int y, int time, long startTime, boolean relative) {
		if("allchar".equals(id)) {
			Set<String> keySet = layerMap.keySet();
			for(String key : keySet) {
				TImageDelta tLayer = layerMap.get(key);
				if(tLayer.isCharacter()) {
					if(time != 0)
						tLayer.setMove(x, y, time, startTime, relative);
					else
						tLayer.setXY(x, y);
				}
			}
			return;
		}
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			if(time != 0)
				tLayer.setMove(x, y, time, startTime, relative);
			else
				tLayer.setXY(x, y);
		}
	}
	
	/**
	 * Moves by a displacement. With time 0, x and y are added directly to the current position.
	 */
	public void setLayerAnimationMoveOffset(String id, int x, int y, int time, long startTime, boolean relative) {
		if("allchar".equals(id)) {
			Set<String> keySet = layerMap.keySet();
			for(String key : keySet) {
				TImageDelta tLayer = layerMap.get(key);
				if(tLayer.isCharacter()) {
					if(time != 0)
						tLayer.setMoveOffset(x, y, time, startTime, relative);
					else {
						TPoint point = tLayer.getXY();
						tLayer.setXY(point.x + x, point.y + y);
					}
				}
			}
			return;
		}
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			if(time != 0)
				tLayer.setMoveOffset(x, y, time, startTime, relative);
			else {
				TPoint point = tLayer.getXY();
				tLayer.setXY(point.x + x, point.y + y);
			}
		}
	}
	
	public void setLayerAnimationMove2(String id, int x, int y, int time, long startTime, boolean relative, boolean offset) {
		if(offset)
			setLayerAnimationMoveOffset2(id, x, y, time, startTime, relative);
		else
			setLayerAnimationMove2(id, x, y, time, startTime, relative);
	}
	
	/**
	 * For a single id this passes time straight to setMove, even when it is 0. Only the "allchar"
	 * branch places the layer directly on a zero time.
	 */
	public void setLayerAnimationMove2(String id, int x, int y, int time, long startTime, boolean relative) {
		if("allchar".equals(id)) {
			Set<String> keySet = layerMap.keySet();
			for(String key : keySet) {
				TImageDelta tLayer = layerMap.get(key);
				if(tLayer.isCharacter()) {
					if(time != 0)
						tLayer.setMove(x, y, time, startTime, relative);
					else
						tLayer.setXY(x, y);
				}
			}
			return;
		}
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			tLayer.setMove(x, y, time, startTime, relative);
		}
	}
	
	public void setLayerAnimationMoveOffset2(String id, int x, int y, int time, long startTime, boolean relative) {
		if("allchar".equals(id)) {
			Set<String> keySet = layerMap.keySet();
			for(String key : keySet) {
				TImageDelta tLayer = layerMap.get(key);
				if(tLayer.isCharacter())
					tLayer.setMoveOffset(x, y, time, startTime, relative);
			}
			return;
		}
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			tLayer.setMoveOffset(x, y, time, startTime, relative);
		}
	}
	
	public void setLayerAnimationScale(String id, float scale, int time, long startTime, boolean relative) {
		if("allchar".equals(id)) {
			Set<String> keySet = layerMap.keySet();
			for(String key : keySet) {
				TImageDelta tLayer = layerMap.get(key);
				if(tLayer.isCharacter()) {
					if(time != 0)
						tLayer.setScale(scale, time, startTime, relative);
					else
						tLayer.setScale(scale);
				}
			}
		return;
		}
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			if(time != 0)
				tLayer.setScale(scale, time, startTime, relative);
			else
				tLayer.setScale(scale);
		}
	}
	
	/**
	 * Unlike setLayerAnimationScale, this always starts a timed scale, with no zero-time shortcut.
	 */
	public void setLayerAnimationScale2(String id, float scale, int time, long startTime, boolean relative) {
		if("allchar".equals(id)) {
			Set<String> keySet = layerMap.keySet();
			for(String key : keySet) {
				TImageDelta tLayer = layerMap.get(key);
				if(tLayer.isCharacter())
					tLayer.setScale(scale, time, startTime, relative);
			}
		return;
		}
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			tLayer.setScale(scale, time, startTime, relative);
		}
	}
	
	public void setLayerAnimationOpacity(String id, int opacity, int time, long startTime, boolean relative) {
		if("allchar".equals(id)) {
			Set<String> keySet = layerMap.keySet();
			for(String key : keySet) {
				TImageDelta tLayer = layerMap.get(key);
				if(tLayer.isCharacter()) {
					if(time != 0)
						tLayer.setOpacity(opacity, time, startTime, relative);
					else
						tLayer.setOpacity(opacity);
				}
			}
			return;
		}
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			if(time != 0)
				tLayer.setOpacity(opacity, time, startTime, relative);
			else
				tLayer.setOpacity(opacity);
		}
	}
	
	/**
	 * Always starts a timed opacity change, even when time is 0.
	 */
	public void setLayerAnimationOpacity2(String id, int opacity, int time, long startTime, boolean relative) {
		if("allchar".equals(id)) {
			Set<String> keySet = layerMap.keySet();
			for(String key : keySet) {
				TImageDelta tLayer = layerMap.get(key);
				if(tLayer.isCharacter())
					tLayer.setOpacity(opacity, time, startTime, relative);
			}
			return;
		}
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			tLayer.setOpacity(opacity, time, startTime, relative);
		}
	}
	
	public void setLayerAnimationMoveLoop(String id, boolean flag) {
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			tLayer.setMoveLoop(flag);
		}
	}
	
	public void setLayerAnimationScaleLoop(String id, boolean flag) {
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			tLayer.setScaleLoop(flag);
		}
	}
	
	public void setLayerAnimationOpacityLoop(String id, boolean flag) {
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			tLayer.setOpacityLoop(flag);
		}
	}
	
	/**
	 * The id "camera" stores the shake settings in the script, and tick reads them back each
	 * frame. Any other id shakes only that layer.
	 */
	public void setLayerShake(String id, int sv, int sh, int svi, int shi, int time, long startTime) {
		if("camera".equals(id))
			avg.localdata.script.setCameraShake(sv, sh, svi, shi, time);
		else if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			tLayer.setShake(sv, sh, svi, shi, time, startTime);
		}
	}
	
	public void stopLayerShake(String id) {
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			tLayer.stopShake();
		}
	}
	
	public void stopLayerAnimationMove(String id) {
		stopLayerAnimationMove(id, false);
	}
	
	public void stopLayerAnimationMove(String id, boolean now) {
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			tLayer.stopMove(now);
		}
	}
	
	public void stopLayerAnimationScale(String id) {
		stopLayerAnimationScale(id, false);
	}
	
	public void stopLayerAnimationScale(String id, boolean now) {
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			tLayer.stopScale(now);
		}
	}
	
	public void stopLayerAnimationOpacity(String id) {
		stopLayerAnimationOpacity(id, false);
	}
	
	public void stopLayerAnimationOpacity(String id, boolean now) {
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			tLayer.stopOpacity(now);
		}
	}
	
	public void stopLayerAnimationAll(String id) {
		stopLayerAnimationAll(id, false);
	}
	
	/**
	 * "all" or "camera" ends camera shake by setting its time to -1. Camera move and scale queues
	 * are left running.
	 */
	public void stopLayerAnimationAll(String id, boolean now) {
		if("all".equals(id) || "camera".equals(id))
			avg.localdata.script.setCameraSTime(-1);
		if("all".equals(id)) {
			Set<String> keySet = layerMap.keySet();
			for(String key : keySet) {
				TImageDelta tLayer = layerMap.get(key);
				tLayer.stopAnimation(now);
			}
		} else if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			tLayer.stopAnimation(now);
		}
	}
	
	public void clearCamera() {			// カメラ座標・揺れ初期化
		cameraX = 0;
		cameraY = 0;
		cameraOffsetX = 0;
		cameraOffsetY = 0;							// 各カメラの座標揺れ
		cameraScale = 1.0f;
	}
	
	/**
	 * Starts from the camera values stored in the script and replaces any queued camera animation.
	 * The target is written to the script at once, so tick reads it as the resting value when the
	 * queues empty.
	 */
	public void setCamera(int x, int y, float scale, int time, long startTime) {
		int startX = avg.localdata.script.getCameraX();
		int startY = avg.localdata.script.getCameraY();
		float startScale = avg.localdata.script.getCameraScale();
		tCameraMove.clear();
		tCameraScale.clear();
		tCameraMove.add(new TPoint(startX, startY), new TPoint(x, y), time, startTime);
		tCameraScale.add(startScale, scale, time, startTime);
		avg.localdata.script.setCameraX(x);
		avg.localdata.script.setCameraY(y);
		avg.localdata.script.setCameraScale(scale);
	}
	
	/**
	 * Removes every copy of the id from all levels and appends it to the chosen level, the
	 * frontmost spot there. "bg" and "ev" keep their fixed slots.
	 */
	public void setLayerOrder(String name, int level) {
		if("bg".equals(name)||"ev".equals(name))
			return;
		for(int i=0; i<layerOrder.size(); i++) {
			List<String> list = layerOrder.get(i);
			while(list.remove(name));
		}
		layerOrder.get(level).add(name);
	}
	
	public void changeLayerOrder(String id, int level) {		// 指定画像の重ね順を変更し、即座に順番変更リストにも反映
		if(layerMap.containsKey(id)) {
			TImageDelta tLayer = layerMap.get(id);
			tLayer.setLevel(level);
			setLayerOrder(id, level);
		}
	}
	
	/**
	 * Clears the id from every level. Loop removal also drops duplicates.
	 */
	public void deleteLayerOrder(String name) {			// 重ね順リストから画像を削除する
		if("bg".equals(name)||"ev".equals(name))
			return;
		for(int i=0; i<layerOrder.size(); i++) {
			List<String> list = layerOrder.get(i);
			while(list.remove(name));
		}
	}
	
	/**
	 * Re-adding at the layer's current level puts it in front of the others on that level.
	 */
	public void frontLayerOrder(String name) {			// 重ね順を前にする
		if(layerMap.containsKey(name)) {
			TImageDelta tLayer = layerMap.get(name);
			int level = tLayer.getLevel();
			setLayerOrder(name, level);
		}
	}
	
	public void backLayerOrder(String name) {			// 重ね順を後にする
		if(layerMap.containsKey(name) && !"bg".equals(name) && !"ev".equals(name)) {
			TImageDelta tLayer = layerMap.get(name);
			int level = tLayer.getLevel();
			deleteLayerOrder(name);
			// Inserting at index 0 makes the layer draw first, behind the others on its level.
			layerOrder.get(level).add(0, name);
		}
	}
	
	public boolean isLayerAction() {
		Set<String> keySet = layerMap.keySet();
		for(String key : keySet) {
			TImageDelta tLayer = layerMap.get(key);
			if(tLayer.isAnimation())
				return true;
		}
		return false;
	}
	
	/**
	 * "camera" is busy while a move or scale is queued or while a shake time is set, including an
	 * endless shake with time 0.
	 */
	public boolean isLayerAction(String id) {
		if("camera".equals(id))
			return tCameraMove.isAction() || tCameraScale.isAction() || avg.localdata.script.getCameraSTime() >= 0;
		if(layerMap.containsKey(id))
			return layerMap.get(id).isAnimation();
		return false;
	}
	
	public boolean isLayerMove(String id) {
		if(layerMap.containsKey(id))
			return layerMap.get(id).isMove();
		return false;
	}
	
	public boolean isLayerScale(String id) {
		if(layerMap.containsKey(id))
			return layerMap.get(id).isScale();
		return false;
	}
	
	public boolean isLayerOpacity(String id) {
		if(layerMap.containsKey(id))
			return layerMap.get(id).isOpacity();
		return false;
	}
	
	/**
	 * Builds a canvas-size image from the last composed scene, then the message view, then the
	 * selection view's drawing cache. The cache is cropped to the surface rectangle and scaled to
	 * the image, the result is saved as JPEG, and it is then freed.
	 */
	public void makeScreenShot(String filename) {
		int width = avg.tScreenStatus.canvasWidth;
		int height = avg.tScreenStatus.canvasHeight;
		
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas g = new Canvas(bitmap);
		g.drawBitmap(backImage, null, new Rect(0, 0, width, height), null);
		avg.tMessage.renderMessageView(g);
		avg.tSelect.setDrawingCacheEnabled(false);		// やらないとupdateされないっぽい
		avg.tSelect.setDrawingCacheEnabled(true);
		Bitmap image = avg.tSelect.getDrawingCache();
		// The source rectangle picks the surface area out of the selection view's full-screen
		// cache.
		g.drawBitmap(image, new Rect(avg.tScreenStatus.left, avg.tScreenStatus.top,
										avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth,
										avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight),
										new Rect(0, 0, width, height), null);
		
		avg.tstorage.putStorageJpeg(filename, bitmap);
		
		bitmap.recycle();
	}

	/**
	 * Height is 72 scaled by magnification, and width keeps the surface aspect ratio, using
	 * integer division first. A 800×480 surface at magnification 1.0 gives 72×800/480 = 120, so
	 * the thumbnail is 120×72.
	 */
	public void makeThumbnail(String filename) {
		int width = (int)(ThumbnailHeight * avg.tScreenStatus.surfaceWidth / avg.tScreenStatus.surfaceHeight * avg.tScreenStatus.magnification);
		int height = (int)(ThumbnailHeight * avg.tScreenStatus.magnification);
		
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas g = new Canvas(bitmap);
		g.drawBitmap(backImage, null, new Rect(0, 0, width, height), null);
		avg.tMessage.renderMessageView(g);
		avg.tSelect.setDrawingCacheEnabled(false);		// やらないとupdateされないっぽい
		avg.tSelect.setDrawingCacheEnabled(true);
		Bitmap image = avg.tSelect.getDrawingCache();
		g.drawBitmap(image, new Rect(avg.tScreenStatus.left, avg.tScreenStatus.top,
										avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth,
										avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight),
										new Rect(0, 0, width, height), null);
		
		avg.tstorage.putStorageJpeg(filename, bitmap);
		
		bitmap.recycle();
	}

	/**
	 * Must run before setIconMode, which uses iconView without a null check.
	 */
	public void initializeIconView() {
		iconView = new IconView(avg);
	}

	public void setIconMode(int mode) {
		iconView.setMode(mode);
	}
}
