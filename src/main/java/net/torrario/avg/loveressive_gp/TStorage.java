/*
 * Maps relative paths to files in the app's external files folder and loads images and script
 * lines, or writes JPEGs there. In loadImage a name without '/' is looked up as a drawable
 * resource and any other name as a file. Missing or unreadable images and scripts give null.
 */
package net.torrario.avg.loveressive_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * ストレージ（getExternalFilesDir）のファイル。'/' のない名前は drawable リソース。
 */
public class TStorage {
	private Context context;
	public File folder;

	public TStorage(Context context) {
		this.context = context;
		folder = context.getExternalFilesDir(null);
	}

	public File getFile(String path) {
		return new File(folder, path);
	}

	public Bitmap loadImage(String name) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inScaled false keeps the pixel size whatever the screen density, so images match canvas
		// coordinates.
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		if (name.indexOf('/') == -1) {
			int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
			// Id 0 means no drawable has that name.
			return id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id, options);
		}
		File file = getFile(name);
		if (!file.isFile()) {
			LogUtil.log("image not found:" + name);
			return null;
		}
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		}
	}

	public List<String> loadScript(String path) {
		File file = getFile(path);
		if (!file.isFile())
			return null;
		List<String> lines = new ArrayList<String>();
		// Lines are read as UTF-8 without their line endings.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
		} catch (IOException e) {
			return null;
		}
		return lines;
	}

	public void putStorageJpeg(String path, Bitmap bitmap) {
		File file = getFile(path);
		// Parent folders are created first, so nested paths can be written.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// JPEG at quality 90; a failed write is only logged.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			LogUtil.log("save error:" + path);
		}
	}
}
