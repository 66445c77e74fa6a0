/*
 * Wraps the repositories for reports, report roles and role periods in lookup, save and delete
 * operations for other services. Lookups by id or system id log an error and throw
 * NotFoundException when nothing matches. Role lookups also load the role's lazy collections
 * inside a read-only transaction on the cache transaction manager, so callers receive a role with
 * its periods and axis members already loaded. update and delete use find as an existence check.
 * Removing a report's roles follows a fixed order: detach the periods, delete the periods, then
 * drop and delete the roles.
 */
package ru.ixravik.xbrl.converter.service.internal;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.model.XbrlPeriod;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.model.XbrlRolePeriod;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.converter.model.tableLinkBase.XbrlRoleDimension;
import ru.ixravik.xbrl.converter.repository.XbrlPdRolePeriodRepository;
import ru.ixravik.xbrl.converter.repository.XbrlReportRepository;
import ru.ixravik.xbrl.converter.repository.XbrlReportRoleRepository;
import ru.ixravik.xbrl.converter.repository.XbrlRolePeriodRepository;

@Service
public class XbrlReportCrudServiceImpl implements XbrlReportCrudService {

    private static final Logger log = LoggerFactory.getLogger(XbrlReportCrudServiceImpl.class);

    @Autowired
    private XbrlReportRepository xbrlReportRepository;

    @Autowired
    private XbrlReportRoleRepository xbrlReportRoleRepository;

    @Autowired
    private XbrlRolePeriodRepository xbrlRolePeriodRepository;

    @Autowired
    private XbrlPdRolePeriodRepository xbrlPdRolePeriodRepository;


    @Override
    public List<XbrlReport> list() {
        return (List<XbrlReport>) xbrlReportRepository.findAll();
    }

    @Override
    public XbrlReport find(Long id) throws NotFoundException {
        // An absent id becomes null, so a single check covers both the error log and the
        // NotFoundException thrown to the caller.
        XbrlReport report = xbrlReportRepository.findById(id).orElse(null);
        if (report == null) {
            log.error("XbrlReport not found with id " + id);
            throw new NotFoundException();
        }

        return report;
    }

    /**
     * Метод загрузки роли в рамках одной транзакции кэша.
     * Периоды и измерения роли подгружаются здесь же, внутри этой транзакции.
     */
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public XbrlReportRole findRole(Long xbrlRoleId) throws NotFoundException {
        XbrlReportRole reportRole = xbrlReportRoleRepository.findById(xbrlRoleId).orElse(null);

        if (reportRole == null) {
            log.error("Role not found with id " + xbrlRoleId);
            throw new NotFoundException();
        }

        return prepareXbrlReportRole(reportRole);
    }

    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public XbrlReportRole findRoleBySystemId(String systemId) throws NotFoundException {
        // This repository method returns the role or null directly, with no Optional; a missing
        // system id ends the same way as a missing id in findRole.
        XbrlReportRole reportRole = xbrlReportRoleRepository.findBySystemId(systemId);

        if (reportRole == null) {
            log.error("Role not found with systemId " + systemId);
            throw new NotFoundException();
        }

        return prepareXbrlReportRole(reportRole);
    }

    private XbrlReportRole prepareXbrlReportRole(XbrlReportRole reportRole) {
        //вызовы size() прогружают ленивые коллекции роли из БД
        List<XbrlRolePeriod> periodList = reportRole.getPeriodList();
        List<XbrlRoleDimension> xbrlRoleDimensionList = reportRole.getXbrlRoleDimensionList();
        // A role whose period and dimension lists are both null or empty is returned untouched,
        // because there is nothing to load.
        if (CollectionUtils.isEmpty(periodList) && CollectionUtils.isEmpty(xbrlRoleDimensionList)) {
            return reportRole;
        }

        periodList.size();
        // Dimensions without a filter open axis are skipped; for the others, only the axis member
        // list is loaded here.
        if (xbrlRoleDimensionList.size() > 0) {
            for (XbrlRoleDimension xbrlRoleDimension : xbrlRoleDimensionList) {
                FilterOpenAxis filterOpenAxis = xbrlRoleDimension.getFilterOpenAxis();
                if (filterOpenAxis != null) {
                    filterOpenAxis.getAxisMemberList().size();
                }

            }
        }

        return reportRole;
    }

    @Override
    @Transactional(value = "cacheTransactionManager")
    public XbrlRolePeriod updateRolePeriod(XbrlRolePeriod xbrlRolePeriod) throws NotFoundException {
        // save returns the persisted entity, which callers should use in place of the argument
        // they passed in.
        return xbrlRolePeriodRepository.save(xbrlRolePeriod);
    }

    @Override
    public XbrlReport create(XbrlReport xbrlReport) {
        return xbrlReportRepository.save(xbrlReport);
    }

    @Override
    public XbrlReportRole create(XbrlReportRole xbrlReportRole) {
        return xbrlReportRoleRepository.save(xbrlReportRole);
    }

    @Override
    public XbrlReport update(XbrlReport xbrlReport) throws NotFoundException {
        // The existence check runs first, so an id that is not in the repository fails with
        // NotFoundException instead of reaching save.
        find(xbrlReport.getId());
        return xbrlReportRepository.save(xbrlReport);
    }

    @Override
    public void delete(Long id) throws NotFoundException {
        // The entity returned by find is the one that gets deleted, so a missing id throws
        // NotFoundException before the repository is called.
        XbrlReport existingReport = find(id);
        xbrlReportRepository.delete(existingReport);
    }

    @Override
    public void clearRolesByXbrlReport(XbrlReport xbrlReport) {
        //отцепляем RolePeriod от parent-ов перед удалением
        xbrlReport.getXbrlReportRoles().forEach(xbrlReportRole -> {
            xbrlReportRole.getPeriodList().clear();
        });
        // Period rows are deleted in the database one role at a time; xbrlPdRolePeriodRepository
        // is then emptied completely, whatever report is passed.
        xbrlReport.getXbrlReportRoles().forEach(xbrlReportRole -> xbrlRolePeriodRepository.deleteAllByReportRole(xbrlReportRole));
        xbrlPdRolePeriodRepository.deleteAll();

        // The report's in-memory role collection is cleared before the roles are bulk-deleted. The
        // periods were removed in the steps above, so the roles are deleted last.
        xbrlReport.getXbrlReportRoles().clear();
        xbrlReportRoleRepository.deleteAllByXbrlReport(xbrlReport);
    }

    /**
     * Получение периодов роли по заданному периоду и отчетной роли.
     */
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public List<XbrlRolePeriod> findAllByPeriodAndRole(XbrlPeriod xbrlPeriod, XbrlReportRole role) {
        return xbrlRolePeriodRepository.findAllByXbrlPeriodAndXbrlReportRole(xbrlPeriod, role);
    }

    @Override
    @Transactional("cacheTransactionManager")
    public void deleteRolePeriod(XbrlRolePeriod rolePeriod) {
        xbrlRolePeriodRepository.delete(rolePeriod);
    }

    @Override
    @Transactional("cacheTransactionManager")
    public void deleteRolePeriodByRole(XbrlReportRole xbrlReportRole) {
        // Makes the same repository call that clearRolesByXbrlReport makes for each role, but here
        // it runs in its own cache transaction.
        xbrlRolePeriodRepository.deleteAllByReportRole(xbrlReportRole);
    }

    @Override
    public XbrlReportRole updateXbrlReportRole(XbrlReportRole xbrlReportRole) {
        return xbrlReportRoleRepository.save(xbrlReportRole);
    }
}
