/*
 * Manages stored XbrlPeriod rows through XbrlPeriodRepository and removes the facts tied to a
 * period's dates through XbrlContextRepository and EditXbrlService. Lookups go by id, by period
 * dates, by the default flag, or by the editable and default flags together, and getContextPeriod
 * builds on those last two. deleteWithFacts deletes contexts only for dates that no other period
 * uses, then deletes the period itself. Several methods run in transactions on
 * "cacheTransactionManager", and updateValues changes a loaded entity inside one such transaction
 * without calling save.
 */
package ru.ixravik.xbrl.converter.service;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.model.XbrlPeriod;
import ru.ixravik.xbrl.converter.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.converter.repository.XbrlContextRepository;
import ru.ixravik.xbrl.converter.repository.XbrlPeriodRepository;
import ru.ixravik.xbrl.converter.repository.XbrlValueRepository;
import ru.ixravik.xbrl.converter.service.import_export.EditXbrlService;
import ru.ixravik.xbrl.converter.service.import_export.PeriodDates;

@Service
public class XbrlPeriodServiceImpl implements XbrlPeriodService {

    private static final Logger log = LoggerFactory.getLogger(XbrlPeriodServiceImpl.class);
    private static final String COMPARE_DIRECTORY = "comparing_xblr_instance_";
    private final XbrlPeriodRepository xbrlPeriodRepository;
    @Autowired
    private ConfigProperties configProperties;
    @Autowired
    private XbrlContextRepository xbrlContextRepository;
    @Autowired
    private XbrlValueRepository xbrlValueRepository;
    @Autowired
    private EditXbrlService editXbrlService;

    @Autowired
    public XbrlPeriodServiceImpl(XbrlPeriodRepository xbrlPeriodRepository) {
        this.xbrlPeriodRepository = xbrlPeriodRepository;
    }

    @Transactional("cacheTransactionManager")
    @Override
    public XbrlPeriod save(XbrlPeriod xbrlPeriod) {
        // A null period returns null without touching the repository.
        if (xbrlPeriod == null) {
            return null;
        }
        return xbrlPeriodRepository.save(xbrlPeriod);
    }

    @Transactional(value = "cacheTransactionManager", readOnly = true)
    @Override
    public XbrlPeriod find(Long periodId) throws NotFoundException {
        final XbrlPeriod period = xbrlPeriodRepository.findById(periodId).orElse(null);
        // The missing id is logged before NotFoundException is thrown.
        if(period == null) {
            log.info("Период не найден. Id = {}", periodId);
            throw new NotFoundException();
        }
        return period;
    }

    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public List<XbrlPeriod> findAll() {
        return xbrlPeriodRepository.findAll();
    }

    @Override
    public XbrlPeriod find(PeriodDates periodDates) {
        // INSTANT periods match on the instant date alone, and DURATION periods match on the start
        // and end pair; any other type throws IllegalArgumentException.
        if (periodDates.getPeriodType().equals(PeriodType.INSTANT)) {
            return xbrlPeriodRepository.findOneByInstantDate(periodDates.getInstantDate());
        }
        else if (periodDates.getPeriodType().equals(PeriodType.DURATION)) {
            return xbrlPeriodRepository.findOneByDuration(
                    periodDates.getStartDate(),
                    periodDates.getEndDate()
            );
        } else {
            throw new IllegalArgumentException("Unknown periodType: " + periodDates.getPeriodType());
        }
    }

    @Override
    public void delete(XbrlPeriod xbrlPeriod) {
        xbrlPeriodRepository.delete(xbrlPeriod);
    }

