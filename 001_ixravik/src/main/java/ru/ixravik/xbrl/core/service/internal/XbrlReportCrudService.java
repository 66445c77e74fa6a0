/*
 * Contract for reports, their roles and the role periods that link roles to periods. Several
 * methods carry @Transactional naming the cacheTransactionManager bean, and the lookups among them
 * are marked read-only.
 */
package ru.ixravik.xbrl.core.service.internal;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.XbrlPeriod;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.XbrlRolePeriod;

public interface XbrlReportCrudService {
    public List<XbrlReport> list();

    public XbrlReport find(Long id) throws NotFoundException;


    XbrlReportRole findRole(Long xbrlRoleId) throws NotFoundException;

    /**
     * Runs in a read-only transaction of the cacheTransactionManager bean.
     */
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    XbrlReportRole findRoleBySystemId(String systemId) throws NotFoundException;

    XbrlRolePeriod updateRolePeriod(XbrlRolePeriod xbrlRolePeriod) throws NotFoundException;

    public XbrlReport create(XbrlReport xbrlReport);

    public XbrlReportRole create(XbrlReportRole xbrlReportRole);

    public XbrlReport update(XbrlReport xbrlReport) throws NotFoundException;

    public void delete(Long id) throws NotFoundException;

    /**
     * Removes every role of the given report together with the role periods attached to them.
     */
    void clearRolesByXbrlReport(XbrlReport xbrlReport);

    List<XbrlRolePeriod> findAllByPeriodAndRole(XbrlPeriod xbrlPeriod, XbrlReportRole role);

    void deleteRolePeriod(XbrlRolePeriod rolePeriod);

    /**
     * Deletion runs in a writable transaction of the cacheTransactionManager bean.
     */
    @Transactional("cacheTransactionManager")
    void deleteRolePeriodByRole(XbrlReportRole xbrlReportRole);

    XbrlReportRole updateXbrlReportRole(XbrlReportRole xbrlReportRole);

}
