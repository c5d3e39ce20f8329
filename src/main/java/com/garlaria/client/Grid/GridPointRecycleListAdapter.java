/*
 * Binds string rows to horizontal rows of text cells whose widths follow the heading columns, with
 * a trailing icon per row. In edit mode, touching that icon starts a drag through the gesture
 * listener and records the start position. ItemTouchHelper then swaps rows step by step, and when
 * the drag ends the listener receives the start and final positions. Outside edit mode, tapping a
 * row reports its position instead. updateTableData and updateCellWidths replace state and rebind
 * every row.
 */
package com.garlaria.client.Grid;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garlaria.client.CustomFont;
import com.garlaria.client.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GridPointRecycleListAdapter
        extends RecyclerView.Adapter<GridPointRecycleListItem>
        implements GridPointItemTouchHelperAdapter {

    private static final String[] STRINGS = {"One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten"};

    private List<String[]> rows = new ArrayList<>();
    private final GridPointGestureListener dragStartListener;
    private boolean isEditing;
    /**
     * This is set when the drag handle is pressed and read when the drag ends, so it holds the
     * start of the most recent drag.
     */
    private int dragStartPosition;
    private int defaultWidth;
    private int numOfColumns;
    private Context context;
    private boolean hideVerticalLines;
    private ArrayList<TextViewWithSeparator> headingColumns;
    private CustomFont font;

    public GridPointRecycleListAdapter(GridPointGestureListener dragStartListener,
                                       Context context,
                                       ArrayList<String[]> rows,
                                       ArrayList<TextViewWithSeparator> headingColumns,
                                       int defaultWidth,
                                       CustomFont font,
                                       boolean hideVerticalLines) {

        this.dragStartListener = dragStartListener;
        this.rows = rows;
        // The column count is fixed here. Every row array must have at least this many entries, or
        // binding throws ArrayIndexOutOfBoundsException.
        this.numOfColumns = headingColumns.size();
        this.context = context;
        this.headingColumns = headingColumns;
        this.defaultWidth = defaultWidth;
        this.font = font;
        this.hideVerticalLines = hideVerticalLines;

    }

    @Override
    public GridPointRecycleListItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_point_recycler_view_item, parent, false);
        return new GridPointRecycleListItem(view);
    }

    @Override
    public void onBindViewHolder(final GridPointRecycleListItem holder, final int position) {

        // Remove previous views
        holder.rowLayout.removeAllViews();

        // If there are no headings, or any heading has not been laid out yet (width 0 or less),
        // every cell falls back to defaultWidth.
        boolean hasIncompleteHeaderInformation = true;

        // Checking all headings first means a row never mixes measured and default widths.
        if (headingColumns.size() > 0) {
            hasIncompleteHeaderInformation = false;
            for (TextViewWithSeparator v : headingColumns) {
                if (v.getWidth() <= 0) {
                    hasIncompleteHeaderInformation = true;
                    break;
                }
            }
        }

        String[] rowData = rows.get(position);

        // Set up the text view for each column
        for (int i = 0; i < numOfColumns; i ++) {

            // Cells are rebuilt from scratch on every bind because the views were cleared above,
            // so recycled holders never keep stale cells.
            String dataString = rowData[i];

            // The last column gets no right border, since the row icon follows it.
            boolean isLastColumn = i == (numOfColumns-1);
            boolean showRightBorder = !hideVerticalLines && !isLastColumn;
            TextViewWithSeparator tv = new TextViewWithSeparator(context, showRightBorder, Color.parseColor("#D9D9D9"));
            tv.setPadding(6, 18, 6, 18);

            tv.setTextSize(font.size);
            tv.setTextColor(font.color);
            tv.setGravity(font.gravity);
            tv.setTypeface(font.typeface);

            tv.setText(dataString);

            // Matching each cell to its heading's measured width keeps columns aligned under the
            // header as headings are resized.
            if (hasIncompleteHeaderInformation) {
                tv.setWidth(defaultWidth);
            }
            else {
                TextViewWithSeparator headingTextView = headingColumns.get(i);
                tv.setWidth(headingTextView.getWidth());
                float whereness = headingTextView.getX() - (headingTextView.getWidth() * i);
                System.out.println(String.format("WHERENESS: %f", whereness));
            }

            holder.rowLayout.addView(tv);

        }

        // Show the drag and drop control image if editing
        ImageView chevronImageView = new ImageView(context);
        // The icon doubles as a mode indicator: bars show a drag handle while editing, and the
        // chevron is shown otherwise.
        if (isEditing) {
            chevronImageView.setImageResource(R.drawable.fa_bars);
        }
        else {
            chevronImageView.setImageResource(R.drawable.fa_chevron_right);
        }

        chevronImageView.setPadding(6, 4, 6, 4);

        // The icon size is given in raw pixels, 40 wide and 76 tall, not in density-independent
        // units.
        LinearLayout.LayoutParams chevronLayout = new LinearLayout.LayoutParams(40, 76);
        holder.rowLayout.addView(chevronImageView, chevronLayout);

        holder.rowLayout.setOnClickListener(null);
        // The click listener was cleared just above, so an edit-mode row has only the handle
        // listener and no stale row click.
        if (isEditing)
            chevronImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) ==
                            MotionEvent.ACTION_DOWN) {

                        System.out.println("RecycleViewDebug: startDrag");
                        // Drags start only from ACTION_DOWN on the handle, because long-press
                        // dragging is turned off in the callback.
                        dragStartListener.onStartDrag(holder);
                        // The current position is kept so it can be paired with the final position
                        // once the drag ends.
                        dragStartPosition = holder.getAdapterPosition();

                    }
                    // Returning false leaves the event unconsumed after the drag has been
                    // requested.
                    return false;
                }
            });
        else
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentPosition = holder.getAdapterPosition();
                    // A holder being removed or rebound has no adapter position, and such taps are
                    // dropped.
                    if (currentPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    System.out.println("RecycleViewDebug: onClick: " + currentPosition);
                    dragStartListener.onClick(currentPosition);
                }
            });
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // ItemTouchHelper reports each step between neighbours, so a drag from 2 to 4 arrives as
        // swaps 2↔3 and then 3↔4, leaving the item at 4.
        Collections.swap(rows, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public boolean onItemMoveToPosition(int position) {
        // Only this call tells the listener about the drag as a whole. Example: dragStartPosition
        // 2 with final position 4 reports onItemMove(2, 4).
        dragStartListener.onItemMove(dragStartPosition, position);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        notifyItemRemoved(position);
    }

    public void updateTableData(ArrayList<String[]> rows, boolean isEditing) {
        // The list is stored as passed, not copied, and later swaps reorder the caller's list.
        this.rows = rows;
        this.isEditing = isEditing;
        notifyDataSetChanged();
    }

    public void updateCellWidths(ArrayList<TextViewWithSeparator> headingColumns) {
        this.headingColumns = headingColumns;

        int index = 0;
        for (TextViewWithSeparator v : this.headingColumns) {
            System.out.println(String.format("Heading %d w: %d, x: %f", index, v.getWidth(), v.getX()));
            index ++;
        }

        // A full rebind is needed because every cell width in every row derives from the headings.
        notifyDataSetChanged();
    }

}
