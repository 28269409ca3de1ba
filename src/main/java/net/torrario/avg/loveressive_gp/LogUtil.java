package net.torrario.avg.loveressive_gp;

import android.util.Log;

public class LogUtil {
	public static void log(String message) {
		Log.d("avg", message);
	}

	public static void logv(String tag, String message) {
		Log.v(tag, message);
	}
}
