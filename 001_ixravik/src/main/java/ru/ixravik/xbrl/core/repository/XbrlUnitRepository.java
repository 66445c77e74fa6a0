package ru.ixravik.xbrl.core.repository;

import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlUnitId;

@Repository
public interface XbrlUnitRepository extends PagingAndSortingRepository<XbrlUnit, XbrlUnitId>,
        JpaRepository<XbrlUnit, XbrlUnitId> {

    /**
     * The caller must close the Stream and read it inside an open transaction.
     */
    @Query("select u from XbrlUnit u")
    Stream<XbrlUnit> streamAll();

    /**
     * Case-insensitive match among the units of one report. Returns null when none matches and
     * fails when several units of the report differ only in case.
     */
    XbrlUnit findOneByMeasureIgnoreCaseAndXbrlUnitIdXbrlReportId(String measure, Long xbrlReportId);

    /**
     * Groups values by unit, pairing each unit with the number of values that use it. Units with
     * no values do not appear.
     */
    @Query("SELECT new org.apache.commons.lang3.tuple.ImmutablePair(v.xbrlUnit, cast(count(v.xbrlUnit) as integer)) from ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue v group by v.xbrlUnit")
    List<Pair<String, Integer>> findUsedUnits();
}
