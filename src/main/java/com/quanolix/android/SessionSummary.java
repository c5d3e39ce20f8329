/*
 * Holds one saved session row as a sortable summary: loadFromCursor reads fixed cursor positions
 * into id, guid, flags, status, parentGuid, created and saved, then fills values with one display
 * string per requested column. Date and time columns are formatted from saved, and every other
 * column is cut out of the row's data text between delimiters. Keys in values are lowercased, and
 * getValueForColumn lowercases its argument the same way, so lookups ignore case. Natural ordering
 * and FieldSorter both order by saved unless FieldSorter is given another field, in which case the
 * column strings are compared.
 */
package com.quanolix.android;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class SessionSummary implements Comparable<Object>
{
	/**
	 * Marker column names: these are formatted from the saved date instead of being read from the
	 * data text.
	 */
	public static final String COLUMN_DATE = "_DATE";
	public static final String COLUMN_TIME = "_TIME";
	
	/**
	 * Column display strings keyed by the lowercased column name, filled by loadFromCursor.
	 */
	HashMap<String, String> values = new HashMap<String, String>();
	String guid;
	long id = 0;
	int flags = 0;
	int status = 0;
	String parentGuid = null;
	
	/**
	 * Sortable summary of a session. The object <code>obj</code> is expected to be a <code>SessionSummary</code>
	 * which is compared on the date the session was saved.
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public int compareTo(Object obj)
	{	
		// Orders by saved date only; an argument that is not a SessionSummary throws
		// ClassCastException.
		return saved.compareTo(((SessionSummary)obj).saved);
	}
	
	/**
	 * Comparator for sorting, accepts a field name and ascending flag
	 */
	public static class FieldSorter implements Comparator<SessionSummary>
	{
		private String field;
	    private boolean ascending;
	    
		public FieldSorter(String field, boolean ascending) { 
	    	this.field = field;
	    	this.ascending = ascending;
	    }
		
	    @Override
		public int compare(SessionSummary lhs, SessionSummary rhs) {
	    	String leftValue = "";
	    	String rightValue = "";
	    	
	    	// Date and time columns both sort on the full saved timestamp.
	    	if (field == COLUMN_DATE || field == COLUMN_TIME)
	    	{
	    		return ascending ? lhs.saved.compareTo(rhs.saved) : rhs.saved.compareTo(lhs.saved);
	    	}
	    	
	    	// Keys in values were lowercased on load, so field must be passed in lower case to
	    	// match; a missing value becomes "" and sorts first when ascending.
	    	if (lhs != null && lhs.values.containsKey(field))
	    	{
	    		leftValue = lhs.values.get(field);
	    	}
	    	if (rhs != null && rhs.values.containsKey(field))
	    	{
	    		rightValue = rhs.values.get(field);
	    	}
	        // Case-insensitive, so "apple" and "Apple" compare equal.
	        if(ascending)
	            return leftValue.compareToIgnoreCase(rightValue);
	        else
	        	return rightValue.compareToIgnoreCase(leftValue);
	    }
	}
	
	Date created;
	Date saved;

	/**
	 * @category property
	 */
	String[] columns;

	/**
	 * Create Summary info for a Session.
	 * 
	 * @param columns Array of column names
	 */
	public SessionSummary(String[] columns)
	{
		// Both dates start as now and stay so until loadFromCursor replaces them.
		this.columns = columns;
		this.created = new Date();
		this.saved = new Date();
	}
	
	/**
	 * Load a session summary from a database cursor. The cursor must originate from the session table with the 
	 * following column order enforced.
	 * 
	 * -              0	_id	INTEGER PRIMARY KEY AUTOINCREMENT,
	 * -              1	guid TEXT,
	 * -              2	project TEXT,
	 * -              3	created DATETIME,
	 * -              4	modified DATETIME,
	 * -              5	data TEXT,
	 * -              6	flags INTEGER,
	 * -              7	status INTEGER default "0",
	 * -              8	parent_guid TEXT
	 * 
	 * @param cursor Reference to the cursors dataset but not projection
	 */
	public void loadFromCursor(Cursor cursor)
	{
		this.loadFromCursor(cursor, false);
	}

	/**
	 * Load a session summary from a database cursor. The cursor must originate from the session table with the 
	 * following column order enforced.
	 * <br/><br/>
	 * <pre>
	 * -              0	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	 * -              1	guid TEXT,
	 * -              2	project TEXT,
	 * -              3	created DATETIME,
	 * -              4	modified DATETIME,
	 * -              5	data TEXT,
	 * -              6	flags INTEGER,
	 * -              7	status INTEGER DEFAULT "0",
	 * -              8	parent_guid TEXT
	 * </pre>
	 * 
	 * @param cursor Reference to the cursors dataset but not projection
	 * @param useCurrTime Should use the current time
	 */
	public void loadFromCursor(Cursor cursor, Boolean useCurrTime)
	{
		// Positions follow the column order listed above; a cursor with another order fills the
		// wrong fields.
		flags = cursor.getInt(6);	// 6 flags
		id = cursor.getLong(0);		// 0 _id
		guid = cursor.getString(1);	// 1 guid
		status = cursor.getInt(7);	// 7 status
		parentGuid = cursor.isNull(8) ? null : cursor.getString(8);
        
		try {
			// A null created column keeps the constructor's now; an unparsable one is also
			// replaced by now.
			if (!cursor.isNull(3))
				created = Database.timeFormat.parse(cursor.getString(3)); // 3 created
		} catch (ParseException e) {
			created = new Date();
		}
		Date epochStart = new GregorianCalendar(1900, 1, 1).getTime();
		if (useCurrTime) {
            saved = new Date();
        } else {
            try {
                saved = Database.timeFormat.parse(cursor.getString(4)); // 4 modified
                // A modified time earlier than the cutoff date falls back to the created column.
                if (saved.compareTo(epochStart) < 0)
                    saved = Database.timeFormat.parse(cursor.getString(3)); // 3 created
            } catch (ParseException e) {
                // Unparsable text falls back to the current time.
                saved = new Date();
            }
        }
		String xmlData = null;

		// Every requested column ends up with a value, "-" when nothing is found, so
		// getValueForColumn never returns an empty string for a loaded column.
		for (int i=0;i < columns.length;i++)
		{
			String column = columns[i];
			String val = "-";
			
			if (column == SessionSummary.COLUMN_DATE) {
				Date date = saved;
				SimpleDateFormat dateFormat = SessionListActivity.dateFormat;
				
				val = dateFormat.format(date);
			}
			else if (column == SessionSummary.COLUMN_TIME) {
				val = SessionListActivity.timeFormat.format(saved);
			}
			else {
				// Decode the string values
				if (xmlData == null)
				{
					// Lazy load the xml data
					xmlData = cursor.getString(5); // 5 data
				}
				// For column "Name", data containing <(<Name>>=<<Bob>)> gives "Bob": the search
				// starts after the opening pattern and stops at the next ">)>".
				String findPattern = "<(<" + column + ">>=<<";
				int pos = xmlData.indexOf(findPattern);
				if (pos >= 0)
				{
					pos += findPattern.length();
					int end = xmlData.indexOf(">)>", pos);
					if (end >= pos)
					{
						val = xmlData.substring(pos, end);
					}
				}
				// An empty value between the delimiters is shown as "-" like a missing one.
				if (val.length() == 0)
				{
					val = "-";
				}
			}
			values.put(LowercaseStringCache.LowercaseOf(column), val);
		}
	}

	/**
	 * Get the value for a given session column.
	 * 
	 * @param column Name of the column
	 * @return Value
	 */
	public String getValueForColumn(String column) {
		String key = LowercaseStringCache.LowercaseOf(column);
		// Unknown columns, or any column before loading, give "-".
		String val = "-";
		
		if (values.containsKey(key)) {
			val = values.get(key);
		}
		
		return val;
	}
	
	/**
	 * Get the session GUID
	 * 
	 * @return
	 */
	public String getGUID() {
		return guid;
	}
	
	/**
	 * Get the status for this session. Will be in transition for a session
	 * 
	 * @return
	 */
	public int getStatus() {
		return status;
	}
	
	public String getParentGuid() {
 		return parentGuid;
 	}
	
	/**
	 * Get the user visible date for when the session occured
	 * @return User visible date
	 */
	public String getSavedDateString() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		return sdf.format(saved);
	}

	/**
	 * Get the timestamp for when the session occured.
	 * @return Seconds since epoch
	 */
	public long getSavedTimestamp() {
		// Milliseconds truncated to whole seconds, e.g. 1500 ms gives 1.
		return saved.getTime() / 1000L;
	}

	/**
	 * Get the user visible date for when the session occured
	 * @return User visible date
	 */
	public String getCreatedDateString() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		return sdf.format(created);
	}

	/**
	 * Get the timestamp for when the session occured.
	 * @return Seconds since epoch
	 */
	public long getCreatedTimestamp() {
		return created.getTime() / 1000L;
	}
}
