/*
 * Stand-in for com.google.analytics.tracking.android.Tracker, the tracker of the Google Analytics
 * v3 Android SDK (libGoogleAnalyticsServices.jar), an analytics service. It sends nothing: each hit
 * is written to the debug log only. Only the members the app calls are here.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	static final String TAG = "Analytics";

	private final String trackingId;

	/** Values set with set(); they go with every later hit. */
	private final Map<String, String> fields = new HashMap<String, String>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/** Sets a field (for example Fields.customMetric(1)) for all later hits of this tracker. */
	public synchronized void set(String key, String value) {
		fields.put(key, value);
	}

	/** Logs the hit (a map made by MapBuilder.build()) with the fields set so far. */
	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		if (params != null) {
			hit.putAll(params);
		}
		Log.d(TAG, trackingId + " " + hit);
	}
}
