/*
 * Handles manually entered report values: a batch of cell edits is saved into a package, and
 * values can be removed for chosen report roles. Both methods delegate to EditXbrlService, and
 * XbrlPackageService only picks the target package.
 */
package ru.ixravik.xbrl.core.controller;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.service.XbrlPackageService;
import ru.ixravik.xbrl.core.service.import_export.EditXbrlService;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;

/**
 * Контроллер для обработки событий, связанных с ручным вводом данных
 *
 */
@RestController
@RequestMapping("edit")
public class EditController {

    private static final Logger log = LoggerFactory.getLogger(EditController.class);

    @Autowired
    private EditXbrlService editXbrlService;

    @Autowired
    private XbrlPackageService xbrlPackageService;

    /**
     * The client sends no package id. Cells always go into whatever findLastPackage returns, and
     * the third saveCells argument is fixed to false.
     */
    @PostMapping("/")
    public void saveCells(@RequestBody List<AspectCellData> aspectCells) {
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        editXbrlService.saveCells(xbrlPackage, aspectCells, false);
    }

    /**
     * Role ids come in the body and the delete flag comes as a request parameter; the roles the
     * service returns are sent back.
     */
    @PostMapping("/deleteRoleValues")
    public List<XbrlReportRole> deleteRoleValues(@RequestBody List<String> roleIds,
                                                 @RequestParam("delete")
                                                 boolean delete) throws NotFoundException {
        return editXbrlService.deleteValuesByRole(roleIds, delete);
    }
}
