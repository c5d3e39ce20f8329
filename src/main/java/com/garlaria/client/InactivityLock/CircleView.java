/*
 * Paints a circle whose style follows the view's activated state. reset and setCompleted change
 * that state and invalidate the view, so onDraw repaints it as an outline or a filled disc.
 */
package com.garlaria.client.InactivityLock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One PIN digit indicator: an outlined circle that is filled once its digit has been typed.
 */
public class CircleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        // The stroke width also shrinks the radius in onDraw.
        paint.setStrokeWidth(3);
    }

    public void reset() {
        setActivated(false);
        invalidate();
    }

    public void setCompleted() {
        setActivated(true);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(isActivated() ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        // Subtracting the stroke keeps the outline inside the view. For example, a 60×40 view with
        // stroke 3 gets radius 20 − 3 = 17, centred at (30, 20).
        float radius = Math.min(getWidth(), getHeight()) / 2f - paint.getStrokeWidth();
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
