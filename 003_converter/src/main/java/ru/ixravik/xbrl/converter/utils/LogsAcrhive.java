/*
 * Bundles the application's log files into a zip: the directory of the given log file is scanned,
 * files named application.log or application.log with a numeric suffix pass the filter, and each
 * is written as a flat entry under its own file name. I/O errors are logged rather than thrown, so
 * a failed archive shows only in the log.
 */
package ru.ixravik.xbrl.converter.utils;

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
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogsAcrhive {
	private static final Logger log = LoggerFactory.getLogger(LogsAcrhive.class);

	public static void createArchive(String electronLogFile, String localFilePath) {
		String dir = FilenameUtils.getFullPath(electronLogFile);
		
		DirectoryStream.Filter<Path> pathFilter = getPathFilter();

		// An existing file at localFilePath is overwritten.
		File zipFile = new File(localFilePath);
		try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
				DirectoryStream<Path> dirStream = Files.newDirectoryStream(Paths.get(dir), pathFilter);) {
			dirStream.forEach(path -> addEntry(zipOutputStream, path));
		} catch (IOException e) {
			log.error(ExceptionUtils.getStackTrace(e));
		}
	}

	private static void addEntry(ZipOutputStream zipOutputStream, Path path) {
		Path fileName = path.getFileName();
		ZipEntry entry = new ZipEntry(fileName.toString());
		try {
			zipOutputStream.putNextEntry(entry);
			try (FileInputStream is = new FileInputStream(path.toFile())) {
				IOUtils.copyLarge(is, zipOutputStream);
			}
			zipOutputStream.closeEntry();
		} catch (IOException e) {
			// A file that fails is logged and the loop goes on to the remaining files.
			log.error("Cannot add entry: " + path);
			log.error(ExceptionUtils.getStackTrace(e));
		}
	}

	private static DirectoryStream.Filter<Path> getPathFilter() {
		return new DirectoryStream.Filter<Path>() {
			@Override
			public boolean accept(Path path) {
				Path fileName = path.getFileName();
				// Plain files only; e.g. application.log and application.log.12 pass,
				// application.log.gz does not.
				return path.toFile().isFile() && fileName.toString().matches("^application.log(\\.\\d+)?$");
			}

		};
	}
}
