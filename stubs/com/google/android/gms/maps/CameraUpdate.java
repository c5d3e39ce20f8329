/*
 * Stand-in for Google Maps' CameraUpdate: either a camera position or bounds to centre on, applied by GoogleMap.moveCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	final CameraPosition position;
	final LatLngBounds bounds;

	CameraUpdate(CameraPosition position, LatLngBounds bounds) {
		this.position = position;
		this.bounds = bounds;
	}
}
