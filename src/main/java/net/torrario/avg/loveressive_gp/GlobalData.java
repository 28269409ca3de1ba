package net.torrario.avg.loveressive_gp;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 全体データ（環境設定とグローバルフラグ）。ストレージの global.dat に保存する。
 */
public class GlobalData {
	private static final String FileName = "global.dat";
	private Avg avg;
	private Properties data = new Properties();
	public Environment environment = new Environment();
	public Flags flags = new Flags();

	public GlobalData(Context context) {
		avg = (Avg) context;
		try (InputStream in = new FileInputStream(avg.tstorage.getFile(FileName))) {
			data.load(in);
		} catch (IOException e) {
			LogUtil.log("new " + FileName);
		}
	}

	public void save() {
		try (OutputStream out = new FileOutputStream(avg.tstorage.getFile(FileName))) {
			data.store(out, null);
		} catch (IOException e) {
			LogUtil.log("save error:" + FileName);
		}
	}

	private int get(String key, int defaultValue) {
		return TF.strToInt(data.getProperty(key, String.valueOf(defaultValue)));
	}

	private void set(String key, int value) {
		data.setProperty(key, String.valueOf(value));
	}

	public class Environment {
		boolean effectMode = true;
		boolean skipMode = false;
		boolean vibrationMode = true;
		boolean voiceMode = true;
		int voiceVolume = 100;

		public boolean getEffectMode() {
			return effectMode;
		}

		public boolean getSkipMode() {
			return skipMode;
		}

		public boolean getVibrationMode() {
			return vibrationMode;
		}

		public boolean getVoiceMode() {
			return voiceMode;
		}

		public int getVoiceVolume() {
			return voiceVolume;
		}

		// 2 = すべてダウンロード済み
		public int getDownloadedFiles() {
			return get("downloadedfiles", 0);
		}

		public void setDownloadedFiles(int files) {
			set("downloadedfiles", files);
		}
	}

	public class Flags {
		public int getGlobalFlag(int no) {
			return get("global." + no, 0);
		}

		public void setGlobalFlag(int no, int value) {
			set("global." + no, value);
		}

		// タイトルメニュー 0:Start 1:Load は最初から有効
		public boolean getTitleMenuFlag(int no) {
			return get("titlemenu." + no, no < 2 ? 1 : 0) != 0;
		}

		public void setTitleMenuFlag(int no, boolean flag) {
			set("titlemenu." + no, flag ? 1 : 0);
		}

		public boolean getKidokuFlag(int no) {
			return get("kidoku." + no, 0) != 0;
		}

		public void setKidokuFlag(int no, boolean flag) {
			set("kidoku." + no, flag ? 1 : 0);
		}

		public void setAlbumFlag(int no, boolean flag) {
			set("album." + no, flag ? 1 : 0);
		}

		public void setMemoryFlag(int no, boolean flag) {
			set("memory." + no, flag ? 1 : 0);
		}

		public void addSelectFlag(int no, int index) {
			set("select." + no, get("select." + no, 0) | 1 << index);
		}
	}
}
