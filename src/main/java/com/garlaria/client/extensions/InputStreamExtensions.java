package com.garlaria.client.extensions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class InputStreamExtensions {
    /**
     * Overwrites any existing file. IOExceptions are printed rather than thrown, and a file that
     * could not be written whole is deleted, so the caller finds no file. The caller's stream is
     * always closed here.
     */
    public static void writeInputStreamToFile(String filePath, InputStream inputStream) {

        File file = new File(filePath);
        OutputStream outputStream = null;

        try {
            // write the inputStream to a FileOutputStream
            outputStream = new FileOutputStream(file);

            int read = 0;
            byte[] bytes = new byte[1024];

            // Copies in 1024-byte chunks and writes only the bytes actually read in each pass.
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }


            System.out.println("Done!");


        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
