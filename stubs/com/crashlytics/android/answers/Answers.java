/*
 * Stand-in for Crashlytics Answers (analytics events, not served by the registry). Like the real kit it is
 * found through Fabric once Fabric.with(..) ran; events are kept in memory only.
 */
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class Answers {
	private final List<CustomEvent> events = new ArrayList<CustomEvent>();

	public static Answers getInstance() {
		return Fabric.getKit(Answers.class);
	}

	public synchronized void logCustom(CustomEvent event) {
		events.add(event);
	}
}
