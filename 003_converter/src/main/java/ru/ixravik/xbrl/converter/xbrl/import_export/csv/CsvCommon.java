package ru.ixravik.xbrl.converter.xbrl.import_export.csv;

import java.nio.charset.Charset;

import org.apache.commons.csv.CSVFormat;

/**
 * Общие константы для работы с файлами контекстов и фактов CSV-формата.
 */
public class CsvCommon {
    /**
     * Every CSV file uses this single-byte Cyrillic code page. CHARSET is resolved when the class
     * loads, so an unsupported name would make class initialisation fail.
     */
    public static final String ENCODING = "cp1251";
    public static final Charset CHARSET = Charset.forName(ENCODING);

    public final static char CSV_DELIMITER = ',';

    /**
     * Формат CSV-файла для чтения или записи файла без заголовка.
     */
    public static final CSVFormat CSV_FORMAT_WITHOUT_HEADER
            = CSVFormat.DEFAULT
            .withIgnoreEmptyLines(false)
            .withAllowMissingColumnNames()
            .withDelimiter(CSV_DELIMITER);

    /**
     * Формат CSV-файла для чтения или записи файла с заголовком.
     */
    public static final CSVFormat CSV_FORMAT = CSV_FORMAT_WITHOUT_HEADER.withFirstRecordAsHeader();

    /**
     * Перечисление обрабатываемых при импорте файлов CSV.
     */
    public enum CSV_SOURCE_FILES {
        VALUES("файл фактов"),
        CONTEXTS("файл контекстов"),
        /**
         * UNITS and FOOTNOTES have empty labels, so any text built from label gets an empty string
         * for them.
         */
        UNITS(""),
        FOOTNOTES("");

        public String label;
        CSV_SOURCE_FILES(String label) {
            this.label = label;
        }
    }
}
