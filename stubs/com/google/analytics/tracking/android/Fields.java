/*
 * Stand-in for com.google.analytics.tracking.android.Fields (Google Analytics v3 Android SDK, an
 * analytics service): the parameter names of a hit. Only what the app and MapBuilder use.
 */
package com.google.analytics.tracking.android;

public class Fields {

	public static final String HIT_TYPE = "&t";
	public static final String EVENT_CATEGORY = "&ec";
	public static final String EVENT_ACTION = "&ea";
	public static final String EVENT_LABEL = "&el";
	public static final String EVENT_VALUE = "&ev";
	public static final String TIMING_CATEGORY = "&utc";
	public static final String TIMING_VALUE = "&utt";
	public static final String TIMING_VAR = "&utv";
	public static final String TIMING_LABEL = "&utl";

	private Fields() {
	}

	/** Name of custom metric number index (1 and up). */
	public static String customMetric(int index) {
		return "&cm" + index;
	}
}
