/*
 * A string-keyed map of Value objects whose typed getters convert between kinds and fall back to a
 * caller default when a key is missing, empty or cannot be converted.
 */
package com.quanolix.android;

import java.util.HashMap;

public class VariantMap extends HashMap<String, Value>
{
    private static final long serialVersionUID = 1L;

    public boolean getBool(String key, boolean def)
    {
        // Goes through getInt, so a stored Bool (-1) or any non-zero number is true, a String "0"
        // is false, and non-numeric text gives the default.
        return getInt(key, def ? 1 : 0) != 0;
    }

    public int getInt(String key, int def)
    {
        Value value = get(key);
        if(value == null)
            return def;
        switch(value.type())
        {
            case Empty:
                return def;
            case Byte:
            case Short:
            case Int:
            case Bool:
                return value.getInt();
            case Float:
                // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
                return (int)value.getFloat();
            default:
                // String, ByteArray and Date values land here and their toString text is parsed:
                // "42" gives 42, while "4.2" or "(data)" fall back to def.
                try
                {
                    return Integer.parseInt(value.toString());
                }
                catch(Exception ignored)
                {
                }
                break;
        }
        return def;
    }

    public double getFloat(String key, double def)
    {
        Value value = get(key);
        if(value == null)
            return def;
        switch(value.type())
        {
            case Empty:
                return def;
            case Byte:
            case Short:
            case Int:
            case Bool:
                return value.getInt();
            case Float:
                return value.getFloat();
            default:
                try
                {
                    return Double.parseDouble(value.toString());
                }
                catch(Exception ignored)
                {
                }
                break;
        }
        return def;
    }

    public String getString(String key)
    {
        Value value = get(key);
        if(value == null)
            return null;
        if(value.is(Value.Type.Empty))
            return null;
        // Unlike the two-argument overload, empty text also maps to null.
        String s = value.toString();
        if(s.length() == 0)
            return null;
        return s;
    }

    public String getString(String key, String def)
    {
        Value value = get(key);
        if(value == null)
            return def;
        if(value.is(Value.Type.Empty))
            return def;
        // Empty text, or a plain ByteArray's "(data)", is returned as is.
        return value.toString();
    }
}
