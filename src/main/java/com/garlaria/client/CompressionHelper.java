/*
 * Inflates a complete gzip byte array into a new in-memory byte array.
 */
package com.garlaria.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class CompressionHelper {

  public static byte[] decompressBytes(byte[] bytes) throws IOException {

    ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
    // The constructor reads the gzip header, so input that is not gzip fails here with an
    // IOException.
    GZIPInputStream gis = new GZIPInputStream(byteStream);

    byte[] buffer = new byte[1024];
    int len;

    ByteArrayOutputStream decompressedStream = new ByteArrayOutputStream();
    // Copies the data 1024 bytes at a time until the end of the stream.
    while ((len = gis.read(buffer)) > 0) {
      decompressedStream.write(buffer, 0, len);
    }

    gis.close();
    decompressedStream.close();
    return decompressedStream.toByteArray();
  }

}
