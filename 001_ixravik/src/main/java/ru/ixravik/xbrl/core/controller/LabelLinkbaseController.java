/*
 * Lists the label roles and switches which one is active, both through LabelLinkbaseService.
 */
package ru.ixravik.xbrl.core.controller;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.xbrl.core.exception.CancelledException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.model.label_linkbase.LabelRole;
import ru.ixravik.xbrl.core.service.label_linkbase.LabelLinkbaseService;

/**
 * Контроллер для работы с ролями меток (label linkbase)
 *
 */
@RestController
@RequestMapping("label-linkbase")
public class LabelLinkbaseController {

    private static final Logger log = LoggerFactory.getLogger(LabelLinkbaseController.class);

    @Autowired
    private LabelLinkbaseService labelLinkbaseService;

    /**
     * Plain read of all label roles from the service.
     */
    @GetMapping("list")
    public List<LabelRole> list() {
        return labelLinkbaseService.list();
    }

    /**
     * Marks the role named labelRoleName as active and returns the role list the service gives
     * back, so the client can refresh in one round trip. The cancellation, taxonomy and upload
     * exceptions it declares all come from that service.
     */
    @PostMapping("set-active")
    public List<LabelRole> setActive(@RequestParam("labelRoleName") String labelRoleName) throws CancelledException, TaxonomyNotFoundException, NotFoundException, UploadException {
        return labelLinkbaseService.setActive(labelRoleName);
    }
}
