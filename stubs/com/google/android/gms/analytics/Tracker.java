/*
 * Stand-in for a Google Analytics tracker (not served whole by the registry): hits are kept in memory only.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private String screenName;

	/**
	 * The name is only stored here; a real tracker adds it to the hits sent after this call.
	 */
	public void setScreenName(String name) {
		screenName = name;
	}

	public synchronized void send(Map<String, String> hit) {
		hits.add(hit);
	}
}
