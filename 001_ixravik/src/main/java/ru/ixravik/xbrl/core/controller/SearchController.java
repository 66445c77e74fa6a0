/*
 * Exposes search endpoints under the search path, each passing the query string straight to
 * SearchService. The label endpoint runs two service searches for the same query and returns one
 * merged result.
 */
package ru.ixravik.xbrl.core.controller;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.xbrl.core.model.web.rest.AspectDataWrapper;
import ru.ixravik.xbrl.core.model.web.rest.SearchResult;
import ru.ixravik.xbrl.core.service.SearchService;
import ru.ixravik.xbrl.core.service.XbrlPackageService;

@RestController
@RequestMapping("search")
@RequiredArgsConstructor
public class SearchController {

    private final SearchService searchService;
    private final XbrlPackageService xbrlPackageService;

    @GetMapping("value")
    public List<AspectDataWrapper> searchByValue(@RequestParam String query) {
        return searchService.searchByValue(query);
    }

    @GetMapping("label")
    public SearchResult searchByLabel(@RequestParam String query) {
        // The base label result is the one returned. From the second, presentation/definition
        // search, only the total and the role list are copied onto it, so the other fields of that
        // second result are dropped.
        SearchResult searchResult = searchService.searchByLabel(query);
        SearchResult searchResultPresDef = searchService.searchByLabelPresDef(query);
        searchResult.setTotalPreDef(searchResultPresDef.getTotalPreDef());
        searchResult.setPreDefRoles(searchResultPresDef.getPreDefRoles());
        return searchResult;
    }
}
