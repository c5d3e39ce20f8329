/*
 * Stand-in for Crashlytics (crash reporting, not served by the registry): keys are kept in memory only.
 */
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {
	private static final Map<String, String> keys = new HashMap<String, String>();

	public static synchronized void setString(String key, String value) {
		keys.put(key, value);
	}

	public static synchronized void setUserIdentifier(String identifier) {
		keys.put("user_identifier", identifier);
	}
}
