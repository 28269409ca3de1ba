/*
 * Holds one image layer of the Avg screen: it loads a bitmap through avg.tstorage, animates its
 * position, scale and opacity over time, and draws it onto a Canvas with optional camera,
 * character and mask adjustments. State is split between TStatus, the resting values that setters
 * and saved parameters write, and TCurrent, the values actually drawn. tick recomputes TCurrent
 * each frame from the TAction queues and the shake offset, then falls back to TStatus once a queue
 * empties. render draws whatever tick last computed, so tick with the current time comes first;
 * tick returns renewFlag to say a redraw is needed, and render clears it. getParam and setParam
 * turn the status and looping animations into a comma-separated string and back.
 */
package net.torrario.avg.loveressive_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;
import java.util.List;

public class TImageDelta {
	// Avg
	private Avg avg;
	
	// CG 定数
	private static final String[] leveltable = { "奥", "前", "手前", "目前" };
	/**
	 * Half the canvas size, fixed once in the constructor; render treats the origin as an offset
	 * from this point, so origin (0,0) centres the image on the canvas.
	 */
	private final float centerX;
	private final float centerY;

	// CG レイヤーID
	private String layerId;
	// CG 再描画フラグ
	private boolean renewFlag;
	// CG Bitmap
	private Bitmap image;
	private Bitmap maskimage;
	// CG Drawable
	private BitmapDrawable drawable;
	private BitmapDrawable maskdrawable;
	// CG 状態
	private TStatus tStatus = new TStatus();
	private TCurrent tCurrent = new TCurrent();
	private TAction<TPoint> tMove = new TAction<TPoint>();
	private TAction<Float> tScale = new TAction<Float>();
	private TAction<Integer> tOpacity = new TAction<Integer>();
	private TShake tShake = new TShake();
	

	/**
	 * The context must be the Avg activity, since the cast fails otherwise; initialize runs before
	 * the centre is computed.
	 */
	public TImageDelta(Context context, String layerId) {
		super();

		this.avg = (Avg) context;
		this.layerId = layerId;
		initialize();
		this.centerX = avg.tScreenStatus.canvasWidth / 2;
		this.centerY = avg.tScreenStatus.canvasHeight / 2;
		
	}

	/**
	 * CGを初期化します。
	 */
	private void initialize() {
		// Releases any bitmaps first so a re-initialised layer holds no image and loadImage reads
		// its file again on the next render.
		imageRecycle();

		tStatus.initialize();
		tCurrent.initialize();
		tMove.clear();
		tScale.clear();
		tOpacity.clear();
		tShake.clear();

		renewFlag = false;
	}

	/**
	 * Sets both the resting and the drawn visibility, so hiding through here removes the layer at
	 * the next render without waiting for a fade.
	 */
	public void setVisible( boolean visible)
	{
		if(tStatus.visible != visible)
		{
			renewFlag=true;
		}
		tCurrent.visible=tStatus.visible=visible;
	}
	/**
	 * Clears only the resting visibility and leaves TCurrent.visible as it is, so the layer keeps
	 * drawing until tick sees its opacity reach 0; with an opacity animation to 0 this gives a
	 * fade-out that ends with render releasing the bitmaps.
	 */
	public void setHide()
	{
		if(tStatus.visible)
		{
			renewFlag=true;
		}
		tStatus.visible=false;
	}
	
