/*
 * Reads a whole file into a String and writes a String to a file, both as UTF-8, so the two calls
 * round-trip text.
 */
package com.quanolix.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileString {

    public static String StringFromFile(File file) throws IOException {
        // The buffer is sized from the file length at the moment of the call.
        int length = (int) file.length();
        byte[] bytes = new byte[length];
        FileInputStream in = new FileInputStream(file);
        in.read(bytes);
        in.close();
        return new String(bytes, "UTF-8");
    }

    public static void StringToFile(String string, File file) throws IOException {
        FileOutputStream writer = new FileOutputStream(file);
        byte[] bytes = string.getBytes("UTF-8");
        writer.write(bytes);
        writer.close();
    }

}
