/*
 * Carries search output: ids of found items split into table and pre-def role lists, their totals,
 * the term and whether labels or values were searched.
 */
package ru.ixravik.xbrl.core.model.web.rest;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class SearchResult {

    public enum SearchMode {
        LABEL,
        VALUE
    }

    private List<String> tableRoles = new ArrayList<>(); //ids of a found items
    private List<String> preDefRoles = new ArrayList<>();
    /**
     * Boxed totals stay null until set, unlike the lists, which start empty.
     */
    private Integer totalTable; //all items count
    private Integer totalPreDef;

    private String term; //current searchTerm
    private SearchMode searchMode;

}
