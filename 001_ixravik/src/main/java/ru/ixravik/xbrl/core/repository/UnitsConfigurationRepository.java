/*
 * Spring Data repository for UnitsConfiguration. Both finders return one configuration, or null
 * when none matches, looked up either by report or by roleSystemId.
 */
package ru.ixravik.xbrl.core.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.ixravik.xbrl.core.model.UnitsConfiguration;
import ru.ixravik.xbrl.core.model.XbrlReport;

public interface UnitsConfigurationRepository extends JpaRepository<UnitsConfiguration, Long> {

    UnitsConfiguration findByXbrlReport(XbrlReport xbrlReport);
    UnitsConfiguration findByXbrlReportRoleSystemId(String roleSystemId);

}
