package ru.ixravik.xbrl.core.service;

import ru.ixravik.xbrl.core.exception.UnitsConfigRoleChangesException;
import ru.ixravik.xbrl.core.model.UnitsConfiguration;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;

/**
 * Настройки валюты, decimals и precision отчета и его ролей.
 */
public interface UnitsConfigurationService {

    /**
     * Настройка роли, а если ее нет - настройка отчета.
     */
    UnitsConfiguration findByRoleOrReport(XbrlReport xbrlReport, XbrlReportRole xbrlReportRole);

    /**
     * Сохраненная настройка отчета или, если ее нет, настройка по умолчанию без id.
     */
    UnitsConfiguration findByXbrlReport(XbrlReport xbrlReport);

    /**
     * Сохраненная настройка роли или null.
     */
    UnitsConfiguration findByXbrlReportRole(XbrlReportRole xbrlReportRole);

    void updateUnitsConfigurationForReport(XbrlReport xbrlReport, UnitsConfiguration unitsConfiguration, Boolean updateFacts) throws UnitsConfigRoleChangesException;

    void updateUnitsConfigurationForReportRole(XbrlReportRole xbrlReportRole, UnitsConfiguration unitsConfiguration, Boolean updateFacts) throws UnitsConfigRoleChangesException;

    void clearRoleConnection();

    void restoreRoleConnection();
}
