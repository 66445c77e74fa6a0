/*
 * Looks up periods either by exact start and end values or, through the JPQL queries, by calendar
 * day. An instant period is stored as a row whose end is null.
 */
package ru.ixravik.xbrl.converter.repository;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.XbrlPeriod;
import ru.ixravik.xbrl.converter.model.xbrl_content.PeriodType;

@Repository
public interface XbrlPeriodRepository extends CrudRepository<XbrlPeriod, Long>, JpaRepository<XbrlPeriod, Long> {
	/**
	 * Compares the full date values, so two dates on the same day with different times do not
	 * match, and the result is an empty list when none match.
	 */
	List<XbrlPeriod> findAllByStartAndEnd(Date start, Date end);

	/**
	 * Returns null when nothing matches; when more than one row matches, Spring throws instead of
	 * picking one.
	 */
	XbrlPeriod findOneByTypeAndStartAndEnd(PeriodType type, Date start, Date end);

    XbrlPeriod findOneByIsDefaultPeriodTrue();

	/**
	 * trunc is passed to the database, where it drops the time of day, so a stored start of 10:30
	 * matches a parameter of 00:00 on the same day. This returns null on no match and throws when
	 * more than one period matches.
	 */
	@Query("FROM XbrlPeriod p where trunc(p.start) = trunc(:startDate) and trunc(p.end) = trunc(:endDate)")
	XbrlPeriod findOneByDuration(@Param("startDate") Date startDate, @Param("endDate") Date endDate);

	/**
	 * Only rows with a null end are instants, and they are matched on the day of their start
	 * alone.
	 */
	@Query("FROM XbrlPeriod p where trunc(p.start) = trunc(:startDate) and p.end is null")
	XbrlPeriod findOneByInstantDate(@Param("startDate") Date startDate);

	/**
	 * Same day-based instant lookup, narrowed to periods whose isEditablePeriod flag equals the
	 * argument.
	 */
	@Query("FROM XbrlPeriod p where trunc(p.start) = trunc(:startDate) and p.end is null and p.isEditablePeriod = (:isEditablePeriod)")
	XbrlPeriod findOneByInstantDateAndIsEditablePeriod(@Param("startDate") Date startDate, @Param("isEditablePeriod") Boolean isEditablePeriod);

	/**
	 * Same day-based duration lookup as findOneByDuration, narrowed by the editable flag.
	 */
	@Query("FROM XbrlPeriod p where trunc(p.start) = trunc(:startDate) and trunc(p.end) = trunc(:endDate) and p.isEditablePeriod = (:isEditablePeriod)")
	XbrlPeriod findOneByDurationAndIsEditablePeriod(@Param("startDate") Date startDate, @Param("endDate") Date endDate, @Param("isEditablePeriod") Boolean isEditablePeriod);

}
