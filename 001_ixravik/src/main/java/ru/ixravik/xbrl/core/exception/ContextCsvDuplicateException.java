/*
 * Checked exception carrying the CSV file path and the duplicated context ids with their rows, for
 * the caller to report.
 */
package ru.ixravik.xbrl.core.exception;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContextCsvDuplicateException extends Exception {
    private String filePath;

    public ContextCsvDuplicateException(final String filePath, final Map<String, List<Integer>> duplicates) {
        this.filePath = filePath;
        // Replaces the initial empty map with the caller's own map, uncopied; null here makes
        // getDuplicates return null.
        this.duplicates = duplicates;
    }

    public String getFilePath() {
        return filePath;
    }

    // Key - id контекста
    // Value - Список строк, в которых повторяется данный id
    Map<String, List<Integer>> duplicates = new HashMap<>();

    public Map<String, List<Integer>> getDuplicates() {
        return duplicates;
    }


}
