package net.torrario.avg.loveressive_gp;

import android.content.Context;

/**
 * ダウンロード。
 */
public class TDownloadFiles2 {
	private Avg avg;

	public TDownloadFiles2(Context context) {
		avg = (Avg) context;
	}

	public void start(boolean showProgress) {
	}

	public void startFile(String path) {
	}

	public boolean isBusy() {
		return false;
	}
}
