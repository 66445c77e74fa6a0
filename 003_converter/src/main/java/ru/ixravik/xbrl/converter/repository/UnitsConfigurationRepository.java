/*
 * JPA repository for UnitsConfiguration with Long ids, looked up by its report entity or by a
 * nested property path that ends in systemId.
 */
package ru.ixravik.xbrl.converter.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.ixravik.xbrl.converter.model.UnitsConfiguration;
import ru.ixravik.xbrl.converter.model.XbrlReport;

public interface UnitsConfigurationRepository extends JpaRepository<UnitsConfiguration, Long> {
    UnitsConfiguration findByXbrlReport(XbrlReport xbrlReport);

    UnitsConfiguration findByXbrlReportRoleSystemId(String systemId);
}
