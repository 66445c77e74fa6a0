/*
 * Exposes one POST endpoint under the edit path that takes a JSON list of aspect cells and passes
 * them to the edit service. The client never names a package, so the edits always go to whatever
 * package the package service reports as the last one.
 */
package ru.ixravik.xbrl.converter.controller;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.service.XbrlPackageService;
import ru.ixravik.xbrl.converter.service.import_export.EditXbrlService;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;

@RestController
@RequestMapping("edit")
public class EditController {

    private static final Logger log = LoggerFactory.getLogger(EditController.class);

    @Autowired
    private EditXbrlService editXbrlService;

    @Autowired
    private XbrlPackageService xbrlPackageService;

    @PostMapping("/")
    public void saveCells(@RequestBody List<AspectCellData> aspectCells) {
        log.info("Сохранение данных");
        // The target package is chosen on the server. If findLastPackage returns null, that null
        // is passed straight on to saveCells.
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        editXbrlService.saveCells(xbrlPackage, aspectCells, false);
    }

}
