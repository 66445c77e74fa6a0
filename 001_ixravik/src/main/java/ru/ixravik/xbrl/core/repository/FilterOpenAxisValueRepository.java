/*
 * Spring Data repository for FilterOpenAxisValue with two lookups by axis and value.
 */
package ru.ixravik.xbrl.core.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxisValue;

@Repository
public interface FilterOpenAxisValueRepository extends JpaRepository<FilterOpenAxisValue, Long> {


    /**
     * JPQL that returns only the ids and compares the axis by its id, so no entities are loaded.
     */
    @Query("select v.id from FilterOpenAxisValue v where v.filterOpenAxis.id = :filterOpenAxisId and v.value = :axisValue")
    List<Long> findIdListByFilterOpenAxisAndValue(@Param("filterOpenAxisId") Long axisId, @Param("axisValue") String value);

    /**
     * Returns full entities instead of ids, and an empty list when nothing matches.
     */
    List<FilterOpenAxisValue> findByFilterOpenAxisAndValue(FilterOpenAxis axis, String value);
}
