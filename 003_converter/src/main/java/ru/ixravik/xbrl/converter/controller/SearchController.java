/*
 * Serves search requests: a value search whose list is returned unchanged, and two label searches
 * that differ only in the boolean flag passed to searchByLabel. Each label search runs a second
 * search, searchByLabelPresDef, for the same query. It copies that search's total and role list
 * into the first result, so the client receives one combined SearchResult.
 */
package ru.ixravik.xbrl.converter.controller;

import java.beans.ConstructorProperties;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import lombok.AllArgsConstructor;
import ru.ixravik.xbrl.converter.model.web.rest.AspectDataWrapper;
import ru.ixravik.xbrl.converter.model.web.rest.SearchResult;
import ru.ixravik.xbrl.converter.service.SearchService;
import ru.ixravik.xbrl.converter.service.XbrlPackageService;

/**
 * Lombok builds a constructor over both final fields, and the ConstructorProperties names let
 * Spring match its arguments by name. Those names must stay in the same order as the fields.
 */
@AllArgsConstructor(onConstructor=@__(@ConstructorProperties({ "searchService", "xbrlPackageService" })))
@RestController
@RequestMapping("search")
public class SearchController {

    private final SearchService searchService;

    private final XbrlPackageService xbrlPackageService;

    @GetMapping("value")
    public List<AspectDataWrapper> searchByValue(@RequestParam String query) {
        return searchService.searchByValue(query);
    }

    @GetMapping("label")
    public SearchResult searchByLabel(@RequestParam String query) {
        // Passing false gives the plain label search; searchByXLabel below is identical except
        // that it passes true.
        SearchResult searchResult = searchService.searchByLabel(query, false);
        SearchResult searchResultPresDef = searchService.searchByLabelPresDef(query);
        // Only the two pre-def fields are taken from the second result, and the rest of that
        // result is discarded.
        searchResult.setTotalPreDef(searchResultPresDef.getTotalPreDef());
        searchResult.setPreDefRoles(searchResultPresDef.getPreDefRoles());
        return searchResult;
    }

    @GetMapping("xlabel")
    public SearchResult searchByXLabel(@RequestParam String query) {
        SearchResult searchResult = searchService.searchByLabel(query, true);
        SearchResult searchResultPresDef = searchService.searchByLabelPresDef(query);
        searchResult.setTotalPreDef(searchResultPresDef.getTotalPreDef());
        searchResult.setPreDefRoles(searchResultPresDef.getPreDefRoles());
        return searchResult;
    }

}
