package ru.ixravik.xbrl.converter.utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.converter.controller.import_export.ExportTemplateStruct;
import ru.ixravik.xbrl.converter.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.converter.exception.ZipExtractFileException;

/**
 * Static helpers for reading, unpacking and writing zip archives, plus password-protected packages
 * written through zip4j. ZipException in this class refers to the zip4j type, not java.util.zip.
 */
public class ZipUtils {
    final private static Logger log= LoggerFactory.getLogger(ZipUtils.class);
    /**
     * Извлечение содержимого текстового файла в архиве
     * Используется кодировка UTF8, в случае неудачи - CP866 (DOS)
     *
     * @param fileNameZip имя файла архива
     * @param fileName    имя файла, который нужно извлечь
     * @return содержимое файла
     * @throws ZipExtractFileException в случае ошибки
     */
    public static String extractTextFileContent(final String fileNameZip, final String fileName) throws ZipExtractFileException {
        try {
            return extractTextFileContent(fileNameZip, fileName, "UTF-8");
        } catch (IllegalArgumentException ex) {
            log.warn("Error extract archive in UTF-8, try to use CP866");
            return extractTextFileContent(fileNameZip, fileName, "CP866");
        }
    }

    /**
     * Извлечение файла из архива в файловую систему
     * Родительские папки создаются при необходимости
     *
     * @param fileNameZip      полный путь к файлу архива
     * @param fileName         имя файла, который нужно извлечь
     * @param destFileFullPath полный путь к извлекаемому файлу
     * @throws ZipExtractFileException в случае ошибки
     */
    public static void extractFile(final String fileNameZip, final String fileName, final String destFileFullPath) throws ZipExtractFileException {
        try {
            try (FileInputStream fileInputStream = new FileInputStream(fileNameZip)) {
                try (ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {
                    ZipEntry zipEntry = zipInputStream.getNextEntry();
                    // The comparison uses the full entry name, including folders. Once the entry
                    // is found, reading from the stream yields only that entry's bytes.
                    while (zipEntry != null && !zipEntry.getName().equals(fileName)) {
                        zipEntry = zipInputStream.getNextEntry();
                    }
                    if (zipEntry == null) {
                        throw new IOException("Entry not found in archive: " + fileName);
                    }

                    File extracted = new File(destFileFullPath);

                    File directory = extracted.getParentFile();
                    // mkdirs returns false when the folder already exists, so the isDirectory
                    // check keeps an existing folder from being treated as a failure.
                    if (!directory.mkdirs() && !directory.isDirectory()) {
                        throw new IOException("Destination directory cannot be created: " + directory);
                    }

                    try (FileOutputStream fileOutputStream = new FileOutputStream(extracted)) {
                        IOUtils.copyLarge(zipInputStream, fileOutputStream);
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            log.warn(ExceptionUtils.getStackTrace(ex));
            throw new ZipExtractFileException();
        } catch (IOException ex) {
            log.warn(ExceptionUtils.getStackTrace(ex));
            throw new ZipExtractFileException();
        }
    }

    /**
     * Извлечения файла из архиа в поток
     * Поток, возвращаемый функцией, необходимо обязательно закрыть
     *  @param fileNameZip имя файла архива
     * @param fileName    имя файла, который нужно извлечь
     * @return содержимое файла
     * @throws ZipExtractFileException в случае ошибки
     */
    public static InputStream extractFile(final String fileNameZip, final String fileName) throws ZipExtractFileException {
        try {
            try (OutputStream baos = new BufferedOutputStream(new ByteArrayOutputStream())) {
                try (FileInputStream fileInputStream = new FileInputStream(fileNameZip)) {
                    try (ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {
                        ZipEntry zipEntry = zipInputStream.getNextEntry();
                        while (zipEntry != null && !zipEntry.getName().equals(fileName)) {
                            zipEntry = zipInputStream.getNextEntry();
                        }
                        return new ByteArrayInputStream(IOUtils.toByteArray(zipInputStream));
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            log.warn(ExceptionUtils.getStackTrace(ex));
            throw new ZipExtractFileException();
        } catch (IOException ex) {
            log.warn(ExceptionUtils.getStackTrace(ex));
            throw new ZipExtractFileException();
        }
    }

    /**
     * Ищет файл в zip-архиве и возвращает путь к нему
     *
     * @param fileNameZip Полное имя файла архива
     * @param fileName    Имя файла в архиве
     * @return Путь к файлу, null если файл не найден
     * @throws ZipExtractFileException в случае ошибки
     */
    public static String findEntry(final String fileNameZip, final String fileName) throws ZipExtractFileException {
        try {
            return findEntry(fileNameZip, fileName, "UTF8");
        } catch (IllegalArgumentException ex) {
            log.warn("Error reading archive in UTF-8, try to use CP866");
            return findEntry(fileNameZip, fileName, "CP866");
        }
    }

    /**
     * Разархивация архива полностью
     *
     * @param fileNameZip         имя файла архива
     * @param destinationFullPath полный путь к папке, в которую будет распакован архив
     * @throws ZipExtractFileException в случае ошибки
     */
    public static void unpackArchiveTo(final String fileNameZip, final String destinationFullPath) throws ZipExtractFileException {
        try {
            try (FileInputStream fileInputStream = new FileInputStream(fileNameZip)) {
                try (ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {
                    ZipEntry zipEntry = zipInputStream.getNextEntry();
                    while (zipEntry != null) {
                        // FilenameUtils.concat returns null for a name it cannot combine with the
                        // base path. resolveEntryFile rejects that null before any file is opened.
                        String fileToCreate = FilenameUtils.concat(destinationFullPath, zipEntry.getName());
                        // Directory entries are skipped. Folders are created only as parents of
                        // files, so empty directories in the archive are not reproduced.
                        if (!zipEntry.isDirectory()) {
                            File file = resolveEntryFile(destinationFullPath, fileToCreate, zipEntry.getName());
                            file.getParentFile().mkdirs();
                            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                                IOUtils.copyLarge(zipInputStream, fileOutputStream);
                            }
                        }
                        zipEntry = zipInputStream.getNextEntry();
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            log.warn(ExceptionUtils.getStackTrace(ex));
            throw new ZipExtractFileException();
        } catch (IOException ex) {
            log.warn(ExceptionUtils.getStackTrace(ex));
            throw new ZipExtractFileException();
        }
    }

    /**
     * Добавление текстового файла в zip архив.
     * Сторонние библиотеки не используются.
     *
     * @param zipFileName  имя архива
     * @param nameEntryInZip имя добавляемого файла
     * @param fileContent содержимое добавляемого файла
     * @throws ZipException если архив не удалось записать
     */
    public static void addTextFileToArchive(final String zipFileName, final String nameEntryInZip, final String fileContent) throws ZipException {
        try {
            // FileOutputStream truncates an existing file, so the result holds only this one
            // entry.
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFileName))) {
                ZipEntry zipEntry = new ZipEntry(nameEntryInZip);
                zos.putNextEntry(zipEntry);
                zos.write(fileContent.getBytes());
                zos.closeEntry();
            }
        } catch (FileNotFoundException ex) {
            log.warn(ExceptionUtils.getStackTrace(ex));
            throw new ZipException(ex);
        } catch (IOException ex) {
            log.warn(ExceptionUtils.getStackTrace(ex));
            throw new ZipException(ex);
        }
    }

    /**
     * Возвращает расширение для упаковки
     * @param isInternalPackage внутренний пакет или нет
     * @return расширение
     */
    public static String getPackageExtension(boolean isInternalPackage) {
        return isInternalPackage ? ".prt" : ".zip";
    }

    /**
     * Создание zip архива с паролем из списка файлов
     *
     * @param exportTemplateStruct структура с полями шаблона экспорта
     * @param filesToZip           список файлов для добавления в архив
     * @param password             пароль для входа в архив
     * @throws ZipException Ошибка создания архива
     * @throws FileAlreadyExistsException Если файл существует и нельзя перезаписывать
     */
    public static void createZipWithPassword(ExportTemplateStruct exportTemplateStruct,
                                             ArrayList<File> filesToZip,
                                             String password,
                                             boolean isInternalPackage) throws ZipException, FileAlreadyExistsException {

        String filePath = TemplateUtils.getPackageFilePath(exportTemplateStruct.getPath(), exportTemplateStruct, isInternalPackage);
        File fileToZip = new File(filePath);

        // The check runs before the ZipFile is created, so an existing package is left untouched
        // when overwriting is not allowed.
        if (fileToZip.exists() && !exportTemplateStruct.getAllowOverwriteFile()) {
            throw new FileAlreadyExistsException();
        }

        ZipFile zipFile = new ZipFile(filePath);
        ZipParameters parameters = getZipParametersToAddFiles(password);

        zipFile.addFiles(filesToZip, parameters);
    }

    /**
     * Шифрование набора данных
     * @param password пароль
     * @param nameInZip имя файла в архиве
     * @return параметры шифрования
     */
    public static ZipParameters getZipParametersToAddStreams(String password, String nameInZip) {
        // The archive password is the Base64 form of the given password, not the password as
        // typed. Readers of such archives must use that same encoded text.
        ZipParameters parameters = getZipParametersToAddFiles(ZipUtils.encodePassword(password));
        // The data comes from a stream rather than a file on disk, so the name inside the archive
        // has to be set explicitly.
        parameters.setSourceExternalStream(true);
        parameters.setFileNameInZip(nameInZip);
        return parameters;
    }

    /**
     * Декодирование пароля из Base64
     *
     * @param password пароль
     * @return декодированный пароль
     */
    public static String decodePassword(String password){
        // Decoding throws IllegalArgumentException for text that is not valid Base64. The bytes
        // become a String in the platform default charset.
        return new String(Base64.getDecoder().decode(password));
    }

    /**
     * Кодирование пароля в Base64
     *
     * @param password пароль
     * @return закодированный пароль
     */
    public static String encodePassword(String password){
        // The default charset is used here too, so encodePassword and decodePassword round-trip
        // within one platform. For example, "abc" becomes "YWJj".
        return Base64.getEncoder().encodeToString(password.getBytes());
    }

    /**
     * The charset given to ZipInputStream decodes entry names only. An entry name that is invalid
     * in that charset makes the stream throw IllegalArgumentException, which the public overload
     * catches to retry with CP866.
     */
    private static String extractTextFileContent(final String fileNameZip, final String fileName, final String charsetName) throws ZipExtractFileException {
        Charset charset = Charset.forName(charsetName);
        try {
            try (FileInputStream fileInputStream = new FileInputStream(fileNameZip)) {
                try (ZipInputStream zipInputStream = new ZipInputStream(fileInputStream, charset)) {
                    ZipEntry zipEntry = zipInputStream.getNextEntry();
                    while (zipEntry != null && !zipEntry.getName().equals(fileName)) {
                        zipEntry = zipInputStream.getNextEntry();
                    }
                    if (zipEntry == null) {
                        throw new IOException("Entry not found in archive: " + fileName);
                    }
                    return StreamUtils.extractTextFromInputStream(zipInputStream);
                }
            }
        } catch (FileNotFoundException ex) {
            log.warn(ExceptionUtils.getStackTrace(ex));
            throw new ZipExtractFileException();
        } catch (IOException ex) {
            log.warn(ExceptionUtils.getStackTrace(ex));
            throw new ZipExtractFileException();
        }
    }

    private static String findEntry(String fileNameZip, String fileName, String charsetName) throws ZipExtractFileException {
        Charset charset = Charset.forName(charsetName);
        try {
            try (FileInputStream fileInputStream = new FileInputStream(fileNameZip)) {
                try (ZipInputStream zipInputStream = new ZipInputStream(fileInputStream, charset)) {
                    ZipEntry zipEntry = zipInputStream.getNextEntry();
                    while (zipEntry != null) {
                        // Only the last path component is compared. With several matches in
                        // different folders, the first one in archive order wins.
                        String shortName = FilenameUtils.getName(zipEntry.getName());
                        if (shortName.equals(fileName)) {
                            return zipEntry.getName();
                        }
                        zipEntry = zipInputStream.getNextEntry();
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            log.warn(ExceptionUtils.getStackTrace(ex));
            throw new ZipExtractFileException();
        } catch (IOException ex) {
            log.warn(ExceptionUtils.getStackTrace(ex));
            throw new ZipExtractFileException();
        }
        // This is reached when no entry matches, including for an archive with no entries.
        return null;
    }

    /**
     * Проверяет, что путь файла из архива находится внутри папки распаковки
     * @param destinationFullPath папка распаковки
     * @param fileToCreate путь к создаваемому файлу
     * @param entryName имя файла в архиве
     * @return файл для записи
     * @throws IOException если путь выходит за пределы папки распаковки
     */
    private static File resolveEntryFile(String destinationFullPath, String fileToCreate, String entryName) throws IOException {
        if (fileToCreate == null) {
            throw new IOException("Invalid archive entry path: " + entryName);
        }
        File destination = new File(destinationFullPath).getCanonicalFile();
        File file = new File(fileToCreate);
        // Both sides are canonical, so ".." segments and symbolic links are resolved before the
        // check. Path.startsWith compares whole name elements, so "/out2/a" is not inside "/out".
        if (!file.getCanonicalFile().toPath().startsWith(destination.toPath())) {
            throw new IOException("Archive entry is outside of destination directory: " + entryName);
        }
        return file;
    }

    /**
     * Получение параметров для создания zip архивов на основе файлов на диске
     * или считанных потоков и массивов данных
     * @param password пароль для шифрования архива
     * @return параметры архива
     */
    private static ZipParameters getZipParametersToAddFiles(String password) {
        ZipParameters parameters = new ZipParameters();

        // deflate
        parameters.setCompressionMethod(8);
        // normal compression level
        parameters.setCompressionLevel(5);
        // Encryption is turned on for every archive built with these parameters. Without a
        // password there is no plain variant.
        parameters.setEncryptFiles(true);
        // AES
        parameters.setEncryptionMethod(99);
        // AES-128
        parameters.setAesKeyStrength(1);
        parameters.setPassword(password);

        return parameters;
    }

    /**
     * This class has only static members and is never instantiated.
     */
    private ZipUtils() {}
}
