/*
 * Spring Data access to XbrlPeriod rows. An instant period is stored with its date in start and a
 * null end; a duration has both set. The JPQL lookups pass both sides through trunc and also match
 * on the isEditablePeriod flag, while the derived ones compare raw dates.
 */
package ru.ixravik.xbrl.core.repository;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.XbrlPeriod;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;

@Repository
public interface XbrlPeriodRepository extends CrudRepository<XbrlPeriod, Long>,
        JpaRepository<XbrlPeriod, Long> {

    /**
     * Raw Date equality; an instant period is found here only when end is passed as null.
     */
    List<XbrlPeriod> findAllByStartAndEnd(Date start, Date end);

    XbrlPeriod findOneByTypeAndStartAndEnd(PeriodType type, Date start, Date end);

    /**
     * Returns null when no period is flagged default and throws if more than one is.
     */
    XbrlPeriod findOneByIsDefaultPeriodTrue();

    /**
     * Both stored and given dates pass through trunc before comparison, so two values equal after
     * truncation match even when their raw timestamps differ.
     */
    @Query("FROM XbrlPeriod p where trunc(p.start) = trunc(:startDate) and trunc(p.end) = trunc(:endDate)")
    XbrlPeriod findOneByDuration(@Param("startDate") Date startDate, @Param("endDate") Date endDate);

    /**
     * The null end check restricts matches to instant periods.
     */
    @Query("FROM XbrlPeriod p where trunc(p.start) = trunc(:startDate) and p.end is null")
    XbrlPeriod findOneByInstantDate(@Param("startDate") Date startDate);

    /**
     * Same instant lookup, narrowed to periods whose isEditablePeriod equals the flag given.
     */
    @Query("FROM XbrlPeriod p where trunc(p.start) = trunc(:startDate) and p.end is null and p.isEditablePeriod = (:isEditablePeriod)")
    XbrlPeriod findOneByInstantDateAndIsEditablePeriod(@Param("startDate") Date startDate, @Param("isEditablePeriod") Boolean isEditablePeriod);

    @Query("FROM XbrlPeriod p where trunc(p.start) = trunc(:startDate) and trunc(p.end) = trunc(:endDate) and p.isEditablePeriod = (:isEditablePeriod)")
    XbrlPeriod findOneByDurationAndIsEditablePeriod(@Param("startDate") Date startDate, @Param("endDate") Date endDate, @Param("isEditablePeriod") Boolean isEditablePeriod);
}
