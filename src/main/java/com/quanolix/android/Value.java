/*
 * A tagged value holding one primitive kind, a string or a byte array, with the kind identified by
 * the Type enum and its numeric code. Factory methods set the tag and one backing field. Byte,
 * Short, Int and Bool share ivalue, and the getters read their field without checking the tag. A
 * byte array can carry a file: an eight-byte ASCII marker, a 32-bit little-endian name length in
 * UTF-16 units, the UTF-16LE name, then the data. File writes that layout; getFileName,
 * getFileData and toString read it back.
 */
package com.quanolix.android;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class Value
{
    public enum Type
    {
        Empty(0x00),
        Byte(0x11),
        Short(0x02),
        Int(0x03),
        Float(0x04),
        Bool(0x0b),
        Date(0x07),
        String(0x08),
        ByteArray(0x2011);

        public final int code;
        Type(int code)
        {
            this.code = code;
        }
        /**
         * Linear search over the constants; an unknown code maps to Empty instead of failing.
         */
        public static Type fromCode(int code)
        {
            for(Type type : Type.values())
            {
                if(type.code == code)
                    return type;
            }
            return Type.Empty;
        }
    }

    /**
     * UTF-16LE writes no byte-order mark, so each Java char is exactly two bytes, which lets the
     * file layout store the name length in chars.
     */
    private static Charset utf16Charset = Charset.forName("UTF-16LE");

    private Type type = Type.Empty;
    private int ivalue;
    private float fvalue;
    private String svalue;
    private byte[] avalue;

    public static Value Empty()
    {
        return new Value();
    }

    public static Value MakeEmpty()
    {
        Value value = new Value();
        value.type = Type.Empty;
        return value;
    }

    public static Value Byte(int value)
    {
        Value v = new Value();
        v.type = Type.Byte;
        v.ivalue = value;
        return v;
    }

    public static Value Short(int value)
    {
        Value v = new Value();
        v.type = Type.Short;
        v.ivalue = value;
        return v;
    }

    public static Value Int(int value)
    {
        Value v = new Value();
        v.type = Type.Int;
        v.ivalue = value;
        return v;
    }

    public static Value Float(float value)
    {
        Value v = new Value();
        v.type = Type.Float;
        v.fvalue = value;
        return v;
    }

    public static Value Bool(boolean value)
    {
        Value v = new Value();
        v.type = Type.Bool;
        // True is stored as -1; getBool tests for any non-zero value.
        v.ivalue = value ? -1 : 0;
        return v;
    }

    public static Value String(String value)
    {
        Value v = new Value();
        v.type = Type.String;
        v.svalue = value;
        return v;
    }

    public static Value ByteArray(byte[] value)
    {
        Value v = new Value();
        v.type = Type.ByteArray;
        v.avalue = value;
        return v;
    }

    public static Value File(String fileName, byte[] data)
    {
        ByteBuffer bb = utf16Charset.encode(fileName);
        ((Buffer)bb).rewind();
        int nameBytes = bb.remaining();
        // Example: "a.txt" encodes to 10 bytes, so nameChars is 5 and the four length bytes are 05
        // 00 00 00.
        int nameChars = nameBytes/2;
        // 12 header bytes: eight marker bytes plus four length bytes.
        ByteBuffer bb2 = ByteBuffer.allocate(12 + nameBytes + data.length);
        bb2.put(new byte[] { (byte)'P', (byte)'P', (byte)'C', (byte)'C', (byte)'F', (byte)'I', (byte)'L', (byte)'E' });
        bb2.put((byte)(nameChars & 0xff));
        bb2.put((byte)((nameChars >> 8) & 0xff));
        bb2.put((byte)((nameChars >> 16) & 0xff));
        bb2.put((byte)((nameChars >> 24) & 0xff));
        bb2.put(bb);
        bb2.put(data);
        return ByteArray(bb2.array());
    }

    public Type type() { return type; }

    public boolean is(Type type) { return this.type.equals(type); }

    public boolean isEmpty()
    {
        return is(Type.Empty) || (is(Type.String) && svalue.length() == 0) || (is(Type.ByteArray) && avalue.length == 0);
    }

    public boolean isEmptyOrZero()
    {
        // Int and Float zero count as empty here; Byte, Short and Bool zero do not.
        return is(Type.Empty) || (is(Type.String) && svalue.length() == 0) || (is(Type.ByteArray) && avalue.length == 0) ||
                (is(Type.Int) && ivalue == 0) || (is(Type.Float) && fvalue == 0);
    }

    public int getByte() { return ivalue; }

    public int getShort() { return ivalue; }

    public int getInt() { return ivalue; }

    public float getFloat() { return fvalue; }

    public boolean getBool() { return ivalue != 0; }

    public String getString() { return svalue; }

    public byte[] getByteArray() { return avalue; }

    public String toString()
    {
        switch(type)
        {
            case Empty: return "";
            case String: return svalue;
            case Float: return Environment.floatToString(fvalue);
            case Byte:
            case Short:
            case Int: return Environment.intToString(ivalue);
            case Bool: return ivalue != 0 ? "True" : "False";
            case ByteArray:
                // A file-style array shows its name; a plain array, or one whose name is empty,
                // shows "(data)".
                String name = getFileName();
                return (name != null && name.length() > 0) ? name : "(data)";
        }
        return null;
    }

    public boolean equals(Object o)
    {
        // A String argument is compared with this value's toString, so the relation is one-way:
        // String.equals never accepts a Value.
        if(o instanceof String)
            return this.toString().equals(o);

        if(!(o instanceof Value))
            return false;

        Value v = (Value)o;
        if(type != v.type)
            return false;
        if(type == Type.Empty)
            return true;
        switch(type)
        {
            case Empty: return true;
            case String: return svalue.equals(v.svalue);
            case Float: return fvalue == v.fvalue;
            case Byte:
            case Short:
            case Int:
            case Bool: return ivalue == v.ivalue;
            case ByteArray:
                if(avalue.length != v.avalue.length)
                    return false;
                for(int i = 0; i < avalue.length; i++)
                {
                    if(avalue[i] != v.avalue[i])
                        return false;
                }
                return true;
        }
        return false;
    }

    public String getFileName()
    {
        if(type != Type.ByteArray)
            return null;
        if(avalue.length < 12)
            return null;
        if(avalue[0] != (byte)'P')
            return null;
        if(avalue[1] != (byte)'P')
            return null;
        if(avalue[2] != (byte)'C')
            return null;
        if(avalue[3] != (byte)'C')
            return null;
        if(avalue[4] != (byte)'F')
            return null;
        if(avalue[5] != (byte)'I')
            return null;
        if(avalue[6] != (byte)'L')
            return null;
        if(avalue[7] != (byte)'E')
            return null;

        // Reassembles the little-endian char count and doubles it to bytes, e.g. 05 00 00 00 gives
        // 10; the masks undo sign extension of Java's signed bytes.
        int nameBytes = ((avalue[8] & 0xff) | ((avalue[9] << 8) & 0xff00) | ((avalue[10] << 16) & 0xff0000) | ((avalue[11] << 24) & 0xff000000))*2;
        // An array shorter than the declared name yields null.
        if(avalue.length < 12 + nameBytes)
            return null;
        ByteBuffer bb = ByteBuffer.allocate(nameBytes);
        System.arraycopy(avalue, 12, bb.array(), 0, nameBytes);
        return utf16Charset.decode(bb).toString();
    }

    public InputStream getFileData()
    {
        if(type != Type.ByteArray)
            return null;
        if(avalue.length < 12)
            return null;
        if(avalue[0] != (byte)'P')
            return null;
        if(avalue[1] != (byte)'P')
            return null;
        if(avalue[2] != (byte)'C')
            return null;
        if(avalue[3] != (byte)'C')
            return null;
        if(avalue[4] != (byte)'F')
            return null;
        if(avalue[5] != (byte)'I')
            return null;
        if(avalue[6] != (byte)'L')
            return null;
        if(avalue[7] != (byte)'E')
            return null;

        int nameBytes = ((avalue[8] & 0xff) | ((avalue[9] << 8) & 0xff00) | ((avalue[10] << 16) & 0xff0000) | ((avalue[11] << 24) & 0xff000000))*2;
        if(avalue.length < 12 + nameBytes)
            return null;
        // The stream views the bytes after the name within the existing array; an empty payload
        // gives an empty stream.
        return new ByteArrayInputStream(avalue, 12 + nameBytes, avalue.length - 12 - nameBytes);
    }

    public void writeFileDataToStream(OutputStream os) throws IOException
    {
        InputStream is = getFileData();
        if(is != null)
        {
            byte[] ba = new byte[4096];
            int bytesRead = 0;
            // Copies in 4 KB chunks until read returns -1; a non-file value writes nothing, and
            // closing a ByteArrayInputStream has no effect, so it is left open.
            while((bytesRead = is.read(ba)) > 0)
                os.write(ba, 0, bytesRead);
        }
    }

    /**
     * Only String and Integer are recognised; anything else, including null, gives null.
     */
    public static Value FromObject(Object value)
    {
        if(value instanceof String)
            return String((String)value);
        if(value instanceof Integer)
            return Int((Integer)value);
        return null;
    }

    /**
     * Float, Byte, Date and Empty map to null, and a byte array maps to its embedded file name,
     * which is null for a plain array.
     */
    public Object asJSON()
    {
        switch(type)
        {
            case String: return getString();
            case Int: return getInt();
            case Short: return getShort();
            case Bool: return getBool() ? true : false;
            case ByteArray: return getFileName();
        }
        return null;
    }
}
