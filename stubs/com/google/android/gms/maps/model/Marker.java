/*
 * Stand-in for Google Maps' Marker: a position and title held in its map's marker list until removed.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final String id;
	private final String title;
	private final List<Marker> markers;
	private LatLng position;

	public Marker(String id, MarkerOptions options, List<Marker> markers) {
		this.id = id;
		this.title = options.title;
		this.markers = markers;
		position = options.position;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	/**
	 * Ignored here; in Google Maps it changes the marker's drawn icon.
	 */
	public void setIcon(BitmapDescriptor icon) {
	}

	public void remove() {
		markers.remove(this);
	}
}
