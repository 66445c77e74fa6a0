/*
 * Spring service implementing report CRUD over four repositories plus XbrlRoleService. Role
 * lookups pass the found entity through prepareXbrlReportRole inside a read-only
 * cacheTransactionManager transaction, and callers get whatever that method returns. update and
 * delete call find first, so a missing report id raises NotFoundException before any write.
 * clearRolesByXbrlReport removes a report's roles in a fixed order: in-memory period lists, then
 * role-period rows, then all presentation/definition role periods, then the roles themselves.
 */
package ru.ixravik.xbrl.core.service.internal;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.XbrlPeriod;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.XbrlRolePeriod;
import ru.ixravik.xbrl.core.repository.XbrlPdRolePeriodRepository;
import ru.ixravik.xbrl.core.repository.XbrlReportRepository;
import ru.ixravik.xbrl.core.repository.XbrlReportRoleRepository;
import ru.ixravik.xbrl.core.repository.XbrlRolePeriodRepository;
import ru.ixravik.xbrl.core.service.XbrlRoleService;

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

    @Autowired
    private XbrlRoleService xbrlRoleService;

    @Override
    public List<XbrlReport> list() {
        return xbrlReportRepository.findAll();
    }

    @Override
    public XbrlReport find(Long id) throws NotFoundException {
        // findById yields an empty Optional for an unknown id. It is mapped to null here, logged,
        // and then turned into NotFoundException.
        XbrlReport report =  xbrlReportRepository.findById(id).orElse(null);
        if (report == null){
            log.error("XbrlReport not found with id " + id);
            throw new NotFoundException();
        }

        return report;
    }

    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public XbrlReportRole findRole(Long xbrlRoleId) throws NotFoundException {
        // A missing id is logged and throws before prepareXbrlReportRole is reached, so that
        // method only ever sees an existing role.
        return xbrlRoleService.prepareXbrlReportRole(xbrlReportRoleRepository.findById(xbrlRoleId).orElseThrow(() -> {
            log.error("Role not found with id " + xbrlRoleId);
            return new NotFoundException();
        }));
    }

    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public XbrlReportRole findRoleBySystemId(String systemId) throws NotFoundException {
        // The repository returns null for an unknown system id, which the next check turns into
        // NotFoundException.
        XbrlReportRole reportRole = xbrlReportRoleRepository.findBySystemId(systemId);
        if (reportRole == null) {
            log.error("Role not found with systemId " + systemId);
            throw new NotFoundException();
        }
        return xbrlRoleService.prepareXbrlReportRole(reportRole);
    }

    @Override
    @Transactional("cacheTransactionManager")
    public XbrlRolePeriod updateRolePeriod(XbrlRolePeriod xbrlRolePeriod) throws NotFoundException {
        // Saves inside a writable cacheTransactionManager transaction without looking the period
        // up first.
        return xbrlRolePeriodRepository.save(xbrlRolePeriod);
    }

    @Override
    public XbrlReport create(XbrlReport xbrlReport) {
        // The saved instance returned by the repository is the one that carries any generated id.
        return xbrlReportRepository.save(xbrlReport);
    }

    @Override
    public XbrlReportRole create(XbrlReportRole xbrlReportRole){
        return xbrlReportRoleRepository.save(xbrlReportRole);
    }

    @Override
    public XbrlReport update(XbrlReport xbrlReport) throws NotFoundException {
        // throws NotFoundException if the report does not exist yet
        find(xbrlReport.getId());

        // Saved only after find confirms the id exists. A report with a null id fails inside
        // findById, because Spring Data rejects a null id, instead of being inserted.
        return xbrlReportRepository.save(xbrlReport);
    }

    @Override
    public void delete(Long id) throws NotFoundException {
        // Loading first means an unknown id throws NotFoundException rather than deleting nothing
        // silently.
        XbrlReport existingReport = find(id);

        xbrlReportRepository.delete(existingReport);
    }

    @Override
    public void clearRolesByXbrlReport(XbrlReport xbrlReport) {
        xbrlReport.getXbrlReportRoles().forEach(xbrlReportRole -> {
            // Emptying each role's period list first keeps the loaded roles from still referencing
            // the period rows deleted next.
            xbrlReportRole.getPeriodList().clear();
        });
        // Only the role periods of this report's roles go. Presentation/definition role periods
        // are keyed by role system id and period id alone, with no report, so all of them go.
        xbrlReport.getXbrlReportRoles().forEach(xbrlReportRole -> xbrlRolePeriodRepository.deleteAllByReportRole(xbrlReportRole));
        xbrlPdRolePeriodRepository.deleteAll();
        // Clearing the report's collection before the bulk delete keeps the in-memory report from
        // holding roles whose rows are gone.
        xbrlReport.getXbrlReportRoles().clear();
        // Roles are deleted last, after every role period that points at them has already been
        // removed.
        xbrlReportRoleRepository.deleteAllByXbrlReport(xbrlReport);
    }

    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public List<XbrlRolePeriod> findAllByPeriodAndRole(XbrlPeriod xbrlPeriod, XbrlReportRole role) {
        // Returns only role periods that match both the given period and the given role.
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
        // Removes every role period of one role in a single repository call, unlike
        // deleteRolePeriod, which removes one entity.
        xbrlRolePeriodRepository.deleteAllByReportRole(xbrlReportRole);
    }

    @Override
    public XbrlReportRole updateXbrlReportRole(XbrlReportRole xbrlReportRole) {
        // Plain save with no existence check, so an unsaved role is inserted just as create would
        // do.
        return xbrlReportRoleRepository.save(xbrlReportRole);
    }
}
