/*
 * CRUD-only repository for reports with a Long id.
 */
package ru.ixravik.xbrl.converter.repository;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.XbrlReport;

@Repository
public interface XbrlReportRepository extends CrudRepository<XbrlReport, Long> {
}
