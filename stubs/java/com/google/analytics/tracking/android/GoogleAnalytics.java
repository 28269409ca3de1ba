// Stand-in for the Google Analytics v3 library: no hit leaves the device, each one is written to the log.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private final Logger logger = new Logger();

	public static GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public Logger getLogger() {
		return logger;
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker(trackingId, logger);
	}
}
