/*
 * A generic point read from the project stream that holds a type GUID, a custom name and a
 * property map. getActualPoint looks the GUID up in a static table and calls that class's
 * constructor that takes this CustomPoint, which lets the concrete point read its settings through
 * the typed getters here. Property names are lowercased both when stored and when looked up, so
 * lookups ignore case. Each getter returns a default, or null, when a property is missing or
 * Empty.
 */
package com.quanolix.android.project;

import android.util.Log;

import com.garlaria.client.BarcodePoint;
import com.garlaria.client.GPSTrackerPoint;
import com.garlaria.client.Grid.GridPoint;
import com.garlaria.client.OneToManyPoint;
import com.garlaria.client.Template.TemplatePoint;
import com.garlaria.client.TimeLine.TimeLinePoint;
import com.garlaria.client.UnlicensedContentException;
import com.garlaria.client.VoicePoint;
import com.quanolix.android.LowercaseStringCache;
import com.quanolix.android.MFCInputStream;
import com.quanolix.android.Value;
import com.melsavo.mds.HTMLPoint;
import com.melsavo.mds.JavascriptPoint;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.UUID;

import net.garronor.mds.ButtonPoint;
import net.garronor.mds.FileDownloadPoint;
import net.garronor.mds.ReflexConnectPoint;
import net.garronor.mds.TimeActivityPoint;

public class CustomPoint extends Point {
    public UUID guid;
    public String customName;
    public HashMap<String,Value> properties;

    /**
     * Keys are the lowercase text form of a UUID, matching UUID.toString; every listed class is
     * created through a public constructor taking a CustomPoint.
     */
    static final HashMap<String, Class<?>> customPointClassesByGuid;
    static {
        customPointClassesByGuid = new HashMap<String, Class<?>>() {
            private static final long serialVersionUID = 1L;

            {
				put("6741dda0-05c6-41be-8451-67a7b447dff6", UltraDropPoint.class);
				put("6722d125-9222-40e2-aee2-b0a5b86a4ec6", FileCameraPoint.class);
				put("4087cccb-f036-408c-86c0-b032163f3795", NumpadPoint.class);
				put("828edd96-892c-4d7e-b6fe-d2f4f527a870", GPSPoint.class);
				put("89420084-20bc-4243-828b-3319142a9573", GPSTrackerPoint.class);
				put("bf1519fa-332e-4e3a-b6c1-6412f559d1ca", FormatterPoint.class);
				put("de28c520-d05e-44ba-b5c8-1021384a7aca", PrintPoint.class);
				put("ab10ecca-675d-4628-b5ce-7e1d780b130e", IncrementorPoint.class);
				put("800f8bdc-238e-4224-bada-5e153ebc3fbb", TimeSetPoint.class);
				put("afb2001e-b034-4099-ab38-5f8f21c745a4", FileDownloadPoint.class);	// FileDownloadPointGUID
				put("3aa10776-2b90-4f6a-b036-92eb580545aa", JavascriptPoint.class);	// JavascriptPointGUID
				put("f373199b-4e2e-4f68-ac8d-441d41157725", TimeActivityPoint.class);	// TimeActivityPointGUID
				put("e0c1dd0c-95ac-4740-85a8-540e13e9f686", ButtonPoint.class);	// ButtonPointGUID
				put("f58b9d2a-5a7b-485b-80dd-50fcafdb6504", HTMLPoint.class);		// HTMLPointGUID
				put("943ef99b-7a60-46fe-85b6-5228f625c536", MapPoint.class);	// MapPointGUID
				put("5402dda8-99fb-4447-8b91-69343fdb1415", OneToManyPoint.class);	// OneToManyPointGUID
				put("86623b23-4d0a-4b1d-b46b-e4f610eb7438", ReflexConnectPoint.class);	// ReflexConnectPointGUID
				put("df589ad2-a4e5-4db5-a2f7-df94d1569c24", BarcodePoint.class);	// BarcodePointGUID
				put("072ba26d-7e2f-471a-b60f-8c26c90df9a6", VoicePoint.class);	// VoicePointGUID
				put("58bb180a-53ee-4378-b3ac-c76997829c8b", TemplatePoint.class);	// TemplatePointGUID
				put("de58dd11-ae7f-48a8-be8a-07ea583a3963", TimeLinePoint.class);  // TimeLinePointGUID
				put("f873f604-fbf3-4027-9b7d-ad223063e2e9", GridPoint.class);  // GridPointGUID
            }
        };
    };

