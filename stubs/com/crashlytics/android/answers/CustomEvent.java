/*
 * Stand-in for Crashlytics Answers' CustomEvent (not served by the registry): a name with its attributes.
 */
package com.crashlytics.android.answers;

import java.util.HashMap;
import java.util.Map;

public class CustomEvent {
	private final String name;
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public CustomEvent(String name) {
		this.name = name;
	}

	public CustomEvent putCustomAttribute(String key, String value) {
		attributes.put(key, value);
		return this;
	}

	public CustomEvent putCustomAttribute(String key, Number value) {
		attributes.put(key, value);
		return this;
	}
}
