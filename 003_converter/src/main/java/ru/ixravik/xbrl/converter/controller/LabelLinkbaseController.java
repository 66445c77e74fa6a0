/*
 * Lets the client list label roles and choose the active one by name under "label-linkbase". Both
 * endpoints return the LabelRole list from LabelLinkbaseService. The set-active response therefore
 * already holds the updated list, and the client needs no second call to list.
 */
package ru.ixravik.xbrl.converter.controller;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.xbrl.converter.exception.CancelledException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.converter.exception.UploadException;
import ru.ixravik.xbrl.converter.model.label_linkbase.LabelRole;
import ru.ixravik.xbrl.converter.service.label_linkbase.LabelLinkbaseService;

@RestController
@RequestMapping(value = "label-linkbase")
public class LabelLinkbaseController {

    private static final Logger log = LoggerFactory.getLogger(LabelLinkbaseController.class);

    @Autowired
    private LabelLinkbaseService labelLinkbaseService;

    @GetMapping(value = "list")
    public List<LabelRole> list() {
        // Returns the service's list as it is, serialized to JSON.
        return labelLinkbaseService.list();
    }

    @PostMapping(value = "set-active")
    public List<LabelRole> setActive(@RequestParam("labelRoleName") String labelRoleName) throws CancelledException, TaxonomyNotFoundException, NotFoundException, UploadException {
        // The checked exceptions are not handled here, so any failure while switching reaches
        // Spring's error handling and the client gets an error response instead of a list.
        return labelLinkbaseService.setActive(labelRoleName);
    }
}
