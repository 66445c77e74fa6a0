/*
 * Packs the application log and its numbered rotations, found in the directory of a given log
 * file, into one zip archive at a given path. createArchive lists that directory through the
 * filter from getPathFilter and passes each match to addEntry, which copies it in as a flat entry.
 * Errors are logged, never thrown: a file that cannot be read is skipped, while failing to open
 * the archive or the directory ends the call.
 */
package ru.ixravik.xbrl.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogsAcrhive {
    private static final Logger log = LoggerFactory.getLogger(LogsAcrhive.class);

    public static void createArchive(String electronLogFile, String localFilePath) {
        // Only the directory part is used, up to and including the last separator, e.g.
        // "/srv/logs/application.log" gives "/srv/logs/".
        String dir = FilenameUtils.getFullPath(electronLogFile);
        DirectoryStream.Filter<Path> pathFilter = getPathFilter();
        File zipFile = new File(localFilePath);
        try (
            ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
            DirectoryStream<Path> directoryStream = Files.newDirectoryStream(Paths.get(dir), pathFilter);
            ) {
            directoryStream.forEach(path -> addEntry(zipOutputStream, path));
            zipOutputStream.close();
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }

    }


    private static void addEntry(ZipOutputStream zipOutputStream, Path path) {
        Path fileName = path.getFileName();
        ZipEntry entry = new ZipEntry(fileName.toString());
        try {
            zipOutputStream.putNextEntry(entry);
            try(FileInputStream is = new FileInputStream(path.toFile())){
                IOUtils.copyLarge(is, zipOutputStream);
            }
            zipOutputStream.closeEntry();
        } catch (IOException e) {
            log.error("Cannot add entry: " + path);
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    private static DirectoryStream.Filter<Path> getPathFilter() {
        return path -> {
            Path fileName = path.getFileName();
            // Keeps regular files named "application.log", alone or followed by a dot and digits
            // such as "application.log.3".
            return path.toFile().isFile()
                    && fileName.toString().matches("^application.log(\\.\\d+)?$");
        };
    }
}
