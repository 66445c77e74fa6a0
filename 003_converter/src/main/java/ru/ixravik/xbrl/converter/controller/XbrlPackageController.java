/*
 * REST endpoints under xbrl-package manage a report package: listing, lookup, opening from a local
 * path, creation, update, saving, closing, period editing, cancellation and taxonomy date
 * parameters. Most work is delegated to XbrlPackageService. UpdateService keeps a stored
 * current-package path: open and create write it, close deletes it, and findLast falls back on it
 * when no last package is found. Packages returned to the client pass through prepareForJson
 * first. Open and create reset the package-process cancellation before starting, so an earlier
 * cancelProcessing call does not abort them.
 */
package ru.ixravik.xbrl.converter.controller;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.bind.DataBindingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import lombok.AllArgsConstructor;
import ru.ixravik.xbrl.converter.exception.AccessDeniedDirectoryException;
import ru.ixravik.xbrl.converter.exception.BadRequestException;
import ru.ixravik.xbrl.converter.exception.CancelledException;
import ru.ixravik.xbrl.converter.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.converter.exception.IncorrectPackageException;
import ru.ixravik.xbrl.converter.exception.MoveFileException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.RemoveFileException;
import ru.ixravik.xbrl.converter.exception.SavePackageException;
import ru.ixravik.xbrl.converter.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.converter.exception.UploadException;
import ru.ixravik.xbrl.converter.exception.XbrlExportException;
import ru.ixravik.xbrl.converter.exception.XbrlImportException;
import ru.ixravik.xbrl.converter.exception.XbrlParameterCalculationError;
import ru.ixravik.xbrl.converter.exception.ZipExtractFileException;
import ru.ixravik.xbrl.converter.model.XbrlPeriod;
import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.model.XbrlTaxonomyParameter;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.web.rest.RoleDTO;
import ru.ixravik.xbrl.converter.service.UpdateService;
import ru.ixravik.xbrl.converter.service.XbrlPackageService;
import ru.ixravik.xbrl.converter.service.XbrlParameterService;
import ru.ixravik.xbrl.converter.service.tablelinkbase.XBRLTaxonomyParameterService;

/**
 * Lombok generates a constructor over the four final fields. The names in ConstructorProperties
 * let Spring bind arguments by name and must follow the field order.
 */
@AllArgsConstructor(onConstructor=@__(@ConstructorProperties({ "xbrlPackageService", "xbrlParameterService", "updateService", "xbrlTaxonomyParameterService" })))
@RestController
@RequestMapping("xbrl-package")
public class XbrlPackageController {

    private static final Logger log = LoggerFactory.getLogger(XbrlPackageController.class);

    private final XbrlPackageService xbrlPackageService;

    private final XbrlParameterService xbrlParameterService;

    private final UpdateService updateService;

    private final XBRLTaxonomyParameterService xbrlTaxonomyParameterService;

    @GetMapping("/")
    public List<XbrlPackage> list() {
        List<XbrlPackage> items = xbrlPackageService.list();
        // Удаление зависимостей для Json
        items.stream().forEach(xbrlPackage -> xbrlPackage.prepareForJson());
        return items;
    }

    @GetMapping("/last")
    public XbrlPackage findLast() {
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        if (xbrlPackage != null) {
            // Удаление зависимостей для Json
            xbrlPackage.prepareForJson();

            // Report roles are sorted in place by getCompareString, so the package's own list is
            // reordered. A package without a report skips this step.
            if (xbrlPackage.getXbrlReport() != null) {
                // упорядочивание для отчета
                Collections.sort(xbrlPackage.getXbrlReport().getXbrlReportRoles(), Comparator.comparing(XbrlReportRole::getCompareString));
            }
        } else {
            // Recovery runs only when the service finds no last package. The recovered package is
            // returned without prepareForJson or sorting.
            xbrlPackage = updateService.recoveryPackage();
        }
        return xbrlPackage;
    }

    @GetMapping("/is-empty")
    public boolean isEmptyReport() {
        return xbrlPackageService.isEmpty();
    }

