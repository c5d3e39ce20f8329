/*
 * Connects ItemTouchHelper events to the list adapter and to the row holders. Each drag step is
 * forwarded as a move between adjacent positions, and the end of an interaction reports the
 * holder's final position. Selection and clearing are relayed to any holder that implements the
 * selected/cleared interface. This lets rows restyle themselves while being dragged.
 */
package com.garlaria.client.Grid;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Drags start from the edit handle, not by long press; swiping by gesture is turned off.
 */
public class GridPointItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final GridPointItemTouchHelperAdapter mAdapter;

    /**
     * Animation alpha start value
     */
    public static final float ALPHA_FULL = 1.0f;

    public GridPointItemTouchHelperCallback(GridPointItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {

        // Grid layouts can drag in all four directions with no swipe. Other layouts drag
        // vertically only and carry start/end swipe flags.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        } else {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Moves across different view types are refused, so a row never swaps with an item of
        // another kind.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // Notify the adapter of the move
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the move was applied, so it keeps tracking the
        // dragged holder at its new position.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Notify the adapter of the dismissal
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c,
                            RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder,
                            float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = ALPHA_FULL - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            // Alpha falls linearly with swipe distance: dX of 150 on a 300-wide item gives 1 - 0.5
            // = 0.5.
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);

        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // We only want the active item
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            // Only holders implementing the interface are notified; others just get the default
            // selection handling below.
            if (viewHolder instanceof GridPointItemTouchHelperViewHolder) {
                GridPointItemTouchHelperViewHolder itemViewHolder = (GridPointItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // clearView runs when the drag ends, so this position is the drop position. The adapter
        // pairs it with the position it recorded at drag start.
        mAdapter.onItemMoveToPosition(viewHolder.getAdapterPosition());
        // Alpha is restored because a swipe may have faded the view and recycled holders would
        // otherwise keep that transparency.
        viewHolder.itemView.setAlpha(ALPHA_FULL);

        if (viewHolder instanceof GridPointItemTouchHelperViewHolder) {
            // Tell the view holder it's time to restore the idle state
            GridPointItemTouchHelperViewHolder itemViewHolder = (GridPointItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }
}
