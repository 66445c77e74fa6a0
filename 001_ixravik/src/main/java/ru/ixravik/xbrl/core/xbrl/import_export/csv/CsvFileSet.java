/*
 * Works out the paths of the four CSV files (contexts, units, values, footnotes) that one import
 * reads. They can come from a single directory, from four separate directories, or as four full
 * file names. In the four-path form the footnotes file is optional and may end up null.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.csv;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CsvFileSet {

    public static enum CsvFileSetDataType {
        FULL_FILE_NAMES,
        DIRECTORIES_ONLY;
    }

    private String directory;
    public static String CONTEXT_CSV = "Contexts.csv";
    public static String UNITS_CSV = "Units.csv";
    public static String VALUES_CSV = "Values.csv";
    public static String FOOTNOTES_CSV = "Footnotes.csv";

    private String contextsPath;
    private String unitsPath;
    private String valuesPath;
    private String footnotesPath;

    /**
     * A blank footnotes argument or the literal text "null" becomes null, meaning no footnotes
     * file. With DIRECTORIES_ONLY each argument is a directory and the fixed file name is
     * appended, so "in" plus Contexts.csv gives "in/Contexts.csv" with the system separator.
     */
    public CsvFileSet(String contextsPath, String unitsPath, String valuesPath,
            String footnotesPath, CsvFileSetDataType csvFileSetDataType) {
        if (StringUtils.isBlank(footnotesPath) || StringUtils.equalsIgnoreCase(footnotesPath, "null")) {
            footnotesPath = null;
        }
        if (csvFileSetDataType.equals(CsvFileSetDataType.DIRECTORIES_ONLY)) {
            this.contextsPath = FilenameUtils.concat(contextsPath, CONTEXT_CSV);
            this.unitsPath = FilenameUtils.concat(unitsPath, UNITS_CSV);
            this.valuesPath = FilenameUtils.concat(valuesPath, VALUES_CSV);
            this.footnotesPath = footnotesPath == null ? null : FilenameUtils.concat(footnotesPath, FOOTNOTES_CSV);
        } else {
            this.contextsPath = contextsPath;
            this.unitsPath = unitsPath;
            this.valuesPath = valuesPath;
            this.footnotesPath = footnotesPath;
        }
    }

    /**
     * Unlike the other constructor, this one records the directory and always sets a footnotes
     * path.
     */
    public CsvFileSet(String directory) {

        this.directory = directory;

        contextsPath = FilenameUtils.concat(directory, CONTEXT_CSV);
        unitsPath = FilenameUtils.concat(directory, UNITS_CSV);
        valuesPath = FilenameUtils.concat(directory, VALUES_CSV);
        footnotesPath = FilenameUtils.concat(directory, FOOTNOTES_CSV);
    }
}
