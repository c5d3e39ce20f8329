/*
 * Helpers for raw string bytes: one strips a leading byte order mark by encoding the string and
 * rebuilding it past the mark, the other renders the encoded bytes as lowercase hex.
 */
package com.garlaria.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

public class TextFileHelper {

    /**
     * Used for removing BOM characters
     */
    public static String readStringWithoutBOM(String str) throws IOException {

        byte[] strBytes = str.getBytes();
        // getBOM reads the first bytes of this stream and returns the matching mark, or null when
        // none matches, which leads to the unchanged-return branch.
        InputStream inputStream = new ByteArrayInputStream(str.getBytes());
        BOMInputStream bomIn = new BOMInputStream(inputStream);

        ByteOrderMark bom = bomIn.getBOM();

        int offsetBytes = 0;

        if(ByteOrderMark.UTF_8 == bom)
        {
            offsetBytes = 3;
        }
        else if((ByteOrderMark.UTF_16LE == bom )||
                (ByteOrderMark.UTF_16BE == bom ))
        {
            offsetBytes = 2;
        }
        else
        {
            return str;
        }

        // Decodes with the platform default charset, skipping only the mark's bytes at the start
        // of the separately encoded copy.
        String s = new String(strBytes, offsetBytes, strBytes.length - offsetBytes);
        return s;
    }

    /**
     * Returns the hex representation of the string's bytes
     */
    public static String getHexValueOfStringData(String str)
    {

        byte[] bytes = str.getBytes();
        StringBuilder sb = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            // Each byte yields exactly two digits, negatives included, so "A" gives "41" and the
            // 2n builder capacity fits exactly.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

}
