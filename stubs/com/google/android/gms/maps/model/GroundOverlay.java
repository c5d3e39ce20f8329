/*
 * Stand-in for Google Maps' GroundOverlay: the bounds it was added with.
 */
package com.google.android.gms.maps.model;

public final class GroundOverlay {
	private final LatLngBounds bounds;

	public GroundOverlay(GroundOverlayOptions options) {
		bounds = options.bounds;
	}

	public LatLngBounds getBounds() {
		return bounds;
	}
}
