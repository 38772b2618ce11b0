/*
 * Stand-in for com.google.analytics.tracking.android.GAServiceManager (Google Analytics v3 Android
 * SDK, an analytics service). Hits are only logged when sent, so there is nothing to dispatch.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class GAServiceManager {

	private static GAServiceManager sInstance;

	private GAServiceManager() {
	}

	public static synchronized GAServiceManager getInstance() {
		if (sInstance == null) {
			sInstance = new GAServiceManager();
		}
		return sInstance;
	}

	public void dispatchLocalHits() {
		Log.d(Tracker.TAG, "dispatch");
	}
}
