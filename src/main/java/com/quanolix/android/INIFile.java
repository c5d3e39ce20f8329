/*
 * Parses INI-formatted bytes into a map from section name to key/value map at construction, and
 * afterwards only answers lookups. readStringFromBytes decodes the bytes according to any byte
 * order mark. parseString then walks the lines, tracks the current section and passes every key
 * and value through stringByRemovingINIQuotes to strip quotes and resolve escapes. Keys that come
 * before any header go into the section "global".
 */
package com.quanolix.android;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;

public class INIFile {

    static final byte[] UTF8BOM          = new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
    static final byte[] UTF16LEBOM       = new byte[]{(byte) 0xFF, (byte) 0xFE};
    static final byte[] UTF16BEBOM       = new byte[]{(byte) 0xFE, (byte) 0xFF};

    /**
     * A section appears here only once it gets its first key, so an empty [header] is absent from
     * sections().
     */
    private HashMap<String, HashMap<String, String>> sections = new HashMap<String, HashMap<String, String>>();

    public INIFile(final byte[] data) {
        final String str = this.readStringFromBytes(data);
        this.parseString(str);
    }

    private void parseString(final String string) {
        final String sanitisedString = string.replace("\r\n", "\n");
        final String[] lines = sanitisedString.split("\\n");
        String current_section = "global";
        for (final String line : lines) {
            // Skip empty lines and comments starting with ';' or '#'
            if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
                continue;
            }

            String trimmedLine = line.trim();



            // Header names are trimmed inside the brackets, so "[ Main ]" selects section "Main";
            // a later header with the same name resumes that section.
            if (trimmedLine.startsWith("[") && trimmedLine.endsWith("]")) {
                current_section = trimmedLine.substring(1, trimmedLine.length() - 1).trim();
            }
            else {
                // Splits at the first '=' only, so "a=b=c" gives key "a" and value "b=c"; lines
                // with no '=' are ignored. A repeated key in a section keeps its last value.
                String[] parts = trimmedLine.split("=", 2);
                if (parts.length != 2) {
                    continue;
                }

                String key = INIFile.stringByRemovingINIQuotes(parts[0].trim());
                String value = INIFile.stringByRemovingINIQuotes(parts[1].trim());

                if (!this.sections.containsKey(current_section)) {
                    this.sections.put(current_section, new HashMap<String, String>());
                }
                this.sections.get(current_section).put(key, value);
            }
        }
    }

    /**
     * Runs in two passes, first the backslash escapes and then the \xHHHH hex escapes. Because of
     * that order, an escaped backslash followed by x0041 becomes \x0041 after the first pass and
     * 'A' after the second.
     */
    private static String stringByRemovingINIQuotes(final String string) {

        // Strips surrounding quotes and resolves backslash escape sequences.

        String tempString = string;
        // Only a value that both starts and ends with a double quote is unwrapped; a one-sided
        // quote stays.
        if (tempString.startsWith("\"") && tempString.endsWith("\"")) {
             tempString = tempString.substring(1, tempString.length() - 1);    // Remove starting and ending quote chars
        }

        // Replace the typical escape sequences in one pass, so "\\\\n" becomes a backslash
        // followed by "n".
        StringBuilder unescaped = new StringBuilder();
        for (int i = 0; i < tempString.length(); i++) {
            char c = tempString.charAt(i);
            // Each character after a backslash is looked up in the first table and replaced by the
            // character at the same position in the second, so \t becomes a tab and \; a plain
            // ';'. Unknown escapes and a trailing backslash are kept as they are.
            if (c == '\\' && i + 1 < tempString.length()) {
                int index = "\\0abtrn;#=:".indexOf(tempString.charAt(i + 1));
                if (index >= 0) {
                    unescaped.append("\\\0\007\010\011\015\012;#=:".charAt(index));
                    i++;
                    continue;
                }
            }
            unescaped.append(c);
        }
        tempString = unescaped.toString();

        // Replace \xDDDD values inside the keys and values with proper Unicode characters.
        Pattern regex = Pattern.compile("\\\\x([0-9abcdef]{4})", Pattern.CASE_INSENSITIVE);
        Matcher matcher = regex.matcher(tempString);

        StringBuilder builder = new StringBuilder();
        int size = 0;
        while (matcher.find()) {

            // replace the occurrence with Unicode character :-)
            builder.append(tempString.substring(size, matcher.start()));
            String hexString = matcher.group(1);
            // make a char from the hex number
            builder.append((char) Integer.decode("0x" + hexString).intValue());

            // Keep track of our position in the string
            size = matcher.end();
        }

        builder.append(tempString.substring(size, tempString.length()));
        tempString = builder.toString();

        return tempString;

    }

    /**
     * Defaults to Cp1252 when no byte order mark is found. A UTF-8 mark is skipped before
     * decoding, while a UTF-16 mark is passed along with the data because Java's UTF-16 decoder
     * reads the mark to choose byte order. Input shorter than three bytes is always decoded as
     * Cp1252.
     */
    private String readStringFromBytes(final byte[] raw_data) {
        String encoding = "Cp1252";     // Not utf-8
        int read_index = 0;
        if (raw_data.length >= 3) {
            byte[] bom_test = ArrayUtils.subarray(raw_data, 0, 3);
            if (Arrays.equals(bom_test, INIFile.UTF8BOM)) {
                read_index = 3;
                encoding = "UTF-8";
            }
            else if (Arrays.equals(ArrayUtils.subarray(raw_data, 0, 2), INIFile.UTF16LEBOM) ||
                     Arrays.equals(ArrayUtils.subarray(raw_data, 0, 2), INIFile.UTF16BEBOM)) {
                encoding = "UTF-16";
            }
        }

        try {
            return new String(ArrayUtils.subarray(raw_data, read_index, raw_data.length), encoding);
        }
        catch (UnsupportedEncodingException ignored) {
        }
        return null;
    }

    /**
     * Live view of the section names; changes made through it affect the parsed data.
     */
    public Set<String> sections() {
        return this.sections.keySet();
    }

    /**
     * Returns the stored map itself, or null for a section that has no keys or no header.
     */
    public HashMap<String, String> mapForSection(String section) {
        return this.sections.get(section);
    }

}
