/*
 * Represents one recorded session of a project: a map of keys to Values, plus identity and
 * timestamp fields, read from and written to an MFC stream. The stream constructor accepts format
 * versions 1 to 5. output always writes version 4, in the field order the reader expects for that
 * version. Three reserved keys are mirrored into fields, and their setters update the field and
 * the map together so both stay in step. The nested notification classes carry a session, and for
 * value changes also its point and value, through LocalNotifications.
 */
package com.quanolix.android;

import com.google.gson.internal.LinkedTreeMap;
import com.quanolix.android.project.IProject;
import com.quanolix.android.project.Point;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class Session {

    /**
     * Non-static, so an instance can only be created through an enclosing Session, unlike the
     * other notifications here.
     */
    public class SessionDidSaveNotification extends LocalNotifications.Notification {
        public static final String NAME = "Session.DidSave";

        protected SessionDidSaveNotification() {
            super(NAME);
        }
    }

    public static class SessionDidBeginNotification extends LocalNotifications.Notification {
        public static final String NAME = "Session.DidBegin";

        public Session session;

        public SessionDidBeginNotification(Session session) {
            super(NAME);
            this.session = session;
        }
    }

    public static class SessionDidFinishNotification extends LocalNotifications.Notification {
        public static final String NAME = "Session.DidFinish";

        public Session session;

        public SessionDidFinishNotification(Session session) {
            super(NAME);
            this.session = session;
        }
    }

    public static class SessionValueDidChangeNotification extends LocalNotifications.Notification {
        public static final String NAME = "Session.ValueDidChange";

        public Session session;
        public Point point;
        public Value value;

        public SessionValueDidChangeNotification(final Session session, final Point point, final Value value) {
            super(NAME);
            this.session = session;
            this.point = point;
            this.value = value;
        }
    }

    public static class ApplyChangesToOpenSessionNotification extends LocalNotifications.Notification {
        public static final String NAME = "Session.ApplyChangesToOpenSession";

        public String projectPath;
        public UUID sessionUuid;
        /**
         * Gson's tree map type, the form Gson produces when it parses a JSON object into an
         * untyped map.
         */
        public LinkedTreeMap<String, Object> sessionChanges;

        public ApplyChangesToOpenSessionNotification(final String projectPath, final UUID sessionUuid, final LinkedTreeMap<String, Object> sessionChanges) {
            super(NAME);
            this.projectPath = projectPath;
            this.sessionUuid = sessionUuid;
            this.sessionChanges = sessionChanges;
        }
    }

    public static final int FLAG_UNREAD = 0x00000001;
    public static final int FLAG_MARKED = 0x00000002;

    public final IProject project;
	public final UUID guid;
	public String unitID = null;
	public Calendar created = null;
	public Calendar saved = null;
	public boolean isNew = false;
    /**
     * Empty means no parent; output drops the __parent_guid__ entry in that case.
     */
    private String parentGUID = "";
    private String duplicatedFromGuid = "";
    private int sequentialId = 0;
	private boolean isOpen;
    private int status_timestamp = 0;
    /**
     * Keys are stored lowercased through LowercaseStringCache, so get and put find an entry
     * whatever the case of the key passed in.
     */
    private HashMap<String, Value> data = new HashMap<String, Value>();
    private Database.SessionStatus status = Database.SessionStatus.ACTIVE;

	
	public Session(IProject project, MFCInputStream is) throws Exception {
		this.project = project;
        if(this.project.getParentUUID() != null) {
            parentGUID = this.project.getParentUUID().toString();
        }
		// Format version; values outside 1 to 5 abort the load with an exception.
		int v = is.readInt();

		if ( v < 1 )
			throw new Exception("Invalid session version");
		if ( v > 5 )
			throw new Exception("Session version is too new");
		// Versions before 2 carry no id, and a null id read from the stream also gets a fresh
		// random one, so guid is never null.
		if ( v >= 2 ) {
			UUID id = is.readUUID();
			if ( id != null )
				this.guid = id;
			else
				this.guid = UUID.randomUUID();
		}
		else
			this.guid = UUID.randomUUID();
        if ( v == 4 ) {
            // Version 4 stores an extra int that is not used
            is.readInt();
        }
		this.unitID = ( v >= 3 ? is.readString() : "unknown" );
		this.created = is.readDate();
		this.saved = is.readDate();
		// Missing dates fall back to the load time, so both are set once the constructor returns.
		if ( this.created == null )
			this.created = Calendar.getInstance();
		if ( this.saved == null )
			this.saved = Calendar.getInstance();
		// From version 4 on, entries are typed Values; earlier versions store plain string pairs,
		// which are wrapped as string Values below.
		if ( v >= 4 ) {
	        int key_count = is.readCount();
	        String currentKey = null;
            Value currentValue = null;
            int key_read = 0;
	        while(key_count > 0) {
                try {
	        		String key = is.readString();
                    currentKey = key;
	        		Value value = is.readValue();
                    currentValue = value;
                    // Reserved keys are matched case-sensitively as written, mirrored into fields,
                    // and stored again in normalised form: GUIDs lowercased, the sequential id as
                    // an Int Value.
                    if(key.equals("__parent_guid__")) {
                        parentGUID = value.toString().toLowerCase();
                        Value parentGuidValue = Value.String(parentGUID);
                        data.put(LowercaseStringCache.LowercaseOf(key), parentGuidValue);
                    } else if(key.equals("__duplicated_from_guid__")) {
                        duplicatedFromGuid = value.toString().toLowerCase();
                        Value duplicatedFromValue = Value.String(duplicatedFromGuid);
                        data.put(LowercaseStringCache.LowercaseOf(key), duplicatedFromValue);
                    } else if(key.equals("__sequential_id__")) {
                        sequentialId = value.getInt();
                        Value sequentialIdValue = Value.Int(sequentialId);
                        data.put(LowercaseStringCache.LowercaseOf(key), sequentialIdValue);
                    } else {
                        data.put(LowercaseStringCache.LowercaseOf(key), value);
                    }
                    // Called only between entries, never after the last one.
                    if ( key_count > 1 )
                        is.seekToNextString();
                    key_count--;
                    key_read++;
                }
                catch(Exception e) {
                    // Records how far reading got before rethrowing; if readString fails,
                    // currentKey and currentValue still hold the previous entry, so they may not
                    // name the failing one.
                    String progress = String.format("Reading key #%d, key = '%s', type = %s", key_read,
                            currentKey == null ? "(null)" : currentKey,
                            currentValue != null ? currentValue.type().toString() : "(null)");
                    DebugMessenger.Log(String.format("Failed to load session.\nProgress:\n%s\n\nException:\n%s", progress, e.toString()));
                    throw e;
                }
	        }
		} else {
	        int key_count = is.readCount();
	        while(key_count > 0) {
	        	String key = is.readString();
	        	String value = is.readString();
	        	data.put(LowercaseStringCache.LowercaseOf(key), Value.String(value));
	        	key_count--;
	        }
		}
	}
	
	/**
	 * Creates a fresh, unsaved session: random guid, isNew set, created now, and saved left null.
	 */
	public Session(IProject _project, String _unitID) {
		project = _project;
		guid = UUID.randomUUID();
		isNew = true;
		unitID = _unitID;
		created = Calendar.getInstance();
        if(project.getParentUUID() != null) {
            parentGUID = project.getParentUUID().toString();
        }
	}
	
	/**
	 * The copy gets its own guid and creation time; saved stays null and isNew false. putAll runs
	 * after setParentGUID, so a __parent_guid__ entry in that.data replaces the map value, while
	 * the field keeps that.getParentGUID(). The duplicatedFromGuid and sequentialId fields keep
	 * their defaults even when their keys are copied.
	 */
	public Session(Session that) {
		project = that.project;
		guid = UUID.randomUUID();
		unitID = that.unitID;
		created = Calendar.getInstance();
        setParentGUID(that.getParentGUID());
		// TODO: Technically, should this be a deep copy?  I'm not sure where or how this is used,
		// so leaving it as a shallow copy for now.
		data.putAll(that.data);
	}
	
	/**
	 * Adds the current timezone to the data before writing, so calling output changes this
	 * session's map. The raw offset is in milliseconds and stored in seconds: UTC+2 gives 7200000
	 * / 1000 = 7200.
	 */
	public void output(MFCOutputStream os) throws Exception {
        TimeZone tz = TimeZone.getDefault();
        data.put("__timezone__",  Value.Int(tz.getRawOffset() / 1000));
        data.put("__timezone_name__", Value.String(tz.getID()));
        if(parentGUID.equals("")) {
            data.remove("__parent_guid__");
        }
		// Always version 4; the 0 written after the guid fills the extra int that the reader skips
		// for that version.
		os.writeInt(4);
		os.writeUUID(this.guid);
		os.writeInt(0);
		os.writeString(unitID);
		os.writeDate(created);
		os.writeDate(saved);
        // The count is taken after the timezone keys are added and the parent key possibly
        // removed, so it matches the entries written.
        os.writeCount(data.size());
		for(Map.Entry<String, Value> entry : data.entrySet()) {
			os.writeString(entry.getKey());
			os.writeValue(entry.getValue());
		}
	}

    public boolean isEmpty() {
        return data.size() == 0;
    }

    public void clear() {
        data.clear();
    }
    
    public Value get(String key) {
    	return data.get(LowercaseStringCache.LowercaseOf(key));
    }
    
    public void put(String key, Value value) {
    	data.put(LowercaseStringCache.LowercaseOf(key), value);
    }
    
    /**
     * Returns the map's live key view (lowercased keys), so removing through it removes entries
     * from the session.
     */
    public Set<String> getKeys() {
    	return data.keySet();
    }

    public void setStatus(Database.SessionStatus status) {
        this.status = status;
    }
    public Database.SessionStatus getStatus() {
        return status;
    }

    public void setStatus_Timestamp(int status_timestamp) {
        this.status_timestamp = status_timestamp;
    }
    public int getStatus_Timestamp() {
        return status_timestamp;
    }

    /**
     * Updates the field and the map together; an empty string is still stored in the map, but
     * output removes it.
     */
    public void setParentGUID(String parentGUID) {
        this.parentGUID = parentGUID;
        put("__parent_guid__", Value.String(parentGUID));
    }
    public String getParentGUID() { return parentGUID; }

    public String getDuplicatedFromGuid() { return duplicatedFromGuid; }
    public int getSequentialId() { return sequentialId; }

    public void setDuplicatedFromGuid(String duplicatedFromGuid) {
        this.duplicatedFromGuid = duplicatedFromGuid;
        put("__duplicated_from_guid__", Value.String(duplicatedFromGuid));
    }
    public void setSequentialId(int sequentialId) {
        this.sequentialId = sequentialId;
        put("__sequential_id__", Value.Int(sequentialId));
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }
}
