/*
 * Stand-in for Google Maps' Polyline: its points, held in its map's polyline list until removed.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final List<LatLng> points;
	private final List<Polyline> polylines;

	public Polyline(PolylineOptions options, List<Polyline> polylines) {
		this.points = new ArrayList<LatLng>(options.getPoints());
		this.polylines = polylines;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public void remove() {
		polylines.remove(this);
	}
}
