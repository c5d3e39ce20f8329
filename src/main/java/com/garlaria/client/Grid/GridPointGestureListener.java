/*
 * Receives drag starts on a row holder, completed moves between positions, and row taps.
 */
package com.garlaria.client.Grid;

import android.support.v7.widget.RecyclerView;

public interface GridPointGestureListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
    void onItemMove(int fromPosition, int toPosition);
    void onClick(int position);

}
