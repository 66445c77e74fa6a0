/*
 * Static file helpers for the converter: path resolution, text reading, temporary files, copying,
 * write-access probing, URL download and deletion. No state is shared beyond the logger. Failure
 * contracts differ: some methods log and return null or -1, others throw IOException or the
 * converter's own exceptions, so callers must check each one.
 */
package ru.ixravik.xbrl.converter.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.converter.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.converter.exception.UploadException;
import ru.ixravik.xbrl.converter.exception.WriteFileException;

public class FileUtils {

	private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

	private static final String TEMPORARY_FILE_PREFIX = "cbr-converter-temporary-";

	/**
	 * Resolves against the process working directory, then collapses "." and ".." segments;
	 * normalize returns null if ".." would climb above the root.
	 */
	public static String relativePathToAbsolute(String relativePath) {
		File f = new File(relativePath);
		return FilenameUtils.normalize(f.getAbsolutePath());
	}

	/**
	 * Decodes with the platform default charset; any IOException is logged and null is returned
	 * instead of an exception.
	 */
	public static String readTextFile(String fullName) {
		Path path = Paths.get(fullName);
		String content = null;
		try {
			content = new String(Files.readAllBytes(path));
		} catch (IOException e) {
			log.error(ExceptionUtils.getStackTrace(e));
		}
		return content;
	}

	/**
	 * Creates a real empty file in the system temp directory, scheduled for removal at JVM exit,
	 * and returns its absolute path, or null if creation fails.
	 */
	public static String getTempFileName(String suffix) {
		String fileName = null;
		try {
			File temp = File.createTempFile(TEMPORARY_FILE_PREFIX, suffix);
			temp.deleteOnExit();
			fileName = temp.getAbsolutePath();
		} catch (IOException e) {
			log.error(ExceptionUtils.getStackTrace(e));
		}
		return fileName;
	}

	/**
	 * Копирует файл source в dest.
	 */
	public static void copyFileUsingFileChannels(String source, String dest) throws IOException {
		try (FileChannel inputChannel = new FileInputStream(source).getChannel();
				FileChannel outputChannel = new FileOutputStream(dest).getChannel();) {
			// dest is truncated when its stream opens, then the source's current size is copied
			// from position 0 in one call.
			outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
		}
	}

	/**
	 * Проверка существования файла если allowOverwriteFile=false
	 * Проверка возможности записи в файл во всех остальных случаях.
	 */
	public static void checkFileWritable(String fileFullPath, Boolean allowOverwriteFile)
			throws FileAlreadyExistsException, WriteFileException {
		// A null or empty path passes with only a warning.
		if (StringUtils.isEmpty(fileFullPath)) {
			log.warn("Проверка возможности записи в файл. Путь не указан.");
			return;
		}
		Path path = Paths.get(fileFullPath);
		if (!allowOverwriteFile && Files.exists(path)) {
			throw new FileAlreadyExistsException();
		}
		// A missing file is probed by creating it; the finally block deletes it whether touch
		// succeeded or not, so the check leaves no file behind.
		if (!Files.exists(path)) {
			try {
				org.apache.commons.io.FileUtils.touch(new File(fileFullPath));
			} catch (IOException e) {
				log.error("File write error: {}", fileFullPath);
				throw new WriteFileException();
			} finally {
				try {
					Files.deleteIfExists(path);
				} catch (IOException e) {
					log.error(ExceptionUtils.getStackTrace(e));
				}
			}
		} else {
			// Reached only for an existing file when overwriting is allowed; it must be writable
			// by this process.
			if (!Files.isWritable(path)) {
				log.error("File write error: {}", fileFullPath);
				throw new WriteFileException();
			}
		}
	}

	/**
	 * Returns the bytes written, or -1 if an existing file at destFullPath cannot be deleted;
	 * malformed URLs and read or write failures are logged and become UploadException.
	 */
	public static long downloadFileFromUrl(String downloadUrl, String destFullPath) throws UploadException {
		File file = new File(destFullPath);
		if (file.exists()) {
			if (!file.delete()) {
				log.error("Скачивание файла с удаленного ресурса: {}. Файл {} уже существует, "
						+ "ошибка при его удалении для последующего скачивания.", downloadUrl, destFullPath);
				return -1;
			}
		}
		try {
			URL url = new URL(downloadUrl);
			// Parent directories must exist before FileOutputStream opens the file.
			Files.createDirectories(Paths.get(FilenameUtils.getFullPath(destFullPath)));
			try (ReadableByteChannel rbc = Channels.newChannel(url.openStream());
					FileOutputStream fos = new FileOutputStream(destFullPath);) {
				return fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
			}
		} catch (IOException e) {
			log.error(ExceptionUtils.getStackTrace(e));
			throw new UploadException();
		}
	}

	public static void deleteDir(String dirAbsolutePath) throws IOException {
		// Refuses only regular files; forceDelete then removes a directory with all its contents.
		if (Files.isRegularFile(Paths.get(dirAbsolutePath))) {
			throw new IOException("Невозможно удалить папку по указанному пути.");
		}
		org.apache.commons.io.FileUtils.forceDelete(new File(dirAbsolutePath));
	}

	public static void deleteFile(String fileAbsolutePath) throws IOException {
		// Refuses directories and missing paths, so no directory tree is removed here.
		if (!Files.isRegularFile(Paths.get(fileAbsolutePath))) {
			throw new IOException("Невозможно удалить файл по указанному пути.");
		}
		org.apache.commons.io.FileUtils.forceDelete(new File(fileAbsolutePath));
	}

	private FileUtils() {
	}

}
