/*
 * Static helpers for a metadata package archive. checkArchFile rejects blank names and any
 * extension other than zip. decompress unpacks every entry under a target folder and refuses
 * entries that point outside it. checkValidation2 checks an xml file against an xsd stream and
 * reports the outcome as a boolean.
 */
package ru.ixravik.delta.pped.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import ru.ixravik.delta.pped.exceptions.FileExtensionNotSupportExeption;
import ru.ixravik.delta.pped.exceptions.FileNameIsEmptyException;

/**
 * Работа с архивом пакета метаданных: проверка имени, распаковка, проверка xml по xsd.
 */
public class MyFileUtils {

    private static final Logger log = LoggerFactory.getLogger(MyFileUtils.class);

    private static final String ZIP_EXTENSION = "zip";

    /**
     * Имя файла архива не пустое и с расширением .zip (регистр не важен).
     */
    public static void checkArchFile(String fileName) throws FileNameIsEmptyException, FileExtensionNotSupportExeption {
        // isBlank also treats null and whitespace-only names as empty, so they fail before the
        // extension check.
        if (StringUtils.isBlank(fileName)) {
            throw new FileNameIsEmptyException();
        }
        // getExtension takes the text after the last dot, so "pack.ZIP" passes, while
        // "pack.zip.bak" and a name without a dot fail.
        if (!ZIP_EXTENSION.equalsIgnoreCase(FilenameUtils.getExtension(fileName))) {
            throw new FileExtensionNotSupportExeption("Несовместимое расширение файла: " + fileName);
        }
    }

    /**
     * Распаковывает все записи архива в папку с сохранением путей, заменяя существующие файлы.
     * Имена записей читаются в UTF-8, а если они в нем недопустимы - в CP866, как в ZipUtils.
     */
    public static void decompress(String zipFilePath, String destDirectory) throws IOException {
        // When an entry name is not valid in the charset, ZipInputStream throws
        // IllegalArgumentException. The whole archive is then read again from the start in CP866,
        // and files already written in the first pass are replaced.
        try {
            decompress(zipFilePath, destDirectory, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            log.warn("Error extract archive in UTF-8, try to use CP866");
            decompress(zipFilePath, destDirectory, Charset.forName("CP866"));
        }
    }

    private static void decompress(String zipFilePath, String destDirectory, Charset charset) throws IOException {
        // Absolute and normalized, so the startsWith test compares paths of the same form.
        Path destination = Path.of(destDirectory).toAbsolutePath().normalize();
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFilePath), charset)) {
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            while (zipEntry != null) {
                // Normalizing removes ".." segments, so an entry "a/../../x" resolves outside the
                // destination. It fails the test, which stops unpacking and leaves the entries
                // already written in place.
                Path target = destination.resolve(zipEntry.getName()).normalize();
                if (!target.startsWith(destination)) {
                    throw new IOException("Запись архива вне папки назначения: " + zipEntry.getName());
                }
                if (zipEntry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parent folders are created for each file, because an archive need not list
                    // directory entries before its files.
                    Files.createDirectories(target.getParent());
                    // Copies only the current entry, since the zip stream ends reading at the
                    // entry boundary.
                    Files.copy(zipInputStream, target, StandardCopyOption.REPLACE_EXISTING);
                }
                zipEntry = zipInputStream.getNextEntry();
            }
        }
    }

    /**
     * Проверка xml по схеме xsd. Ошибка разбора или несоответствие схеме журналируется и дает
     * false. Поток схемы не закрывается.
     */
    public static boolean checkValidation2(File xmlFile, InputStream xsdStream) {
        try {
            // The schema is compiled from the stream on every call; nothing is reused between
            // validations.
            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            schemaFactory.newSchema(new StreamSource(xsdStream))
                    .newValidator()
                    .validate(new StreamSource(xmlFile));
            return true;
        } catch (SAXException | IOException e) {
            log.error("Файл " + xmlFile.getName() + " не соответствует схеме: " + e.getLocalizedMessage());
            return false;
        }
    }
}