    /**
     * Contexts are deleted only when no remaining period shares the dates, because facts in a
     * shared context still belong to that other period. For example, if periods A and B have the
     * same start and end but different additional instants, deleting A removes only the contexts
     * for A's instant.
     */
    @Override
    public void deleteWithFacts(XbrlPeriod xbrlPeriod) {
        final List<XbrlPeriod> otherPeriods = xbrlPeriodRepository.findAll().stream()
                .filter(cp -> !cp.getId().equals(xbrlPeriod.getId()))
                .collect(Collectors.toList());

        // Each period is compared by its formatted dates, so two periods count as sharing a
        // duration when their formatted strings are equal.
        final List<String> otherDurations = otherPeriods.stream()
                .map(period -> period.toPeriodDates().formatDate())
                .distinct()
                .collect(Collectors.toList());

        // Instants are taken from each period's additional instant, not from the duration's dates.
        final List<String> otherInstants = otherPeriods.stream()
                .map(period -> period.getAdditionalInstant().formatDate())
                .distinct()
                .collect(Collectors.toList());

        if (!otherDurations.contains(xbrlPeriod.toPeriodDates().formatDate())) {
            final List<XbrlContext> contexts = xbrlContextRepository.findContextByPeriodTypeAndStartDateAndEndDate(
                    PeriodType.DURATION,
                    xbrlPeriod.toPeriodDates().getStartDate(),
                    xbrlPeriod.toPeriodDates().getEndDate()
            );

            // Each matching context is handed to EditXbrlService, which removes the data bound to
            // it.
            contexts.forEach(xbrlContext -> editXbrlService.deleteDataByContext(xbrlContext));
        }

        if (!otherInstants.contains(xbrlPeriod.getAdditionalInstant().formatDate())) {
            final List<XbrlContext> contexts = xbrlContextRepository.findContextByPeriodTypeAndInstantDate(
                    PeriodType.INSTANT,
                    xbrlPeriod.getAdditionalInstant().getInstantDate()
            );

            contexts.forEach(xbrlContext -> editXbrlService.deleteDataByContext(xbrlContext));
        }

        // The period row is deleted only after its unshared contexts have been cleared.
        xbrlPeriodRepository.delete(xbrlPeriod);
    }

    @Override
    public XbrlPeriod getDefaultPeriod() {
        return xbrlPeriodRepository.findOneByIsDefaultPeriodTrue();
    }

    @Transactional("cacheTransactionManager")
    @Override
    public XbrlPeriod updateValues(Long periodId, XbrlPeriod xbrlPeriod) throws NotFoundException {
        // A null id or a null body returns null, and an unknown id throws NotFoundException from
        // find.
        if (periodId != null && xbrlPeriod != null) {
            final XbrlPeriod xbrlPeriodPersist = find(periodId);
            // Only start, end, title and filePath are copied; the id and the default and editable
            // flags of the stored entity stay as they were.
            xbrlPeriodPersist.setStart(xbrlPeriod.getStart());
            xbrlPeriodPersist.setEnd(xbrlPeriod.getEnd());
            xbrlPeriodPersist.setTitle(xbrlPeriod.getTitle());
            xbrlPeriodPersist.setFilePath(xbrlPeriod.getFilePath());
            // No save is called, so these changes are written only by the surrounding transaction
            // through the entity loaded in it.
            return xbrlPeriodPersist;
        }
        return null;
    }

    @Transactional(value = "cacheTransactionManager", readOnly = true)
    @Override
    public List<XbrlPeriod> getNotEditableNotDefaultPeriods(){
        List<XbrlPeriod> periods = findAll();
        // Both flags must be false for a period to be kept, and the result stays in findAll order.
        List<XbrlPeriod> nonEditablePeriods = periods.stream()
                .filter(p->!p.getIsEditablePeriod())
                .collect(Collectors.toList());
        List<XbrlPeriod> notDefaultPeriods = nonEditablePeriods.stream()
                .filter(p->!p.getIsDefaultPeriod())
                .collect(Collectors.toList());
        return notDefaultPeriods;
    }

    @Transactional(value = "cacheTransactionManager", readOnly = true)
    @Override
    public XbrlPeriod getContextPeriod() {
        List<XbrlPeriod> notDefaultPeriods = getNotEditableNotDefaultPeriods();
        // When every period is editable or default, the default period is used instead.
        if(notDefaultPeriods.isEmpty()){
            return getDefaultPeriod();
        }
        // Otherwise the first qualifying period in findAll order is chosen.
        return notDefaultPeriods.get(0);
    }
}
