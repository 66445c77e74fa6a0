/*
 * Implements XbrlPeriodService on top of XbrlPeriodRepository, and uses XbrlContextRepository and
 * EditXbrlService only when deleting a period together with its data. deleteWithFacts compares the
 * period's formatted duration and additional instant with those of every other period. It clears
 * context data only for dates that no other period uses, then deletes the period. getContextPeriod
 * relies on getNotEditableNotDefaultPeriods, which relies on findAll.
 */
package ru.ixravik.xbrl.core.service;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.XbrlPeriod;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.core.repository.XbrlContextRepository;
import ru.ixravik.xbrl.core.repository.XbrlPeriodRepository;
import ru.ixravik.xbrl.core.service.import_export.EditXbrlService;
import ru.ixravik.xbrl.core.service.import_export.PeriodDates;

@Service
public class XbrlPeriodServiceImpl implements XbrlPeriodService {

    private static final Logger log = LoggerFactory.getLogger(XbrlPeriodServiceImpl.class);

    private static final String COMPARE_DIRECTORY = "comparing_xblr_instance_";

    private final XbrlPeriodRepository xbrlPeriodRepository;

    @Autowired
    private XbrlContextRepository xbrlContextRepository;

    @Autowired
    private EditXbrlService editXbrlService;

    @Autowired
    public XbrlPeriodServiceImpl(XbrlPeriodRepository xbrlPeriodRepository) {
        this.xbrlPeriodRepository = xbrlPeriodRepository;
    }

    @Override
    @Transactional(transactionManager = "cacheTransactionManager")
    public XbrlPeriod save(XbrlPeriod xbrlPeriod) {
        // A null period is returned as null without reaching the repository.
        if (xbrlPeriod == null) {
            return null;
        }

        return xbrlPeriodRepository.save(xbrlPeriod);
    }

    @Override
    @Transactional(transactionManager = "cacheTransactionManager", readOnly = true)
    public XbrlPeriod find(Long periodPdId) throws NotFoundException {
        // A missing id is logged and turned into NotFoundException, so this method never returns
        // null.
        XbrlPeriod period = xbrlPeriodRepository.findById(periodPdId).orElse(null);
        if (period == null) {
            log.info("Период не найден. Id = {}", periodPdId);
            throw new NotFoundException();
        }
        return period;
    }

    @Override
    @Transactional(transactionManager = "cacheTransactionManager", readOnly = true)
    public List<XbrlPeriod> findAll() {
        return xbrlPeriodRepository.findAll();
    }

    @Override
    public XbrlPeriod find(PeriodDates periodDates) {
        // Instant periods are matched on one date and durations on start and end. Any other type
        // throws IllegalArgumentException, and a null type fails with NullPointerException at
        // equals.
        if (periodDates.getPeriodType().equals(PeriodType.INSTANT)) {
            return xbrlPeriodRepository.findOneByInstantDate(periodDates.getInstantDate());
        } else if (periodDates.getPeriodType().equals(PeriodType.DURATION)) {
            return xbrlPeriodRepository.findOneByDuration(periodDates.getStartDate(), periodDates.getEndDate());
        }

        throw new IllegalArgumentException("Unknown periodType: " + periodDates.getPeriodType());
    }

    @Override
    public void delete(XbrlPeriod xbrlPeriod) {
        xbrlPeriodRepository.delete(xbrlPeriod);
    }

    @Override
    public void deleteWithFacts(XbrlPeriod xbrlPeriod) {
        // Every stored period except the one being deleted, compared by id.
        List<XbrlPeriod> otherPeriods = xbrlPeriodRepository.findAll().stream()
                .filter(cp -> !cp.getId().equals(xbrlPeriod.getId())).collect(Collectors.toList());
        // Formatted durations and instants of the other periods; they decide whether this period's
        // dates are still in use.
        List<String> otherDurations = otherPeriods.stream().map(period -> period.toPeriodDates().formatDate())
                .distinct().collect(Collectors.toList());
        List<String> otherInstants  = otherPeriods.stream().map(period -> period.getAdditionalInstant().formatDate())
                .distinct().collect(Collectors.toList());

        // Contexts are cleared only when no other period has the same formatted duration. For
        // example, if another period spans the same start and end dates, the facts for that range
        // stay.
        if(!otherDurations.contains(xbrlPeriod.toPeriodDates().formatDate())) {
            List<XbrlContext> contexts = xbrlContextRepository
                    .findContextByPeriodTypeAndStartDateAndEndDate(PeriodType.DURATION, xbrlPeriod.toPeriodDates().getStartDate(), xbrlPeriod.toPeriodDates().getEndDate());
            contexts.forEach(xbrlContext -> editXbrlService.deleteDataByContext(xbrlContext));
        }
        // The additional instant is checked separately, so a period can lose its instant data
        // while its duration data is kept, or the reverse.
        if(!otherInstants.contains(xbrlPeriod.getAdditionalInstant().formatDate())) {
            List<XbrlContext> contexts = xbrlContextRepository
                    .findContextByPeriodTypeAndInstantDate(PeriodType.INSTANT, xbrlPeriod.getAdditionalInstant().getInstantDate());
            contexts.forEach(xbrlContext -> editXbrlService.deleteDataByContext(xbrlContext));
        }

        // The period itself is removed only after its context data.
        xbrlPeriodRepository.delete(xbrlPeriod);
    }

    @Override
    public XbrlPeriod getDefaultPeriod() {
        return xbrlPeriodRepository.findOneByIsDefaultPeriodTrue();
    }

    @Override
    public XbrlPeriod updateValues(Long id, XbrlPeriod xbrlPeriod) throws NotFoundException{
        if (id != null && xbrlPeriod != null) {
            // find throws NotFoundException for an unknown id. Start, end, title and file path are
            // copied onto the loaded entity, and no save call is made here.
            XbrlPeriod xbrlPeriodPersist = find(id);
            xbrlPeriodPersist.setStart(xbrlPeriod.getStart());
            xbrlPeriodPersist.setEnd(xbrlPeriod.getEnd());
            xbrlPeriodPersist.setTitle(xbrlPeriod.getTitle());
            xbrlPeriodPersist.setFilePath(xbrlPeriod.getFilePath());
            return xbrlPeriodPersist;
        }
        // A null id or a null entity yields null.
        return null;
    }

    @Override
    public List<XbrlPeriod> getNotEditableNotDefaultPeriods() {
        List<XbrlPeriod> periods = findAll();
        // A period is kept only if it is neither editable nor the default, in findAll order.
        List<XbrlPeriod> nonEditablePeriods = periods.stream().filter(p -> !p.getIsEditablePeriod()).collect(Collectors.toList());
        List<XbrlPeriod> notDefaultPeriods = nonEditablePeriods.stream().filter(p -> !p.getIsDefaultPeriod()).collect(Collectors.toList());
        return notDefaultPeriods;
    }

    @Override
    public XbrlPeriod getContextPeriod() {
        // Falls back to the default period when no such period exists; otherwise the first one in
        // findAll order is used.
        List<XbrlPeriod> notDefaultPeriods = getNotEditableNotDefaultPeriods();
        if (notDefaultPeriods.isEmpty()) {
            return getDefaultPeriod();
        }
        return notDefaultPeriods.get(0);
    }

}
