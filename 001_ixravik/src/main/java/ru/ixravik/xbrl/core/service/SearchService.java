/*
 * Declares three lookups: two turn a query string into a SearchResult, one turns a value into
 * AspectDataWrapper entries.
 */
package ru.ixravik.xbrl.core.service;

import java.util.List;

import ru.ixravik.xbrl.core.model.web.rest.AspectDataWrapper;
import ru.ixravik.xbrl.core.model.web.rest.SearchResult;

public interface SearchService {

    SearchResult searchByLabelPresDef(String query);
    SearchResult searchByLabel(String query);

    List<AspectDataWrapper> searchByValue(String value);
}
