/*
 * Integer size helpers for fitting content into a box while keeping its aspect ratio.
 * SizeScaledToFitInSize does the scaling, and the width-only variant calls it with an effectively
 * unlimited height. RectScaledToFitInRect scales a rect's size with it and centres the result in
 * the destination.
 */
package com.quanolix.android;

import android.graphics.Rect;

public class Geometry {
	/**
	 * Plain mutable width and height pair; no range is enforced, so negative values are possible
	 * and are flagged by isInvalid.
	 */
	public static class Size {
		public int width = 0;
		public int height = 0;

		public Size() {
		}
		public Size(int w, int h) {
			this.width = w;
			this.height = h;
		}
		public Size(final Size srcSize) {
			this.width = srcSize.width;
			this.height = srcSize.height;
		}
		public boolean isEmpty() {
			return (this.width * this.height == 0);
		}
		public boolean isInvalid() {
			return (this.width < 0 || this.height < 0);
		}
		@Override
		public String toString() {
			return String.format("<Size w=%d, h=%d>", this.width, this.height);
		}
		@Override
		public int hashCode() {
			// Built from the area, so 2x3 and 3x2 hash alike.
			return ("Size").hashCode() + width * height;
		}
	}

	public static Geometry.Size SizeScaledToFitInWidth(final Size size, final int width) {
		return SizeScaledToFitInWidth(size, width, false);
	}
	public static Geometry.Size SizeScaledToFitInWidth(final Size size, final int width, final boolean scaleUpIfSmaller) {
		// Integer.MAX_VALUE as the height makes the height ratio near zero, so only the width
		// limits the scale.
		return SizeScaledToFitInSize(size, new Geometry.Size(width, Integer.MAX_VALUE), scaleUpIfSmaller);
	}
	public static Geometry.Size SizeScaledToFitInSize(final Size size, final Size destSize) {
		return SizeScaledToFitInSize(size, destSize, false);
	}
	/**
	 * Returns a size that fits inside destSize at the same aspect ratio, rounding each side up.
	 * Example: 400x300 into 200x200 uses factor max(2, 1.5) = 2 and gives 200x150, while 100x300
	 * gives factor 1.5 and 67x200. Without scaleUpIfSmaller, a source smaller on both sides comes
	 * back as the same object and the factor is held at 1 or more, so nothing grows. With it,
	 * 100x50 into 200x200 uses 0.5 and gives 200x100.
	 */
	public static Geometry.Size SizeScaledToFitInSize(final Size size, final Size destSize, final boolean scaleUpIfSmaller) {
		// A zero-sized source is returned as it is, and a zero-sized destination yields 0x0.
		if ((size.width == 0) || (size.height == 0)) {
			return size;
		}
		if ((destSize.width == 0) || (destSize.height == 0)) {
			return new Size();
		}

		if (!scaleUpIfSmaller && (size.width < destSize.width) && (size.height < destSize.height)) {
			return size;
		}

		float scaleFactor = Math.max(((float) size.width) / destSize.width, ((float) size.height) / destSize.height);
		if (!scaleUpIfSmaller) {
			scaleFactor = Math.max(scaleFactor, 1.0f);
		}

		Geometry.Size newSize = new Size();
		newSize.width = (int)(float) Math.ceil(size.width / scaleFactor);
		newSize.height =(int)(float) Math.ceil(size.height / scaleFactor);

		return newSize;
	}

	public static Rect RectScaledToFitInRect(final Rect rect, final Rect destRect) {
		return RectScaledToFitInRect(rect, destRect, false);
	}
	/**
	 * Scales rect's size into destRect and centres it; odd leftover space is split with integer
	 * division, so the extra pixel goes to the right or bottom. Example: a 100x100 rect into
	 * (0,0)-(300,201) stays 100x100 and lands at left 100, top 50.
	 */
	public static Rect RectScaledToFitInRect(final Rect rect, final Rect destRect, final boolean scaleUpIfSmaller) {
		Rect newRect = new Rect();

		Geometry.Size scaledSize = SizeScaledToFitInSize(new Size(rect.width(), rect.height()),
														 new Size(destRect.width(), destRect.height()), scaleUpIfSmaller);

		newRect.top = (destRect.height() - scaledSize.height) / 2 + destRect.top;
		newRect.left = (destRect.width() - scaledSize.width) / 2 + destRect.left;
		newRect.right = newRect.left + scaledSize.width;
		newRect.bottom = newRect.top + scaledSize.height;

		return newRect;
	}
}
