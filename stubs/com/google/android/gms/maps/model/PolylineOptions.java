/*
 * Stand-in for Google Maps' PolylineOptions: the points of a line. Parcelable, as the app sends it in an Intent.
 */
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions implements Parcelable {
	private final List<LatLng> points = new ArrayList<LatLng>();

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) {
			this.points.add(point);
		}
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Only the points go into the parcel here; Google Maps' PolylineOptions also carries
		// width, color and its other settings.
		out.writeInt(points.size());
		for (LatLng point : points) {
			out.writeDouble(point.latitude);
			out.writeDouble(point.longitude);
		}
	}

	public static final Parcelable.Creator<PolylineOptions> CREATOR = new Parcelable.Creator<PolylineOptions>() {
		@Override
		public PolylineOptions createFromParcel(Parcel in) {
			PolylineOptions options = new PolylineOptions();
			for (int count = in.readInt(); count > 0; count--) {
				options.points.add(new LatLng(in.readDouble(), in.readDouble()));
			}
			return options;
		}

		@Override
		public PolylineOptions[] newArray(int size) {
			return new PolylineOptions[size];
		}
	};
}
