/*
 * Reads and updates unit and precision settings for numeric facts, for a whole report or for a
 * single report role. The read paths look up through the units service. For a role with no stored
 * settings, it returns fixed defaults that are built in memory and never saved. Each update
 * follows one order: convert the request body to an entity, resolve the report or role, apply the
 * update with the caller's updateFacts flag, save the last package, then read the settings back
 * from the service and return them.
 */
package ru.ixravik.xbrl.converter.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.xbrl.converter.exception.AccessDeniedDirectoryException;
import ru.ixravik.xbrl.converter.exception.MoveFileException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.SavePackageException;
import ru.ixravik.xbrl.converter.exception.UnitsConfigRoleChangesException;
import ru.ixravik.xbrl.converter.model.UnitsConfiguration;
import ru.ixravik.xbrl.converter.model.UnitsConfigurationPojo;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.service.UnitsConfigurationService;
import ru.ixravik.xbrl.converter.service.XbrlPackageService;
import ru.ixravik.xbrl.converter.service.XbrlReportService;

@RestController
@RequestMapping("units-config")
public class UnitsConfigurationController {

    private static final Logger log = LoggerFactory.getLogger(UnitsConfigurationController.class);

    private UnitsConfigurationService unitsConfigurationService;
    private XbrlReportService xbrlReportService;
    private XbrlPackageService xbrlPackageService;

    /**
     * Its only constructor, so Spring uses it for injection without an annotation.
     */
    public UnitsConfigurationController(UnitsConfigurationService unitsConfigurationService, XbrlReportService xbrlReportService, XbrlPackageService xbrlPackageService) {
        this.unitsConfigurationService = unitsConfigurationService;
        this.xbrlReportService = xbrlReportService;
        this.xbrlPackageService = xbrlPackageService;
    }

    @GetMapping("report/{id}")
    public UnitsConfiguration getForReport(@PathVariable("id") Long reportId) {
        // Builds an XbrlReport holding only the id instead of loading it, so this path never
        // checks that the report exists; a null result is returned as is, giving an empty response
        // body.
        UnitsConfiguration res = unitsConfigurationService.findByXbrlReport(new XbrlReport(reportId));
        log.info("GET UNITS FOR REPORT " + reportId + " " + res);
        return res;
    }

    @GetMapping("report-role/{id}")
    public UnitsConfiguration getForReportRole(@PathVariable("id") Long reportRoleId) throws NotFoundException {

        // The role entity is resolved first because the units lookup takes the entity, not its id.
        XbrlReportRole role = xbrlReportService.findReportRole(reportRoleId);

        UnitsConfiguration res = unitsConfigurationService.findByXbrlReportRole(role);
        if (res != null) {
            return res;
        }

        //если не нашли для роли, то значения по умолчанию
        res = new UnitsConfiguration();
        // Defaults for the role: RUB currency with 2 decimals, shares 2, integers 0, other
        // decimals 2, and every precision null. For example, 2 decimals keeps amounts to
        // hundredths.
        res.setCurrency("RUB");
        res.setCurrencyDecimals(2);
        res.setCurrencyPrecision(null);
        res.setSharesDecimals(2);
        res.setSharesPrecision(null);
        res.setIntegerDecimals(0);
        res.setIntegerPrecision(null);
        res.setDecimalDecimals(2);
        res.setDecimalPrecision(null);

        // Logged at trace level and only on the default path; a found configuration returns
        // earlier without logging.
        log.trace("GET UNITS FOR ROLE " + reportRoleId + " " + res);

        return res;
    }

    @PutMapping("report/{id}/{updateFacts}")
    public UnitsConfiguration updateForReport(@PathVariable("id") Long reportId, @PathVariable("updateFacts") Boolean updateFacts, @RequestBody UnitsConfigurationPojo unitsConfigurationPOJO) throws NotFoundException, UnitsConfigRoleChangesException, MoveFileException, SavePackageException, AccessDeniedDirectoryException {
        // The request body is converted to an entity before any lookup, so the log line shows the
        // values as received.
        UnitsConfiguration unitsConfiguration = new UnitsConfiguration(unitsConfigurationPOJO);
        log.info("PUT UNITS FOR REPORT " + reportId + " " + unitsConfiguration);

        // Unlike the GET path, this loads the full report through the report service before it is
        // passed to the update.
        XbrlReport xbrlReport = xbrlReportService.find(reportId);

        // updateFacts comes from the last path segment and is passed through unchanged.
        unitsConfigurationService.updateUnitsConfigurationForReport(xbrlReport, unitsConfiguration, updateFacts);

        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        // Saves whichever package findLastPackage returns, by its id, after the settings update
        // has run.
        xbrlPackageService.save(xbrlPackage.getId());

        // Reads the settings back instead of returning the local object, so the response shows
        // what the service stored.
        return unitsConfigurationService.findByXbrlReport(new XbrlReport(reportId));
    }

    @PutMapping("report-role/{id}/{updateFacts}")
    public UnitsConfiguration updateForReportRole(@PathVariable("id") Long reportRoleId, @PathVariable("updateFacts") Boolean updateFacts, @RequestBody UnitsConfigurationPojo unitsConfigurationPOJO) throws NotFoundException, UnitsConfigRoleChangesException, MoveFileException, SavePackageException, AccessDeniedDirectoryException {
        UnitsConfiguration unitsConfiguration = new UnitsConfiguration(unitsConfigurationPOJO);
        log.info("PUT UNITS FOR ROLE " + reportRoleId + " " + unitsConfiguration);

        XbrlReportRole role = xbrlReportService.findReportRole(reportRoleId);

        unitsConfigurationService.updateUnitsConfigurationForReportRole(role, unitsConfiguration, updateFacts);

        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        xbrlPackageService.save(xbrlPackage.getId());

        // Reads back by the same role entity used for the update.
        return unitsConfigurationService.findByXbrlReportRole(role);
    }

}
