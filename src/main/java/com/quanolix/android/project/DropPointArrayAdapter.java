/*
 * Backs a filterable drop-down list of strings built from raw item strings. The constructor wraps
 * each raw string in a DropPointItem, stores its display text in mOriginalValues, and runs an
 * empty filter so that mObjects, the list the adapter actually shows, becomes a copy of every
 * display string. Typing narrows mObjects through CustomFilter. getPositionFromOriginalList and
 * getDropPointItem map a shown position back to the raw list stringItems, so callers should use
 * them rather than the visible position to find the chosen item.
 */
package com.quanolix.android.project;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.quanolix.android.Value;

import java.util.ArrayList;
import java.util.List;

public class DropPointArrayAdapter extends ArrayAdapter<String> implements Filterable {
    /**
     * Unfiltered display strings; the filter reads only a copy of this list taken under mLock.
     */
    public List<String> mOriginalValues;
    /**
     * Currently shown strings, replaced wholesale by each published filter result; getCount and
     * getItem read only this list.
     */
    public List<String> mObjects;
    /**
     * The raw strings exactly as passed to the constructor (the caller's list itself, not a copy),
     * used to turn a shown item back into its original index.
     */
    public List<String> stringItems;
    private final Object mLock = new Object();
    private Filter mFilter;
    private Value mValue;
    /**
     * One wrapper per raw string, in input order.
     */
    public List<DropPointItem> dropPointItems;
    private boolean isCodeBased;

    /**
     * Passes no objects to the superclass, because items live in the adapter's own lists and
     * getCount and getItem are overridden.
     */
    public DropPointArrayAdapter(Context context, int textViewResourceId, Value value, ArrayList<String> items, boolean isCodeBased) {
        super(context, textViewResourceId);

        mOriginalValues = new ArrayList<String>();
        mObjects = new ArrayList<String>();

        mValue = value;
        this.isCodeBased = isCodeBased;

        dropPointItems = new ArrayList<DropPointItem>();
        for (String item : items) {
            DropPointItem it = new DropPointItem(item, isCodeBased);
            dropPointItems.add(it);
        }

        addListItems(dropPointItems);
        this.stringItems = items;

        // Filter.filter runs on a worker thread and publishes later, so getCount returns zero
        // until this first pass completes.
        getFilter().filter("");
        notifyDataSetChanged();
    }

    @Override
    public void add(String string) {
        // Added strings go only to the unfiltered list, so they appear after the next filter pass.
        mOriginalValues.add(string);
        notifyDataSetChanged();
    }

    public void addListItems(List<DropPointItem> items) {
        for (DropPointItem obj : items) {
            mOriginalValues.add(obj.getDisplayString());
        }
        notifyDataSetChanged();
    }

    public int getCount() {
        return mObjects.size();
    }

    public String getItem(int position) {
        return mObjects.get(position);
    }

    /**
     * Returns an index into stringItems, or -1 when nothing matches. For code-based items the
     * shown text is matched against each wrapper's display string and that wrapper's raw value is
     * looked up; for example, a raw "A1; Depot" shows as "Depot" and maps back to the index of
     * "A1; Depot".
     */
    public int getPositionFromOriginalList(int position) {

        String item = mObjects.get(position);
        if(isCodeBased){
            for(DropPointItem it : dropPointItems){
                if(it.getDisplayString() == item){
                    return stringItems.indexOf(it.getValue());
                }
            }
        }

        // When no wrapper matched, or the items are plain, the shown string is looked up directly,
        // since a non-code-based item displays its value unchanged.
        DropPointItem it = new DropPointItem(item, isCodeBased);
        int index = stringItems.indexOf(it.getDisplayString());

        return index;
    }

    public DropPointItem getDropPointItem(int position){
        int originalPos = getPositionFromOriginalList(position);
        // Builds a fresh wrapper from the raw string instead of returning the one held in
        // dropPointItems.
        DropPointItem newItem = new DropPointItem(stringItems.get(originalPos), isCodeBased);
        return newItem;
    }

    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new CustomFilter();
        }
        return mFilter;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    private class CustomFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (mOriginalValues == null) {
                synchronized (mLock) {
                    mOriginalValues = new ArrayList<String>(mObjects);
                }
            }
            // A null or empty constraint returns every unfiltered string.
            if (constraint == null || constraint.length() == 0) {
                ArrayList<String> list;
                synchronized (mLock) {
                    list = new ArrayList<String>(mOriginalValues);
                }
                filterResults.values = list;
                filterResults.count = list.size();
            } else {
                String filterString = constraint.toString().toLowerCase();

                ArrayList<String> values;
                synchronized (mLock) {
                    values = new ArrayList<String>(mOriginalValues);
                }

                final int count = values.size();
                final ArrayList<String> newValues = new ArrayList<String>();

                for (int i = 0; i < count; i++) {
                    String value = values.get(i);
                    String valueText = value.toString().toLowerCase();

                    if (valueText.contains(filterString)) {
                        newValues.add(value);
                    }
                }

                filterResults.values = newValues;
                filterResults.count = newValues.size();
            }

            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; when there are no matches the adapter is marked invalidated
            // rather than merely changed.
            mObjects = (List<String>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
