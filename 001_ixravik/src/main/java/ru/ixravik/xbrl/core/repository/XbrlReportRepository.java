/*
 * Spring Data CRUD access to XbrlReport rows keyed by Long.
 */
package ru.ixravik.xbrl.core.repository;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.XbrlReport;

@Repository
public interface XbrlReportRepository extends CrudRepository<XbrlReport, Long> {

    /**
     * Narrows the inherited Iterable return type to List.
     */
    @Override
    List<XbrlReport> findAll();
}
