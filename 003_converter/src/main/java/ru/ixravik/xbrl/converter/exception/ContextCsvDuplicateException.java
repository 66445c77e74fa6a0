package ru.ixravik.xbrl.converter.exception;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContextCsvDuplicateException extends Exception {
    /** Отчет об исключении, файл по которому стал причиной */
    private String filePath;
    public String getFilePath() {
        return filePath;
    }
    public ContextCsvDuplicateException(String filePath,
                                        Map<String, List<Integer>> duplicates) {
        this.filePath = filePath;
        // The passed map replaces the default empty HashMap, so a null argument makes
        // getDuplicates return null.
        this.duplicates = duplicates;
    }
    /** Отчет об исключении, дубликаты из файла */
    Map<String,List<Integer>> duplicates = new HashMap<>();
    public Map<String, List<Integer>> getDuplicates() {
        return duplicates;
    }
}
