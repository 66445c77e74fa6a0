/*
 * Declares storage and lookup operations for XbrlPeriod: saving, finding by id or by PeriodDates,
 * deleting with or without related facts, and choosing the default or context period.
 */
package ru.ixravik.xbrl.core.service;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.XbrlPeriod;
import ru.ixravik.xbrl.core.service.import_export.PeriodDates;

public interface XbrlPeriodService {

    XbrlPeriod save(XbrlPeriod xbrlPeriod);

    XbrlPeriod find(Long periodPdId) throws NotFoundException;

    void delete(XbrlPeriod xbrlPeriod);

    /**
     * Удаление периода, фактов и контекстов
     */
    void deleteWithFacts(XbrlPeriod xbrlPeriod);

    /** получение периода по-умолчанию */
    XbrlPeriod getDefaultPeriod();

    XbrlPeriod updateValues(Long id, XbrlPeriod entity) throws NotFoundException;

    /**
     * Runs in a read-only transaction on the cache transaction manager, declared here on the
     * interface itself.
     */
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    List<XbrlPeriod> findAll();

    /**
     * Looks up by period dates rather than by id and, unlike find(Long), declares no
     * NotFoundException.
     */
    XbrlPeriod find(PeriodDates dates);

    List<XbrlPeriod> getNotEditableNotDefaultPeriods();

    XbrlPeriod getContextPeriod();

}