	/**
	 * CGを計算します。
	 * 
	 * @param currentTime 現在の時間
	 * @return 再描画
	 */
	public boolean tick(long currentTime) {
		// CG 移動
		while (tMove.isAction()) {
			// The head command is examined: a finished one is advanced past (and in loop mode
			// re-queued) and the loop repeats, while a running one sets the position by linear
			// interpolation. Example: x from 0 to 100, times 1000 to 1500, currentTime 1200 gives
			// 0 + 100 * 200 / 500 = 40.
			TAction<TPoint>.Command com = tMove.get();
			if (currentTime >= com.endTime) {
				tMove.next();
				// If the re-queued head still starts more than 10000 behind now, refresh shifts
				// the whole queue forward instead of replaying every missed cycle. Example: one
				// command 0 to 1000 at currentTime 20000 becomes 1000 to 2000, 11000 < 20000, so
				// refresh moves it to 20000 to 21000.
				if (tMove.loop && tMove.get().startTime + 10000  < currentTime) {
					tMove.refresh(currentTime);
				}
				renewFlag = true;
				continue;
			}

			float wholeTime = com.endTime - com.startTime;
			float time = currentTime - com.startTime;
			tCurrent.origin.x = Math.round(com.start.x + ((com.end.x - com.start.x) * time / wholeTime));
			tCurrent.origin.y = Math.round(com.start.y + ((com.end.y - com.start.y) * time / wholeTime));
			renewFlag = true;
			break;
		}
		// With the queue empty the drawn position snaps back to the resting one, so a move added
		// with impact false ends where it began.
		if (!tMove.isAction()) {
			tCurrent.origin.x=tStatus.origin.x;
			tCurrent.origin.y=tStatus.origin.y;
		}

		// CG 振動
		TPoint pt = tShake.get(currentTime);
		// The shake offset is added on top of the position just computed, whether or not a move is
		// running; a null point means no offset this frame.
		if (pt != null) {
			tCurrent.origin.x += pt.x;
			tCurrent.origin.y += pt.y;
			renewFlag = true;
		}

		// CG 拡大率
		while (tScale.isAction()) {
			// Same stepping as the move queue, applied to the scale; the value stays a float
			// without rounding.
			TAction<Float>.Command com = tScale.get();
			if (currentTime >= com.endTime) {
				tScale.next();
				if (tScale.loop == true && tScale.get().startTime +10000 < currentTime) {
					tScale.refresh(currentTime);
				}
				renewFlag = true;
				continue;
			}

			float wholeTime = com.endTime - com.startTime;
			float time = currentTime - com.startTime;
			tCurrent.scale = (com.start + ((com.end - com.start) * time / wholeTime));
			renewFlag = true;
			break;
		}
		if (!tScale.isAction()) {
			tCurrent.scale = tStatus.scale;
		}

		// CG 透明度
		while (tOpacity.isAction()) {
			// Same stepping for opacity, rounded to an int; the log line records the opacity each
			// time a step completes.
			TAction<Integer>.Command com = tOpacity.get();
			if (currentTime >= com.endTime) {
				tOpacity.next();
				if (tOpacity.loop == true && tOpacity.get().startTime + 10000 < currentTime) {
					tOpacity.refresh(currentTime);
				}
				renewFlag = true;
				LogUtil.log(""+tCurrent.opacity);
				continue;
			}

			float wholeTime = com.endTime - com.startTime;
			float time = currentTime - com.startTime;
			tCurrent.opacity = Math.round(com.start + ((com.end - com.start) * time / wholeTime));
			renewFlag = true;
			break;
		}
		if (!tOpacity.isAction()) {
			tCurrent.opacity = tStatus.opacity;
		}
		// Only a layer whose resting visibility is off loses its drawn visibility here, and only
		// once its opacity is 0, which lets render release it.
		if(tCurrent.opacity==0 && !tStatus.visible){
			tCurrent.visible=false;
		}

		// キャンバス移動
		if (avg.tCanvasDelta.cameraOffsetX != 0
				|| avg.tCanvasDelta.cameraOffsetY != 0) {
			// A nonzero camera offset forces a redraw every frame even when nothing in this layer
			// changed.
			renewFlag = true;
		}

		return renewFlag;
	}

