/*
 * Reads zip archives as a stream with Commons Compress and returns entry contents as byte arrays:
 * report and schema files by extension, one dictionary JSON, or every cache JSON. Each public
 * method reads the given stream up to the end or the first match and closes it through
 * try-with-resources, so one stream serves only one extraction. All of them copy entry bytes
 * through readEntry.
 */
package ru.ixravik.xbrl.lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

import ru.ixravik.xbrl.lib.exceptions.ConversionException;
import ru.ixravik.xbrl.lib.exceptions.Error;

public class ZipUtil {
    private static final String dicName = "Dictionary(String,String).json";
    private static final String cacheName = "TreeBasedTable.json";

    /**
     * Метод извлекает файлы с расширением xml, xbrl и xsd из zip-архива
     */
    public static HashMap<String, byte[]> extractReportZip(InputStream zipStream) throws IOException {
        HashMap<String, byte[]> filesMap = new HashMap<>();
        ZipArchiveEntry entry;
        try (ZipArchiveInputStream zais = new ZipArchiveInputStream(zipStream)) {
            while ((entry = zais.getNextZipEntry()) != null) {
                if (entry.getName().endsWith(".xml") || entry.getName().endsWith(".xbrl")){
                    byte[] entryBody = readEntry(zais);
                    // Keyed by the full entry path; a later entry with the same path replaces the
                    // earlier one.
                    filesMap.put(entry.getName(), entryBody);
                }
                if (entry.getName().endsWith(".xsd")){
                    byte[] entryBody = readEntry(zais);
                    filesMap.put(entry.getName(), entryBody);
                }
            }
        }
        return filesMap;
    }

    /**
     * Метод извлекает файл Dictionary(String,String).json из zip-архива
     * @return содержимое файла или null, если файл не найден
     */
    public static byte[] extractDic(InputStream zipStream) throws IOException {
        ZipArchiveEntry entry;
        try (ZipArchiveInputStream zais = new ZipArchiveInputStream(zipStream)) {
            while ((entry = zais.getNextZipEntry()) != null) {
                // Suffix match, so a copy in any folder qualifies; only the first one found is
                // returned.
                if (entry.getName().endsWith(dicName)){
                    byte[] entryBody = readEntry(zais);
                    return entryBody;
                }
            }
        }
        return null;
    }

    /**
     * Метод извлекает все найденные файлы TreeBasedTable.json из zip-архива
     * @throws ConversionException
     */
    public static HashMap<String, byte[]> extractCache(InputStream zipStream) throws ConversionException {
        HashMap<String, byte[]> filesMap = new HashMap<>();
        try (ZipArchiveInputStream zais = new ZipArchiveInputStream(zipStream)) {
            Integer roleId = 0;
            ZipArchiveEntry entry;
            while ((entry = zais.getNextZipEntry()) != null) {
                if (entry.getName().endsWith(cacheName)) {
                    byte[] entryBody = readEntry(zais);
                    // Matching entries may share a name, so keys get a running counter: the first
                    // two become TreeBasedTable.json1 and TreeBasedTable.json2.
                    filesMap.put(cacheName + ++roleId, entryBody);
                }
            }
            return filesMap;
        }
        catch (Exception ex){
            throw new ConversionException(Error.ILLEGAL_ARGS, ex.getMessage(), ex);
        }
    }

    /**
     * Here -1 marks the end of the current zip entry, not of the archive, so the next
     * getNextZipEntry call resumes after it.
     */
    private static byte[] readEntry(InputStream is) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        while ((len = is.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        return baos.toByteArray();
    }
}
