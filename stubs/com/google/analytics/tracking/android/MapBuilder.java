// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.MapBuilder):
// builds the hit parameter maps (the GA v3 "&" keys) for events, items, timings and social hits.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> map = new HashMap<String, String>();

	/**
	 * In this stub a null value leaves the key out of the map, where GA v3's MapBuilder keeps the
	 * key with null.
	 */
	private MapBuilder set(String key, Object value) {
		if (value != null) {
			map.put(key, value.toString());
		}
		return this;
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action)
				.set("&el", label).set("&ev", value);
	}

	public static MapBuilder createItem(String transactionId, String name, String sku,
			String category, Double price, Long quantity, String currencyCode) {
		return new MapBuilder().set("&t", "item").set("&ti", transactionId).set("&in", name)
				.set("&ic", sku).set("&iv", category).set("&ip", price).set("&iq", quantity)
				.set("&cu", currencyCode);
	}

	public static MapBuilder createTiming(String category, Long interval, String name, String label) {
		return new MapBuilder().set("&t", "timing").set("&utc", category).set("&utt", interval)
				.set("&utv", name).set("&utl", label);
	}

	public static MapBuilder createSocial(String network, String action, String target) {
		return new MapBuilder().set("&t", "social").set("&sn", network).set("&sa", action)
				.set("&st", target);
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