	/**
	 * CGを描画します。
	 * 
	 * @param canvas
	 */
	public void render(Canvas canvas) {
		// Only when both the resting and the drawn visibility are off are the bitmaps and all
		// animations discarded; a later setVisible(true) reloads the image from its file name.
		if (!tStatus.visible && !tCurrent.visible ) {
			imageRecycle();
			tMove.clear();
			tScale.clear();
			tOpacity.clear();
			tShake.clear();
			renewFlag = false;
			return;
		}

		// CG イメージ読み込み
		loadImage();
		// A failed load has already cleared the file name, so nothing is drawn and no load is
		// tried again until a new name is set.
		if (image == null) {
			renewFlag = false;
			return;
		}


		// CG イメージ計算（textureWidth/textureHeight は半分の大きさ）
		float textureWidth;
		float textureHeight;
		float x;
		float y;
		// With the camera on, the origin is taken relative to the camera position and scaled by
		// canvas scale times camera scale, while the texture takes only the camera scale. Example
		// without camera: origin x 100, canvasScale 1 and a 200-pixel-wide image at scale 1 give x
		// 100 and textureWidth 100.
		if (tStatus.camera) {
			float sumScale = avg.tScreenStatus.canvasScale
					* avg.tCanvasDelta.cameraScale;
			x = (tCurrent.origin.x - avg.tCanvasDelta.cameraX)
					* sumScale;
			y = (tCurrent.origin.y - avg.tCanvasDelta.cameraY)
					* sumScale;
			textureWidth = image.getWidth() * tCurrent.scale
					* avg.tCanvasDelta.cameraScale / 2.0f;
			textureHeight = image.getHeight() * tCurrent.scale
					* avg.tCanvasDelta.cameraScale / 2.0f;
		} else {
			x = tCurrent.origin.x * avg.tScreenStatus.canvasScale;
			y = tCurrent.origin.y * avg.tScreenStatus.canvasScale;
			textureWidth = image.getWidth() * tCurrent.scale / 2.0f;
			textureHeight = image.getHeight() * tCurrent.scale / 2.0f;
		}
		// For characters the position is stretched by 1.25 and y is shifted so that bottom =
		// centerY + y + 637.5 * cameraScale, which no longer depends on the image height; a taller
		// image extends upward from the same bottom line.
		if(tStatus.ischaracter){
			x*=1.25;
			y*=1.25;
			y-=(textureHeight-637.5*avg.tCanvasDelta.cameraScale);
		}
		float left; 
		float right;
		float top;
		float bottom;
	    // The camera offset moves this layer only when shift is on.
	    if (tStatus.shift) {
			left=centerX + x - textureWidth + avg.tCanvasDelta.cameraOffsetX;
			right=centerX + x + textureWidth + avg.tCanvasDelta.cameraOffsetX;
			top=centerY + y - textureHeight + avg.tCanvasDelta.cameraOffsetY;
			bottom=centerY + y + textureHeight + avg.tCanvasDelta.cameraOffsetY;
		} else {
			// Continuing the example, x 100 and textureWidth 100 give left = centerX and right =
			// centerX + 200, so the image centre sits 100 pixels right of the canvas centre.
			left=centerX + x - textureWidth;
			right=centerX + x + textureWidth;
			top=centerY + y - textureHeight;
			bottom=centerY + y + textureHeight;
		}

	    
		// CG イメージ描画
		if (tStatus.maskname != null && !(tStatus.maskname.equals(""))) {
			// The masked composite is built only when maskimage is null, that is after
			// imageRecycle or setMask, and later frames reuse it; it has the mask's own size, and
			// the CG is drawn into it at the screen bounds computed above.
			if (maskimage == null) {
				Bitmap mask=avg.tstorage.loadImage(tStatus.maskname);
				// A mask that does not load leaves the CG undrawn, as a CG that does not load.
				if (mask == null) {
					renewFlag = false;
					return;
				}
				int width = mask.getWidth();
				int height = mask.getHeight();

				Canvas maskcanvas = null;
				try {
					// ARGB_8888 is tried first and, after an OutOfMemoryError and a garbage
					// collection request, ARGB_4444 at half the bytes per pixel; if both fail
					// maskimage stays null.
					maskimage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					maskcanvas = new Canvas(maskimage);
					maskdrawable = new BitmapDrawable(maskimage);
				} catch (OutOfMemoryError e) {
					System.gc();
					try {
						maskimage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
						maskcanvas = new Canvas(maskimage);
						maskdrawable = new BitmapDrawable(maskimage);
					} catch (OutOfMemoryError e1) {
					}
				}
				
				if(maskimage!=null){
					drawable.setBounds(Math.round(left),Math.round(top),Math.round(right),Math.round(bottom));
					drawable.setAntiAlias(false);
					drawable.setAlpha(tCurrent.opacity);
					drawable.draw(maskcanvas);
					
					
					// マスク画像の青成分をアルファに掛け合わせる
					int[] base=new int[width];
					int[] target=new int[width];
					for(int y1=0;y1<height;y1++){
						mask.getPixels(base, 0,width, 0,y1, width, 1);
						maskimage.getPixels(target, 0, width, 0, y1, width, 1);
										
						for(int x1 = 0; x1<width; x1++){
							int pixel=target[x1];
							int opacity=(pixel >> 24)&0xff;
							int bpixel=base[x1]&0xff;
							// The new alpha is the mask byte times the old alpha divided by 256,
							// because shifting the product left 16 and keeping the top byte keeps
							// its bits 8 to 15; colour bits are kept. Example: mask 255 and alpha
							// 255 give 65025, so 254; mask 128 and alpha 255 give 32640, so 127;
							// mask 0 gives 0.
							target[x1] =(pixel & 0x00FFFFFF) |(((bpixel*opacity<<16))&0xff000000);
						}
						
						maskimage.setPixels(target, 0, width, 0, y1, width, 1);
					}
				}
				// The source mask is needed only for the per-row blend, so it is recycled once the
				// composite exists.
				mask.recycle();
			}
			// The composite already holds the CG at its screen position, so it is drawn from the
			// canvas origin at its own size.
			if(tCurrent.opacity != 0){
				maskdrawable.setBounds(0,0,maskimage.getWidth(),maskimage.getHeight());
				maskdrawable.setAntiAlias(false);
				maskdrawable.setAlpha(tCurrent.opacity);
				maskdrawable.draw(canvas);
			}
		}else{
			if(tCurrent.opacity != 0){
				drawable.setBounds(Math.round(left),Math.round(top),Math.round(right),Math.round(bottom));
				drawable.setAntiAlias(false);
				drawable.setAlpha(tCurrent.opacity);
				drawable.draw(canvas);
			}
		}

		// A completed draw clears the redraw request; tick sets it again when anything changes.
		renewFlag = false;
	}

	/**
	 * CGファイルの読み込みします。読み込み失敗時はファイル名をnullにします。
	 */
	private void loadImage() {
		// Loads only when no bitmap is held and a name is set, so each file is read once until
		// imageRecycle drops it.
		if (image == null && tStatus.filename != null) {
			
			imageRecycle();
			
			image = avg.tstorage.loadImage(tStatus.filename);
			
			if (image == null) {
				// Clearing the name stops render from trying to load the same missing file every
				// frame.
				tStatus.filename=null;
			} else {
				drawable = new BitmapDrawable(image);
				
				renewFlag = true;
			}
		}
	}

