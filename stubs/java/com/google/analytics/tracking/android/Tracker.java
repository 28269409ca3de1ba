// Stand-in for the Google Analytics v3 library: send() writes the hit, with the fields set before, to the log.
package com.google.analytics.tracking.android;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
	private final String trackingId;
	private final Logger logger;
	private final Map<String, String> fields = new TreeMap<String, String>();

	Tracker(String trackingId, Logger logger) {
		this.trackingId = trackingId;
		this.logger = logger;
	}

	public void set(String key, String value) {
		fields.put(key, value);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new TreeMap<String, String>(fields);
		hit.putAll(params);
		hit.put("&tid", trackingId);
		logger.verbose("hit " + hit);
	}
}
