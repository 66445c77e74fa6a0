/*
 * Reads the validation events of one report, optionally filtered by exact type and severity,
 * either as pages or as full lists.
 */
package ru.ixravik.xbrl.converter.repository;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.XbrlReportValidationEvent;

@Repository
public interface XbrlReportValidationEventRepository extends PagingAndSortingRepository<XbrlReportValidationEvent, Long> {

	/**
	 * The paged variants run a second count query to fill in the page total; an unpaged Pageable
	 * returns every match in one page.
	 */
	Page<XbrlReportValidationEvent> findAllByXbrlReport(XbrlReport xbrlReport, Pageable pageable);

	Page<XbrlReportValidationEvent> findAllByXbrlReportAndTypeAndSeverity(XbrlReport xbrlReport, String type,
			String severity, Pageable pageable);

	/**
	 * The same filter without paging loads every matching event at once.
	 */
	List<XbrlReportValidationEvent> findAllByXbrlReportAndTypeAndSeverity(XbrlReport xbrlReport, String type, String severity);

	Page<XbrlReportValidationEvent> findAllByXbrlReportAndType(XbrlReport xbrlReport, String type, Pageable pageable);

	List<XbrlReportValidationEvent> findAllByXbrlReportAndType(XbrlReport xbrlReport, String type);

}