    public CustomPoint(Project p, MFCInputStream stream) throws Exception {
        super(p, stream);

        // The count is read and discarded, which moves the stream past it so the following fields
        // line up.
        stream.readCount();
        guid = stream.readUUID();
        customName = stream.readString();
        properties = new HashMap<String,Value>();
        String key;
        // properties are stored as name/value pairs, terminated by an empty name
        while((key = stream.readString()).length() != 0) {
        	Value value = stream.readValue();
        	properties.put(LowercaseStringCache.LowercaseOf(key), value);
        }
    }

    public Point getActualPoint() throws Exception {
        String guidString = guid.toString();
        Point p;

        try {
            // A GUID absent from the table makes get return null, so getConstructor throws
            // NullPointerException, handled below by keeping this point; a missing constructor
            // throws NoSuchMethodException, which reaches the caller.
            Constructor<?> ctor = customPointClassesByGuid.get(guidString).getConstructor(CustomPoint.class);
            p = (Point)ctor.newInstance(this);
        } catch(NullPointerException e) {
        	p = this;
        	Log.e("mds", String.format("Failed to create custom point for class id '%s' with error: %s", guidString, e.toString()));
        } catch(InvocationTargetException e) {
        	p = this;
        	UnlicensedContentException cause = (UnlicensedContentException) e.getCause();
        	if (cause != null) {
        		throw cause;
        	}
        }

        return p;
    }

    public boolean getBool(String name, boolean def) {
        // Any nonzero int counts as true; e.g. a stored Float 0.7 truncates to 0 and gives false.
        return getInt(name, def ? 1 : 0) == 0 ? false : true;
    }

    public int getInt(String name, int def) {
    	Value value = properties.get(LowercaseStringCache.LowercaseOf(name));
    	if(value == null)
    		return def;
    	
    	// Numeric types convert directly, and Float truncates toward zero (e.g. -2.9 becomes -2);
    	// other types fall through to parsing their text, so "42" gives 42 while "4.2" or "abc"
    	// give def.
    	switch(value.type()) {
    	case Empty:
    		return def;
    	case Bool:
    	case Byte:
    	case Short:
    	case Int:
    		return value.getInt();
    	case Float:
    		return (int) value.getFloat();
    	}
    	
    	try {
        	return Integer.parseInt(value.toString());
    	} catch(Exception e) {
    		return def;
    	}
    }

    public double getFloat(String name, double def) {
    	Value value = properties.get(LowercaseStringCache.LowercaseOf(name));
    	if(value == null)
    		return def;
    	
    	// Same dispatch as getInt, but text is parsed as a double, so "4.2" gives 4.2.
    	switch(value.type()) {
    	case Empty:
    		return def;
    	case Bool:
    	case Byte:
    	case Short:
    	case Int:
    		return (double) value.getInt();
    	case Float:
    		return (double) value.getFloat();
    	}
    	
    	try {
        	return Double.parseDouble(value.toString());
    	} catch(Exception e) {
    		return def;
    	}
    }

    public String getString(String name) {
    	Value value = properties.get(LowercaseStringCache.LowercaseOf(name));
    	if(value == null)
    		return null;
    	
    	if(value.is(Value.Type.Empty))
    		return null;
    	
    	String s = value.toString();
    	// Unlike the overload with a default, an empty string also counts as absent here.
    	if(s.length() == 0)
    		return null;
    	
    	return s;
    }

    public String getString(String name, String def) {
    	Value value = properties.get(LowercaseStringCache.LowercaseOf(name));
    	if(value == null)
    		return def;
    	
    	if(value.is(Value.Type.Empty))
    		return def;
    	
    	// An empty string is returned as is; only a missing key or an Empty value yields def.
    	return value.toString();
    }

    public Value getValue(String name) {
    	Value value = properties.get(LowercaseStringCache.LowercaseOf(name));
    	if(value == null)
    		return null;
    	// Empty values are reported as null, the same as missing keys.
    	if(value.is(Value.Type.Empty))
    		return null;
    	return value;
    }
}
