/*
 * Serves the units settings of a report or a report role over REST: currency code plus decimals
 * and precision for currency, share, integer and decimal values. Reads go straight to
 * UnitsConfigurationService; a role with nothing stored gets a default object built in memory.
 * Writes load the report or role, hand the new settings and the updateFacts flag to the service,
 * save the last package through XbrlPackageService, and then read the stored settings back. The
 * update has to run before the save so that the saved package holds the new settings.
 */
package ru.ixravik.xbrl.core.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.xbrl.core.exception.AccessDeniedDirectoryException;
import ru.ixravik.xbrl.core.exception.MoveFileException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.SavePackageException;
import ru.ixravik.xbrl.core.exception.UnitsConfigRoleChangesException;
import ru.ixravik.xbrl.core.model.UnitsConfiguration;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.service.UnitsConfigurationService;
import ru.ixravik.xbrl.core.service.XbrlPackageService;
import ru.ixravik.xbrl.core.service.XbrlReportService;

@RestController
@RequestMapping("units-config")
public class UnitsConfigurationController {

    private static final Logger log = LoggerFactory.getLogger(UnitsConfigurationController.class);

    private UnitsConfigurationService unitsConfigurationService;

    private XbrlReportService xbrlReportService;

    private XbrlPackageService xbrlPackageService;

    /**
     * Spring passes the three services in through this single constructor, and the fields are set
     * only here.
     */
    public UnitsConfigurationController(UnitsConfigurationService unitsConfigurationService,
                                        XbrlReportService xbrlReportService,
                                        XbrlPackageService xbrlPackageService) {

        this.unitsConfigurationService = unitsConfigurationService;
        this.xbrlReportService = xbrlReportService;
        this.xbrlPackageService = xbrlPackageService;
    }

    @GetMapping("report/{id}")
    public UnitsConfiguration getForReport(@PathVariable("id") Long reportId) {
        // The report is not loaded first: a new XbrlReport carrying only the id is used as the
        // lookup key, and the service result is returned as is, even when it is null.
        UnitsConfiguration res = unitsConfigurationService.findByXbrlReport(new XbrlReport(reportId));
        log.info("GET UNITS FOR REPORT " + reportId + " " + res);
        return res;
    }

    @GetMapping("report-role/{id}")
    public UnitsConfiguration getForReportRole(@PathVariable("id") Long reportRoleId) throws NotFoundException {
        // Unlike the report read, the role is loaded first, so the NotFoundException declared here
        // can come from this lookup.
        XbrlReportRole role = xbrlReportService.findReportRole(reportRoleId);
        UnitsConfiguration res =  unitsConfigurationService.findByXbrlReportRole(role);
        if (res != null) {
            return res;
        } else {
            // Fallback when the role has nothing stored: currency RUB, every decimals field -3 and
            // every precision field null. The object is only returned and is not saved here, so
            // repeated reads rebuild it each time.
            res = new UnitsConfiguration();
            res.setCurrency("RUB");
            res.setCurrencyDecimals(-3);
            res.setCurrencyPrecision(null);
            res.setSharesDecimals(-3);
            res.setSharesPrecision(null);
            res.setIntegerDecimals(-3);
            res.setIntegerPrecision(null);
            res.setDecimalDecimals(-3);
            res.setDecimalPrecision(null);

            log.trace("GET UNITS FOR ROLE " + reportRoleId + " " + res);

            return res;
        }
    }

    @PutMapping("report/{id}/{updateFacts}")
    public UnitsConfiguration updateForReport(@PathVariable("id") Long reportId,
                                              @PathVariable("updateFacts") Boolean updateFacts,
                                              @RequestBody UnitsConfiguration unitsConfiguration) throws NotFoundException, UnitsConfigRoleChangesException, MoveFileException, SavePackageException, AccessDeniedDirectoryException {

        log.info("PUT UNITS FOR REPORT " + reportId + " " + unitsConfiguration);

        XbrlReport xbrlReport = xbrlReportService.find(reportId);
        // The updateFacts path flag goes to the service unchanged, and the service decides what to
        // do with the existing facts.
        unitsConfigurationService.updateUnitsConfigurationForReport(xbrlReport, unitsConfiguration, updateFacts);

        // The package saved is the one the package service reports as last, not one looked up from
        // this report.
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        xbrlPackageService.save(xbrlPackage.getId());

        // The result is read again from storage after the update and save, so the caller sees what
        // was persisted rather than the request body.
        return unitsConfigurationService.findByXbrlReport(new XbrlReport(reportId));
    }

    @PutMapping("report-role/{id}/{updateFacts}")
    public UnitsConfiguration updateForReportRole(@PathVariable("id") Long reportRoleId,
                                                  @PathVariable("updateFacts") Boolean updateFacts,
                                                  @RequestBody UnitsConfiguration unitsConfiguration) throws NotFoundException, UnitsConfigRoleChangesException, MoveFileException, SavePackageException, AccessDeniedDirectoryException {

        log.info("PUT UNITS FOR ROLE " + reportRoleId + " " + unitsConfiguration);

        XbrlReportRole role = xbrlReportService.findReportRole(reportRoleId);

        // Same flow as the report update, keyed by the role loaded just above.
        unitsConfigurationService.updateUnitsConfigurationForReportRole(role, unitsConfiguration, updateFacts);

        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        xbrlPackageService.save(xbrlPackage.getId());

        // The role object loaded before the update is reused as the key to read back the stored
        // settings.
        return unitsConfigurationService.findByXbrlReportRole(role);
    }

}
