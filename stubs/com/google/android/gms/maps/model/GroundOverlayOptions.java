/*
 * Stand-in for Google Maps' GroundOverlayOptions. Only the bounds are kept; the map stand-in draws no image.
 */
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
	LatLngBounds bounds;

	public GroundOverlayOptions image(BitmapDescriptor image) {
		return this;
	}

	public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
		this.bounds = bounds;
		return this;
	}
}
