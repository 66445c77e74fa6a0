/*
 * Loads label roles from a label linkbase file into the repository, lists them, and tracks which
 * one is active. setActive sets the active flag on each role whose name equals the argument and
 * clears it on every other, reprocesses the last package through XbrlReportService, and returns
 * the refreshed list. Database work runs under "cacheTransactionManager".
 */
package ru.ixravik.xbrl.core.service.label_linkbase;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.core.exception.CancelledException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.model.label_linkbase.LabelRole;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.repository.LabelRoleRepository;
import ru.ixravik.xbrl.core.service.XbrlPackageService;
import ru.ixravik.xbrl.core.service.XbrlReportService;
import ru.ixravik.xbrl.core.xbrl.import_export.label_linkbase.LabelLinkbaseParser;

@Service
public class LabelLinkbaseService {
    private static final Logger log = LoggerFactory.getLogger(LabelLinkbaseService.class);

    @Autowired
    private LabelRoleRepository labelRoleRepository;
    @Autowired
    private XbrlReportService xbrlReportService;
    @Autowired
    private XbrlPackageService xbrlPackageService;

    /**
     * Parses only and saves nothing; the parsed roles are also printed to standard output.
     */
    public List<LabelRole> parse(String fileName) {
           List<LabelRole> labelRoles = new LabelLinkbaseParser(fileName).getLabelRoleList();
           System.out.println(labelRoles);
           return labelRoles;
    }

    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public List<LabelRole> list() {
        return labelRoleRepository.findAll();
    }
    
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public String getActiveLabelRole() {
        // When no role is active, the name of a newly constructed LabelRole is returned instead of
        // failing.
        return list().stream()
            .filter(LabelRole::isActive)
            .findFirst()
            .orElseGet(LabelRole::new)
            .getName();
    }

    @Transactional("cacheTransactionManager")
    public void load(String fileName) {
        // Parsing happens only while the repository holds no roles, so later calls leave stored
        // roles unchanged whatever file is given.
        List<LabelRole> roles = list();
        if (roles.isEmpty()) {
            List<LabelRole> labelRoles = parse(fileName);
            labelRoles.forEach(labelRole -> labelRoleRepository.save(labelRole));
        }
    }

    @Transactional("cacheTransactionManager")
    public List<LabelRole> setActive(String activeLabelRoleName) throws CancelledException, TaxonomyNotFoundException, NotFoundException, UploadException {
        labelRoleRepository.findAll().forEach(labelRole -> {
           // Objects.equals tolerates null names; a name matching no role leaves every role
           // inactive.
           labelRole.setActive(Objects.equals(labelRole.getName(), activeLabelRoleName));
           labelRoleRepository.save(labelRole);
        });
        // Runs in the same transaction as the flag changes; by Spring's default rule the checked
        // exceptions declared here do not roll those changes back.
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        xbrlReportService.processXbrlFile(xbrlPackage);
        return list();
    }

}
