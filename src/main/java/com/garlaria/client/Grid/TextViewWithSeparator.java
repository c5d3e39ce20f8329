/*
 * A text view that can draw a one-pixel vertical separator of a given colour along its right edge,
 * beneath its text.
 */
package com.garlaria.client.Grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;

public class TextViewWithSeparator extends AppCompatTextView {

    private boolean showRightBorder;
    private int color;

    public TextViewWithSeparator(Context context, boolean showRightBorder, int color) {
        super(context);
        this.showRightBorder = showRightBorder;
        this.color = color;
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (this.showRightBorder) {
            // Draw the right border of the label
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            // Using width minus one keeps the line on the last pixel column inside the view, not
            // just outside it.
            int w = this.getWidth() - 1;
            int h = this.getHeight();
            canvas.drawLine(w, 0, w, h, paint);
        }

        // The superclass draws the text afterward, so text sits above the separator.
        super.onDraw(canvas);
    }

}
