/*
 * Handles HTTP endpoints that work on XBRL packages. They create a package from requisites, change
 * the requisites of the open package or of a closed package file, and create a package and then
 * import data into it. The handlers call XbrlPackageRequisitesService, XbrlPackageService and
 * UpdateService in a fixed order: build or modify the package, prepare it for the UI, record the
 * current package path, then save by id. The three services arrive through the constructor and are
 * stored in final fields.
 */
package ru.ixravik.delta.pped.controller;

import java.io.IOException;

import javax.xml.bind.DataBindingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.pped.model.XbrlPackageRequisites;
import ru.ixravik.delta.pped.service.XbrlPackageRequisitesService;
import ru.ixravik.xbrl.core.exception.AccessDeniedDirectoryException;
import ru.ixravik.xbrl.core.exception.CancelledException;
import ru.ixravik.xbrl.core.exception.CommandExecutionException;
import ru.ixravik.xbrl.core.exception.CsvDataNotValidException;
import ru.ixravik.xbrl.core.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.core.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.core.exception.IncorrectPackageException;
import ru.ixravik.xbrl.core.exception.MoveFileException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.RemoveFileException;
import ru.ixravik.xbrl.core.exception.SavePackageException;
import ru.ixravik.xbrl.core.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.exception.XbrlDataNotValidException;
import ru.ixravik.xbrl.core.exception.XbrlExportException;
import ru.ixravik.xbrl.core.exception.XbrlImportException;
import ru.ixravik.xbrl.core.exception.ZipExtractFileException;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.service.UpdateService;
import ru.ixravik.xbrl.core.service.XbrlPackageService;

@RestController
@RequestMapping("pped-package")
public class PpedPackageController {
    private static final Logger log = LoggerFactory.getLogger(PpedPackageController.class);

    private final XbrlPackageRequisitesService xbrlPackageRequisitesService;

    private final XbrlPackageService xbrlPackageService;

    private final UpdateService updateService;

    @PostMapping("/")
    public XbrlPackage create(@RequestBody XbrlPackageRequisites xbrlPackageRequisites,
                              @RequestParam("allowOverwrite") boolean allowOverwrite) throws UploadException, TaxonomyNotFoundException, CancelledException, NotFoundException, RemoveFileException, MoveFileException, XbrlExportException, FileAlreadyExistsException, AccessDeniedDirectoryException, SavePackageException {
        // allowOverwrite goes to the service unchanged, and the service decides what to do with an
        // existing file. FileAlreadyExistsException is among the exceptions this call can surface.
        XbrlPackage created = xbrlPackageRequisitesService.createPackage(xbrlPackageRequisites, allowOverwrite);
        xbrlPackageService.prepareForUI(created);
        // The path is recorded before the save, and the save is given only the package id, not the
        // object.
        updateService.saveCurrentPackagePath(created);
        xbrlPackageService.save(created.getId());
        return created;
    }

    @PostMapping("/update")
    public XbrlPackage update(@RequestBody XbrlPackageRequisites xbrlPackageRequisites) throws UploadException, TaxonomyNotFoundException, SavePackageException, MoveFileException, NotFoundException, CancelledException, AccessDeniedDirectoryException {
        // No file name is passed here, so the change applies to whichever package the service
        // currently treats as open.
        XbrlPackage updated = xbrlPackageRequisitesService.updateCurrentRequisites(xbrlPackageRequisites);
        xbrlPackageService.prepareForUI(updated);
        updateService.saveCurrentPackagePath(updated);
        xbrlPackageService.save(updated.getId());
        return updated;
    }

    @PostMapping("/updateClosed")
    // Открыть пакет, изменить реквизиты, сохранить и закрыть
    public void openUpdateClose(@RequestBody XbrlPackageRequisites xbrlPackageRequisites,
                                @RequestParam("fileName") String fileName) throws UploadException, XbrlImportException, ZipExtractFileException, XbrlExportException, RemoveFileException, CancelledException, TaxonomyNotFoundException, NotFoundException, MoveFileException, IncompatibleSchemaRefException, IncorrectPackageException, AccessDeniedDirectoryException, SavePackageException, IOException {
        // This reset runs before either branch below, so the fast path and the open-and-save path
        // both start from the same state.
        xbrlPackageService.resetCancelPackageProcess();
        // When fastUpdate returns true, the requisites are handled without opening the package and
        // nothing else runs. When it returns false, the method takes the slow path: open the file,
        // update the requisites, save, then close.
        if (!xbrlPackageRequisitesService.fastUpdate(fileName, xbrlPackageRequisites)) {
            try {
                xbrlPackageService.open(fileName);
            }catch (DataBindingException | IOException | NullPointerException e) {
                throw new IncorrectPackageException();
            }
            XbrlPackage updated = xbrlPackageRequisitesService.updateCurrentRequisites(xbrlPackageRequisites);
            // Unlike create and update, this path runs no UI preparation and records no current
            // path. The package is saved and then closed, so it does not remain open.
            xbrlPackageService.save(updated.getId());
            xbrlPackageService.close(updated.getId());
        }
    }

    @PostMapping("/createAndImport")
    public XbrlPackage createAndImport(@RequestBody XbrlPackageRequisites xbrlPackageRequisites,
                                       @RequestParam("importFileName") String importFileName,
                                       @RequestParam("dateFromFile") boolean dateFromFile,
                                       @RequestParam("allowOverwrite") boolean allowOverwrite) throws UploadException, TaxonomyNotFoundException, CancelledException, NotFoundException, RemoveFileException, MoveFileException, XbrlExportException, FileAlreadyExistsException, AccessDeniedDirectoryException, SavePackageException, XbrlImportException, CommandExecutionException, IOException, CsvDataNotValidException, IncompatibleSchemaRefException, XbrlDataNotValidException, ZipExtractFileException {
        // These first four steps repeat create exactly, so the empty package is already saved
        // before the import begins. If the import throws, that saved package is left in place.
        XbrlPackage created = xbrlPackageRequisitesService.createPackage(xbrlPackageRequisites, allowOverwrite);
        xbrlPackageService.prepareForUI(created);
        updateService.saveCurrentPackagePath(created);
        xbrlPackageService.save(created.getId());
        // The import returns a package object that may differ from created. The UI preparation and
        // save that follow use this new object and its id.
        XbrlPackage newPackage = xbrlPackageService.importXbrlPackage(created, importFileName, dateFromFile, allowOverwrite);
        xbrlPackageService.prepareForUI(newPackage);
        xbrlPackageService.save(newPackage.getId());
        return newPackage;
    }

    /**
     * Spring calls this constructor to supply the three services, since the class has no other
     * constructor.
     */
    public PpedPackageController(final XbrlPackageRequisitesService xbrlPackageRequisitesService,
                                 final XbrlPackageService xbrlPackageService,
                                 final UpdateService updateService) {
        this.xbrlPackageRequisitesService = xbrlPackageRequisitesService;
        this.xbrlPackageService = xbrlPackageService;
        this.updateService = updateService;
    }
}
