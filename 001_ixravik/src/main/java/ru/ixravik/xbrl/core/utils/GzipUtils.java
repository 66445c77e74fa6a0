/*
 * compressString and decompressString are inverses: both sides use UTF-8, so text compressed and
 * then decompressed comes back unchanged.
 */
package ru.ixravik.xbrl.core.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Сжатие строк (UTF-8) в gzip для хранения в blob-полях и обратно.
 */
public class GzipUtils {

    public static byte[] compressString(String text) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Closing the gzip stream finishes it and writes the trailer, so toByteArray below must
        // run after this block or the bytes would be cut short.
        try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
            gzipOutputStream.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return byteArrayOutputStream.toByteArray();
    }

    public static String decompressString(byte[] gzipped) throws IOException {
        // The constructor reads the gzip header at once, so input that is not gzip fails here with
        // an IOException.
        try (GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(gzipped))) {
            return IOUtils.toString(gzipInputStream, StandardCharsets.UTF_8);
        }
    }
}
