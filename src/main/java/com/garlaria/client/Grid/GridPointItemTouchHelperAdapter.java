package com.garlaria.client.Grid;

public interface GridPointItemTouchHelperAdapter {

    /**
     * onItemMove runs on each drag step; onItemMoveToPosition runs once when the drag ends.
     */
    boolean onItemMove(int fromPosition, int toPosition);
    boolean onItemMoveToPosition(int fromPosition);
    void onItemDismiss(int position);

}
