/*
 * Serves concept documentation from reference linkbases for concept names posted as JSON. It can
 * handle a single list of names or a batch of lists, and each list becomes one call to
 * ConceptDocumentationService.
 */
package ru.ixravik.xbrl.converter.controller;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import lombok.extern.slf4j.Slf4j;
import ru.ixravik.xbrl.converter.model.reference_linkbase.ReferenceLinkbase;
import ru.ixravik.xbrl.converter.service.ConceptDocumentationService;

@Slf4j
@RestController
@RequestMapping("concept-documentation")
public class ConceptDocumentationController {

    @Autowired
    private ConceptDocumentationService conceptService;

    @PostMapping("by-concept")
    public List<ReferenceLinkbase> getConceptDocumentation(@RequestBody List<String> names){
        return conceptService.getConceptDocumentation(names);
    }
    @PostMapping("by-concepts")
    public List<List<ReferenceLinkbase>> getConceptsDocumentation(@RequestBody List<List<String>> names){
        List<List<ReferenceLinkbase>> result = new ArrayList<>();
        for (List<String> d : names){
            List<ReferenceLinkbase> result1 = conceptService.getConceptDocumentation(d);
            result.add(result1);
        }

        return result;
    }
}
