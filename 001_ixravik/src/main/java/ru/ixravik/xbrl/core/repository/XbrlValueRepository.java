/*
 * Spring Data repository for XBRL fact values, keyed by XbrlValueId, which combines context id,
 * report id and element label. Derived queries filter on those parts, the guid, a context id hash
 * or element name. Several JPQL queries join XbrlValue to XbrlContext on the context id and
 * project into DTOs with period and dimension data. Two bulk statements move or delete values in
 * place, and some queries aggregate counts per context, per unit of footnotes or per report.
 */
package ru.ixravik.xbrl.core.repository;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.XbrlValueContextCounter;
import ru.ixravik.xbrl.core.model.tableLinkBase.XbrlFootnoteDTO;
import ru.ixravik.xbrl.core.model.tableLinkBase.XbrlValueDTO;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValueId;
import ru.ixravik.xbrl.core.service.XbrlContectValueDTO;

@Repository
public interface XbrlValueRepository extends PagingAndSortingRepository<XbrlValue, XbrlValueId>,
        JpaRepository<XbrlValue, XbrlValueId> {

    /**
     * The Stream holds an open cursor and must be consumed inside a transaction and closed
     * afterwards.
     */
    @Query("select v from XbrlValue v")
    Stream<XbrlValue> streamAll();

    XbrlValue findByGuid(String guid);

    /**
     * Counts values whose id points at the given context id, across all reports.
     */
    Long countByXbrlValueIdXbrlContextId(String xbrlContextId);

    /**
     * Matches on equality of the stored byte array; throws if more than one value matches.
     */
    Optional<XbrlValue> findByAspectDataJson(byte[] aspectDataJson);

    List<XbrlValue> findByContextIdHash(String contextIdHash);

    List<XbrlValue> findByXbrlValueIdXbrlContextId(String xbrlContextId);

    /**
     * The join compares only the context id, not the report id, so a value yields one row for each
     * context that shares its context id.
     */
    @Query("select new ru.ixravik.xbrl.core.service.XbrlContectValueDTO(v.value, c.dimensionsHash, c.dimensionsOpenHash, c.instantDate, c.startDate, c.endDate, v.decimals, v.precision, v.xbrlUnit, v.xbrlValueId.elementLabel, v.xbrlValueId.xbrlReportId, v.xbrlValueId.xbrlContextId) from XbrlValue v, XbrlContext c where v.xbrlValueId.xbrlContextId = c.xbrlContextId.contextId and v.xbrlValueId.elementLabel = :elementLabel")
    List<XbrlContectValueDTO> findByXbrlValueIdElementLabel(@Param("elementLabel") String elementLabel);

    /**
     * One hash per matching value, so the same hash repeats when several values share a context.
     */
    @Query("select c.dimensionsHash from XbrlValue v, XbrlContext c " +
            "where v.xbrlValueId.xbrlContextId = c.xbrlContextId.contextId " +
            "and v.xbrlValueId.elementLabel = :elementLabel")
    List<String> findHashByXbrlValueIdElementLabel(@Param("elementLabel") String elementLabel);


    /**
     * Count of a column skips nulls, so a group whose footnotes all have null content has count
     * zero and is dropped by the having clause.
     */
    @Query("select new ru.ixravik.xbrl.core.model.tableLinkBase.XbrlFootnoteDTO(f.elementLabel, f.xbrlReportId, f.context, count(f.content)) " +
            "from XbrlFootnote f group by f.elementLabel, f.xbrlReportId, f.context having count(f.content) > 0")
    List<XbrlFootnoteDTO> findFootnoteCountByXbrlValueId();

    /**
     * Narrows the context hash lookup to one report.
     */
    List<XbrlValue> findByContextIdHashAndXbrlValueIdXbrlReportId(String contextIdHash, Long xbrlReportId);

    List<XbrlValue> findByContextIdHashAndXbrlValueIdXbrlReportIdAndXbrlValueIdElementLabel(String contextIdHash, Long xbrlReportId,
                                                                                            String elementLabel);

    /**
     * Takes a String and returns a List, unlike the inherited findById on XbrlValueId.
     */
    List<XbrlValue> findById(String id);

    /**
     * Parameters bind in order: element name, element URI, context id, report id.
     */
    @Query("SELECT v FROM XbrlValue v WHERE v.elementName = ?1 AND v.elementUri = ?2 AND v.xbrlValueId.xbrlContextId = ?3 AND v.xbrlValueId.xbrlReportId = ?4")
    List<XbrlValue> findByElementNameAndElementUriAndContextAndReportId(String elementName,
                                                                        String elementUri,
                                                                        String context,
                                                                        Long reportId);

    /**
     * Bulk JPQL update that changes part of the primary key, moving the matching value from one
     * context to another. It needs a transaction and does not refresh loaded entities.
     */
    @Modifying
    @Query("UPDATE XbrlValue v set v.xbrlValueId.xbrlContextId = ?1 WHERE v.xbrlValueId.elementLabel = ?2 " +
            "AND v.xbrlValueId.xbrlReportId = ?3 AND v.xbrlValueId.xbrlContextId = ?4")
    void updateContextConnection(String newXbrlContextId, String elementLabel, Long xbrlReportId, String xbrlContextId);

    /**
     * Bulk delete that bypasses cascades and entity callbacks.
     */
    @Modifying
    @Query("delete from XbrlValue v where v.xbrlValueId.xbrlContextId = ?1 AND v.xbrlValueId.xbrlReportId = ?2")
    void deleteAllByContextIdAndXbrlReportId(String xbrlContextId, Long xbrlReportId);

    List<XbrlValue> findByXbrlValueIdXbrlContextIdAndXbrlValueIdElementLabelAndElementName(String xbrlContextId,
                                                                                           String elementLabel, String elementName);


    /**
     * Context id, element label and element name all filter the result; the context supplies
     * dimensions and period fields to the DTO.
     */
    @Query("select new ru.ixravik.xbrl.core.model.tableLinkBase.XbrlValueDTO(" +
            "v.xbrlValueId.elementLabel, c.dimensions, c.periodType, c.instantDate, c.startDate, c.endDate, v.xbrlValueId.xbrlReportId, v.xbrlValueId.xbrlContextId, v.value) " +
            "from XbrlValue v, XbrlContext c where v.xbrlValueId.xbrlContextId = c.xbrlContextId.contextId " +
            "and v.xbrlValueId.xbrlContextId = :xbrlContextId and v.xbrlValueId.elementLabel = :elementLabel and v.elementName = :elementName")
    List<XbrlValueDTO> findAll(@Param("xbrlContextId") String xbrlContextId,
                               @Param("elementLabel") String elementLabel,
                               @Param("elementName") String elementName);

    /**
     * Matches the stored value string exactly; the join again compares the context id only.
     */
    @Query("select new ru.ixravik.xbrl.core.model.tableLinkBase.XbrlValueDTO(" +
            "v.xbrlValueId.elementLabel, c.dimensions, c.periodType, c.instantDate, c.startDate, c.endDate, v.xbrlValueId.xbrlReportId, v.xbrlValueId.xbrlContextId, v.value) " +
            "from XbrlValue v, XbrlContext c where v.xbrlValueId.xbrlContextId = c.xbrlContextId.contextId and v.value = ?1")
    List<XbrlValueDTO> findAllByValue(String value);

    /**
     * Native SQL true as soon as the table holds any row, whatever its content; the exists
     * subquery does not count the rows.
     */
    @Query(value = "select case when exists (select 1 from xbrlvalue) then true else false end", nativeQuery = true)
    boolean exists();

    /**
     * One counter per distinct context id, holding the number of values that reference it.
     */
    @Query("select new ru.ixravik.xbrl.core.model.XbrlValueContextCounter(v.xbrlValueId.xbrlContextId, count(v.xbrlValueId.xbrlContextId)) " +
            "from XbrlValue v group by v.xbrlValueId.xbrlContextId")
    List<XbrlValueContextCounter> findValueCountGroupByXbrlContextId();

    List<XbrlValue> findByElementName(String elementName);

    /**
     * Counts values of one report through the report part of the composite id.
     */
    long countByXbrlValueId_XbrlReportId(Long reportId);
}
