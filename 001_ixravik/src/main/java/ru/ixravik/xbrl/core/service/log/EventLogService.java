/*
 * Declares the event-log service for XBRL reports: paged and full reads of a report's events by
 * type, single-event saves, deletes by event type, export to an xlsx file, and writers that record
 * one event in a separate transaction on the cache transaction manager.
 */
package ru.ixravik.xbrl.core.service.log;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.log.EventLog;

public interface EventLogService {

    /**
     * In the implementation, pageNumber counts from zero and the page size comes from
     * configuration, not from the caller.
     */
    Page<EventLog> getPage(Long xbrlReportId, EventLog.EventLogType eventLogType, Integer pageNumber) throws NotFoundException;

    List<EventLog> findAll(Long xbrlReportId, EventLog.EventLogType eventLogType) throws NotFoundException;

    EventLog create(EventLog eventLog);

    void clearAll();

    void clearXml();

    void clearCsv();

    void clearXlsx();

    void clearXlsxCompare();

    void exportEventsToXlsx(Long xbrlReportId, EventLog.EventLogType eventLogType, String xlsxFileName) throws NotFoundException;

    /**
     * REQUIRES_NEW suspends any caller transaction, so the saved event commits even if the caller
     * later rolls back.
     */
    @Transactional(value = "cacheTransactionManager", propagation = Propagation.REQUIRES_NEW)
    EventLog createInNewTransaction(EventLog eventLog);

    void createEventLogMessageInNewTransaction(String message, EventLog.EventLogType eventLogType, XbrlReport xbrlReport);

    @Transactional(value = "cacheTransactionManager", propagation = Propagation.REQUIRES_NEW)
    void createCsvEventLogMessageInNewTransaction(String message, String valueContextUnit, String rowNumbers, XbrlReport xbrlReport);

    @Transactional(value = "cacheTransactionManager", propagation = Propagation.REQUIRES_NEW)
    void createEventLogMessageInNewTransaction(String message, EventLog.EventLogType eventLogType, XbrlReport xbrlReport, String concept, String dimensions, String period);
}
