/*
 * Stand-in for the Reflex Connect app, another app on the device, which cannot be had here. That app shares the
 * records of its tools through content://au.com.imdex.reflexconnect/records; this provider answers the queries the
 * ReflexConnect point makes (all records, or those whose column equals a value, in the order of a column) with the
 * columns the point reads. The records come from the JSON file that the system property reflexconnect.records names:
 * an array of objects keyed by column name, binary_data in Base64. With no file there are no records.
 */
package au.com.imdex.reflexconnect;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class RecordsProvider extends ContentProvider {
	public static final String AUTHORITY = "au.com.imdex.reflexconnect";
	private static final List<String> COLUMNS = Arrays.asList("id", "record_no", "timestamp", "record_timestamp",
			"filename", "device", "device_name", "string_data", "binary_data");

	@Override
	public boolean onCreate() {
		return true;
	}

	/** selection is null or "column=?" with the value in args[0]; order is a column name. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		List<Object[]> rows = new ArrayList<Object[]>();
		String file = System.getProperty("reflexconnect.records");
		if (file != null) {
			try {
				JSONArray records = new JSONArray(new String(Files.readAllBytes(new File(file).toPath()), "UTF-8"));
				for (int i = 0; i < records.length(); i++) {
					JSONObject record = records.getJSONObject(i);
					Object[] row = new Object[COLUMNS.size()];
					for (int column = 0; column < row.length; column++)
						row[column] = record.has(COLUMNS.get(column)) ? record.getString(COLUMNS.get(column)) : null;
					if (row[8] != null)
						row[8] = Base64.decode((String) row[8], Base64.DEFAULT);
					if (selection == null || args[0].equals(row[COLUMNS.indexOf(selection.replace("=?", "").trim())]))
						rows.add(row);
				}
			} catch (Exception e) {
				throw new IllegalArgumentException("The records in " + file + " cannot be read", e);
			}
		}
		if (order != null) {
			final int column = COLUMNS.indexOf(order.trim());
			rows.sort(Comparator.comparing((Object[] row) -> String.valueOf(row[column])));
		}
		MatrixCursor cursor = new MatrixCursor(COLUMNS.toArray(new String[0]));
		for (Object[] row : rows)
			cursor.addRow(row);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
