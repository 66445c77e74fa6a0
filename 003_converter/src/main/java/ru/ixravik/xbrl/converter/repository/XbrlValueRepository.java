/*
 * Queries facts stored as XbrlValue rows, whose composite key holds the element label, report id
 * and context id. Several JPQL queries join these rows to XbrlContext by context id and return
 * DTOs that carry period and dimension data. The two @Modifying methods rewrite or remove rows in
 * bulk and declare no transaction, so callers must supply one.
 */
package ru.ixravik.xbrl.converter.repository;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.XbrlValueContextCounter;
import ru.ixravik.xbrl.converter.model.tableLinkBase.XbrlFootnoteDTO;
import ru.ixravik.xbrl.converter.model.tableLinkBase.XbrlValueDTO;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValueId;
import ru.ixravik.xbrl.converter.service.XbrlContectValueDTO;

@Repository
public interface XbrlValueRepository extends PagingAndSortingRepository<XbrlValue, XbrlValueId>, JpaRepository<XbrlValue, XbrlValueId> {

	/**
	 * Spring Data requires this stream to be read inside an open transaction and closed after use.
	 */
	@Query("select v from XbrlValue v")
	Stream<XbrlValue> streamAll();

	XbrlValue findByGuid(String guid);

	/**
	 * Counts the values in every report that point to the given context id.
	 */
	Long countByXbrlValueIdXbrlContextId(String contextId);

	/**
	 * Compares the whole byte array. The result is an empty Optional when nothing matches and an
	 * exception when more than one row matches.
	 */
	Optional<XbrlValue> findByAspectDataJson(byte[] aspectDataBytes);

	List<XbrlValue> findByContextIdHash(String toString);

	List<XbrlValue> findByXbrlValueIdXbrlContextId(String guid);

	/**
	 * The join compares context ids only, not report ids, so one value gives one row for each
	 * context row that carries its context id.
	 */
	@Query("select new ru.ixravik.xbrl.converter.service.XbrlContectValueDTO(v.value, c.dimensionsHash, " +
			"c.dimensionsOpenHash, c.instantDate, c.startDate, c.endDate, v.decimals, v.precision, " +
			"v.xbrlUnit, v.xbrlValueId.elementLabel, v.xbrlValueId.xbrlReportId, v.xbrlValueId.xbrlContextId) " +
			"from XbrlValue v, XbrlContext c where v.xbrlValueId.xbrlContextId = c.xbrlContextId.contextId " +
			"and v.xbrlValueId.elementLabel = :elementLabel")
    List<XbrlContectValueDTO> findByXbrlValueIdElementLabel(@Param("elementLabel") String elementLabel);

	/**
	 * Returns one dimensions hash per value and context pair, duplicates included.
	 */
	@Query("select c.dimensionsHash from XbrlValue v, XbrlContext c where v.xbrlValueId.xbrlContextId = " +
			"c.xbrlContextId.contextId and v.xbrlValueId.elementLabel = :elementLabel")
	List<String> findHashByXbrlValueIdElementLabel(@Param("elementLabel") String elementLabel);

	/**
	 * count(f.content) counts only non-null contents, so a group of three footnotes with one null
	 * content reports 2. The having clause then drops groups whose contents are all null.
	 */
	@Query("select new ru.ixravik.xbrl.converter.model.tableLinkBase.XbrlFootnoteDTO(" +
			"f.elementLabel, f.xbrlReportId, f.context, count(f.content))" +
			" from XbrlFootnote f group by f.elementLabel, f.xbrlReportId, f.context" +
			" having count(f.content) > 0")
	List<XbrlFootnoteDTO> findFootnoteCountByXbrlValueId();

	List<XbrlValue> findByContextIdHashAndXbrlValueIdXbrlReportId(final String contextHash, final Long reportId);

	List<XbrlValue> findByContextIdHashAndXbrlValueIdXbrlReportIdAndXbrlValueIdElementLabel(final String contextHash,
																							final Long reportId,
																							final String elementLabel);

    List<XbrlValue> findById(final String id);

