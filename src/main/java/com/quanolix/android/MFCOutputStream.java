/*
 * Writes MFC archive data in little-endian binary form, each writer producing the layout that the
 * matching MFCInputStream reader expects. Integers are split into bytes low first, counts and
 * string lengths grow through escape markers, and strings are always UTF-16LE. UUIDs, dates and
 * variant values use fixed layouts, and writeUUID and writeDate write a null as sixteen zero
 * bytes. Writes go straight to the wrapped stream with no buffering.
 */
package com.quanolix.android;

import java.io.FilterOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.UUID;

/**
 * Handling for MFC CArchive & friends.
 *
 * Buffering the output stream is left as an exercise for the reader.
 */

public final class MFCOutputStream extends FilterOutputStream
{
    private static final Charset utf16Charset = Charset.forName("UTF-16LE");

    public MFCOutputStream(OutputStream out)
    {
        super(out);
    }

    /*
     * Standard objects.
     */

    public void writeByte(int val) throws Exception
    {
        // Only the low 8 bits of val are written.
        write(val);
    }

    public void writeShort(int val) throws Exception
    {
        // Low byte first, and bits above 16 are dropped: 0x1234 is written as 34 12.
        write((val & 0x000000ff));
        write((val & 0x0000ff00)>>8);
    }

    public void writeInt(int val) throws Exception
    {
        write(val & 0x000000ff);
        write((val & 0x0000ff00)>>8);
        write((val & 0x00ff0000)>>16);
        // The mask already isolates the top byte and the unsigned shift keeps it positive, so -1
        // is written as FF FF FF FF.
        write((val & 0xff000000)>>>24);
    }

    public void writeFloat(float val) throws Exception
    {
        writeInt(Float.floatToIntBits(val));
    }

    public void writeBool(boolean val) throws Exception
    {
        writeInt(val ? 1 : 0);
    }

    /*
     * Counts: 16 bits, escaped to 32 bits.
     */

    public void writeCount(int val) throws Exception
    {
        // 300 is written as 2C 01; 70000 is written as FF FF followed by 70 11 01 00, which
        // readCount takes as an escape to a 32-bit read.
        if(val<0xffff)
        {
            writeShort(val);
        }
        else
        {
            writeShort(0xffff);
            writeInt(val);
        }
    }

    /*
     * IO Standard strings: always written as unicode, flagged by the 0xff/0xfffe prefix.
     */

    public void writeString(String val) throws Exception
    {
        // Encoded as UTF-16LE, two bytes per UTF-16 code unit.
        byte[] bytes = val.getBytes(utf16Charset);
        // The count is in UTF-16 code units, so a surrogate pair counts as two.
        int count = bytes.length/2;

        // The FF FE FF prefix makes readString switch to 16-bit characters; "Hi" is written as FF
        // FE FF 02 48 00 69 00.
        writeByte(0xff);
        writeShort(0xfffe);

        if(count<255)
        {
            writeByte(count);
        }
        else if(count<0xffff)
        {
            // Lengths from 255 to 0xfffe take byte 0xff and then a short.
            writeByte(0xff);
            writeShort(count);
        }
        else
        {
            writeByte(0xff);
            writeShort(0xffff);
            writeInt(count);
        }

        write(bytes);
    }

    public void writePacketString(String val) throws Exception
    {
        // No wide-string marker here; readPacketString always reads 16-bit characters.
        byte[] bytes = val.getBytes(utf16Charset);
        int count = bytes.length/2;

        if(count<255)
        {
            writeByte(count);
        }
        else if(count<0xffff)
        {
            writeByte(0xff);
            writeShort(count);
        }
        else
        {
            writeByte(0xff);
            writeShort(0xffff);
            writeInt(count);
        }

        write(bytes);
    }

    /*
     * Colours.
     */

    public void writeColour(int colour) throws Exception
    {
        // Written as red, green, blue and a zero pad byte, dropping alpha: 0xFF336699 becomes 33
        // 66 99 00, and readColour restores alpha as 0xff.
        writeByte((colour>>16)&255);
        writeByte((colour>>8)&255);
        writeByte((colour)&255);
        writeByte(0);
    }

