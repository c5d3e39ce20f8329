/*
 * Wraps one stored data row read from a database cursor and turns its raw fields into display
 * values. The constructor copies the columns and then builds a list item from the finished record;
 * that item supplies the formatted entry string. The type helpers reduce the device name to either
 * the EZ-COM or the ACT III label.
 */
package net.garronor.mds.ReflexConnect;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReflexConnectDataRecord {

	public String id;
	public String recordNumber;
	public String timeStamp;
	
	public String recordTimeStamp;
	
	public String fileName;
	
	public String device;
	
	public String deviceName;
	
	// Data Type Strings
	public static String DATA_TYPE_ACT_III = "ACT III";
	public static String DATA_TYPE_EZY_COMM = "EZ-COM";

	public String stringData;
	
	public byte[] binaryData;

	private ReflexConnectListItem entryRecord;

	/**
	 * Columns are read by position 0 to 8, so the cursor must sit on a row and the query must
	 * return them in this order. The list item is built last because its constructor reads
	 * deviceName, fileName, the timestamp and the device type from this record.
	 */
	public ReflexConnectDataRecord(Cursor cursor) {
			
		this.id = cursor.getString(0);
		this.recordNumber = cursor.getString(1);
		this.timeStamp = cursor.getString(2);
		this.recordTimeStamp = cursor.getString(3);
		this.fileName = cursor.getString(4);
		this.device = cursor.getString(5);
		this.deviceName = cursor.getString(6);
		this.stringData = cursor.getString(7);
		this.binaryData = cursor.getBlob(8);
		
		this.entryRecord = new ReflexConnectListItem(this);
	}
	
	public String GetFormattedTimeStamp() {
		
		// timeStamp holds epoch milliseconds as text; a null or non-numeric value makes
		// Long.valueOf throw.
		Date date = new Date(Long.valueOf(this.timeStamp).longValue());
	
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss a");
		
		String dateString = dateFormat.format(date);
		
		
		// The "a" pattern letter adds the locale's am/pm marker, and the replacements make
		// lowercase markers uppercase.
		String retString = dateString.replace("am", "AM").replace("pm", "PM");
		
		return retString;
		
	}
	
	public String GetDataType() {
	
		/// Device type in lowercase, without dashes.
		String returnString = this.device.toLowerCase().replace("-","");
		
		return returnString;
	}
	
	/**
	 * Any device other than EZ-COM is labelled ACT III; GetDataType normalises e.g. "EZ-COM" to
	 * "ezcom" first.
	 */
	public String GetReadableDataType() {
		
		/// Get a simplified version of the data type.
		String returnString;
		
		/// Check to see if the device is an EZ-COM device.
		if(GetDataType().equals("ezcom"))
			returnString = DATA_TYPE_EZY_COMM;
		else
			returnString = DATA_TYPE_ACT_III;
		
		return returnString;
	}
	
	public String[] GetLinesOfTextFromStringData() {
		
		// split drops trailing empty strings, so a final newline adds no empty line.
		return this.stringData.split("\n");
		
	}
	
	public String GetEntryRecordString() {
		
		/// Return the formatted list entry string.
		return this.entryRecord.GetStringForListEntry();
	}
	
	public String GetEntryRecordIdentifier() {
		
		String returnString;
		
		// Each EZ-COM call yields a new random number string, so the identifier differs between
		// calls; other devices use deviceName.
		if(GetDataType().equals("ezcom"))
			returnString = String.valueOf(Math.random());
		else
			returnString = this.deviceName;
		
		return returnString;
	}
}
