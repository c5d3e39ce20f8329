/*
 * Lets the user resize one heading column by dragging across it. Each gesture starts on
 * ACTION_DOWN, which records the touch point and the column's current width from the delegate.
 * Each ACTION_MOVE recomputes the width from the total horizontal travel since that down point and
 * pushes it to the delegate while the column is highlighted. ACTION_UP, ACTION_CANCEL and
 * ACTION_OUTSIDE all clear the highlight and ask the delegate to apply the heading widths to the
 * table cells. Width changes therefore reach the header at every step but reach the rows only once
 * the gesture ends.
 */
package com.garlaria.client.Grid;

import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class GridPointHeadingColumnGestureListener implements View.OnTouchListener {

    public enum DragDirection {
        Left,
        Right
    }

    GridPoint delegate;
    int columnIndex;
    float scale;
    boolean isFingerDown = false;
    boolean changedWidth = false;
    boolean didTap = false;
    boolean wasDoubleTap = false;
    float firstX;
    float firstY;
    int downCount = 0;
    long lastDownTime = 0;
    float lastDownX;
    float lastDownY;
    int initialWidth;
    int lastTapColumn = 0;
    int tapCount = 0;
    boolean cancelTap = false;
    boolean isDown = false;
    float lastXPosition;
    float lastScreenXPosition;

    static final long DOUBLE_TAP_DURATION = 500;
    static final long TAP_DURATION = 250;
    static final float TAP_DISTANCE_THRESHOLD_SQUARED = 15.0f * 15.0f;

    int userWidth;

    final Handler handler = new Handler();

    /**
     * The scale multiplies the 40-unit minimum width used when shrinking. A listener is bound to a
     * single column index for its whole life.
     */
    public GridPointHeadingColumnGestureListener(GridPoint delegate, int columnIndex, float scale) {

        super();
        this.delegate = delegate;
        this.columnIndex = columnIndex;
        this.scale = scale;
        reset();

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Get the action that was done on this touch event
        int action = event.getAction();

        // Store the x and y positions of the touch sent by the phone
        // to this variable
        float xPosition  = event.getX();
        float yPosition = event.getY();
        long currentTime = event.getEventTime();
        float oldX = lastDownX;
        float oldY = lastDownY;

        // This adds the view's own x in its parent to the touch x, so drag direction is judged in
        // parent coordinates rather than inside a view whose width keeps changing.
        float screenXPosition = v.getX() + xPosition;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                changedWidth = false;
                isFingerDown = true;
                downCount += 1;
                lastDownX = xPosition;
                lastDownY = yPosition;
                lastDownTime = currentTime;
                cancelTap = false;

                firstX = xPosition;
                firstY = yPosition;
                // Moves are measured against this width captured at touch-down, not against the
                // last applied width, so rounding does not build up across events.
                initialWidth = delegate.getHeadingColumnWidth(columnIndex);
                lastScreenXPosition = screenXPosition;

                break;
            }
            // Lifting the finger is the only normal point where row cells pick up the new header
            // widths.
            case MotionEvent.ACTION_UP: {
                // Clear the colors
                v.setBackgroundColor(Color.TRANSPARENT);
                // Update the table data
                delegate.updateTableCellWidths();
                break;
            }
            case MotionEvent.ACTION_MOVE: {

                DragDirection direction = DragDirection.Right;
                // Moves of 10 units or less from the last applied x are ignored as jitter, so
                // nothing changes until the finger clearly travels.
                boolean isDragging = Math.abs(xPosition - lastXPosition) > 10.0;

                if (isDragging) {

                    if (screenXPosition < lastScreenXPosition) {
                        direction = DragDirection.Left;
                        System.out.println(String.format("Drag left was %f is now %f", lastScreenXPosition, screenXPosition));
                    }
                    else {
                        System.out.println(String.format("Drag right was %f is now %f", lastScreenXPosition, screenXPosition));
                    }

                    // Update the width of the columns while moving the finger!
                    int widthIncrement = (int) (xPosition - lastDownX);
                    // Example: initialWidth 120, down at x 50, finger now at x 80, so the
                    // increment is 30 and newWidth is 150. Negative totals are clamped to 0.
                    int newWidth = initialWidth + widthIncrement;
                    newWidth = Math.max(0, newWidth);

                    // Shrinking stops once the width would reach 40 * scale, while growing is
                    // always allowed. Example: with scale 2, a 100-wide column dragged 30 left
                    // gives 70, which is not above 80, so nothing is applied and the last
                    // positions stay unchanged.
                    boolean canMoveLeft = newWidth > (int) (40.0f * scale) || direction == DragDirection.Right;

                    if (canMoveLeft) {
                        // Highlight the column while dragging
                        v.setBackgroundColor(Color.LTGRAY);

                        // Update the heading column width
                        delegate.updateHeaderColumnWidths(columnIndex, newWidth, direction);

                        // Record the new screen position
                        lastScreenXPosition = screenXPosition;
                        // Updating only after an applied change means a blocked shrink keeps
                        // comparing against the last accepted position.
                        lastXPosition = xPosition;
                    }

                }

                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                // Clear the colors
                v.setBackgroundColor(Color.TRANSPARENT);
                // Update the table data
                delegate.updateTableCellWidths();
                break;
            }
            case MotionEvent.ACTION_OUTSIDE: {
                // Clear the colors
                v.setBackgroundColor(Color.TRANSPARENT);
                // Update the table data
                delegate.updateTableCellWidths();
                break;
            }
        }

        // Returning true for every event, including ACTION_DOWN, is what keeps the view receiving
        // the MOVE and UP events of the gesture.
        return true;
    }

    private void reset() {
        isFingerDown = false;
        didTap = false;
        wasDoubleTap = false;
        lastTapColumn = 0;
        lastDownTime = 0;
        lastDownX = 0;
        lastDownY = 0;
        cancelTap = false;
        tapCount = 0;
    }

}
