/*
 * An immutable value object; all four fields are set once in the constructor and read directly by
 * whoever draws the cell.
 */
package com.garlaria.client;

import android.graphics.Typeface;

/**
 * Typeface, size, colour and gravity of a grid cell's text.
 */
public class CustomFont {

    public final Typeface typeface;
    public final int size;
    public final int color;
    public final int gravity;

    public CustomFont(Typeface typeface, int size, int color, int gravity) {
        this.typeface = typeface;
        this.size = size;
        this.color = color;
        this.gravity = gravity;
    }
}
