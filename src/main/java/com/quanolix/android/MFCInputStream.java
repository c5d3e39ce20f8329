package com.quanolix.android;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

/**
 * Handling for MFC CArchive & friends.
 *
 * Buffering the input stream is left as an exercise for the reader.
 */

public final class MFCInputStream extends FilterInputStream
{
    private static Charset asciiCharset = Charset.forName("ISO-8859-1");
    private static Charset utf16Charset = Charset.forName("UTF-16LE");

    private static final int READ_CHUNK = 8192;

    public MFCInputStream(InputStream in)
    {
        super(in);
    }

    /*
     * Reads exactly count bytes, growing the buffer only as data arrives.
     */

    private byte[] readBytes(int count) throws IOException
    {
        if(count<0)
            throw new IOException("Invalid length in MFC stream");

        // The buffer starts at most READ_CHUNK and doubles as data arrives, so a bogus large count
        // fails with EOF instead of a huge allocation.
        byte[] bytes = new byte[Math.min(count, READ_CHUNK)];
        int total = 0;

        while(total<count)
        {
            if(total==bytes.length)
                bytes = Arrays.copyOf(bytes, (int)Math.min((long)count, 2L*bytes.length));

            int n = read(bytes, total, bytes.length-total);

            if(n<0)
                throw new EOFException();

            total += n;
        }

        return bytes;
    }

    /*
     * Standard objects.
     */

    public int readByte() throws IOException
    {
        return read();
    }

    public int readShort() throws IOException
    {
        // Partial reads are retried until both bytes arrive; end of stream throws EOF.
        byte[] bytes = readBytes(2);

        // Little-endian and unsigned: bytes 34 12 give 0x1234, and the result is 0..65535.
        int val = ((bytes[0]&0xff) | ((bytes[1]&0xff)<<8));
        return val;
    }

    public int readInt() throws IOException
    {
        byte[] bytes = readBytes(4);

        int val = ((bytes[0]&0xff) | ((bytes[1]&0xff)<<8) | ((bytes[2]&0xff)<<16) | ((bytes[3]&0xff)<<24));
        return val;
    }

    public long readLong() throws IOException
    {
        // The low word comes first; adding the low int as a signed long would sign-extend it, so
        // values with bit 31 set in the low word read off by 2^32.
        long val = ((long)readInt()) + ((long)readInt()<<32);
        return val;
    }

    public float readFloat() throws IOException
    {
        return Float.intBitsToFloat(readInt());
    }

    public boolean readBool() throws IOException
    {
        return readInt()!=0;
    }

    /*
     * Counts: 16 bits, escaped to 32 bits.
     */

    public int readCount() throws IOException
    {
        int val = readShort();

        // 0xffff escapes to a following 32-bit count, e.g. FF FF 00 00 01 00 gives 65536.
        if(val<0xffff)
        {
            return val;
        }

        return readInt();
    }

    /*
     * IO Standard strings: varying length, 8-bit or unicode.
     *
     * A 0xfffe count marks a unicode string; 255 and 0xffff counts escape to the next larger count size.
     */

    public String readString() throws IOException
    {
        /*
         * See if we can pick up a character count.
         */

        boolean wide = false;
        int count = read();

        // A byte below 255 is the length; 255 means a 16-bit length follows, which can be 0xfffe
        // for a wide string.
        if(count<255)
            return readChars(count, wide);

        count = readShort();

        if(count==0xfffe)
        {
            wide = true;

            // After the wide marker the length chain restarts at one byte, then 16 then 32 bits.
            count = readByte();

            if(count<255)
                return readChars(count, wide);

            count = readShort();
        }

        if(count<0xffff)
            return readChars(count, wide);

        return readChars(readInt(), wide);
    }

    /*
     * Packet strings. Similar to IO Standard strings, but:
     * (a) there is no 0xfffe escape.
     * (b) characters are always 16-bit.
     */

    public String readPacketString() throws IOException
    {
        int count = readByte();

        if(count<255)
            return readChars(count, true);

        count = readShort();

        if(count<0xffff)
            return readChars(count, true);

        return readChars(readInt(), true);
    }

