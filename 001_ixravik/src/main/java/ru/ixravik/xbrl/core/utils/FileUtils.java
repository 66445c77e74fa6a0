package ru.ixravik.xbrl.core.utils;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.exception.WriteFileException;

public class FileUtils {
    private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Приставка для временных файлов
     */
    private static final String TEMPORARY_FILE_PREFIX = "cbr-converter-temporary-";

    /**
     * Преобразует строку с относительным путём к файлу в абсолютный путь с нормализацией.
     * @param relativePath исходная строка с относительным путём
     * @return полученный путь
     */
    public static String relativePathToAbsolute(String relativePath) {
        // A relative path resolves against the JVM working directory. normalize removes "." and
        // ".." segments and returns null if ".." climbs above the root.
        File f = new File(relativePath);
        return FilenameUtils.normalize(f.getAbsolutePath());
    }

    /**
     * Читает файл типа "Текст" в строку
     * @param fullName полное имя файла
     * @return содержимое файла
     */
    public static String readTextFile(String fullName) {
        Path path = Paths.get(fullName);
        String content = null;
        try {
            // Bytes are decoded with the platform default charset. On an I/O error the result is
            // null after logging.
            content = new String(Files.readAllBytes(path));
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
        return content;
    }

    /**
     * Возвращает полное имя временного файла
     *
     * ! После завершения используемого потока необходимо удалить временный файл
     *
     * @param suffix суффикс файла (например .rsx)
     * @param dirName каталог, где создается файл
     * @return полное имя временного файла
     */
    public static String getTempFileName(String suffix, String dirName) {
        String fileName = null;
        try {
            // dirName must be an existing directory; a null suffix becomes ".tmp". On failure the
            // method returns null.
            File temp = File.createTempFile(TEMPORARY_FILE_PREFIX, suffix, new File(dirName));
            // deleteOnExit acts only at normal JVM shutdown, so callers still have to delete the
            // file themselves, as the doc says.
            temp.deleteOnExit();
            fileName = temp.getAbsolutePath();

            log.info("generating temp file at: " + fileName, temp);
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
        return fileName;
    }


    /**
     * Позволяет копировать файлы любого размера.
     * Эффективные способы копирования файлов с использованием FileChannel может быть использован для чтения
     * данных из входного файла и записывать их непосредственно на выходной файл.
     */
    public static void copyFileUsingFileChannels(String source, String dest)
            throws IOException {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            // Channels are opened inside try so the finally block closes whichever one opened. The
            // nested finally closes output even if closing input throws.
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(dest).getChannel();
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } finally {
            try {
                if (inputChannel != null) inputChannel.close();
            } finally {
                if (outputChannel != null) outputChannel.close();
            }
        }
    }

    /**
     * An empty path is only warned about and passes as writable. allowOverwriteFile is unboxed, so
     * it must not be null.
     */
    public static void checkFileWritable(String fileFullPath, Boolean allowOverwriteFile)
            throws FileAlreadyExistsException, WriteFileException {
        if(StringUtils.isEmpty(fileFullPath))  {
            log.warn("Проверка возможности записи в файл. Путь не указан.");
            return;
        }
        Path path = Paths.get(fileFullPath);
        // нельзя заменить файл
        if(!allowOverwriteFile) {
            if(Files.exists(path))
                throw new FileAlreadyExistsException();
        }
        // отсутствует файл - проверяем, можем ли создать файл.
        if (!Files.exists(path)) {
            try {
                // touch creates the file, and any missing parent directories, as a write probe.
                // The finally block removes the file whether or not the probe succeeded, but
                // parent directories stay.
                org.apache.commons.io.FileUtils.touch(new File(fileFullPath));
            } catch (IOException e) {
                // не создался файл. Значит нет разрешения на запись
                log.error("File write error: {}", fileFullPath );
                throw new WriteFileException();
            } finally {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                }
            }
        }
        // проверяем, что существующий доступен для записи
        else if (!Files.isWritable(path)) {
            log.error("File write error: {}", fileFullPath );
            throw new WriteFileException();
        }

    }
    /**
     * Скачивает файл из сети и записывает его под заданным именем.
     * Для скачивания файлов больших размеров используются FileChannel для удобства.
     *
     * @return количество байт
     */
    public static long downloadFileFromUrl(String downloadUrl, String destFullPath)
            throws UploadException {

        File file = new File(destFullPath);

        // An existing destination is deleted first. If deletion fails the method returns -1 rather
        // than throwing, so callers must handle both -1 and UploadException.
        if (file.exists() && !file.delete()) {
            log.error("Скачивание файла с удаленного ресурса: {}. " +
                            "Файл {} уже существует, ошибка при его удалении для последующего скачивания.",
                    downloadUrl, destFullPath);
            return -1;
        }

        try {
            URL url = new URL(downloadUrl);
            // Создаем структуру каталогов для скачанного файла,
            // т.к. transferFrom не умеет этого делать
            Files.createDirectories(Paths.get(FilenameUtils.getFullPath(destFullPath)));
            try (ReadableByteChannel rbc = Channels.newChannel(url.openStream());
                 FileOutputStream fos = new FileOutputStream(destFullPath)) {
                // Long.MAX_VALUE as the count means copying until the stream ends. The return
                // value is the number of bytes written.
                return fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
            }
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new UploadException();
        }
    }

    /**
     * Удаление каталога вместе с файлами
     * @param dirAbsolutePath - полный путь к каталогу
     */
    public static void deleteDir(String dirAbsolutePath) throws IOException {

        // Only regular files are rejected. forceDelete throws FileNotFoundException for a missing
        // path and removes directories recursively.
        if (Files.isRegularFile(Paths.get(dirAbsolutePath))) {
            throw new IOException(
                    "Невозможно удалить папку по указанному пути: " + dirAbsolutePath);
        }

        org.apache.commons.io.FileUtils.forceDelete(new File(dirAbsolutePath));
    }

    /**
     * Удаление файла
     * @param fileAbsolutePath - полный путь к файлу
     */
    public static void deleteFile(String fileAbsolutePath) throws IOException {
        // A missing file is only logged, while a directory is rejected with IOException.
        if(!Files.exists(Paths.get(fileAbsolutePath))) {
            log.error("Trying to delete non existing file: "+fileAbsolutePath);
            return;
        }
        if (!Files.isRegularFile(Paths.get(fileAbsolutePath))) {
            throw new IOException(
                    "Невозможно удалить файл по указанному пути: " + fileAbsolutePath);
        }

        org.apache.commons.io.FileUtils.forceDelete(new File(fileAbsolutePath));
    }

    public static String mkDirs(String path) {
        // An empty name is only logged. A null path then fails in new File. The path comes back
        // unchanged whether or not the directories were created.
        if(path==null || StringUtils.isEmpty(path)) {
            log.info("directory creation failure - empty name for creation");
        }
        new File(path).mkdirs();
        return path;
    }

    public static boolean exists(String fullPath) {
        Path path = Paths.get(fullPath);
        return Files.exists(path);
    }

    public static boolean exists(String path, String fileName) {
        // Null parts give false instead of an exception. A relative path resolves against the
        // working directory.
        if(path == null || fileName == null) return false;
        String fullPath = Paths.get(path, fileName).toAbsolutePath().toString();
        return exists(fullPath);
    }

    private FileUtils(){};

}
