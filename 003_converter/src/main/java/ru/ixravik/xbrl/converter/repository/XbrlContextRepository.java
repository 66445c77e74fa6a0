/*
 * Spring Data repository over XbrlContext rows keyed by XbrlContextId, mostly used to find
 * contexts by period and dimensions hash. Instant contexts are matched on instantDate and duration
 * contexts on the startDate/endDate pair, so callers choose the method family by period type.
 * Several queries return only context ids or ContextCacheKey projections instead of entities.
 * Others reach into XbrlValue and XbrlValueRole to relate contexts to presentation roles.
 */
package ru.ixravik.xbrl.converter.repository;

import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.XbrlContextPDRole;
import ru.ixravik.xbrl.converter.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContextId;
import ru.ixravik.xbrl.converter.service.import_export.ContextCacheKey;

@Repository
public interface XbrlContextRepository extends PagingAndSortingRepository<XbrlContext, XbrlContextId>, JpaRepository<XbrlContext, XbrlContextId> {

    /**
     * The returned Stream is backed by an open query, so it must be consumed inside a transaction
     * and closed, for example with try-with-resources.
     */
    @Query(value = "select c from XbrlContext c")
    Stream<XbrlContext> streamAll();

    List<XbrlContext> findByInstantDateAndDimensionsHash(Date instantDate, String dimensionsHash);

    List<XbrlContext> findByStartDateAndEndDateAndDimensionsHash(Date startDate, Date endDate, String dimensionsHash);

    /**
     * These derived single-result lookups return null when nothing matches and throw when more
     * than one context matches.
     */
    XbrlContext findOneByPeriodTypeAndInstantDateAndDimensionsHash(PeriodType periodType, Date instantDate, String dimensionsHash);

    XbrlContext findOneByPeriodTypeAndStartDateAndEndDateAndDimensionsHash(PeriodType periodType, Date startDate, Date endDate, String dimensionsHash);

    /**
     * Returns only the contextId part of the composite key. The list is empty when nothing matches
     * and can hold several ids when contexts of different reports share the period and hash.
     */
    @Query("SELECT c.xbrlContextId.contextId FROM XbrlContext c " +
            "WHERE c.periodType = ?1 AND c.dimensionsHash = ?2 AND c.instantDate = ?3")
    List<String> findContextIdByPeriodTypeAndDimensionsHashAndInstantDate(PeriodType periodType, String dimensionsHash, Date instantDate);

    @Query("SELECT c.xbrlContextId.contextId FROM XbrlContext c " +
            "WHERE c.periodType = ?1 AND c.dimensionsHash = ?2 AND c.startDate = ?3 AND c.endDate = ?4")
    List<String> findContextIdByPeriodTypeAndDimensionsHashAndStartDateAndEndDate
            (PeriodType periodType, String dimensionsHash, Date startDate, Date endDate);

    /**
     * Builds one ContextCacheKey per instant context through the four-argument constructor: report
     * id, period type, instant date and dimensions hash. The duration query below uses the
     * five-argument form with both dates.
     */
    @Query("SELECT new ru.ixravik.xbrl.converter.service.import_export.ContextCacheKey(c.xbrlContextId.xbrlReportId, c.periodType, c.instantDate, c.dimensionsHash) " +
            "from XbrlContext c WHERE c.periodType = 'INSTANT'")
    List<ContextCacheKey> findAllContextIdCacheForInstant();

    @Query("SELECT new ru.ixravik.xbrl.converter.service.import_export.ContextCacheKey(c.xbrlContextId.xbrlReportId, c.periodType, c.startDate, c.endDate, c.dimensionsHash) " +
            "from XbrlContext c WHERE c.periodType = 'DURATION'")
    List<ContextCacheKey> findAllContextIdCacheForDuration();

    /**
     * Unlike the lookups above, there is no dimensions hash here, so every context of the period
     * is returned whatever its dimensions.
     */
    @Query("SELECT c.xbrlContextId.contextId FROM XbrlContext c " +
            "WHERE c.periodType = ?1 AND c.instantDate = ?2")
    List<String> findContextIdByPeriodTypeAndInstantDate(PeriodType periodType, Date instantDate);

    @Query("SELECT c.xbrlContextId.contextId FROM XbrlContext c " +
            "WHERE c.periodType = ?1 AND c.startDate = ?2 AND c.endDate = ?3")
    List<String> findContextIdByPeriodTypeAndStartDateAndEndDate(PeriodType periodType, Date startDate, Date endDate);

    @Query("SELECT c FROM XbrlContext c " +
            "WHERE c.periodType = ?1 AND c.instantDate = ?2")
    List<XbrlContext> findContextByPeriodTypeAndInstantDate(PeriodType periodType, Date instantDate);

    @Query("SELECT c FROM XbrlContext c " +
            "WHERE c.periodType = ?1 AND c.startDate = ?2 AND c.endDate = ?3")
    List<XbrlContext> findContextByPeriodTypeAndStartDateAndEndDate(PeriodType periodType, Date startDate, Date endDate);
    
    List<XbrlContext> findByIdentifier(String identifier);

    /**
     * Counts XbrlValue rows, not contexts, on duration contexts with exactly these start and end
     * dates. Values are matched to contexts by context id.
     */
    @Query("SELECT COUNT (v) FROM XbrlContext c, XbrlValue v " +
           "WHERE c.xbrlContextId.contextId = v.xbrlValueId.xbrlContextId and c.periodType = 'DURATION' " +
           "and c.startDate = :startDate and c.endDate = :endDate ")
    Long countDurationValue(@Param("startDate") Date startDate, @Param("endDate") Date endDate);

    /**
     * The EXISTS subqueries return each context at most once even when many of its values carry
     * the role; a plain join would repeat it.
     */
    @Query(value = "select c from XbrlContext c where exists " +
                             "(select 1 from XbrlValue xv where c.xbrlContextId.contextId = xv.xbrlValueId.xbrlContextId " +
                                 "and exists(select 1 from XbrlValueRole xvr where xvr.guid = xv.guid and xvr.roleSystemId = ?1))")
    List<XbrlContext> findByPDRoleSystemId(String roleSystemId);

    /**
     * Native SQL, so it depends on the physical table and column names. DISTINCT leaves one row
     * per pair of role system id and context id.
     */
    @Query(value = "select distinct xvr.rolesystemid, c.contextid from xbrlcontext c " +
                                "inner join xbrlvalue xv on c.contextid = xv.xbrlcontextid " +
                                "inner join xbrlvaluerole xvr on xvr.guid = xv.guid", nativeQuery = true)
    List<XbrlContextPDRole> findContextPDRole();
}
