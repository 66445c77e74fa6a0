/*
 * Spring Data repository for stored XBRL contexts, keyed by the composite XbrlContextId. Most
 * lookups match a period (an instant date, or a start and end date), often with the period type
 * and a dimensions hash. Some queries return whole contexts, others only context id strings or
 * ContextCacheKey projections. The last few join XbrlValue and XbrlValueRole to find contexts that
 * carry data.
 */
package ru.ixravik.xbrl.core.repository;

import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.XbrlContextPDRole;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextId;
import ru.ixravik.xbrl.core.service.import_export.ContextCacheKey;

@Repository
public interface XbrlContextRepository extends PagingAndSortingRepository<XbrlContext, XbrlContextId>,
        JpaRepository<XbrlContext, XbrlContextId> {

    /**
     * The returned Stream keeps a database cursor open, so Spring Data requires it to be consumed
     * inside a transaction and closed after use.
     */
    @Query("select c from XbrlContext c")
    Stream<XbrlContext> streamAll();

    /**
     * Matches on exact Date equality and does not filter by period type.
     */
    List<XbrlContext> findByInstantDateAndDimensionsHash(Date instantDate, String dimensionsHash);

    List<XbrlContext> findByStartDateAndEndDateAndDimensionsHash(Date startDate, Date endDate, String dimensionsHash);

    /**
     * Returns null when no context matches and throws IncorrectResultSizeDataAccessException when
     * more than one does.
     */
    XbrlContext findOneByPeriodTypeAndInstantDateAndDimensionsHash(PeriodType periodType, Date instantDate, String dimensionsHash);

    XbrlContext findOneByPeriodTypeAndStartDateAndEndDateAndDimensionsHash(PeriodType periodType, Date startDate, Date endDate, String dimensionsHash);

    /**
     * Positional parameters bind in argument order: ?1 period type, ?2 dimensions hash, ?3 instant
     * date. Only the context id strings are returned, not whole entities.
     */
    @Query("SELECT c.xbrlContextId.contextId FROM XbrlContext c WHERE c.periodType = ?1 " +
            "AND c.dimensionsHash = ?2 AND c.instantDate = ?3")
    List<String> findContextIdByPeriodTypeAndDimensionsHashAndInstantDate(PeriodType periodType, String dimensionsHash, Date instantDate);

    @Query("SELECT c.xbrlContextId.contextId FROM XbrlContext c WHERE c.periodType = ?1 " +
            "AND c.dimensionsHash = ?2 AND c.startDate = ?3 AND c.endDate = ?4")
    List<String> findContextIdByPeriodTypeAndDimensionsHashAndStartDateAndEndDate(PeriodType periodType, String dimensionsHash, Date startDate, Date endDate);

    /**
     * Builds one ContextCacheKey per instant context through the four-argument constructor: report
     * id, period type, instant date, dimensions hash.
     */
    @Query("SELECT new ru.ixravik.xbrl.core.service.import_export.ContextCacheKey" +
            "(c.xbrlContextId.xbrlReportId, c.periodType, c.instantDate, c.dimensionsHash) from XbrlContext c WHERE c.periodType = 'INSTANT'")
    List<ContextCacheKey> findAllContextIdCacheForInstant();

    /**
     * Uses the five-argument ContextCacheKey constructor, which carries start and end dates in
     * place of the single instant date.
     */
    @Query("SELECT new ru.ixravik.xbrl.core.service.import_export.ContextCacheKey" +
            "(c.xbrlContextId.xbrlReportId, c.periodType, c.startDate, c.endDate, c.dimensionsHash) from XbrlContext c WHERE c.periodType = 'DURATION'")
    List<ContextCacheKey> findAllContextIdCacheForDuration();

    /**
     * Unlike the hash-based lookups, this ignores dimensions, so it returns the ids of every
     * context with that period.
     */
    @Query("SELECT c.xbrlContextId.contextId FROM XbrlContext c WHERE c.periodType = ?1 " +
            "AND c.instantDate = ?2")
    List<String> findContextIdByPeriodTypeAndInstantDate(PeriodType periodType, Date instantDate);

    @Query("SELECT c.xbrlContextId.contextId FROM XbrlContext c WHERE c.periodType = ?1 " +
            "AND c.startDate = ?2 AND c.endDate = ?3")
    List<String> findContextIdByPeriodTypeAndStartDateAndEndDate(PeriodType periodType, Date startDate, Date endDate);

    @Query("SELECT c FROM XbrlContext c WHERE c.periodType = ?1 " +
            "AND c.instantDate = ?2")
    List<XbrlContext> findContextByPeriodTypeAndInstantDate(PeriodType periodType, Date instantDate);

    @Query("SELECT c FROM XbrlContext c WHERE c.periodType = ?1 " +
            "AND c.startDate = ?2 AND c.endDate = ?3")
    List<XbrlContext> findContextByPeriodTypeAndStartDateAndEndDate(PeriodType periodType, Date startDate, Date endDate);

    List<XbrlContext> findByIdentifier(String identifier);

    /**
     * The underscore steers the property path into the embedded id, matching on its contextId
     * part.
     */
    List<XbrlContext> findByXbrlContextId_ContextIdIn(List<String> contextIds);

    /**
     * Подсчет данных по контекстам с заданным периодом
     */
    @Query("SELECT COUNT (v) FROM XbrlContext c, XbrlValue v " +
            "WHERE c.xbrlContextId.contextId = v.xbrlValueId.xbrlContextId and c.periodType = 'DURATION' and c.startDate = :startDate and c.endDate = :endDate ")
    Long countDurationValue(@Param("startDate") Date startDate, @Param("endDate") Date endDate);

    /**
     * The nested exists clauses return each context at most once, even when many of its values
     * carry the role; a plain join would repeat it.
     */
    @Query("select c from XbrlContext c where exists\n" +
            "(select 1 from XbrlValue xv where c.xbrlContextId.contextId = xv.xbrlValueId.xbrlContextId " +
            "and exists(select 1 from XbrlValueRole xvr where xvr.guid = xv.guid and xvr.roleSystemId = ?1))")
    List<XbrlContext> findByPDRoleSystemId(String roleSystemId);

    /**
     * Native SQL on physical table and column names, so renaming those tables or columns must be
     * mirrored here. Distinct removes repeated role and context pairs.
     */
    @Query(value = "select distinct xvr.rolesystemid, c.contextid from xbrlcontext c" +
            " inner join xbrlvalue xv on c.contextid = xv.xbrlcontextid inner join xbrlvaluerole xvr on xvr.guid = xv.guid", nativeQuery = true)
    List<XbrlContextPDRole> findContextPDRole();
}
