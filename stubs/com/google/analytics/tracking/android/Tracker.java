// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.Tracker):
// hits are written to the log instead of being sent to the analytics server.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {

	public void send(Map<String, String> params) {
		Log.i("GAV3", "hit " + params);
	}
}
