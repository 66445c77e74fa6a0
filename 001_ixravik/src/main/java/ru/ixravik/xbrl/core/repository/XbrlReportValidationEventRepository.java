/*
 * Spring Data access to validation events of a report, filtered by type and optionally severity.
 * Each filter comes both as a paged query and as an unpaged List.
 */
package ru.ixravik.xbrl.core.repository;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportValidationEvent;

@Repository
public interface XbrlReportValidationEventRepository extends PagingAndSortingRepository<XbrlReportValidationEvent, Long> {

    /**
     * The Pageable decides page number, size and sort; the Page also reports the total count.
     */
    Page<XbrlReportValidationEvent> findAllByXbrlReport(XbrlReport report, Pageable request);

    Page<XbrlReportValidationEvent> findAllByXbrlReportAndTypeAndSeverity(XbrlReport report, String type, String severity, Pageable request);

    /**
     * Unpaged overload: returns every matching event at once.
     */
    List<XbrlReportValidationEvent> findAllByXbrlReportAndTypeAndSeverity(XbrlReport report, String type, String severity);

    Page<XbrlReportValidationEvent> findAllByXbrlReportAndType(XbrlReport report, String type, Pageable request);

    List<XbrlReportValidationEvent> findAllByXbrlReportAndType(XbrlReport report, String type);

}
