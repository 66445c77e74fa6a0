/*
 * Paging and sorting repository for EventLog entries, filtered by report id and event type either
 * as one page or as a full list, with bulk removal by event type.
 */
package ru.ixravik.xbrl.converter.repository;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.log.EventLog;

@Repository
public interface EventLogRepository extends PagingAndSortingRepository<EventLog, Long> {
    Page<EventLog> findAllByXbrlReportIdAndEventLogType(Long xbrlReportId, EventLog.EventLogType eventLogType, Pageable pageable);

    List<EventLog> findAllByXbrlReportIdAndEventLogType(Long xbrlReportId, EventLog.EventLogType eventLogType);

    /**
     * A derived delete has Spring Data load each matching entry and remove it one at a time.
     */
    void deleteAllByEventLogType(EventLog.EventLogType eventLogType);
}
