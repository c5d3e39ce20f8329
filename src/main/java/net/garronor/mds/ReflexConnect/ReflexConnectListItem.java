/*
 * Holds the fields of one list entry and converts between them and a multi-line "Key:\tvalue"
 * text. One constructor fills them from a data record, and the other parses text produced by
 * GetStringForListEntry, so the two round-trip. The type label decides whether file and survey
 * names are included and which extension the output file name gets.
 */
package net.garronor.mds.ReflexConnect;

public class ReflexConnectListItem {
	
	public String device;
	public String type;
	public String timestamp;
	
	/// EZ-COM Survey Properties.
	public String surveyName;
	public String fileName;
	
	public ReflexConnectListItem(ReflexConnectDataRecord dataRecord) {
		
		this.device = dataRecord.deviceName;
		this.type = dataRecord.GetReadableDataType();
		this.timestamp = dataRecord.GetFormattedTimeStamp();
		this.fileName = dataRecord.fileName;
		// The record has no separate survey name, so the file name serves as both.
		this.surveyName = dataRecord.fileName;		
	}
	
	/**
	 * type must be present in the text, since IsEzyComm calls equals on it; file and survey names
	 * stay null for ACT III entries.
	 */
	public ReflexConnectListItem(String entryToSyntaxify) {
		
		this.device = GetValueFromListEntryString("Device", entryToSyntaxify);
		this.type = GetValueFromListEntryString("Type", entryToSyntaxify);
		this.timestamp = GetValueFromListEntryString("Timestamp", entryToSyntaxify);
		
		// Check to see if this is EZ-Comm.
		if(IsEzyComm()) {
			this.fileName = GetValueFromListEntryString("File Name", entryToSyntaxify);
			this.surveyName = GetValueFromListEntryString("Survey Name", entryToSyntaxify);
		}
	}
	
	public String GetStringForListEntry() {
		
		if(IsEzyComm())
			return "Device:" + this.device + "\nType:\t" + this.type + "\nTimestamp:\t" + this.timestamp + "\nFile Name:\t" + this.fileName + "\nSurvey Name:\t" + this.surveyName;
		else
			return "Device:" + this.device + "\nType:\t" + this.type + "\nTimestamp:\t" + this.timestamp; 
	}
	
	private String GetValueFromListEntryString(String key, String entryToSyntaxify) {
		
		String[] lines = entryToSyntaxify.split("\n");
		
		String returnString = null;
		
		for(String entry : lines) {
			
			// Keys are matched by prefix and the last matching line wins; a missing key returns
			// null. Example: "Timestamp:\t01 January 1970 10:00:00 AM" yields "01 January 1970
			// 10:00:00 AM".
			if(entry.startsWith(key)) {
				
				// Split only at the first colon so values containing colons stay whole.
				returnString = entry.split(":", 2)[1].trim();
				
			}
		}
		
		return returnString;
	}
	
	public boolean IsEzyComm() {
		
		boolean ezyComm = false;
		
		if(this.type.equals(ReflexConnectDataRecord.DATA_TYPE_EZY_COMM))
			ezyComm = true;
		
		return ezyComm;
	}
	
	public boolean IsActIII() {
		
		boolean actIII = false;
		
		if(this.type.equals(ReflexConnectDataRecord.DATA_TYPE_ACT_III))
			actIII = true;
		
		return actIII;
	}
	
	public String GetOutputFileName() {
		
		String returnString;
		
		// Example: device "R1" of type ACT III gives "R1.ACTIII"; any other type uses the survey
		// name with ".MLH".
		if(IsActIII())
		
			returnString = this.device + ".ACTIII";
		
		else
			
			returnString = this.surveyName + ".MLH";
		
		return returnString;
	}
}
