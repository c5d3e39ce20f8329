/*
 * Stand-in for Fabric (crash reporting and analytics SDK, not served by the registry).
 * It only keeps the kits handed to with(..) so that they can be found again; nothing is reported.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
	private static final List<Object> kits = new ArrayList<Object>();

	/**
	 * Kits are only stored; real Fabric initializes them.
	 */
	public static synchronized void with(Context context, Object... newKits) {
		for (Object kit : newKits)
			kits.add(kit);
	}

	public static synchronized <T> T getKit(Class<T> type) {
		for (Object kit : kits)
			if (type.isInstance(kit))
				return type.cast(kit);
		return null;
	}
}
