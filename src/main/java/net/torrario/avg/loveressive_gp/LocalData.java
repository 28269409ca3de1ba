package net.torrario.avg.loveressive_gp;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * ゲーム中のデータ（ローカルフラグとスクリプトの状態）。新しいゲームとタイトルで作り直す。
 */
public class LocalData {
	public LocalFlags flags;
	public ScriptData script = new ScriptData();

	public LocalData(Context context) {
		flags = new LocalFlags(2 * ((Avg) context).settings.localFlagSize);
	}

	// f の範囲と w の範囲
	public class LocalFlags {
		int[] flag;

		LocalFlags(int size) {
			flag = new int[size];
		}

		public int getLocalFlag(int no) {
			return flag[no];
		}

		public void setLocalFlag(int no, int value) {
			flag[no] = value;
		}
	}

	public class ScriptData {
		private ScriptStatus status = new ScriptStatus();
		private LinkedList<ScriptStatus> stack = new LinkedList<ScriptStatus>();
		private List<TwStatus> twStatus = new ArrayList<TwStatus>();
		private String message = "";
		private String voice;
		private String voice2;
		private boolean negative;
		private boolean autoSave = true;
		private String bgm;
		private int bgmLoop;
		private String se;
		private int seLoop;
		private int frameImage;
		private String saveTitle;
		private boolean tsubuyakkiButton;
		private int cameraX;
		private int cameraY;
		private float cameraScale = 1.0f;
		// カメラの揺れ：時間が負なら停止
		private int cameraSV, cameraSH, cameraSVI, cameraSHI;
		private int cameraSTime = -1;

		public ScriptStatus getStatus() {
			return status;
		}

		public void pushStack(ScriptStatus data) {
			stack.push(data);
		}

		public ScriptStatus popStack() {
			return stack.poll();
		}

		public List<ScriptStatus> getStack() {
			return stack;
		}

		public List<TwStatus> getTwStatus() {
			return twStatus;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public String getVoice() {
			return voice;
		}

		public void setVoice(String voice) {
			this.voice = voice;
		}

		public String getVoice2() {
			return voice2;
		}

		public void setVoice2(String voice2) {
			this.voice2 = voice2;
		}

		public boolean getNegative() {
			return negative;
		}

		public void setNegative(boolean negative) {
			this.negative = negative;
		}

		public boolean getAutoSave() {
			return autoSave;
		}

		public void setAutoSave(boolean autoSave) {
			this.autoSave = autoSave;
		}

		public String getBGM() {
			return bgm;
		}

		public int getBGMLoop() {
			return bgmLoop;
		}

		public void setBGM(String bgm, int loop) {
			this.bgm = bgm;
			this.bgmLoop = loop;
		}

		public String getSE() {
			return se;
		}

		public int getSELoop() {
			return seLoop;
		}

		public void setSE(String se, int loop) {
			this.se = se;
			this.seLoop = loop;
		}

		public int getFrameImage() {
			return frameImage;
		}

		public void setFrameImage(int frameImage) {
			this.frameImage = frameImage;
		}

		public String getSaveTitle() {
			return saveTitle;
		}

		public void setSaveTitle(String saveTitle) {
			this.saveTitle = saveTitle;
		}

		public boolean getTsubuyakkiButton() {
			return tsubuyakkiButton;
		}

		public void setTsubuyakkiButton(boolean tsubuyakkiButton) {
			this.tsubuyakkiButton = tsubuyakkiButton;
		}

		public int getCameraX() {
			return cameraX;
		}

		public void setCameraX(int cameraX) {
			this.cameraX = cameraX;
		}

		public int getCameraY() {
			return cameraY;
		}

		public void setCameraY(int cameraY) {
			this.cameraY = cameraY;
		}

		public float getCameraScale() {
			return cameraScale;
		}

		public void setCameraScale(float cameraScale) {
			this.cameraScale = cameraScale;
		}

		public void setCameraShake(int sv, int sh, int svi, int shi, int time) {
			cameraSV = sv;
			cameraSH = sh;
			cameraSVI = svi;
			cameraSHI = shi;
			cameraSTime = time;
		}

		public int getCameraSV() {
			return cameraSV;
		}

		public int getCameraSH() {
			return cameraSH;
		}

		public int getCameraSVI() {
			return cameraSVI;
		}

		public int getCameraSHI() {
			return cameraSHI;
		}

		public int getCameraSTime() {
			return cameraSTime;
		}

		public void setCameraSTime(int time) {
			cameraSTime = time;
		}
	}
}
