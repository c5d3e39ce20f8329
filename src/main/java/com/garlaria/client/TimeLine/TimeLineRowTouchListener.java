/*
 * Acts only while the delegate is editing. A press records where the button and finger started and
 * hands the start index to the delegate. Each move shifts the button to follow the finger, and a
 * release schedules a resequence from the start index to whatever _newDragIndex the delegate holds
 * at release. A cancel drops the drag and restores the layout. At most one resequence is pending,
 * and a new press runs it at once, so drags apply in order.
 */
package com.garlaria.client.TimeLine;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.quanolix.android.SessionActivity;
import com.quanolix.android.SmartScrollView;

/**
 * Handles dragging of time line activity buttons to resequence them while editing.
 */
public class TimeLineRowTouchListener implements View.OnTouchListener {
    /**
     * Tags may carry this prefix, as in "activity_3", or be the bare number; both parse to 3.
     */
    private static final String TAG_PREFIX_FOR_ACTIVITY_BUTTON = "activity_";

    float firstX = 0;
    float firstY = 0;
    float rectX = 0;
    float rectY = 0;
    float lastX = 0;
    float lastY = 0;
    /**
     * Raw screen Y of the press; every later offset is measured from it.
     */
    float lastDownY;
    float originalYPosition;
    int _oldIndex;
    Button draggingLaneView;
    Handler _resequenceHandler;
    Runnable _pendingResequence;

    TimeLinePoint delegate;

    public TimeLineRowTouchListener(TimeLinePoint delegate) {
        this.delegate = delegate;
        this.reset();

    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (this.delegate.isEditing == false) {

            // Returning false leaves the button's own click handling in place.
            return false;
        }
        // The view's context must be a SessionActivity, or the cast throws.
        final SessionActivity sessionActivity = (SessionActivity) view.getContext();
        SmartScrollView smartScroll = (SmartScrollView) sessionActivity.findViewById(sessionActivity.currentView.scrollViewResourceId);
        // Keeps the scroll view from taking over the gesture, so a vertical drag moves the button
        // rather than scrolling.
        smartScroll.requestDisallowInterceptTouchEvent(true);
        int action = event.getAction();

        float x = event.getRawX();
        float y = event.getRawY();
        float deltaY = y - lastDownY;


        System.out.println(String.format("event xy: %f, %f", x, y));

        switch (action) {
            case MotionEvent.ACTION_DOWN: {

                // Applies the previous drag's reorder before this drag reads its index, so two
                // quick drags are not both resolved against the old order.
                if (this._pendingResequence != null) {
                    this._resequenceHandler.removeCallbacks(this._pendingResequence);
                    this._pendingResequence.run();
                }
                this.lastDownY = y;
                firstY = y;
                originalYPosition = view.getY();
                this.draggingLaneView = (Button) view;
                String indexString = this.draggingLaneView.getTag().toString();
                indexString = indexString.replace(TAG_PREFIX_FOR_ACTIVITY_BUTTON, "");
                _oldIndex = Integer.parseInt(indexString);

                this.delegate._newDragIndex = Integer.parseInt(indexString);
                this.delegate._lastDragPosition = y;
                this.delegate.prepareLaneViewPositions();

                break;
            }
            case MotionEvent.ACTION_UP:

                System.out.println("DRAG up");

                float newY = Math.max(0, originalYPosition + (int) (y - lastDownY));

                int viewHeight = view.getHeight();
                float newPosition = newY + viewHeight / 2;

                Handler h = new Handler();

                // resequence the positions after a short delay.
                final TimeLinePoint dataSourceFinal = delegate;
                // Captured at release so the delayed run uses this drag's indexes.
                final int oldIndexFinal = this._oldIndex;
                final int newDragIndex = dataSourceFinal._newDragIndex;
                final TimeLineRowTouchListener thisFinal = this;
                // Runs 500 ms later on the handler of the current thread. Another drag that starts
                // inside this window runs it first.
                thisFinal._pendingResequence = new Runnable() {
                    @Override
                    public void run() {

                        thisFinal._pendingResequence = null;
                        // reindex here
                        System.out.println(String.format("DRAG up resequence from %d to %d", oldIndexFinal, newDragIndex));
                        dataSourceFinal.resequenceActivityFromIndexToIndex(oldIndexFinal, newDragIndex);
                        thisFinal.draggingLaneView = null;
                        dataSourceFinal.resetLaneViewPositions();
                        thisFinal.reset();

                    }
                };
                thisFinal._resequenceHandler = h;
                h.postDelayed(thisFinal._pendingResequence, 500);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                System.out.println("DRAG cancel");
                this.delegate.resetLaneViewPositions();

                this.delegate.buildTimeLineView();

                this.draggingLaneView = null;
                this.reset();
                break;
            case MotionEvent.ACTION_MOVE:

                // The offset is cut to whole pixels and the result clamped at 0: with the button
                // at 100 and the press at 400, a finger at 349.6 gives 100 + (int)(-50.4) = 50.
                float newYPosition = Math.max(0, originalYPosition + (int) (y - lastDownY));
                view.setTranslationX(0);
                // Translation is measured from the layout top, so this puts the button's top at
                // newYPosition.
                view.setTranslationY(newYPosition - view.getTop());

                this.delegate.displayPositionIndicator(newYPosition, this.draggingLaneView);
                this.delegate._lastDragPosition = newYPosition;

        }

        return false;
    }

    /**
     * Clears only the coordinates and the dragged button; _oldIndex and any pending resequence are
     * left as they are.
     */
    private void reset() {
        this.firstX = 0;
        this.firstY = 0;
        this.rectX = 0;
        this.rectY = 0;
        this.lastX = 0;
        this.lastY = 0;
        this.lastDownY = 0;
        this.originalYPosition = 0;
        this.draggingLaneView = null;
    }
}
