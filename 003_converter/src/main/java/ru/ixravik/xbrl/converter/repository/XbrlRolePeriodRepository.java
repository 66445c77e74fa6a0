/*
 * Repository that links periods to report roles, with a lookup by both and a bulk delete by role.
 */
package ru.ixravik.xbrl.converter.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.converter.model.XbrlPeriod;
import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.model.XbrlRolePeriod;

@Repository
public interface XbrlRolePeriodRepository extends CrudRepository<XbrlRolePeriod, Long>,
		JpaRepository<XbrlRolePeriod, Long> {

	/**
	 * Both arguments must match, and the result is an empty list when the pair is not linked.
	 */
	List<XbrlRolePeriod> findAllByXbrlPeriodAndXbrlReportRole(XbrlPeriod xbrlPeriod, XbrlReportRole xbrlReportRole);

	@Modifying
	@Transactional
	@Query("Delete from XbrlRolePeriod rp where rp.xbrlReportRole = (?1)")
	void deleteAllByReportRole(XbrlReportRole xbrlReportRole);
}
