/*
 * Button for one time line lane that shows the lane's index shifted by a display offset and is
 * tagged with the index text. It takes one background colour when the data source's current value
 * matches that index and another otherwise, and passes taps on to the data source.
 */
package com.garlaria.client.TimeLine;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatButton;
import android.view.Gravity;
import android.view.View;

public class TimeLineLaneView extends AppCompatButton {
    public int tag;
    public String rowTag;
    public TimeLineLane lane;
    public TimeLinePoint dataSource;


    public TimeLineLaneView(Context context, final TimeLinePoint dataSource, final TimeLineLane lane, int height, String rowTag, int displayOffset) {
        super(context);
        this.dataSource = dataSource;
        this.lane = lane;
        this.rowTag = rowTag;
        this.tag = Integer.valueOf(lane.indexString);
        // indexString must hold an integer; "2" with displayOffset 1 shows "3".
        int displayNumber = Integer.parseInt(lane.indexString) + displayOffset;
        this.setTag(lane.indexString);
        this.setText(String.valueOf(displayNumber));
        this.setGravity(Gravity.LEFT);
        // Compared as text, so a value of 2 matches "2" but not "02".
        if(this.dataSource.value.toString().equals(lane.indexString)) {
            this.setBackgroundColor(Color.parseColor("#7575A9E0"));
        }

        else{
            this.setBackgroundColor(Color.parseColor("#7586e075"));
        }
        this.setHeight(height);

        this.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {


                TimeLineLaneView.this.dataSource.onTapInItem(v);

            }
        });

    }
}