	/**
	 * 画面イメージからCGを作成します。
	 */
	public void capture() {
		// Copies the current back buffer into a new bitmap of the same size, with the same
		// ARGB_4444 fallback on OutOfMemoryError as the mask path.
		imageRecycle();
		
		try {
			image = Bitmap.createBitmap(avg.tCanvasDelta.backImage.getWidth(), avg.tCanvasDelta.backImage
					.getHeight(), Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			System.gc();
			try {
				image = Bitmap.createBitmap(avg.tCanvasDelta.backImage.getWidth(), avg.tCanvasDelta.backImage
						.getHeight(), Bitmap.Config.ARGB_4444);
			} catch (OutOfMemoryError e1) {
			}
		}
		Canvas canvas=new Canvas(image);
		canvas.drawBitmap(avg.tCanvasDelta.backImage, 0, 0, null);
		drawable = new BitmapDrawable(image);
		renewFlag = true;
		
		// Because image is already set, loadImage does not read this name; the reset puts the copy
		// at the canvas centre at scale 1 and full opacity.
		tStatus.filename = "capture";
		setXY(0, 0);
		setScale(1.0f);
		setOpacity(255);
	}

	/**
	 * CGを廃棄します。
	 */
	public void destroyImage() {
		imageRecycle();
		initialize();
	}
	
	/**
	 * Recycles the bitmap behind each drawable as well as the fields themselves and nulls all
	 * four, so the next render rebuilds the image and the mask composite from their names.
	 */
	public void imageRecycle(){
		if(image!=null){
			image.recycle();
			image=null;
		}
		if(drawable!=null){
			if(drawable.getBitmap()!=null){
				drawable.getBitmap().recycle();
			}
			drawable=null;
		}
		if(maskimage!=null){
			maskimage.recycle();
			maskimage=null;
		}
		if(maskdrawable!=null){
			if(maskdrawable.getBitmap()!=null)
			maskdrawable.getBitmap().recycle();
			maskdrawable=null;
		}
	}
	

	/**
	 * CGファイル名をセットします。
	 * 
	 * @param filename ファイル名
	 */
	public void setFilename(String filename) {
		// Any name, even the current one, drops the loaded bitmaps, but only a different name
		// requests a redraw; equals is called on the argument, so it must not be null.
		if(filename.equals(tStatus.filename)==false){
			renewFlag=true;
		}
		tStatus.setFilename(filename);
		
		
		
		imageRecycle();
	}
	
	public void setMask(String maskname)
	{
		// Recycling forces render to rebuild the composite and also to reload the CG itself on the
		// next frame.
		tStatus.maskname=maskname;
		
		imageRecycle();
	}

	/**
	 * 座標をセットします。アニメーションは解除されます。
	 * 
	 * @param x 座標
	 * @param y 座標
	 */
	public void setXY(int x, int y) {
		// Both resting and drawn positions are set so the change shows without waiting for tick,
		// and any queued move is dropped along with its loop setting.
		if(tStatus.origin.x!=x || tStatus.origin.y!=y || tCurrent.origin.x!=x || tCurrent.origin.y!=y){
			renewFlag=true;
		}
		
		tCurrent.origin.x=tStatus.origin.x = x;
		tCurrent.origin.y=tStatus.origin.y = y;
		tMove.clear();
	}

	/**
	 * 座標を取得します。
	 * 
	 * @return TPoint型の座標
	 */
	public TPoint getXY() {
		return tStatus.origin;
	}

	/**
	 * 拡大率をセットします。アニメーションは解除されます。
	 * 
	 * @param scale 拡大率
	 */
	public void setScale(float scale) {
		if(tStatus.scale !=scale){
			renewFlag=true;
		}
		tCurrent.scale=tStatus.scale = scale;
		tScale.clear();
	}

	/**
	 * 透明度をセットします。アニメーションは解除されます。
	 * 
	 * @param opacity 透明度
	 */
	public void setOpacity(int opacity) {
		if(tStatus.opacity!=opacity){
			renewFlag=true;
		}
		
		tCurrent.opacity=tStatus.opacity = opacity;
		tOpacity.clear();
	}

	/**
	 * 中心座標をセットします。
	 * 
	 * @param x 座標
	 * @param y 座標
	 */
	public void setCenter(int x, int y) {
		tStatus.center.x = x;
		tStatus.center.y = y;
	}

	/**
	 * 座標変化のアニメーションをセットします。既にアニメーションがある場合は、
	 * １つ前のアニメーションの終了時間を開始時間とします。
	 * 
	 * @param x 最終X座標
	 * @param y 最終Y座標
	 * @param time アニメーションの時間
	 * @param currentTime 現在の時間
	 * @param impact true=アニメーションの完了後に座標を変更する
	 */
	public void setMove(int x, int y, int time, long currentTime,
			boolean impact) {
		// A new move starts from the end of the last queued move, or from the resting position
		// when none is queued; TAction.add likewise starts it when the last one ends.
		TAction<TPoint>.Command com = tMove.getLast();
		if (com == null) {
			tMove.add(new TPoint(tStatus.origin.x, tStatus.origin.y), new TPoint(x, y), time,
					currentTime);
		} else {
			tMove.add(com.end, new TPoint(x, y), time, currentTime);
		}
		
		// With impact the resting position becomes the target, so the layer stays there after the
		// queue empties; without it tick returns the layer to the old resting position.
		if (impact) {
			tCurrent.origin.x=tStatus.origin.x = x;
			tCurrent.origin.y=tStatus.origin.y = y;
		}
	}

	/**
	 * 座標変化のアニメーションをセットします。現在の座標に加算されたとき座標になります。
	 * 既にアニメーションがある場合は、１つ前のアニメーションの終了時間を開始時間とします。
	 * 
	 * @param x X座標の移動量
	 * @param y Y座標の移動量
	 * @param time アニメーションの時間
	 * @param currentTime 現在の時間
	 * @param impact true=アニメーションの完了後に座標を変更する
	 */
	public void setMoveOffset(int x, int y, int time, long currentTime,
			boolean impact) {
		TAction<TPoint>.Command com = tMove.getLast();
		if (com == null) {
			tMove.add(new TPoint(tStatus.origin.x, tStatus.origin.y), new TPoint(tStatus.origin.x + x,
					tStatus.origin.y + y), time, currentTime);
		} else {
			TPoint base = com.end;
			tMove.add(com.end, new TPoint(base.x + x, base.y + y),
					time, currentTime);
		}
		
		// Only the resting position shifts here; tick overwrites the drawn one while moves run and
		// copies this value once they finish. Example: resting (10,20) and offset (5,0) queue a
		// move to (15,20) and, with impact, rest there.
		if (impact) {
			tStatus.origin.x += x;
			tStatus.origin.y += y;
		}
	}

	/**
	 * 拡大率のアニメーションをセットします。
	 * 既にアニメーションがある場合は、１つ前のアニメーションの終了時間を開始時間とします。
	 * 
	 * @param scale 最終拡大率
	 * @param time アニメーションの時間
	 * @param currentTime 現在の時間
	 * @param impact true=アニメーションの完了後に拡大率を変更する
	 */
	public void setScale(float scale, int time, long currentTime,
			boolean impact) {
		// Chains like setMove, from the last queued end scale or else the resting scale; impact
		// decides whether the resting scale, used once the queue empties, becomes the target.
		TAction<Float>.Command com = tScale.getLast();
		if (com == null) {
			tScale.add(tStatus.scale, scale, time, currentTime);
		} else {
			tScale.add(com.end, scale, time, currentTime);
		}
		
		if (impact) {
			tStatus.scale = scale;
		}
	}

	/**
	 * 透明度のアニメーションをセットします。
	 * 既にアニメーションがある場合は、１つ前のアニメーションの終了時間を開始時間とします。
	 * 
	 * @param opacity 最終透明度
	 * @param time アニメーションの時間
	 * @param currentTime 現在の時間
	 * @param impact true=アニメーションの完了後に透明度を変更する
	 */
	public void setOpacity(int opacity, int time, long currentTime,
			boolean impact) {
		// Chains from the last queued end opacity or the resting opacity; without impact tick
		// returns to the old resting opacity when the queue empties.
		TAction<Integer>.Command com = tOpacity.getLast();
		if (com == null) {
			tOpacity.add(tStatus.opacity, opacity, time, currentTime);
		} else {
			tOpacity.add(com.end, opacity, time, currentTime);
		}
		
		if (impact) {
			tStatus.opacity = opacity;
		}
	}

	/**
	 * 振動をセットします。
	 * 
	 * @param vertical 縦方向の移動量
	 * @param horizontal 横方法の移動量
	 * @param vinterval 縦方向の間隔
	 * @param hinterval 横方向の間隔
	 * @param time 振動の時間
	 * @param currentTime 現在の時間
	 */
	public void setShake(int vertical, int horizontal, int vinterval,
			int hinterval, int time, long currentTime) {
		tShake.set(vertical, horizontal, vinterval, hinterval, time, currentTime);
	}

	/**
	 * 座標変化のアニメーションを終了します。
	 * 
	 * @param impact true=アニメーションの現在位置より座標を変更する
	 */
	public void stopMove(boolean impact) {
		// A redraw is requested only if a move was running.
		if (tMove.isAction()) {
			renewFlag = true;
		}
		
		tMove.clear();
		
		if (impact) {
			// The drawn position includes any shake offset and is truncated toward zero by the
			// cast, e.g. 12.7 becomes 12; setXY then makes it the resting position.
			setXY((int) tCurrent.origin.x,(int) tCurrent.origin.y);
		}
	}

	/**
	 * 拡大率のアニメーションを終了します。
	 * 
	 * @param impact true=アニメーションの現在位置より拡大率を変更する
	 */
	public void stopScale(boolean impact) {
		if (tScale.isAction()) {
			renewFlag = true;
		}
		
		tScale.clear();
		
		if (impact) {
			// setScale also clears the already-empty queue and makes the last computed scale the
			// resting one.
			setScale(tCurrent.scale);
		}
	}

	/**
	 * 透明度のアニメーションを終了します。
	 * 
	 * @param impact true=アニメーションの現在位置より透明度を変更する
	 */
	public void stopOpacity(boolean impact) {
		if (tOpacity.isAction()) {
			renewFlag = true;
		}
		
		tOpacity.clear();
		
		if (impact) {
			setOpacity(tCurrent.opacity);
		}
	}

	/**
	 * 振動を終了します。
	 */
	public void stopShake() {
		if (tShake.isAction()) {
			renewFlag = true;
		}
		
		tShake.clear();
	}

	/**
	 * アニメーションを終了します。
	 * 
	 * @param impact true=アニメーションの現在位置よりを座標・拡大率・透明度を変更する
	 */
	public void stopAnimation(boolean impact) {
		// Move, scale and opacity honour impact; the shake has no such option and is simply
		// cleared.
		stopMove(impact);
		stopScale(impact);
		stopOpacity(impact);
		
		stopShake();
	}

	/**
	 * 座標変化のアニメーションをループにします。
	 * 
	 * @param loop true=ループ
	 */
	public void setMoveLoop(boolean loop) {
		// clear, which setXY, setScale, setOpacity and the stop methods call, resets this flag to
		// false.
		tMove.loop = loop;
	}

	/**
	 * 拡大率のアニメーションをループにします。
	 * 
	 * @param loop true=ループ
	 */
	public void setScaleLoop(boolean loop) {
		tScale.loop = loop;
	}

	/**
	 * 透明度のアニメーションをループにします。
	 * 
	 * @param loop true=ループ
	 */
	public void setOpacityLoop(boolean loop) {
		tOpacity.loop = loop;
	}

	/**
	 * 座標変化のアニメーションの実行中か否かを取得します。
	 * 
	 * @return true=実行中
	 */
	public boolean isMove() {
		return tMove.isAction();
	}

	/**
	 * 拡大率のアニメーションの実行中か否かを取得します。
	 * 
	 * @return true=実行中
	 */
	public boolean isScale() {
		return tScale.isAction();
	}

	/**
	 * 透明度のアニメーションの実行中か否かを取得します。
	 * 
	 * @return true=実行中
	 */
	public boolean isOpacity() {
		return tOpacity.isAction();
	}

	/**
	 * 座標・拡大率・透明度のアニメーションの実行中か否かを取得します。
	 * 
	 * @return true=実行中
	 */
	public boolean isAnimation() {
		return isMove() || isScale() || isOpacity();
	}

	/**
	 * 奥行きを設定します。
	 * 
	 * @param level 奥行き
	 */
	public void setLevel(int level) {
		// Level and order are stored and reported; only a change requests a redraw.
		if(tStatus.level!=level){
			renewFlag=true;
		}
		
		tStatus.level = level;
	}

	/**
	 * 奥行きを取得します。
	 * 
	 * @return 奥行き
	 */
	public int getLevel() {
		return tStatus.level;
	}

	/**
	 * 描画順を設定します。
	 * 
	 * @param order 描画順
	 */
	public void setOrder(int order) {
		if(tStatus.order!=order){
			renewFlag=true;
		}
		
		tStatus.order = order;
	}

	/**
	 * 描画順を取得します。
	 * 
	 * @return 描画順
	 */
	public int getOrder() {
		return tStatus.order;
	}

	/**
	 * キャラクターフラグを設定します。
	 * 
	 * @param ischaracter キャラクターフラグ
	 */
	public void setIsCharacter(boolean ischaracter) {
		tStatus.ischaracter = ischaracter;
	}

	/**
	 * キャラクターフラグを取得します。
	 * 
	 * @return キャラクターフラグ
	 */
	public boolean isCharacter() {
		return tStatus.ischaracter;
	}

	/**
	 * CGを非表示にします。
	 */
	public void clearImage() {
		setVisible(false);
	}

	/**
	 * カメラ設定を無効にします。
	 * 
	 * @param noCamera true=カメラ設定を無効にします。
	 */
	public void setNocamera(boolean noCamera) {
		// render reads this to choose between camera-relative and plain canvas coordinates.
		tStatus.camera = !noCamera;
	}

	/**
	 * 座標のカメラオフセットを無効にします。
	 * 
	 * @param noShift true=カメラオフセットを無効にします。
	 */
	public void setNoshift(boolean noShift) {
		// render reads this to decide whether the camera offset moves this layer.
		tStatus.shift = !noShift;
	}

	/**
	 * パラメータをセットします。
	 * 
	 * @param param パラメータ
	 */
	public boolean setParam(String param) {
		// ステータスが変更されるのでレンダリングする
		renewFlag = true;

		// The redraw is requested before parsing, so it stands even when parsing returns false.
		return tStatus.setParam(param);
	}

	/**
	 * パラメータを取得します。
	 * 
	 * @return パラメータ
	 */
	public String getParam() {
		return tStatus.getParam();
	}

	/**
	 * デバッグ用文字列を取得します。
	 * 
	 * @return デバッグ用文字列
	 */
	public String getDebugString() {
		StringBuilder sb = new StringBuilder();
		sb.append("'").append(tStatus.filename).append("' ");
		sb.append("(").append(tStatus.origin.x).append(",")
				.append(tStatus.origin.y).append(")");
		sb.append(" scale=").append(tStatus.scale);
		sb.append(" alpha=").append(tStatus.opacity);
		sb.append(" level=").append(tStatus.level);
		// The label is looked up only for characters, at index level minus one.
		sb.append(tStatus.ischaracter ? "("
				+ leveltable[tStatus.level - 1] + ")" : "");
		sb.append(tStatus.visible ? " visible" : "");
		return sb.toString();
	}

	
	/**
	 * CGステータスです。
	 */
	private class TStatus {
		/**
		 * Resting values: what setters write, what getParam saves, and what tick falls back to
		 * once an animation queue is empty.
		 */
		TPoint origin;
		String filename;
		String maskname;
		TPoint center;
		float scale;
		int opacity;
		int level;
		int order;
		boolean ischaracter;
		boolean camera;
		boolean shift;
		boolean visible;

		private TStatus() {
			super();
			origin = new TPoint();
			center = new TPoint();
		}

		/**
		 * Resets position, centre, scale, opacity and visibility; the file and mask names, level,
		 * order and flags keep their values.
		 */
		private void initialize() {
			origin.x = 0;
			origin.y = 0;
			center.x = 0;
			center.y = 0;
			scale = 1.0f;
			opacity = 255;
			visible=false;
		}

		private boolean setParam(String param) {
			// A trailing comma is ensured so the last field is closed by the same rule as the
			// others.
			if (param.charAt(param.length() - 1) != ',') {
				param += ",";
			}

			List<String> params = new ArrayList<String>();
			int is = 0;
			int it = 0;
			boolean isQuote = false;
			// Walks the string once: a single quote toggles quoted mode, an unquoted comma ends a
			// field, and a field wrapped in quotes loses them. Example: 'a,b',12, yields a,b and
			// 12.
			do {
				if (param.charAt(it) == '\'') {
					if (isQuote) {
						isQuote = false;
					} else {
						isQuote = true;
					}
				} else if (!isQuote && param.charAt(it) == ',') {
					int s = is;
					int t = it;
					if (param.charAt(s) == '\'' && param.charAt(t - 1) == '\'') {
						s++;
						t--;
					}
					params.add(param.substring(s, t));
					is = it + 1;
				}
				it++;
			} while (it < param.length());
			if (params.size() < 9) {
				return false;
			}

			setFilename(params.get(0));
			// The text null, which getParam writes for a missing mask, becomes a null name again.
			maskname=params.get(1).equals("null")?null:params.get(1);
			origin.x = Integer.parseInt(params.get(2));
			origin.y = Integer.parseInt(params.get(3));
			center.x = Integer.parseInt(params.get(4));
			center.y = Integer.parseInt(params.get(5));
			scale = Float.parseFloat(params.get(6));
			opacity = Integer.parseInt(params.get(7));
			level = Integer.parseInt(params.get(8));
			order = Integer.parseInt(params.get(9));
			ischaracter = "true".equals(params.get(10));
			camera = "true".equals(params.get(11));
			shift = "true".equals(params.get(12));
			visible = "true".equals(params.get(13));

			// Each restored animation is queued from the current time and marked looping, matching
			// getParam, which saves a queue only while it loops. Example: the field
			// move:0,0,100,0,500 queues one move of length 500 from (0,0) to (100,0).
			long animationTime = avg.currentTime;
			for (int i = 14; i < params.size(); i++) {
				String[] p = params.get(i).split(":");
				if ("move".equals(p[0])) {
					for (int j = 1; j < p.length; j++) {
						String[] c = p[j].split(",");
						tMove.add(new TPoint(Integer.parseInt(c[0]), Integer
								.parseInt(c[1])), new TPoint(Integer
								.parseInt(c[2]), Integer.parseInt(c[3])),
								Integer.parseInt(c[4]), animationTime);
					}
					tMove.loop = true;
				} else if ("scale".equals(p[0])) {
					for (int j = 1; j < p.length; j++) {
						String[] c = p[j].split(",");
						tScale.add(Float.parseFloat(c[0]), Float.parseFloat(c[1]),
								Integer.parseInt(c[2]), animationTime);
					}
					tScale.loop = true;
				} else if ("opacity".equals(p[0])) {
					for (int j = 1; j < p.length; j++) {
						String[] c = p[j].split(",");
						tOpacity.add(Integer.parseInt(c[0]), Integer
								.parseInt(c[1]), Integer.parseInt(c[2]),
								animationTime);
					}
					tOpacity.loop = true;
				} else if ("shake".equals(p[0])) {
					// A restored shake is given time 0, matching getParam, which saves a shake
					// only when its start and end times are equal.
					String[] c = p[1].split(",");
					tShake.set(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]), Integer.parseInt(c[3]), 0, animationTime);
				}
			}

			return true;
		}

