package net.torrario.avg.loveressive_gp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ダウンロード。xml_downloadfiles2 の url からストレージへ、別スレッドで取ってくる。
 */
public class TDownloadFiles2 {
	private Avg avg;
	private Handler handler = new Handler(Looper.getMainLooper());
	private ProgressDialog progress;
	private boolean busy;

	public TDownloadFiles2(Context context) {
		avg = (Avg) context;
	}

	// xml の全ファイル。そろえばダウンロード済み 2
	public void start(boolean showProgress) {
		List<String> files = new ArrayList<String>();
		download(readXml(files), files, showProgress, true);
	}

	// ファイルひとつ（足りないスクリプト）
	public void startFile(String path) {
		download(readXml(new ArrayList<String>()), Collections.singletonList(path), true, false);
	}

	public boolean isBusy() {
		return busy;
	}

	// url を返し、file の name を files へ
	private String readXml(List<String> files) {
		String url = null;
		XmlResourceParser xml = avg.getResources().getXml(R.xml.xml_downloadfiles2);
		try {
			for (int type = xml.getEventType(); type != XmlResourceParser.END_DOCUMENT; type = xml.next()) {
				if (type != XmlResourceParser.START_TAG)
					continue;
				if ("downloadfiles".equals(xml.getName()))
					url = xml.getAttributeValue(null, "url");
				else if ("file".equals(xml.getName()))
					files.add(xml.getAttributeValue(null, "name"));
			}
		} catch (Exception e) {
			LogUtil.log("xml error:" + e);
		}
		xml.close();
		return url;
	}

	private void download(final String url, final List<String> files, boolean showProgress, final boolean all) {
		busy = true;
		if (showProgress) {
			progress = new ProgressDialog(avg);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setMessage("ダウンロード中");
			progress.setCancelable(false);
			progress.setMax(files.size());
			progress.show();
		}
		new Thread(new Runnable() {
			public void run() {
				boolean ok = true;
				for (int i = 0; ok && i < files.size(); i++) {
					ok = get(url, files.get(i));
					final int count = i + 1;
					handler.post(new Runnable() {
						public void run() {
							if (progress != null)
								progress.setProgress(count);
						}
					});
				}
				final boolean result = ok;
				handler.post(new Runnable() {
					public void run() {
						finished(result, all);
					}
				});
			}
		}).start();
	}

	// 1 ファイル。.part に書いてからそろったら置き換える
	private boolean get(String url, String name) {
		File file = avg.tstorage.getFile(name);
		File part = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url + name).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("http " + connection.getResponseCode());
			file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;)
					out.write(buffer, 0, n);
			}
			return part.renameTo(file);
		} catch (IOException e) {
			LogUtil.log("download error:" + name + " " + e);
			part.delete();
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private void finished(boolean ok, boolean all) {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
		if (ok && all) {
			avg.globaldata.environment.setDownloadedFiles(2);
			avg.globaldata.save();
		} else if (!ok) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(avg);
			dlg.setTitle(R.string.app_name);
			dlg.setMessage("ダウンロードできませんでした");
			dlg.setPositiveButton("OK", null);
			dlg.show();
		}
		busy = false;
	}
}
