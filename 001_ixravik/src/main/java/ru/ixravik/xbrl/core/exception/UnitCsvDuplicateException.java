/*
 * Checked exception holding a file path and a map from string keys to integer lists, both read
 * through getters; it passes no message to Exception.
 */
package ru.ixravik.xbrl.core.exception;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnitCsvDuplicateException extends Exception{

    private String filePath;

    public UnitCsvDuplicateException(final String filePath, final Map<String, List<Integer>> duplicates) {
        this.filePath = filePath;
        this.duplicates = duplicates;
    }

    public String getFilePath() {
        return filePath;
    }


    /**
     * The constructor body runs after this initializer and replaces the map with the argument,
     * even a null one.
     */
    Map<String,List<Integer>> duplicates = new HashMap<String, List<Integer>>();

    public Map<String, List<Integer>> getDuplicates() {
        return duplicates;
    }
}
