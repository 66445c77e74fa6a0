/*
 * Contract for a report's validation events: a paged read per tab, a list filtered by type,
 * creation, removal of all events, and export to an XLSX file. getPage uses the default
 * transaction manager, while findAll and the export use read-only transactions of
 * cacheTransactionManager.
 */
package ru.ixravik.xbrl.core.service.internal;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestParam;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.XbrlReportValidationEvent;

public interface XbrlReportValidationEventCrudService {

    @Transactional
    Page<XbrlReportValidationEvent> getPage(Long xbrlReportId, String tabName, Integer pageNum) throws NotFoundException;

    @Transactional(value = "cacheTransactionManager", readOnly = true)
    List<XbrlReportValidationEvent> findAll(Long xbrlReportId, String type) throws NotFoundException;



    XbrlReportValidationEvent create(XbrlReportValidationEvent xbrlReportValidationEvent);

    /**
     * Declares no report id, so it covers events of every report.
     */
    void deleteAll();

    @Transactional(value = "cacheTransactionManager", readOnly = true)
    void exportValidationEventsToXlsx(@RequestParam("xbrlReportId") Long xbrlReportId, @RequestParam("xlsxFileName") String xlsxFileName) throws NotFoundException;
}
