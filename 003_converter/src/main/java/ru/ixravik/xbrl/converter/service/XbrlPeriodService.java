/*
 * Declares saving, finding, updating and deleting XbrlPeriod objects, plus lookups for the
 * default, context and non-editable periods.
 */
package ru.ixravik.xbrl.converter.service;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.model.XbrlPeriod;
import ru.ixravik.xbrl.converter.service.import_export.PeriodDates;

public interface XbrlPeriodService {

    XbrlPeriod save(XbrlPeriod period);

    XbrlPeriod find(Long id) throws NotFoundException;

    void delete(XbrlPeriod period);

    void deleteWithFacts(XbrlPeriod period);

    XbrlPeriod getDefaultPeriod();

    /**
     * Takes both an id and a period object and throws NotFoundException, while find(PeriodDates)
     * below declares no exception.
     */
    XbrlPeriod updateValues(Long id, XbrlPeriod xbrlPeriod) throws NotFoundException;

    /**
     * Runs read-only under the Spring transaction manager bean named cacheTransactionManager when
     * invoked through a transactional proxy.
     */
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    List<XbrlPeriod> findAll();

    XbrlPeriod find(PeriodDates period);

    List<XbrlPeriod> getNotEditableNotDefaultPeriods();

    XbrlPeriod getContextPeriod();
}
