/*
 * Serves stored XBRL contexts, mostly by passing calls through to XbrlContextRepository. It also
 * runs a JPQL bulk delete on the "cachePU" entity manager and one native SQL join through
 * NamedParameterJdbcTemplate. update and delete call find first, so a missing id raises
 * NotFoundException before anything is written. The period lookups choose their repository query
 * by the PeriodType of the given PeriodDates.
 */
package ru.ixravik.xbrl.core.service.internal.xbrl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.XbrlContextPDRole;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextId;
import ru.ixravik.xbrl.core.repository.XbrlContextRepository;
import ru.ixravik.xbrl.core.service.import_export.PeriodDates;

@Service
public class XbrlContextCrudServiceImpl implements XbrlContextCrudService {

    private static final Logger log = LoggerFactory.getLogger(XbrlContextCrudServiceImpl.class);

    /**
     * Bound to the "cachePU" persistence unit and used only for the bulk delete by report.
     */
    @PersistenceContext(unitName = "cachePU")
    private EntityManager entityManager;

    @Autowired
    private XbrlContextRepository xbrlContextRepository;

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    public List<XbrlContext> list() {
        return xbrlContextRepository.findAll();
    }

    @Override
    public Slice<XbrlContext> list(Pageable pageable) {
        return xbrlContextRepository.findAll(pageable);
    }

    @Override
    public XbrlContext find(XbrlContextId id) throws NotFoundException {
        // An empty Optional is turned into a NotFoundException, with the missing id logged at
        // trace level only.
        return xbrlContextRepository.findById(id)
                .orElseThrow(() -> {
                    log.trace("Xbrl Context not found with id " + id);
                    return new NotFoundException();
                });
    }

    @Override
    public XbrlContext create(XbrlContext xbrlContext) {
        return xbrlContextRepository.save(xbrlContext);
    }

    @Override
    public XbrlContext update(XbrlContext xbrlContext) throws NotFoundException {
        // The result is discarded; the call only guards that the context already exists, so save
        // is never reached for an unknown id.
        find(xbrlContext.getXbrlContextId());
        return xbrlContextRepository.save(xbrlContext);
    }

    @Override
    public void delete(XbrlContextId id) throws NotFoundException {
        // Loading first makes a missing id fail with NotFoundException and hands the repository
        // the entity itself rather than the id.
        XbrlContext xbrlContext = find(id);
        xbrlContextRepository.delete(xbrlContext);
    }

    @Override
    public Stream<XbrlContext> streamAll() {
        return xbrlContextRepository.streamAll();
    }

    @Override
    public void deleteAllByXbrlReport(XbrlReport xbrlReport) {
        // JPQL bulk delete matching the report id held inside the composite XbrlContextId; it
        // removes rows without loading them, and executeUpdate needs an active transaction.
        entityManager.createQuery("delete from XbrlContext c where c.xbrlContextId.xbrlReportId = :r")
                .setParameter("r", xbrlReport.getId())
                .executeUpdate();
    }

    @Override
    public long count() {
        return xbrlContextRepository.count();
    }

    @Override
    public List<XbrlContext> findByIdentifier(String identifier) {
        return xbrlContextRepository.findByIdentifier(identifier);
    }

    @Override
    public List<XbrlContext> findByPeriodDates(PeriodDates periodDates) {
        // periodDates and its period type must be non-null here, since equals is called on the
        // type directly.
        PeriodType periodType = periodDates.getPeriodType();
        // DURATION matches on start and end dates and INSTANT on the instant date; any other type
        // ends in IllegalArgumentException.
        if(periodType.equals(PeriodType.DURATION)){
            Date startDate = periodDates.getStartDate();
            Date endDate = periodDates.getEndDate();
            return xbrlContextRepository.findContextByPeriodTypeAndStartDateAndEndDate(periodType, startDate, endDate);
        }
        else if(periodType.equals(PeriodType.INSTANT)){
            Date instantDate = periodDates.getInstantDate();
            return xbrlContextRepository.findContextByPeriodTypeAndInstantDate(periodType, instantDate);
        }else
            throw new IllegalArgumentException("Wrong periodType");



    }

    @Override
    public List<XbrlContext> findByPeriodDatesAndDimensionsHash(PeriodDates periodDates, String dimensionsHash) {
        // A blank hash, null dates, a null type or missing dates for the type all give an empty
        // list; for example, INSTANT with a null instant date falls through to the final return.
        if(StringUtils.isBlank(dimensionsHash) || periodDates==null) return Collections.emptyList();

        PeriodType periodType = periodDates.getPeriodType();
        if(periodType == null) return Collections.emptyList();
        else if (periodType.equals(PeriodType.INSTANT) && periodDates.getInstantDate() != null)
            return xbrlContextRepository.findByInstantDateAndDimensionsHash(periodDates.getInstantDate(), dimensionsHash);
        else if (periodType.equals(PeriodType.DURATION) && periodDates.getStartDate() != null && periodDates.getEndDate() != null)
            return xbrlContextRepository.findByStartDateAndEndDateAndDimensionsHash(periodDates.getStartDate(), periodDates.getEndDate(), dimensionsHash);
        return Collections.emptyList();
    }

    @Override
    public List<XbrlContext> findByPDRoleSystemId(String systemId) {
        return xbrlContextRepository.findByPDRoleSystemId(systemId);
    }

    @Override
    public List<XbrlContextPDRole> findContextPDRole() {
        // Each distinct pair of role system id and context id is reached through the values
        // recorded against the context, so a context appears once for each role of its values.
        return jdbcTemplate.query(
                "select distinct xvr.rolesystemid, c.contextid " +
                        "from xbrlcontext c " +
                        "inner join xbrlvalue xv on c.contextid = xv.xbrlcontextid " +
                        "inner join xbrlvaluerole xvr on xvr.guid = xv.guid",
                new RowMapper<XbrlContextPDRole>() {
                    @Override
                    public XbrlContextPDRole mapRow(ResultSet resultSet, int i) throws SQLException {
                        // The role system id is passed first and the context id second, matching
                        // the selected columns.
                        return new XbrlContextPDRole(
                                resultSet.getString("rolesystemid"),
                                resultSet.getString("contextid")
                        );
                    }
                }
        );
    }
}
