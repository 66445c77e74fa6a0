/*
 * Serves the error, warning and notification logs of a report. One endpoint pages through events
 * of a given type, and the other writes them to an xlsx file on disk. Both turn a type name into
 * EventLog.EventLogType and pass it with the report id to EventLogService.
 */
package ru.ixravik.xbrl.core.controller;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.EnumUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.xbrl.core.exception.BadRequestException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.log.EventLog;
import ru.ixravik.xbrl.core.service.log.EventLogService;

/**
 * Контроллер формы журналов ошибок/предупреждений/уведомлений
 *
 */
@RestController
@RequestMapping("event-log")
public class EventLogController {

    private static final Logger log = LoggerFactory.getLogger(EventLogController.class);

    @Autowired
    private EventLogService eventLogService;

    @GetMapping("{xbrlReportId}/{eventLogType}/page/{pageNum}")
    public Page<EventLog> getPage(@PathVariable("xbrlReportId") Long xbrlReportId,
                                  @PathVariable("eventLogType") String eventLogTypeStr,
                                  @PathVariable("pageNum") Integer pageNum) throws NotFoundException, BadRequestException {
        // isValidEnum returns false for a name that matches no constant exactly, so such a request
        // gets BadRequestException instead of the IllegalArgumentException that valueOf would
        // throw.
        if (!EnumUtils.isValidEnum(EventLog.EventLogType.class, eventLogTypeStr)) {
            throw new BadRequestException();
        }
        EventLog.EventLogType eventLogType = EventLog.EventLogType.valueOf(eventLogTypeStr);
        return eventLogService.getPage(xbrlReportId, eventLogType, pageNum);
    }

    @PostMapping("export-xlsx")
    public void exportXlsx(@RequestParam("xbrlReportId") Long xbrlReportId,
                           @RequestParam("tabName") String tabName,
                           @RequestParam("filePath") String filePath,
                           @RequestParam("xlsxFileName") String xlsxFileName) throws NotFoundException {
        // FilenameUtils.concat joins folder and name; for example, "/reports" and "errors.xlsx"
        // give "/reports/errors.xlsx" on Unix. An absolute xlsxFileName is used on its own.
        String fullName = FilenameUtils.concat(filePath, xlsxFileName);
        // tabName must be the exact name of an EventLogType constant, since it goes straight to
        // valueOf without a prior check.
        EventLog.EventLogType eventLogType = EventLog.EventLogType.valueOf(tabName);
        eventLogService.exportEventsToXlsx(xbrlReportId, eventLogType, fullName);
    }
}
