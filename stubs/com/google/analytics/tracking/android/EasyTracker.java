// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.EasyTracker):
// one tracker for the app; activityStart sends a screen view hit.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class EasyTracker extends Tracker {
	private static EasyTracker instance;

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&t", "appview");
		hit.put("&cd", activity.getClass().getCanonicalName());
		send(hit);
	}

	public void activityStop(Activity activity) {
		Log.i("GAV3", "stop " + activity.getClass().getCanonicalName());
	}
}