	/**
	 * Positional parameters bind in argument order: name, URI, context id, then report id.
	 */
	@Query("SELECT v FROM XbrlValue v WHERE v.elementName = ?1 AND v.elementUri = ?2 AND v.xbrlValueId.xbrlContextId = ?3 AND v.xbrlValueId.xbrlReportId = ?4")
    List<XbrlValue> findByElementNameAndElementUriAndContextAndReportId(String elementName, String elementUri, String currentContextId, Long currentReportId);

	/**
	 * Changes the context id, which is part of the primary key, in a single statement. Managed
	 * XbrlValue instances keep their old key until they are reloaded.
	 */
	@Modifying
	@Query("UPDATE XbrlValue v set v.xbrlValueId.xbrlContextId = ?1 WHERE v.xbrlValueId.elementLabel = ?2 AND v.xbrlValueId.xbrlReportId = ?3 AND v.xbrlValueId.xbrlContextId = ?4")
    void updateContextConnection(String newContextId, String elementLabel, Long currentReportId, String oldContextId);

	/**
	 * Deletes every value in one context of one report in a single statement, bypassing entity
	 * callbacks.
	 */
	@Modifying
    @Query("delete from XbrlValue v where v.xbrlValueId.xbrlContextId = ?1 AND v.xbrlValueId.xbrlReportId = ?2")
    void deleteAllByContextIdAndXbrlReportId(String xbrlValueId, Long xbrlReportId);

	List<XbrlValue> findByXbrlValueIdXbrlContextIdAndXbrlValueIdElementLabelAndElementName(final String contextId,
																						   final String elementLabel,
																						   final String elementName);

	/**
	 * This is an inner join with the context, so values whose context id has no context row are
	 * left out.
	 */
	@Query("select new ru.ixravik.xbrl.converter.model.tableLinkBase.XbrlValueDTO(v.xbrlValueId.elementLabel, c.dimensions, " +
			"c.periodType, c.instantDate, c.startDate, c.endDate, v.xbrlValueId.xbrlReportId, " +
			"v.xbrlValueId.xbrlContextId, v.value) " +
			"from XbrlValue v, XbrlContext c " +
			"where v.xbrlValueId.xbrlContextId = c.xbrlContextId.contextId " +
			"and v.xbrlValueId.xbrlContextId = :xbrlContextId " +
			"and v.xbrlValueId.elementLabel = :elementLabel " +
			"and v.elementName = :elementName")
	List<XbrlValueDTO> findAll(@Param("xbrlContextId") String xbrlContextId, @Param("elementLabel") String elementLabel, @Param("elementName") String elementName);

	/**
	 * Matches the stored value as an exact string, across all reports.
	 */
	@Query("select new ru.ixravik.xbrl.converter.model.tableLinkBase.XbrlValueDTO(v.xbrlValueId.elementLabel, c.dimensions, " +
			"c.periodType, c.instantDate, c.startDate, c.endDate, v.xbrlValueId.xbrlReportId, " +
			"v.xbrlValueId.xbrlContextId, v.value) " +
			"from XbrlValue v, XbrlContext c " +
			"where v.xbrlValueId.xbrlContextId = c.xbrlContextId.contextId " +
			"and v.value = ?1")
	List<XbrlValueDTO> findAllByValue(String searchText);
	
	/**
	 * Native SQL on the xbrlvalue table. EXISTS lets the database stop at the first row instead of
	 * counting them all.
	 */
	@Query(value="select case when exists (select 1 from xbrlvalue) then true else false end", nativeQuery = true)
	boolean exists();

	/**
	 * Produces one counter per distinct context id, summed across reports. For example, two
	 * reports with three values each in context c1 give a single count of 6.
	 */
	@Query("select new ru.ixravik.xbrl.converter.model.XbrlValueContextCounter(v.xbrlValueId.xbrlContextId, count(v.xbrlValueId.xbrlContextId)) from XbrlValue v group by v.xbrlValueId.xbrlContextId")
	List<XbrlValueContextCounter> findValueCountGroupByXbrlContextId();
}