    private String readChars(int count, boolean wide) throws IOException
    {
        if(count==0)
            return "";

        // Doubling a wide count must not overflow int.
        if(count<0 || (wide && count>Integer.MAX_VALUE/2))
            throw new IOException("Invalid length in MFC stream");

        if(wide)
            count <<= 1;

        byte[] bytes = readBytes(count);

        if(!wide)
        {
            char[] fastBuffer = new char[count];

            int i = 0;
            for(; i<count ; i++)
            {
                byte b = bytes[i];
                
                // Only bytes 1..126 take the direct char copy; anything else, including NUL, goes
                // through the ISO-8859-1 decoder.
                if(b<=0 || b>=127)
                {
                    fastBuffer = null;
                    break;
                }
                
                fastBuffer[i] = (char)b;
            }
            
            if(fastBuffer!=null)
                return new String(fastBuffer);
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(count);
        byteBuffer.put(bytes);
        ((Buffer)byteBuffer).clear();

        return (wide ? utf16Charset : asciiCharset).decode(byteBuffer).toString();
    }

    /*
     * Colours.
     */

    public int readColour() throws IOException
    {
        int r = read();
        int g = read();
        int b = read();
        readByte();
        
        // The stored byte order is R, G, B, pad; the result is opaque ARGB, e.g. 10 20 30 00 gives
        // 0xFF102030.
        int rgba = 0xff000000 | (r<<16) | (g<<8) | b;
        return rgba;
    }

    /*
     * UUIDs.
     */

    public UUID readUUID() throws Exception
    {
        byte[] bytes = readBytes(16);
        
        long ms = 0, ls = 0;
        int i = 3;

        // The first three fields are stored little-endian and reversed here; the last 8 bytes are
        // kept in order.
        for(; i>=0 ; --i)
            ms = (ms<<8 | ((long)bytes[i]&255));

        i = 5;
        for(; i>=4 ; --i)
            ms = (ms<<8 | ((long)bytes[i]&255));

        i = 7;
        for(; i>=6 ; --i)
            ms = (ms<<8 | ((long)bytes[i]&255));

        i=8;
        for(; i<16 ; i++)
            ls = (ls<<8 | ((long)bytes[i]&255));

        // An all-zero UUID stands for null.

        if (ms == 0 && ls == 0)
            return null;

        UUID ui = new UUID(ms, ls);

        return ui;
    }

    /*
     * Dates & Times
     */

    public Calendar readDate() throws Exception
    {
        Calendar cal = Calendar.getInstance(); // local calendar not UTC.

        int year = readShort();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, readShort()-1);
        readShort(); // we'll work out the day of the week from the numerical date
        cal.set(Calendar.DAY_OF_MONTH, readShort());
        cal.set(Calendar.HOUR_OF_DAY, readShort());
        cal.set(Calendar.MINUTE, readShort());
        cal.set(Calendar.SECOND, readShort());
        cal.set(Calendar.MILLISECOND, readShort());

        if (year == 0) // Sentinel, not a real date
            return null;
        else
            return cal;
    }

    public int readTimeStamp() throws Exception
    {
        int i = readInt();

        // This marker means a 64-bit value follows, which is truncated to int.
        if(i==0x8000000A)
            i =(int)readLong();

        return i;
    }

    /*
     * Variant values: a type code followed by the value.
     */

    public Value readValue() throws Exception
    {
        Value.Type type = Value.Type.fromCode(readShort());

        switch(type)
        {
            case Empty:
                return new Value();

            case Byte:
                return Value.Byte(readByte());

            case Short:
                return Value.Short(readShort());

            case Int:
                return Value.Int(readInt());

            case Float:
                return Value.Float(readFloat());

            case Bool:
                // Any non-zero short is true; the writer uses 0xffff.
                return Value.Bool(readShort()!=0);

            case String:
            {
				// The size is in bytes of UTF-16LE data, not characters.
				int size = readInt();

				if (size == 0)
					return Value.String("");

                ByteBuffer buffer = ByteBuffer.wrap(readBytes(size));

                String string = utf16Charset.decode(buffer).toString();
                string = string.replace("\r", "");	// Stored with CRLF line endings; keep only LF.
                return Value.String(string);
            }

            case ByteArray:
            {
                if (readInt() != 1)
                    throw new Exception("Unsupported varying array type");

                int low = readInt(); // Lower and upper array bounds.

                int high = readInt();

                // Inclusive bounds: low 0, high 9 gives 10 bytes.
                int size = high - low + 1;

                if(size<0)
                    throw new Exception("Unsupported varying array type");

                if(size==0)
                    return Value.ByteArray(new byte[0]);

                byte[] buffer = readBytes(size);

                return Value.ByteArray(buffer);
            }

            default:
                throw new Exception("Unsupported varying type");
        }
    }

    /*
     * Skips forward to the next unicode string header (FF FE FF), looking a few bytes
     * ahead first and then further.
     */

	public void seekToNextString() throws IOException
	{
		if(seekToNextString(3))
			return;

		seekToNextString(200);
	}

    private boolean seekToNextString(int maxScan)  throws IOException
	{
		// Bounded by available() so reading never blocks; mark and reset need a stream that
		// supports marking.
		maxScan = Math.min(maxScan, available());

        mark(maxScan+1);

		byte[] buffer = new byte[maxScan];
		int read = read(buffer);
        
        reset();

		for(int i = 0 ; i+2<read ; i++)
		{
			if(buffer[i+0]!=(byte)0xff)
				continue;
			
			if(buffer[i+1]!=(byte)0xfe)
				continue;
			
			if(buffer[i+2]!=(byte)0xff)
				continue;
				
			// Skips to the FF FE FF header, so the next readString() sees it.
			skip(i);
			return true; // positioned at the header
		}

		return false;
	}

    public VariantMap readPropertyBag(boolean readCount) throws Exception
    {
	    VariantMap map = new VariantMap();

	    /*
	     * Optional leading count of key-value pairs; without it
	     * the bag ends at an empty key.
	     */

	    int keyValuePairs = (readCount ? readCount() : 0);

        // Counted bags with zero pairs read nothing; uncounted bags end at an empty key.
        boolean moreProperties = !readCount || keyValuePairs>0;
	    while(moreProperties)
	    {
	    	String key = readString();

		    if(key.length()==0)
		    {
			    if(readCount)
				    throw new RuntimeException("Unexpected empty string reading property bag from MFC stream");

			    break;
		    }

		    Value value = readValue();

		    if(value==null)
			    throw new RuntimeException("Failed to read value from MFC stream");

		    // Keys are stored lowercase, so lookups must use lowercase keys.
		    map.put(LowercaseStringCache.LowercaseOf(key), value);

		    moreProperties = true;
		    if(readCount)
		    {
			    if(--keyValuePairs<=0)
			        moreProperties = false;
		    }
	    }

        return map;
    }
}
