/*
 * Converts between a String and its gzip-compressed UTF-8 bytes. Empty or null input gives null
 * from compress but an empty string from decompress, so callers must handle both forms of
 * "nothing".
 */
package com.zenratro.secnotes.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtils
{
    public static byte[] compress(String data) throws IOException
    {
        if(data == null || data.isEmpty())
            return null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(byteArrayOutputStream);
        gzip.write(data.getBytes(StandardCharsets.UTF_8));
        // Closing the gzip stream writes its trailer; reading the buffer before this would give
        // incomplete data.
        gzip.close();
        return byteArrayOutputStream.toByteArray();
    }


    public static String decompress(byte[] data) throws IOException {
        StringBuilder outStr = new StringBuilder();
        if (data == null || data.length == 0)
            return "";
        GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(data));
        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(gis, StandardCharsets.UTF_8));

        int c;

        // Read by character so line breaks are kept.
        while ((c = bufferedReader.read()) != -1) {
            // Each UTF-16 char is appended as it is read, so the output matches the text that
            // compress was given.
            outStr.append((char) c);
        }
        return outStr.toString();
    }
}