    /*
     * UUIDs.
     */

    public void writeUUID(UUID uuid) throws Exception
    {
        // readUUID turns these sixteen zero bytes back into null.
        if(uuid==null)
        {
            for(int i = 0 ; i<4 ; i++)
                writeInt(0);

            return;
        }

        long ms = uuid.getMostSignificantBits();
        long ls = uuid.getLeastSignificantBits();

        byte[] bytes = new byte[16];
        // The first four bytes are reversed and the next two pairs swapped, while the low 64 bits
        // go in big-endian order: 00112233-4455-6677-8899-aabbccddeeff is written as 33 22 11 00
        // 55 44 77 66 88 99 aa bb cc dd ee ff.
        bytes[3] = (byte)((ms>>56)&255);
        bytes[2] = (byte)((ms>>48)&255);
        bytes[1] = (byte)((ms>>40)&255);
        bytes[0] = (byte)((ms>>32)&255);
        bytes[5] = (byte)((ms>>24)&255);
        bytes[4] = (byte)((ms>>16)&255);
        bytes[7] = (byte)((ms>>8)&255);
        bytes[6] = (byte)((ms)&255);

        for(int i = 0 ; i<8 ; i++)
        {
            bytes[i+8] = (byte)((ls>>56)&255);
            ls <<= 8;
        }

        write(bytes);
    }

    /*
     * Dates & Times
     */

    public void writeDate(Calendar cal) throws Exception
    {
        // readDate returns null for a zero year, so this round-trips.
        if(cal==null)
        {
            for(int i = 0 ; i<4 ; i++)
                writeInt(0);

            return;
        }

        writeShort(cal.get(Calendar.YEAR));
        // Calendar months run from 0 to 11, and readDate subtracts the 1 again.
        writeShort(cal.get(Calendar.MONTH) + 1);
        writeShort(cal.get(Calendar.DAY_OF_WEEK) - 1); // DAY_OF_WEEK is 1-7 but Windows is expecting 0-6.
        writeShort(cal.get(Calendar.DAY_OF_MONTH));
        writeShort(cal.get(Calendar.HOUR_OF_DAY));
        writeShort(cal.get(Calendar.MINUTE));
        writeShort(cal.get(Calendar.SECOND));
        writeShort(cal.get(Calendar.MILLISECOND));
    }

    public void writeTimeStamp(int timestamp) throws Exception
    {
        // readTimeStamp sees this marker and reads a 64-bit value, timestamp low word then a zero
        // high word, and casts it back to int.
        writeInt(0x8000000A);
        writeInt(timestamp);
        writeInt(0);
    }

    /*
     * Variant values: a type code followed by the value.
     */

    public void writeValue(Value value) throws Exception
    {
        Value.Type type = value.type();
        // The short type code comes before the payload, and readValue switches on it.
        writeShort(type.code);

        switch(type)
        {
            case Empty:
                break;

            case Byte:
                writeByte(value.getByte());
                break;

            case Short:
                writeShort(value.getShort());
                break;

            case Int:
                writeInt(value.getInt());
                break;

            case Float:
                writeFloat(value.getFloat());
                break;

            case Bool:
                // readValue takes any nonzero short as true.
                writeShort(value.getBool() ? 0xffff : 0);
                break;

            case String:
            {
                // Newlines are stored as CRLF, and readValue strips the CRs. The prefix is a byte
                // count, unlike the code-unit count in writeString.
                String string = value.getString().replace("\n", "\r\n");
                byte[] bytes = string.getBytes(utf16Charset);
                writeInt(bytes.length);
                write(bytes);
            }
            break;

            case ByteArray:
            {
                // Array type 1, lower bound 0, upper bound length-1, then the bytes.

	            byte[] bytes = value.getByteArray();
                // A one-dimensional array with bounds 0 and length-1; an empty array gives upper
                // bound -1, which reads back as size zero.
                writeInt(1);
                writeInt(0);
                writeInt(bytes.length-1);
                write(bytes);
            }
            break;

            default:
                // The type code has already been written when this throws, so the stream is left
                // holding a partial value.
                throw new Exception("Unsupported varying type");
        }
    }
}
