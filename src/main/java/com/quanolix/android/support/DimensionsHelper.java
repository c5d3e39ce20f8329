/*
 * Converts density-independent pixels to device pixels using the screen density.
 */
package com.quanolix.android.support;

import android.content.Context;

public class DimensionsHelper {
	public static int pixelsFromDp(int dps, Context c) {
		final float scale = c.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
		// + 0.5, which is 5 pixels.
		int pixels = (int) (dps * scale + 0.5f);

		return pixels;
	}
}
