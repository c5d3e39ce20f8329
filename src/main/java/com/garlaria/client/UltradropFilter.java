/*
 * Holds filter criteria that pair a column name with a project point whose value is the filter
 * text. load resolves that value and the column's position in columnNames, while the value getters
 * re-read the point from the project on each call.
 */
package com.garlaria.client;

import com.quanolix.android.project.Point;
import com.quanolix.android.project.Project;

public class UltradropFilter {

    public Project project;
    public String column;
    public String pointName;
    public int condition = 0;
    public int columnIndex;

    public String pointValue;
    public Point point;
    public String[] columnNames;

    public boolean isFilterAllEnabled = false;

    public UltradropFilter(String column, int condition, String pointName, String[] columnNames, Project project, boolean isFilterAllEnabled) {
        this.column = column;
        this.condition = condition;
        this.pointName = pointName;
        this.columnNames = columnNames;
        this.project = project;
        this.isFilterAllEnabled = isFilterAllEnabled;
    }

    public void load()
    {
        // With either name missing, pointValue and columnIndex keep whatever values they already
        // had.
        if (pointName==null || column ==null) return;
        Point point = project.findPoint(pointName);

        if(point != null && point.value != null) {

            pointValue = point.value.toString();

            // Case-insensitive conditions compare against a lower-cased value
            if (condition == 2 || condition == 1)
            {
                pointValue = pointValue.toLowerCase();
            }

            // The column search is skipped only when the value is empty and filter-all is on.
            if (!(pointValue.length()<=0 && isFilterAllEnabled)) {

                for (int i = 0; i < columnNames.length; i++) {
                    // The first case-insensitive match wins; with no match columnIndex keeps its
                    // prior value, 0 on a fresh object.
                    if (columnNames[i].equalsIgnoreCase(column)) {

                        columnIndex = i;
                        break;
                    }
                }
            }

            if (columnIndex < 0) pointValue = null;
        }
    }

    public boolean isPointValueEmpty() {
        // Reads the live point value, not the lower-cased pointValue cached by load.
        String value = getPointValue();
        return value == null || value.length() == 0;
    }

    public String getPointValue()
    {
        point = project.findPoint(pointName);
        if (point != null && point.value != null) {
            return point.value.toString();
        }
        return null;
    }

    public boolean isFilterConditionAvailable()
    {
        // Both names must be non-null and at least one non-empty, so pointName "" with column
        // "Name" counts as available.
        return (pointName != null && column != null && (pointName.length() > 0 || column.length() > 0));
    }

}
