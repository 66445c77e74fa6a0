/*
 * Serves validation events under xbrl-report-validation-event: paged events per report and tab,
 * newly produced events from the validation service, and export of a report's events to an xlsx
 * file at a server-side path. Every call is passed to one of two services supplied through the
 * constructor.
 */
package ru.ixravik.xbrl.core.controller;

import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.XbrlReportValidationEvent;
import ru.ixravik.xbrl.core.service.XbrlValidateService;
import ru.ixravik.xbrl.core.service.internal.XbrlReportValidationEventCrudService;

@RestController
@RequestMapping("xbrl-report-validation-event")
public class XbrlReportValidationEventController {

    private static final Logger log = LoggerFactory.getLogger(XbrlReportValidationEventController.class);

    private final XbrlReportValidationEventCrudService xbrlReportValidationEventCrudService;

    private final XbrlValidateService xbrlValidateService;

    /**
     * The report id, tab name and page number are passed to the crud service unchanged; how the
     * tab selects events is decided there.
     */
    @GetMapping("{xbrlReportId}/{tabName}/page/{pageNum}")
    public Page<XbrlReportValidationEvent> getPage(@PathVariable("xbrlReportId") Long xbrlReportId,
                                                   @PathVariable("tabName") String tabName,
                                                   @PathVariable("pageNum") Integer pageNum) throws NotFoundException {
        return xbrlReportValidationEventCrudService.getPage(xbrlReportId, tabName, pageNum);
    }

    /**
     * Reads new events from the validation service rather than the crud service used by the other
     * endpoints.
     */
    @GetMapping("new-events")
    public List<XbrlReportValidationEvent> getValidationEvent() {
        return xbrlValidateService.getValidationEvent();
    }

    @PostMapping("export-xlsx")
    public void exportXlsx(@RequestParam("xbrlReportId") Long xbrlReportId,
                           @RequestParam("filePath") String filePath,
                           @RequestParam("xlsxFileName") String xlsxFileName) throws NotFoundException {
        // FilenameUtils.concat joins the folder and name, so "/tmp/out" with "events.xlsx" gives
        // "/tmp/out/events.xlsx". An absolute xlsxFileName is returned on its own, and concat
        // yields null when normalizing fails.
        String fullName = FilenameUtils.concat(filePath, xlsxFileName);
        xbrlReportValidationEventCrudService.exportValidationEventsToXlsx(xbrlReportId, fullName);
    }

    /**
     * Constructor injection sets both final fields once, so the controller cannot exist without
     * its services.
     */
    public XbrlReportValidationEventController(final XbrlReportValidationEventCrudService xbrlReportValidationEventCrudService,
                                               final XbrlValidateService xbrlValidateService) {
        this.xbrlReportValidationEventCrudService = xbrlReportValidationEventCrudService;
        this.xbrlValidateService = xbrlValidateService;
    }
}
