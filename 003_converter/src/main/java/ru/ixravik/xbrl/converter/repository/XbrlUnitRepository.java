package ru.ixravik.xbrl.converter.repository;

import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlUnitId;

@Repository
public interface XbrlUnitRepository
		extends PagingAndSortingRepository<XbrlUnit, XbrlUnitId>, JpaRepository<XbrlUnit, XbrlUnitId> {
	/**
	 * The stream holds a cursor; consume and close it within a transaction.
	 */
	@Query("select u from XbrlUnit u")
	Stream<XbrlUnit> streamAll();

	/**
	 * Matching ignores case, among the units of one report. Returns null when no unit matches and
	 * throws when more than one does.
	 */
	XbrlUnit findOneByMeasureIgnoreCaseAndXbrlUnitIdXbrlReportId(String measure, Long xbrlReportId);

	@Query("SELECT new org.apache.commons.lang3.tuple.ImmutablePair(v.xbrlUnit, cast(count(v.xbrlUnit) as integer))" +
			" from ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue v group by v.xbrlUnit")
	List<Pair<String, Integer>> findUsedUnits();
}