		private void setFilename(String filename) {
			this.filename = filename;
		}

		/**
		 * Writes the fields in the order setParam reads them, each followed by a comma; only the
		 * file name is quoted, so a null mask comes out as the text null.
		 */
		private String getParam() {
			String param = "'" + filename + "'," + maskname + "," + origin.x + "," + origin.y + ","
					+ center.x + "," + center.y + "," + scale + "," + opacity
					+ "," + level + "," + order + "," + ischaracter + ","
					+ camera + "," + shift + "," + visible + ",";
			
			// Each looping queue becomes one quoted field of colon-separated commands, so its
			// inner commas survive setParam's split; durations are saved instead of times because
			// setParam restarts them from the current time.
			if (tMove.isAction() && tMove.loop) {
				param += "'move";
				for (TAction<TPoint>.Command cmd : tMove.command) {
					param += ":" + cmd.start.x;
					param += "," + cmd.start.y;
					param += "," + cmd.end.x;
					param += "," + cmd.end.y;
					param += "," + (cmd.endTime - cmd.startTime);
				}
				param += "',";
			}
			if (tScale.isAction() && tScale.loop) {
				param += "'scale";
				for (TAction<Float>.Command cmd : tScale.command) {
					param += ":" + cmd.start;
					param += "," + cmd.end;
					param += "," + (cmd.endTime - cmd.startTime);
				}
				param += "',";
			}
			if (tOpacity.isAction() && tOpacity.loop) {
				param += "'opacity";
				for (TAction<Integer>.Command cmd : tOpacity.command) {
					param += ":" + cmd.start;
					param += "," + cmd.end;
					param += "," + (cmd.endTime - cmd.startTime);
				}
				param += "',";
			}
			if (tShake.isAction() && tShake.startTime==tShake.endTime) {
				param += "'shake:" + tShake.vertical;
				param += "," + tShake.horizontal;
				param += "," + tShake.vinterval;
				param += "," + tShake.hinterval;
				param += "',";
			}

			return param;
		}
	}

	/**
	 * Values drawn this frame: tick rebuilds them from the animations, and setters that cancel an
	 * animation write them directly so the change shows at once.
	 */
	private class TCurrent {

		TFPoint origin;
		float scale;
		int opacity;
		boolean visible;

		private TCurrent() {
			super();
			origin = new TFPoint();
		}

		private void initialize() {
			origin.x = 0;
			origin.y = 0;
			scale = 1.0f;
			opacity = 255;
			visible=false;
		}
	}

	/**
	 * A queue of timed transitions from start to end; the head is the one running, and in loop
	 * mode finished commands go back to the tail.
	 */
	private class TAction<T> {

		private List<Command> command = new ArrayList<Command>();
		private boolean loop;

		private void add(T start, T end, int time, long currentTime) {
			// When commands are queued, the new one starts when the last ends, whatever
			// currentTime says. Example: last end 3000 and time 500 give 3000 to 3500.
			if (command.size() != 0) {
				currentTime= command.get(command.size() - 1).endTime;
			}
			long startTime = currentTime;
			long endTime = startTime + time;

			command.add(new Command(start, end, startTime, endTime));
		}

		private Command get() {
			if (command.size() == 0) {
				return null;
			}
			return command.get(0);
		}

		private Command getLast() {
			if (command.size() == 0) {
				return null;
			}
			return command.get(command.size() - 1);
		}

		private void next() {
			if (command.size() != 0) {
				Command com = command.get(0);
				command.remove(0);
				// A looping command is pushed back by one full cycle, measured from its own start
				// to the end of the last remaining command. Example: A 0 to 1000 and B 1000 to
				// 3000 give a cycle of 3000, so A returns as 3000 to 4000 after B.
				if (loop) {
					long duration = 0l;
					if (command.size() != 0) {
						duration = command.get(command.size() - 1).endTime
								- com.startTime;
					} else {
						duration = com.endTime - com.startTime;
					}
					com.startTime += duration;
					com.endTime += duration;
					command.add(com);
				}
			}
		}

		/**
		 * Shifts every command by the same amount so the head starts at currentTime while the gaps
		 * between them stay; at least one command must be queued.
		 */
		private void refresh(long currentTime) {
			long durationTime = currentTime - command.get(0).startTime;
			for (Command cmd : command) {
				cmd.startTime += durationTime;
				cmd.endTime += durationTime;
			}
		}

		private void clear() {
			command.clear();
			loop = false;
		}

		private boolean isAction() {
			return command.size() != 0;
		}

		private class Command {

			T start;
			T end;
			long startTime;
			long endTime;

			Command(T start, T end, long startTime, long endTime) {
				super();
				this.start = start;
				this.end = end;
				this.startTime = startTime;
				this.endTime = endTime;
			}
		}
	}
}
