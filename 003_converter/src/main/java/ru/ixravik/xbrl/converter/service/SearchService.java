/*
 * Declares the search contract: two label searches returning a SearchResult, one with an
 * all-versions flag, and a value search returning AspectDataWrapper items.
 */
package ru.ixravik.xbrl.converter.service;

import java.util.List;

import ru.ixravik.xbrl.converter.model.web.rest.AspectDataWrapper;
import ru.ixravik.xbrl.converter.model.web.rest.SearchResult;

public interface SearchService {
    SearchResult searchByLabelPresDef(String query);

    SearchResult searchByLabel(String query, boolean allVersion);

    List<AspectDataWrapper> searchByValue(String query);
}
