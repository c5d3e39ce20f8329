/*
 * Stand-in for Google Maps' MarkerOptions. Only position and title are kept; the map stand-in draws no icon.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng position;
	String title;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	/**
	 * Ignored here, unlike Google Maps, which stores the flag.
	 */
	public MarkerOptions draggable(boolean draggable) {
		return this;
	}
}
