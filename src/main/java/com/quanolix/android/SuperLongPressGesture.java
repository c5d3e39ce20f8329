/*
 * Detects a press held in place for a set number of milliseconds, then calls an
 * OnLongClickListener with the touched view. On ACTION_DOWN it records the position and event time
 * and posts a delayed runnable on the view. The runnable calls execute only if down_time still
 * equals the time captured for that press, so a reset or a newer press turns earlier runnables
 * into no-ops. Moving beyond allowable_distance, lifting or cancelling resets the state. onTouch
 * returns false in every case, so other handlers still receive each event.
 */
package com.quanolix.android;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import java.security.InvalidParameterException;
import java.util.Timer;

public class SuperLongPressGesture implements View.OnTouchListener
{
    final int DEFAULT_REQUIRED_TIME = 10000;

    private boolean down;
    /**
     * Compared squared in ACTION_MOVE, so 35 allows a squared distance of up to 1225.
     */
    private float allowable_distance = 35;
    private PointF location;
    /**
     * -1 means no active press; the value also serves as the token that lets a pending runnable
     * tell whether its press is still current.
     */
    private long down_time;
    private long required_time = DEFAULT_REQUIRED_TIME;
    private View.OnLongClickListener target;
    private Timer timer = null;
    private View view = null;

    /**
     * required_time is in milliseconds and goes straight to postDelayed, replacing
     * DEFAULT_REQUIRED_TIME.
     */
    public SuperLongPressGesture(View.OnLongClickListener target, int required_time)
    {
        if(target == null)
            throw new InvalidParameterException("Target must not be null");
        this.required_time = required_time;

        this.target = target;

        down = false;
        location = new PointF();
        down_time = -1;
    }

    private void reset()
    {
        down = false;
        down_time = -1;
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        Debug.log("event: " + event.toString());
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                down = true;
                location.x = event.getX();
                location.y = event.getY();
                down_time = event.getEventTime();
                view = v;
                // Captured copy checked by the runnable: after a lift and a new press down_time
                // differs, so the stale callback does nothing.
                final long press_time = down_time;
                view.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(down_time == press_time)
                            execute();
                    }
                }, required_time);
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                event.getEventTime();
                reset();
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                float dx = event.getX() - location.x;
                float dy = event.getY() - location.y;
                // Squared distances avoid a square root: dx=30, dy=20 gives 1300 > 1225, so the
                // press is dropped.
                if((dx * dx + dy * dy) > (allowable_distance * allowable_distance))
                    reset();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                reset();
                break;
        }
        return false;
    }

    protected void execute()
    {
        // down_time > 0 excludes the reset value of -1; cancelLongPress then stops the view's own
        // long-press handling, and reset makes one press fire once.
        if(down && down_time > 0)
            target.onLongClick(view);
        if(view != null)
            view.cancelLongPress();
        reset();
    }
}