    @GetMapping("/{id}")
    public XbrlPackage find(@PathVariable("id") Long id) throws NotFoundException {
        XbrlPackage xbrlPackage = xbrlPackageService.find(id);
        // A null from the service is returned unchanged, which Spring sends as an empty response
        // body.
        if (xbrlPackage != null) {
            // Удаление зависимостей для Json
            xbrlPackage.prepareForJson();
        }
        return xbrlPackage;
    }

    @PostMapping("/open")
    public XbrlPackage open(@RequestParam("localPath") String localPath)
        throws UploadException, XbrlImportException, ZipExtractFileException, XbrlExportException, RemoveFileException, CancelledException, TaxonomyNotFoundException, NotFoundException, MoveFileException, IncompatibleSchemaRefException, IncorrectPackageException {
        // Clears any earlier cancellation request before the long-running open starts.
        xbrlPackageService.resetCancelPackageProcess();
        XbrlPackage xbrlPackage;
        try {
            xbrlPackage = xbrlPackageService.open(localPath);
        } catch (DataBindingException | IOException | NullPointerException e) {
            throw new IncorrectPackageException();
        }

        if (xbrlPackage != null) {
            // Удаление зависимостей для Json
            xbrlPackage.prepareForJson();
            // The current path is recorded only when open produced a non-null package, which is
            // what lets findLast recover it later.
            updateService.saveCurrentPackagePath(xbrlPackage);
        }
        return xbrlPackage;
    }

    @PostMapping("/")
    public XbrlPackage create(@RequestBody XbrlPackage xbrlPackage)
        throws UploadException, TaxonomyNotFoundException, CancelledException, NotFoundException, RemoveFileException, MoveFileException, XbrlExportException {
        xbrlPackageService.resetCancelPackageProcess();

        // Links the deserialised context period back to the package object before create runs.
        if (xbrlPackage.getContextPeriod() != null) {
            xbrlPackage.getContextPeriod().setXbrlPackage(xbrlPackage);
        }
        XbrlPackage created = xbrlPackageService.create(xbrlPackage);

        // Удаление зависимостей для Json
        xbrlPackage.prepareForJson();

        updateService.saveCurrentPackagePath(xbrlPackage);
        return created;
    }

    @PostMapping("/{id}/update")
    public XbrlPackage update(@RequestBody XbrlPackage xbrlPackage) throws UploadException, TaxonomyNotFoundException, SavePackageException, MoveFileException, NotFoundException, CancelledException {
        log.info("Изменение пакета");
        // The service's return value replaces the request body, and that returned package is the
        // one prepared for JSON and sent back.
        xbrlPackage = xbrlPackageService.update(xbrlPackage);
        // Удаление зависимостей для Json
        xbrlPackage.prepareForJson();
        return xbrlPackage;
    }

    @PutMapping("/{id}/save")
    public void save(@PathVariable("id") Long id) throws NotFoundException, MoveFileException, SavePackageException, AccessDeniedDirectoryException {
        log.info("Сохранение пакета");
        xbrlPackageService.save(id);
    }

    @PostMapping("/{id}/close")
    public void close(@PathVariable("id") Long id) throws RemoveFileException, NotFoundException {
        // The stored path is deleted before the service closes the package, so it stays deleted
        // even if close throws.
        updateService.deletePackagePath();
        xbrlPackageService.close(id);
    }

    @PostMapping("/{id}/save-reporting-package")
    public void saveReportingPackage(@PathVariable("id") Long xbrlPackageId, @RequestParam("packageDate") Long packageDateLong) throws MoveFileException, NotFoundException, SavePackageException, AccessDeniedDirectoryException {
        // packageDate arrives as epoch milliseconds; for example, 0 becomes the start of 1 January
        // 1970 UTC.
        Date packageDate = new Date(packageDateLong);
        xbrlPackageService.saveReportingPackage(xbrlPackageId, packageDate);
    }

    @GetMapping("/{id}/periods")
    public List<XbrlPeriod> findPeriods(@PathVariable("id") Long id) throws NotFoundException, BadRequestException {
        return xbrlPackageService.findPackagePeriodList(id);
    }

