/*
 * Lets a row react when dragging starts and when it ends.
 */
package com.garlaria.client.Grid;

public interface GridPointItemTouchHelperViewHolder {

    void onItemSelected();
    void onItemClear();

}
