/*
 * Repository for report roles that can remove all roles of one report and find a role by its
 * system id.
 */
package ru.ixravik.xbrl.converter.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.XbrlReportRole;

@Repository
public interface XbrlReportRoleRepository extends JpaRepository<XbrlReportRole, Long> {

	/**
	 * This derived delete loads the matching roles and removes each one, so it needs a transaction
	 * opened by the caller.
	 */
	void deleteAllByXbrlReport(XbrlReport xbrlReport);

    /**
     * Returns null when no role has this system id.
     */
    XbrlReportRole findBySystemId(final String roleSystemId);
}
