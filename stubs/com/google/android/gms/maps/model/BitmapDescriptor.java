/*
 * Stand-in for Google Maps' BitmapDescriptor. The map stand-in draws nothing, so an icon carries no image.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	BitmapDescriptor() {
	}
}
