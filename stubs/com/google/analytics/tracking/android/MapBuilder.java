/*
 * Stand-in for com.google.analytics.tracking.android.MapBuilder (Google Analytics v3 Android SDK,
 * an analytics service): builds the parameter map of one hit for Tracker.send.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> map = new HashMap<String, String>();

	private MapBuilder() {
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder()
				.set(Fields.HIT_TYPE, "event")
				.set(Fields.EVENT_CATEGORY, category)
				.set(Fields.EVENT_ACTION, action)
				.set(Fields.EVENT_LABEL, label)
				.set(Fields.EVENT_VALUE, value == null ? null : value.toString());
	}

	public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
		return new MapBuilder()
				.set(Fields.HIT_TYPE, "timing")
				.set(Fields.TIMING_CATEGORY, category)
				.set(Fields.TIMING_VALUE, intervalInMilliseconds == null ? null : intervalInMilliseconds.toString())
				.set(Fields.TIMING_VAR, name)
				.set(Fields.TIMING_LABEL, label);
	}

	/** Null values are left out. */
	public MapBuilder set(String key, String value) {
		if (value != null) {
			map.put(key, value);
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
