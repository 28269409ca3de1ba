/*
 * Reports one app-view hit to Google Analytics for the given screen name, with verbose logging
 * turned on for the analytics logger.
 */
package net.torrario.avg.loveressive_gp;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class TAnalytics {
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
	public static void tracking(String screenName,Context context){
		GoogleAnalytics analytics=GoogleAnalytics.getInstance(context);
		analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
		Tracker t=analytics.getTracker(PROPERTY_ID);
		// "&cd" is the screen-name parameter that the app view is counted under.
		t.set("&cd", screenName);
		t.send(MapBuilder.createAppView().build());
	}
}
