/*
 * Spring Data access to XbrlReportRole rows, looked up by system id or removed per report.
 */
package ru.ixravik.xbrl.core.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;

@Repository
public interface XbrlReportRoleRepository extends JpaRepository<XbrlReportRole, Long> {

    /**
     * A derived delete loads the matching roles, then removes each one, so it needs an active
     * transaction.
     */
    void deleteAllByXbrlReport(XbrlReport report);

    XbrlReportRole findBySystemId(String systemId);

}
