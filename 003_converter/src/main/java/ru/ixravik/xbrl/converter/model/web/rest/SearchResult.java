/*
 * Holds a search outcome for term: the matching tableRoles and preDefRoles, their boxed totals,
 * and the SearchMode used.
 */
package ru.ixravik.xbrl.converter.model.web.rest;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class SearchResult {
    private List<String> tableRoles = new ArrayList<>();
    private List<String> preDefRoles = new ArrayList<>();
    private Integer totalTable;
    private Integer totalPreDef;
    private String term;
    private SearchMode searchMode;

    public enum SearchMode {
        LABEL, VALUE
    }
}
