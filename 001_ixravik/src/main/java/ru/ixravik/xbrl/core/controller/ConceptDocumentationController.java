/*
 * Returns reference documentation for concept names sent in the request body, either for one list
 * of names or for many lists at once; both endpoints use the same service method.
 */
package ru.ixravik.xbrl.core.controller;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.xbrl.core.model.reference_linkbase.ReferenceLinkbase;
import ru.ixravik.xbrl.core.service.ConceptDocumentationService;

/**
 * Контроллер для получения документации по именам концептов
 */
@RestController
@RequestMapping("concept-documentation")
public class ConceptDocumentationController {

    private static final Logger log = LoggerFactory.getLogger(ConceptDocumentationController.class);

    @Autowired
    private ConceptDocumentationService conceptService;


    @PostMapping("by-concept")
    public List<ReferenceLinkbase> getConceptDocumentation(@RequestBody List<String> names) {

        return conceptService.getConceptDocumentation(names);
    }

    /**
     * Calls the service once per inner list and keeps the outer order, so result[i] answers
     * names[i]. For example, [[a,b],[c]] yields two lists, and an empty outer list gives an empty
     * result.
     */
    @PostMapping("by-concepts")
    public List<List<ReferenceLinkbase>> getConceptsDocumentation(@RequestBody List<List<String>> names) {

        List<List<ReferenceLinkbase>> result = new ArrayList<>();
        for (List<String> d : names) {
            result.add(conceptService.getConceptDocumentation(d));
        }
        return result;
    }


}
