/*
 * Gives read access to reference linkbases under "reference-linkbase": one endpoint lists all that
 * ReferenceLinkbaseService returns, and the other returns those matching a role system id. Both
 * return the service's list unchanged.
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

import ru.ixravik.xbrl.converter.model.reference_linkbase.ReferenceLinkbase;
import ru.ixravik.xbrl.converter.service.reference_linkbase.ReferenceLinkbaseService;

@RestController
@RequestMapping(value = "reference-linkbase")
public class ReferenceLinkbaseController {

    private static final Logger log = LoggerFactory.getLogger(ReferenceLinkbaseController.class);

    @Autowired
    private ReferenceLinkbaseService referenceLinkbaseService;

    @GetMapping(value = "list")
    public List<ReferenceLinkbase> list() {
        return referenceLinkbaseService.list();
    }

    @PostMapping(value = "by-role")
    public List<ReferenceLinkbase> findByRole(@RequestParam("roleSystemId")String roleSystemId){
        return referenceLinkbaseService.findByRole(roleSystemId);
    }
}
