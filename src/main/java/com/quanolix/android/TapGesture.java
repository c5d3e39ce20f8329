/*
 * Recognises a tap: a down followed by an up within 44 pixels of the down point. The possible flag
 * is set on down and cleared by a move that strays too far, by ACTION_OUTSIDE or by the up itself,
 * carrying the state across events. On success the listener gets the down coordinates, and its
 * return value decides whether the up is consumed.
 */
package com.quanolix.android;

import android.view.MotionEvent;
import android.view.View;

public class TapGesture implements View.OnTouchListener
{
    /**
     * Distances are compared squared (1936) to avoid a square root.
     */
    private final int MAX_DISTANCE = 44;
    private final int MAX_DISTANCE_SQUARED = MAX_DISTANCE * MAX_DISTANCE;
    public interface ITapListener
    {
        public boolean onTap(float x, float y);
    }

    private ITapListener listener;
    private boolean possible;
    private float downX, downY;

    public TapGesture(ITapListener listener)
    {
        this.listener = listener;
        possible = false;
    }

    public boolean onTouch(View v, MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                possible = true;
                downX = x;
                downY = y;
                // Consuming the down keeps the rest of the gesture's events coming to this view.
                return true;
            }
            case MotionEvent.ACTION_MOVE:
            {
                float dx = x-downX;
                float dy = y-downY;
                if(dx*dx+dy*dy > MAX_DISTANCE_SQUARED)
                {
                    // possible stays false for the rest of the gesture, even if the finger later
                    // moves back within range.
                    possible = false;
                    return false;
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            {
                float dx = x-downX;
                float dy = y-downY;
                // The up point is checked too, since the finger can end far away without a move
                // event crossing the limit.
                if(dx*dx+dy*dy > MAX_DISTANCE_SQUARED)
                    possible = false;
                if(possible && listener != null)
                {
                    possible = false;
                    // Reports the down point, not the up point.
                    return listener.onTap(downX, downY);
                }
                possible = false;
                return false;
            }
            case MotionEvent.ACTION_OUTSIDE:
            {
                possible = false;
                return false;
            }
        }
        return false;
    }
}
