/*
 * An adapter for a filterable drop-down list of strings. Items are collected in mOriginalValues,
 * while getCount and getItem read only mObjects. mObjects is replaced only when CustomFilter
 * publishes a result, so newly added items appear only after a filter runs. Filtering keeps the
 * items whose lowercase text contains the lowercase query.
 */
package com.quanolix.android.project;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.quanolix.android.Value;

import java.util.ArrayList;
import java.util.List;

public class UltraDropArrayAdapter extends ArrayAdapter<String> implements Filterable {

	private Value mValue;
	private Filter mFilter;
	public List<String> mOriginalValues = new ArrayList<String>();
	public List<String> mObjects = new ArrayList<String>();
	private final Object mLock = new Object();

	public UltraDropArrayAdapter(Context context, int textViewResourceId, Value value) {

		super(context, textViewResourceId);

		mValue = value;
		// Runs an empty filter so that mObjects is filled from mOriginalValues; the result arrives
		// later through publishResults.
		getFilter().filter("");

		notifyDataSetChanged();
	}

	@Override
	public void add(String object) {
	    // The item goes only into mOriginalValues and does not appear in getCount or getItem until
	    // the next filter pass.
	    mOriginalValues.add(object);
	    notifyDataSetChanged();
	}

	public void addListItems(List<UltraDropPoint.Item> list) {
		for (UltraDropPoint.Item displayItem : list) {
			// Only each item's display string is kept, so filtering and display work on that text
			// alone.
			mOriginalValues.add(displayItem.getDisplayString());
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public String getItem(int position) {
	    return mObjects.get(position);
	}

	@Override
	public Filter getFilter() {
	    // Created lazily on first use, after which the same instance is reused.
	    if (mFilter == null) {
    	    mFilter = new CustomFilter();
    	}

	    return mFilter;
	}

    /**
     * Filter implementation that returns strings containing the filter text, ignoring case.
     */
    private class CustomFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults result = new FilterResults();

            // If mOriginalValues has been set to null, it is rebuilt from the currently shown list
            // before filtering.
            if (mOriginalValues == null) {
                synchronized(mLock) {
                    mOriginalValues = new ArrayList<String>(mObjects);
                }
            }

            if (constraint == null || constraint.length() == 0) {
            	ArrayList<String> list;

                synchronized(mLock) {
                    // The copy is taken under the lock so filtering works on a snapshot and not on
                    // a list that add may be changing.
                    list = new ArrayList<String>(mOriginalValues);
                }

                result.values = list;
                result.count = list.size();

            } else {
                String prefixString = constraint.toString().toLowerCase();

                ArrayList<String> values;

                synchronized(mLock) {
                    values = new ArrayList<String>(mOriginalValues);
                }

                int count = values.size();

                ArrayList<String> newValues = new ArrayList<String>();

                for (int i = 0; i < count; i++) {
                    String item = values.get(i);
                    // For the query "ab", both "Cab" and "ABC" match, but "a b" does not.
                    if (item.toString().toLowerCase().contains(prefixString)) {
                    	newValues.add(item);
                    }
                }

                result.values = newValues;
                result.count = newValues.size();
            }

            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // NOTE: this function is *always* called from the UI thread.
            mObjects = (List<String>)results.values;

            // An empty result invalidates the data set instead of reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

    }

    @Override public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
