/*
 * Declares the storage operations for XBRL units keyed by a unit id: listing all or by page,
 * lookup by key or by measure within a report, create, update, delete by key or for a whole
 * report, and counting.
 */
package ru.ixravik.xbrl.core.service.internal.xbrl;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlUnitId;

public interface XbrlUnitCrudService {
    List<XbrlUnit> list();

    Slice<XbrlUnit> list(Pageable pageable);

    /**
     * In the implementation shown, a missing key makes find throw NotFoundException, while
     * findSafe returns an empty Optional.
     */
    XbrlUnit find(XbrlUnitId id) throws NotFoundException;

    Optional<XbrlUnit> findSafe(XbrlUnitId id) throws NotFoundException;

    XbrlUnit findByMeasure(String elementUnit, Long xbrlReportId);
    XbrlUnit create(XbrlUnit xbrlUnit);
    XbrlUnit update(XbrlUnit xbrlUnit) throws NotFoundException;
    void delete(XbrlUnitId id) throws NotFoundException;

    void deleteAllByXbrlReport(XbrlReport xbrlReport);

    long count();
}