    // roleId is optional: the shorter path binds it as null, and it is passed on in either case.
    @PostMapping(path = {"/{id}/period", "/{id}/period/{roleId}"})
    public List<XbrlPeriod> createPeriod(@PathVariable("id") Long id, @PathVariable(value = "roleId", required = false) Long roleId, @RequestBody XbrlPeriod xbrlPeriod) throws NotFoundException, BadRequestException {
        // Only a missing body and a missing start date are rejected here; all other period fields
        // are left to the service.
        if (xbrlPeriod == null) {
            log.info("Добавление периода. Период = null");
            throw new BadRequestException();
        }
        if (xbrlPeriod.getStart() == null) {
            log.info("Добавление периода. Не указана дата начала периода");
            throw new BadRequestException();
        }
        return xbrlPackageService.createPeriod(id, roleId, xbrlPeriod);
    }

    @PutMapping("{id}/period/{periodId}")
    public List<XbrlPeriod> updatePeriod(@PathVariable("id") Long id, @PathVariable("periodId") Long periodId, @RequestBody XbrlPeriod xbrlPeriod) throws NotFoundException {
        return xbrlPackageService.updatePeriod(id, periodId, xbrlPeriod);
    }

    // confirm defaults to false when the query parameter is absent. Together with the optional
    // roleId it goes to the service, which returns a RoleDTO.
    @DeleteMapping(path = {"/{id}/period/{periodId}", "/{id}/period/{periodId}/{roleId}"})
    public RoleDTO deletePeriod(@PathVariable("id") Long id, @PathVariable("periodId") Long periodId, @PathVariable(value = "roleId", required = false) Long roleId,
            @RequestParam(required = false, defaultValue = "false") boolean confirm) throws NotFoundException, BadRequestException {
        return xbrlPackageService.deletePeriod(id, periodId, roleId, confirm);
    }


    // The state from the path is passed as a Boolean, and the updated period list is returned.
    @PutMapping("{id}/period/toggle/{state}")
    public List<XbrlPeriod> togglePeriodList(@PathVariable("id") Long id, @PathVariable("state") Boolean state) throws NotFoundException {
        return xbrlPackageService.togglePeriodList(id, state);
    }

    @PostMapping("/cancel")
    public void cancelProcessing() {
        // Only records the cancellation request; the next open or create clears it when it begins.
        xbrlPackageService.cancelProcessing();
    }

    @GetMapping("/taxonomy/parameters")
    public List<XbrlTaxonomyParameter> readParamsFromTaxonomy(@RequestParam("taxonomy") String taxonomy) throws NotFoundException {
        List<XbrlTaxonomyParameter> result = xbrlTaxonomyParameterService.readParamsFromTaxonomy(taxonomy);

        // Keeps only parameters whose as-type local name is exactly "date" (case-sensitive), so
        // every other parameter type is dropped from the response.
        List<XbrlTaxonomyParameter> resultDates = new ArrayList<>();
        for (XbrlTaxonomyParameter par : result) {
            if ("date".equals(par.getAs().getLocalPart())) {
                resultDates.add(par);
            }
        }

        return resultDates;
    }

    @PostMapping("/taxonomy/parameters/calc")
    public List<XbrlTaxonomyParameter> calcParamsFromTaxonomy(@RequestParam("taxonomy") String taxonomy, @RequestBody List<XbrlTaxonomyParameter> parameters) throws NotFoundException, XbrlParameterCalculationError {
        log.info("parameters.size:" + parameters.size());
        // Each value must be epoch milliseconds written as text. It is rewritten in place as
        // yyyy-MM-dd in the JVM default time zone before calculation; for example, 86400000
        // becomes 1970-01-02 under UTC. A non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        for (XbrlTaxonomyParameter s : parameters) {
            Date d = new Date(Long.parseLong(s.getValue()));
            String stringDate = new SimpleDateFormat("yyyy-MM-dd").format(d);
            log.info(s.getName().getLocalPart() + " = " + d.toString() + " " + stringDate);
            s.setValue(stringDate);
        }
        List<XbrlTaxonomyParameter> result = xbrlTaxonomyParameterService.calcParams(taxonomy, parameters);

        // Applies the same date-only filter as readParamsFromTaxonomy, this time to the calculated
        // list.
        List<XbrlTaxonomyParameter> resultDates = new ArrayList<>();
        for (XbrlTaxonomyParameter par : result) {
            if ("date".equals(par.getAs().getLocalPart())) {
                resultDates.add(par);
            }
        }

        return resultDates;
    }
}
