package ru.ixravik.xbrl.converter.exception;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnitCsvDuplicateException extends Exception {
    /** Отчет об исключении, файл по которому стал причиной */
    private String filePath;
    public String getFilePath() {
        return filePath;
    }
    public UnitCsvDuplicateException(String filePath,
                                     Map<String, List<Integer>> duplicates) {
        this.filePath = filePath;
        // The given map replaces the default empty HashMap; passing null leaves getDuplicates
        // returning null.
        this.duplicates = duplicates;
    }
    /** Отчет об исключении, дубликаты из файла */
    Map<String,List<Integer>> duplicates = new HashMap<>();
    public Map<String, List<Integer>> getDuplicates() {
        return duplicates;
    }
}
