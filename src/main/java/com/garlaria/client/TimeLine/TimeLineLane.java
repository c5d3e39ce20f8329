/*
 * Plain data for one lane of the time line: its activity, its index, duration and offset as text,
 * its row, and an editing flag.
 */
package com.garlaria.client.TimeLine;

public class TimeLineLane {
    public TimeLineLane(String activity, String indexString, int row, String duration, String offset) {
        this.activity = activity;
        this.indexString = indexString;
        this.row = row;
        this.duration = duration;
        this.offset = offset;
        this.isEditing = this.isEditing;
    }

    public String activity;
    public String indexString;
    public int row;
    public String duration;
    public String offset;
    public boolean isEditing;
}
