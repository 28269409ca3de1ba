// Stand-in for the Google Analytics v3 library: the level decides whether hits are written to the log.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Logger {
	public enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

	private LogLevel level = LogLevel.WARNING;

	public void setLogLevel(LogLevel level) {
		this.level = level;
	}

	void verbose(String message) {
		if (level == LogLevel.VERBOSE)
			Log.v("GAV3", message);
	}
}
