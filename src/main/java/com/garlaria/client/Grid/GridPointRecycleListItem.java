/*
 * A row holder whose whole item view is the horizontal layout that cells are added to.
 */
package com.garlaria.client.Grid;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

public class GridPointRecycleListItem extends RecyclerView.ViewHolder {

    public final LinearLayout rowLayout;

    public GridPointRecycleListItem(View view) {
        super(view);
        // The inflated item layout's root must be a LinearLayout, or this cast throws
        // ClassCastException.
        rowLayout = (LinearLayout) view;
    }

}
