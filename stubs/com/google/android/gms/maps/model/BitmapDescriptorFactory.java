/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (see BitmapDescriptor: icons are not drawn).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	public static final float HUE_RED = 0.0f;
	public static final float HUE_GREEN = 120.0f;

	/**
	 * Every factory here ignores its argument and returns an empty descriptor, unlike Google Maps,
	 * whose descriptors carry the tinted marker or the image.
	 */
	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor();
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor();
	}

	public static BitmapDescriptor fromPath(String absolutePath) {
		return new BitmapDescriptor();
	}
}
