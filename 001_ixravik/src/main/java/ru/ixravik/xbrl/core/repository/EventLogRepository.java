/*
 * Spring Data repository that reads EventLog entries for one report and type, either in pages or
 * all at once.
 */
package ru.ixravik.xbrl.core.repository;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.log.EventLog;

@Repository
public interface EventLogRepository extends PagingAndSortingRepository<EventLog, Long> {

    Page<EventLog> findAllByXbrlReportIdAndEventLogType(Long xbrlReportId, EventLog.EventLogType eventLogType, Pageable pageable);

    List<EventLog> findAllByXbrlReportIdAndEventLogType(Long xbrlReportId, EventLog.EventLogType eventLogType);

    /**
     * This is a derived delete: Spring Data loads the matching entries and removes them one by
     * one, so it needs an active transaction.
     */
    void deleteAllByEventLogType(EventLog.EventLogType eventLogType);

}
