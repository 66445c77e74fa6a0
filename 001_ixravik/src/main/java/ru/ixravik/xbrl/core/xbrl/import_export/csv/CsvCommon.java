/*
 * Holds the shared settings for reading the CSV import files: the cp1251 charset, the comma
 * delimiter and two Apache Commons CSV formats, plus an enum that tags each source file kind with
 * a label.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.csv;

import java.nio.charset.Charset;

import org.apache.commons.csv.CSVFormat;

public class CsvCommon {

    public static final String ENCODING = "cp1251";
    public static final Charset CHARSET = Charset.forName(ENCODING);

    public static enum CSV_SOURCE_FILES {

        VALUES("файл фактов"),
        CONTEXTS("файл контекстов"),
        UNITS(""),
        FOOTNOTES("");

        public String label;

        private CSV_SOURCE_FILES(String label) {
            this.label = label;
        }
    }

    // параметры, используемые при парсинге
    public static final char CSV_DELIMITER = ',';
    /**
     * Empty lines are kept as records instead of being skipped, and header cells may be blank.
     */
    public static final CSVFormat CSV_FORMAT_WITHOUT_HEADER = CSVFormat.DEFAULT
            .withIgnoreEmptyLines(false)
            .withAllowMissingColumnNames()
            .withDelimiter(CSV_DELIMITER);
    /**
     * The first record is taken as the header, so later rows can be read by column name.
     */
    public static final CSVFormat CSV_FORMAT = CSV_FORMAT_WITHOUT_HEADER
            .withFirstRecordAsHeader();
}
