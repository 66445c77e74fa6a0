/*
 * Manages XBRL reports kept in the cache persistence unit: lookups, per-role period activation,
 * file upload into the internal store, and typed-axis filter members. Report processing runs
 * Arelle over the stored file, then turns its output files into stored dimensions, parameters,
 * formulas, role structures with their filter axes, and presentation concepts. Processing first
 * clears the roles, presentation-definition data and tagselector repair data left by the previous
 * report, so it must run before any cache is rebuilt from the new report. A volatile cancel flag
 * is checked between stages and cleared when a cancellation is raised. Deleting or renaming a
 * filter member cascades to the contexts and facts (with their footnotes and value roles) that
 * carry that value.
 */
package ru.ixravik.xbrl.converter.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.converter.arelle.ArelleOutputParser;
import ru.ixravik.xbrl.converter.arelle.ArelleService;
import ru.ixravik.xbrl.converter.arelle.parse.DimFileParser;
import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.exception.ActionCancelledException;
import ru.ixravik.xbrl.converter.exception.CancelledException;
import ru.ixravik.xbrl.converter.exception.CommandExecutionException;
import ru.ixravik.xbrl.converter.exception.DownloadException;
import ru.ixravik.xbrl.converter.exception.IncompatibleTxtFilterFileEncodingException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.ReadFileException;
import ru.ixravik.xbrl.converter.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.converter.exception.UploadException;
import ru.ixravik.xbrl.converter.exception.XbrlImportException;
import ru.ixravik.xbrl.converter.model.OpenAxisValidationRule;
import ru.ixravik.xbrl.converter.model.PresentationConcept;
import ru.ixravik.xbrl.converter.model.PresentationLinkRole;
import ru.ixravik.xbrl.converter.model.XbrlFormula;
import ru.ixravik.xbrl.converter.model.XbrlParameter;
import ru.ixravik.xbrl.converter.model.XbrlPdRolePeriod;
import ru.ixravik.xbrl.converter.model.XbrlPeriod;
import ru.ixravik.xbrl.converter.model.XbrlPresentation;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.model.XbrlRolePeriod;
import ru.ixravik.xbrl.converter.model.event.NotificationEvent;
import ru.ixravik.xbrl.converter.model.log.EventLog;
import ru.ixravik.xbrl.converter.model.pkg.ContextPeriod;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.tableLinkBase.AspectNodeMember;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxisValue;
import ru.ixravik.xbrl.converter.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.converter.model.tableLinkBase.XbrlRoleDimension;
import ru.ixravik.xbrl.converter.model.validation.ValidationLogInfo;
import ru.ixravik.xbrl.converter.model.web.rest.RoleDTO;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValueId;
import ru.ixravik.xbrl.converter.model.xbrl_content.presentation_definition.XbrlValueRole;
import ru.ixravik.xbrl.converter.model_main.Taxonomy;
import ru.ixravik.xbrl.converter.repository.XbrlContextRepository;
import ru.ixravik.xbrl.converter.repository.XbrlPdRolePeriodRepository;
import ru.ixravik.xbrl.converter.repository.XbrlPeriodRepository;
import ru.ixravik.xbrl.converter.repository.XbrlReportRoleRepository;
import ru.ixravik.xbrl.converter.repository.XbrlValueRepository;
import ru.ixravik.xbrl.converter.repository.XbrlValueRoleRepository;
import ru.ixravik.xbrl.converter.service.event.NotificationEventService;
import ru.ixravik.xbrl.converter.service.event.NotificationEventServiceImpl;
import ru.ixravik.xbrl.converter.service.import_export.EditXbrlService;
import ru.ixravik.xbrl.converter.service.import_export.ExportXbrlService;
import ru.ixravik.xbrl.converter.service.import_export.ImportXbrlService;
import ru.ixravik.xbrl.converter.service.import_export.PeriodDates;
import ru.ixravik.xbrl.converter.service.internal.XbrlFilterOpenAxisMemberService;
import ru.ixravik.xbrl.converter.service.internal.XbrlFilterOpenAxisService;
import ru.ixravik.xbrl.converter.service.internal.XbrlReportCrudService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.RoleCellService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlFootnoteCrudService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlValueCrudService;
import ru.ixravik.xbrl.converter.service.label_linkbase.LabelLinkbaseService;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.converter.service.reference_linkbase.ReferenceLinkbaseService;
import ru.ixravik.xbrl.converter.service.repair_tagselectors.RepairTagselectorsService;
import ru.ixravik.xbrl.converter.service.tablelinkbase.AxisService;
import ru.ixravik.xbrl.converter.utils.XbrlParametersUtils;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.DimensionType;
import ru.ixravik.xbrl.converter.xbrl.import_export.scenario.XbrlContextScenarioParser;

@Service
public class XbrlReportServiceImpl implements XbrlReportService {

    private final static Logger log = LoggerFactory.getLogger(XbrlReportServiceImpl.class);
    /**
     * Injected through the constructor; it stores the dimension patterns read from table linkbase
     * files and validates each filter member value before it is added or renamed.
     */
    private final OpenAxisValidationRulesService openAxisValidationRulesService;

    @Autowired
    private XbrlPeriodRepository xbrlPeriodRepository;

    @Autowired
    private XbrlReportCrudService xbrlReportCrudService;

    @Autowired
    private XbrlParsedDataService xbrlParsedDataService;

    @Autowired
    private ArelleService arelleService;

    @Autowired
    private TaxonomyService taxonomyService;

    @Autowired
    private ExportXbrlService exportXbrlService;

    @Autowired
    private ConfigProperties configProperties;

    @Autowired
    private ImportXbrlService importXbrlService;

    @Autowired
    private XbrlPeriodService xbrlPeriodService;

    @Autowired
    private XbrlFilterOpenAxisService xbrlFilterOpenAxisService;

    /**
     * Bound to the "cachePU" unit. It is flushed explicitly so that deletes and saves reach the
     * database before the same data is read again in the same transaction.
     */
    @PersistenceContext(unitName = "cachePU")
    private EntityManager entityManager;

    /**
     * Serializes each table linkbase structure into the static structure JSON kept on its report
     * role.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    private XbrlFilterOpenAxisMemberService xbrlFilterOpenAxisMemberService;

    @Autowired
    private XbrlValueCrudService xbrlValueCrudService;

    @Autowired
    private ConceptService conceptService;

    @Autowired
    private XbrlValueRepository xbrlValueRepository;

    @Autowired
    private XbrlParameterService xbrlParameterService;

    @Autowired
    private XbrlPackageService xbrlPackageService;

    @Autowired
    private XbrlDimensionService xbrlDimensionService;

    @Autowired
    private AxisService axisService;

    @Autowired
    private XbrlContextRepository xbrlContextRepository;

    @Autowired
    private RoleCellService roleCellService;

    @Autowired
    private PresentationDefinitionService presentationDefinitionService;
    @Autowired
    private RepairTagselectorsService repairTagselectorsService;

    @Autowired
    private DimensionsDefaultService dimensionsDefaultService;

    @Autowired
    private EnumerationsService enumerationsService;

    @Autowired
    private XbrlValueRoleRepository xbrlValueRoleRepository;

    @Autowired
    private NotificationEventService notificationEventService;

    @Autowired
    private XbrlReportRoleRepository xbrlReportRoleRepository;

    @Autowired
    private XbrlPdRolePeriodRepository xbrlPdRolePeriodRepository;

    @Autowired
    private EditXbrlService editXbrlService;

    @Autowired
    private XbrlRoleService xbrlRoleService;

    @Autowired
    private ReferenceLinkbaseService referenceLinkbaseService;

    @Autowired
    private LabelLinkbaseService labelLinkbaseService;

    @Autowired
    private ConceptInMemoryService conceptInMemoryService;

    @Autowired
    private NamespacesService namespacesService;

    @Autowired
    private XbrlFootnoteCrudService xbrlFootnoteCrudService;

    @Autowired
    private UnitService unitService;

    /**
     * Volatile so that a cancel request made on another thread is seen by the processing thread at
     * its next check. It is set by cancelProcessing or setLastActionCanceled and reset to false by
     * cancelReportProcess just before that method throws.
     */
    private volatile boolean isLastActionCanceled = false;

    public XbrlReportServiceImpl(OpenAxisValidationRulesService openAxisValidationRulesService) {
        this.openAxisValidationRulesService = openAxisValidationRulesService;
    }

    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public List<XbrlReport> list() {
        return xbrlReportCrudService.list();
    }

    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public XbrlReport find(Long id) throws NotFoundException {
        XbrlReport xbrlReport = xbrlReportCrudService.find(id);
        // Lazy associations are loaded here, inside the read-only transaction, so callers can use
        // the report after the transaction ends.
        xbrlReport.initAllLazy();

        return xbrlReport;
    }

    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public XbrlReportRole findReportRole(Long xbrlRoleId) throws NotFoundException {
        return xbrlReportCrudService.findRole(xbrlRoleId);
    }

    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public XbrlReportRole findReportRoleSafe(Long xbrlRoleId) {
        // Returns null instead of throwing, both for a null id and for a role that does not exist.
        if (xbrlRoleId == null) {
            return null;
        }
        try {
            return xbrlReportCrudService.findRole(xbrlRoleId);
        } catch (NotFoundException e) {
            // игнорируем ошибку
        }
        return null;
    }


    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public XbrlReportRole findReportRoleBySystemId(String systemId) throws NotFoundException {
        return xbrlReportCrudService.findRoleBySystemId(systemId);
    }

    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public List<XbrlPeriod> findReportRolePeriodList(Long xbrlRoleId) throws NotFoundException {
        // A XbrlRolePeriod link means the period is excluded for this role. Every period is first
        // marked active, and then each linked period is marked inactive. Example: periods 1, 2 and
        // 3 with the role linked to period 2 give active, inactive, active.
        XbrlReportRole role = xbrlReportCrudService.findRole(xbrlRoleId);
        List<XbrlRolePeriod> rolePeriodList = role.getPeriodList();
        // The candidates are every stored period, not only those of the role's package.
        List<XbrlPeriod> xbrlPackagePeriodList = xbrlPeriodRepository.findAll();
        for (XbrlPeriod xbrlPeriod : xbrlPackagePeriodList) {
            xbrlPeriod.setActive(true);
        }

        if (CollectionUtils.isEmpty(xbrlPackagePeriodList)) {
            return Collections.emptyList();
        }
        // With no links, the list returns with every period still marked active by the loop above.
        if (CollectionUtils.isEmpty(rolePeriodList)) {
            return xbrlPackagePeriodList;
        }

        for (XbrlRolePeriod rolePeriod : rolePeriodList) {
            for (XbrlPeriod packagePeriod : xbrlPackagePeriodList) {
                Long id = rolePeriod.getXbrlPeriod().getId();
                // A link whose period has no id matches no package period and changes nothing.
                if (id != null && id.equals(packagePeriod.getId())) {
                    packagePeriod.setActive(false);
                }
            }
        }
        return xbrlPackagePeriodList;
    }

    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public List<XbrlPeriod> findPdReportRolePeriodList(String xbrlRoleSystemId) {
        // Same result shape as findReportRolePeriodList, but keyed by role system id: each stored
        // XbrlPdRolePeriod row marks its period inactive. With a null system id the periods are
        // returned without setting their active flag.
        List<XbrlPeriod> periods = xbrlPeriodService.findAll();
        if (xbrlRoleSystemId != null) {
            List<XbrlPdRolePeriod> pdRolePeriods = xbrlPdRolePeriodRepository.findByXbrlPdRolePeriodId_RoleSystemId(xbrlRoleSystemId);
            // Each row loaded for this role is checked again with an exists query on its own
            // composite key before its period id is collected.
            final List<Long> inactiveList = pdRolePeriods.stream()
                    .filter(xbrlPdRolePeriod -> isInactivePDRolePeriod(xbrlRoleSystemId,
                            xbrlPdRolePeriod.getXbrlPdRolePeriodId().getXbrlPeriodId()))
                    .map(xbrlPdRolePeriod -> xbrlPdRolePeriod.getXbrlPdRolePeriodId().getXbrlPeriodId())
                    .collect(Collectors.toList());
            periods.forEach(period -> {
                    // Every period gets its flag set here, so periods with no row for this role
                    // become active.
                    period.setActive(!inactiveList.contains(period.getId()));
            });
        }
        return periods;
    }

    @Override
    @Transactional("cacheTransactionManager")
    public List<XbrlPeriod> toggleRolePeriod(Long id, Long periodId) throws NotFoundException {
        // Toggles one period for a role. If links for that period and role exist they are deleted,
        // which reactivates the period. Otherwise one link is created, which deactivates it. The
        // refreshed list is returned in both cases.
        XbrlReportRole role = xbrlReportCrudService.findRole(id);

        List<XbrlPeriod> xbrlPackagePeriodList = role.getXbrlReport().getXbrlPackage().getXbrlPackagePeriodList();
        if (CollectionUtils.isEmpty(xbrlPackagePeriodList)) {
            return Collections.emptyList();
        }
        if (periodId == null) {
            // A null period id changes nothing and returns the package's periods as they are,
            // without active flags being computed.
            return xbrlPackagePeriodList;
        }
        XbrlPeriod xbrlPeriod = xbrlPeriodService.find(periodId);
        List<XbrlRolePeriod> periodRoleList = xbrlReportCrudService.findAllByPeriodAndRole(xbrlPeriod, role);
        if (!CollectionUtils.isEmpty(periodRoleList)) {
            for (XbrlRolePeriod xbrlRolePeriod : periodRoleList) {
                xbrlReportCrudService.deleteRolePeriod(xbrlRolePeriod);
            }
            // Flushed before the period list is re-read, so the links just deleted no longer mark
            // the period inactive.
            entityManager.flush();
            return findReportRolePeriodList(id);
        }

        // The new link is only created if periodId is one of the package's own periods. Both sides
        // of each association are set so that the in-memory collections agree with the stored
        // link.
        for (XbrlPeriod rolePeriod : xbrlPackagePeriodList) {
            if (rolePeriod.getId().equals(periodId)) {
                XbrlRolePeriod xbrlRolePeriod = new XbrlRolePeriod();
                rolePeriod.getPeriodList().add(xbrlRolePeriod);
                xbrlRolePeriod.setXbrlPeriod(rolePeriod);
                xbrlRolePeriod.setXbrlReportRole(role);
                role.getPeriodList().add(xbrlRolePeriod);
                xbrlReportCrudService.updateRolePeriod(xbrlRolePeriod);
            }
        }
        return findReportRolePeriodList(id);
    }

    @Override
    @Transactional("cacheTransactionManager")
    public List<XbrlPeriod> togglePDRolePeriod(String roleSystemId, Long xbrlPeriodId) {
        // The presence of a row with this composite key means "inactive". Toggling therefore
        // deletes an existing row or inserts a new one that has only the key.
        XbrlPdRolePeriod.XbrlPdRolePeriodId id = new XbrlPdRolePeriod.XbrlPdRolePeriodId(roleSystemId, xbrlPeriodId);
        if (isInactivePDRolePeriod(roleSystemId, xbrlPeriodId)) {
            xbrlPdRolePeriodRepository.delete(id);
        } else {
            XbrlPdRolePeriod inactiveMember = new XbrlPdRolePeriod();
            inactiveMember.setXbrlPdRolePeriodId(id);
            xbrlPdRolePeriodRepository.save(inactiveMember);
        }
        return findPdReportRolePeriodList(roleSystemId);
    }

    @Override
    public boolean isInactivePDRolePeriod(String roleSystemId, Long xbrlPeriodId) {
        XbrlPdRolePeriod.XbrlPdRolePeriodId id = new XbrlPdRolePeriod.XbrlPdRolePeriodId(roleSystemId, xbrlPeriodId);
        // A stored row means the period is inactive for that role.
        return xbrlPdRolePeriodRepository.exists(id);
    }

    @Override
    @Transactional("cacheTransactionManager")
    public List<XbrlPeriod> updateReportRolePeriod(Long roleId, Long periodId, XbrlPeriod xbrlPeriod) throws NotFoundException {
        // A null result from updateValues means there is nothing to save, but the role's period
        // list is still returned.
        XbrlPeriod xbrlPeriodPersist = xbrlPeriodService.updateValues(periodId, xbrlPeriod);
        if (xbrlPeriodPersist == null) {
            return findReportRolePeriodList(roleId);
        }

        xbrlPeriodService.save(xbrlPeriodPersist);
        return findReportRolePeriodList(roleId);
    }

    @Override
    @Transactional("cacheTransactionManager")
    public void deleteWithFile(Long id) throws NotFoundException, IOException {
        final Date start = new Date();
        log.info("Delete xbrlReport id#"+id+" started...");

        // Order matters: the imported content is cleared while the report still exists, then the
        // file is removed, and only then is the report row deleted.
        XbrlReport existingReport = find(id);
        importXbrlService.clearXbrlContent(existingReport);

        if (StringUtils.isNotBlank(existingReport.getFilePath())) {
            // deleteQuietly raises no error when the file is already missing, so a lost file does
            // not block the database delete.
            FileUtils.deleteQuietly(new File(existingReport.getFilePath()));
        }
        xbrlReportCrudService.delete(existingReport.getId());

        log.info("Delete xbrlReport id#"+id+" completed in "+(new Date().getTime()-start.getTime())+" msec");
    }

    private String copyXbrlReportToInternalStore(String externalLocalPath) throws IOException {
        String fileName = FilenameUtils.getName(externalLocalPath);
        // The target is the configured store directory plus the source file name, made absolute. A
        // different file with the same name in the store is replaced.
        String filePathInternal = ru.ixravik.xbrl.converter.utils.FileUtils.relativePathToAbsolute(configProperties.getXbrlStorePath() + File.separator + fileName);
        // The copy is skipped only when the target exists and is the same file as the source, for
        // example when re-uploading a file that already lives in the store. The short-circuit
        // means isSameFile is only called once the target exists.
        if (!Files.exists(Paths.get(filePathInternal)) || !Files.isSameFile(Paths.get(externalLocalPath), Paths.get(filePathInternal))) {
            org.apache.commons.io.FileUtils.copyFile(new File(externalLocalPath), new File(filePathInternal));
        }
        return filePathInternal;
    }

    @Override
    @Transactional("cacheTransactionManager")
    public XbrlReport uploadLocal(XbrlPackage xbrlPackage, String externalLocalPath, Taxonomy taxonomy) throws UploadException, TaxonomyNotFoundException, CancelledException, NotFoundException {
        // Any existing report of the package is deleted and unlinked before the new file is
        // processed, so a package never ends up with two reports.
        if (xbrlPackage.getXbrlReport()!=null) {
            xbrlReportCrudService.delete(xbrlPackage.getXbrlReport().getId());
            xbrlPackage.setXbrlReport(null);
        }

        try {
            String filePathInternal = copyXbrlReportToInternalStore(externalLocalPath);
            return processXbrlFile(xbrlPackage, filePathInternal, taxonomy);
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new UploadException();
        }
    }
    @Override
    @Transactional("cacheTransactionManager")
    public XbrlReport uploadLocal(String externalLocalPath, Taxonomy taxonomy) throws UploadException, TaxonomyNotFoundException, CancelledException {

        String fileName = FilenameUtils.getName(externalLocalPath);
        String filePathInternal = ru.ixravik.xbrl.converter.utils.FileUtils.relativePathToAbsolute(configProperties.getXbrlStorePath() + File.separator + fileName);

        try {
            // Unlike the package overload, this one always copies and attaches the resulting
            // report to no package.
            org.apache.commons.io.FileUtils.copyFile(new File(externalLocalPath), new File(filePathInternal));
            return processXbrlFile(filePathInternal, taxonomy);
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new UploadException();
        }
    }

    @Override
    @Transactional("cacheTransactionManager")
    public XbrlReport processXbrlFile(XbrlPackage xbrlPackage) throws NotFoundException, UploadException, TaxonomyNotFoundException, CancelledException {
        // A NotFoundException from the taxonomy lookup propagates to the caller. The report's
        // stored file is processed again into the same report entity.
        Taxonomy taxonomy = taxonomyService.findByVersion(xbrlPackage.getTaxonomyVersion());
        final String filePath = xbrlPackage.getXbrlReport().getFilePath();
        return processXbrlFile(xbrlPackage.getXbrlReport(), xbrlPackage.getXbrlReport().getFilePath(), taxonomy);
    }

    @Override
    @Transactional("cacheTransactionManager")
    public XbrlReport processXbrlFile(XbrlPackage xbrlPackage, String filePathInternal, Taxonomy taxonomy) throws UploadException, TaxonomyNotFoundException, CancelledException, NotFoundException {
        // The report is built first and linked to the package on both sides afterwards. It is then
        // returned through find so that its lazy collections are loaded.
        XbrlReport savedReport = processXbrlFile(filePathInternal, taxonomy);
        savedReport.setXbrlPackage(xbrlPackage);
        xbrlPackage.setXbrlReport(savedReport);
        XbrlReport updated = xbrlReportCrudService.update(savedReport);

        return find(updated.getId());
    }

    @Override
    public XbrlReport processXbrlFile(String filePathInternal, Taxonomy taxonomy) throws UploadException, TaxonomyNotFoundException, CancelledException {
        XbrlReport xbrlReport = new XbrlReport();
        // An empty report row is created first so that processing fills a persisted entity.
        XbrlReport created = xbrlReportCrudService.create(xbrlReport);
        return processXbrlFile(created, filePathInternal, taxonomy);
    }

    @Override
    @Transactional("cacheTransactionManager")
    public XbrlReport createXbrlFile(XbrlPackage xbrlPackage, String filePathInternal, Taxonomy taxonomy) throws UploadException, TaxonomyNotFoundException, CancelledException {
        XbrlReport xbrlReport = new XbrlReport();

        //Для нового пакета dts, периоды отчета должны быть сформированы в пакете заранее
        createReportPeriods(xbrlPackage);

        xbrlReport.setXbrlPackage(xbrlPackage);
        xbrlPackage.setXbrlReport(xbrlReport);

        XbrlReport created = xbrlReportCrudService.create(xbrlReport);
        return processXbrlFile(created, filePathInternal, taxonomy);
    }

    @Override
    public void createReportPeriods(XbrlPackage xbrlPackage) {
        // Adds one or two non-editable periods to the package, each ending at the context end
        // date. The default period starts at the beginning of the start date's year. A second
        // period starting at the exact start date is added only when that date is not 1 January.
        // Example: start 1 April and end 30 June give default 1 Jan–30 Jun plus 1 Apr–30 Jun. A
        // start on 1 January gives only the default. A null context period adds nothing.
        final ContextPeriod contextPeriod = xbrlPackage.getContextPeriod();
        if (contextPeriod!=null) {

            final Date startDate = contextPeriod.getStartDate();
            final Date startOfYear = DateUtils.truncate(startDate, Calendar.YEAR);
            final Date endDate = contextPeriod.getEndDate();

            final XbrlPeriod period1 = new XbrlPeriod(startOfYear, endDate, contextPeriod.getTitle());
            period1.setIsDefaultPeriod(true);
            period1.setIsEditablePeriod(false);
            // The title passed to the constructor is overwritten with the formatted date range.
            period1.setTitle(PeriodDates.from(period1).formatDate());
            xbrlPackage.getXbrlPackagePeriodList().add(period1);
            period1.setXbrlPackage(xbrlPackage);

            // isSameDay compares only the calendar day, so a start at any time on 1 January still
            // yields a single period.
            if ( !DateUtils.isSameDay(startDate, startOfYear) ) {
                final XbrlPeriod period2 = new XbrlPeriod(startDate, endDate, contextPeriod.getTitle());
                period2.setIsDefaultPeriod(false);
                period2.setIsEditablePeriod(false);
                period2.setTitle(PeriodDates.from(period2).formatDate());
                xbrlPackage.getXbrlPackagePeriodList().add(period2);
                period2.setXbrlPackage(xbrlPackage);
            }
        }
    }

    private void clearRoles(XbrlReport xbrlReport) {
        Date start = new Date();
        // Removes the report's existing roles so that processing rebuilds them from scratch.
        xbrlReportCrudService.clearRolesByXbrlReport(xbrlReport);
        log.info("Clear roles complete in "+(new Date().getTime()-start.getTime())+" msec");
    }

    @Transactional("cacheTransactionManager")
    public XbrlReport processXbrlFile(XbrlReport xbrlReport, String filePathInternal, Taxonomy taxonomy) throws UploadException, TaxonomyNotFoundException, CancelledException {
        // Parameters parsed below are attached to the most recent package, not necessarily to the
        // report's own package.
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();

        log.info("Xbrl file processing using arelle started...");
        clearRoles(xbrlReport);

        Date start = new Date();

        String fileName = FilenameUtils.getName(filePathInternal);

        try {
            // Clear presentation package concepts
            presentationDefinitionService.clearPresentationDefinitionData();
            // Tagselector repair masks of an earlier report must not move this report's facts.
            repairTagselectorsService.clearRepairData();
            // Init xbrl report file name, path and upload time
            xbrlReport.setFileName(fileName);
            xbrlReport.setFilePath(filePathInternal);
            xbrlReport.setUploadTime(new Date());

            // Check for cancel
            if ( isLastActionCanceled ) {
                // cancelReportProcess always throws an unchecked exception. Every cancel check
                // therefore aborts the pipeline, and Spring's default rollback for runtime
                // exceptions undoes this transaction's changes.
                cancelReportProcess();
            }

            //1) Run Arelle
            Map<String,String> filePathMap = xbrlParsedDataService.saveArelleProcessFiles(filePathInternal, new String[]{taxonomy.getFilePath()});
            String presentation = filePathMap.get("pre");
            log.info("PRESENTATION FILENAME "+presentation);
            String formulaObjects = filePathMap.get("formulae");
            log.info("FORMULAES FILENAME "+formulaObjects);
            for (Map.Entry<String,String> entry: filePathMap.entrySet()) {
                log.info("OutputfilesMap using: "+entry.getKey()+" "+entry.getValue());
            }
            String tlbResultsPath = filePathMap.get("exportDir");
            log.info("TABLE LINKBASE RESULT DIR "+tlbResultsPath);
            String parametersFilePath = filePathMap.get("parametersFile");
            log.info("PARAMETERS FILENAME "+parametersFilePath);
            String namespacesFilePath = filePathMap.get("namespacesFile");
            log.info("NAMESPACES FILENAME "+namespacesFilePath);
            String dimPath = filePathMap.get("dim");
            log.info("DIM FILENAME "+dimPath);
            xbrlReport.storeArelleFiles(presentation, dimPath);
            String refFile = filePathMap.get("refFile");
            log.info("REFFILE FILENAME "+refFile);
            String labelRolesFilePath = filePathMap.get("labelRolesFile");
            log.info("LABELROLES FILENAME "+labelRolesFilePath);

            // Dimension records from the dim file are saved before the table linkbase files are
            // read.
            parseDimXml(dimPath);

            referenceLinkbaseService.parseReferenceLinkbase(refFile);

            labelLinkbaseService.load(labelRolesFilePath);

            List<XbrlParameter> xbrlParameters = XbrlParametersUtils.parseParameterFile(parametersFilePath);

            xbrlParameters.stream().forEach(xbrlParameter -> {
                xbrlParameter.setXbrlPackage(xbrlPackage);
            });
            // The parameters are linked to the package above and then stored together in one call.
            xbrlParameterService.createAll(xbrlParameters);

            namespacesService.parse(namespacesFilePath);

            // Check for cancel
            if (isLastActionCanceled) {
                cancelReportProcess();
            }

            //2) Parse presentation links
            XbrlPresentation xbrlPresentationInfo = xbrlParsedDataService.getXbrlPresentationInfo(presentation);

            // Check for cancel
            if (isLastActionCanceled) {
                cancelReportProcess();
            }

            // Parse formulaes
            List<XbrlFormula> xbrlFormulaObjectList = xbrlParsedDataService.getXbrlReportFormulaObjectList(formulaObjects);
            // Check for cancel
            if ( isLastActionCanceled ) {
                cancelReportProcess();
            }

            //3) Get list of table linkbase files from specified directory
            File folder = new File(tlbResultsPath);
            // listFiles returns null when the path is not a directory or cannot be read, which the
            // next check treats the same as an empty folder.
            File[] listOfFiles = folder.listFiles();

            //There are no additional files need to be saved, thus save report and roles
            if ((listOfFiles==null || listOfFiles.length==0) && CollectionUtils.isEmpty(xbrlFormulaObjectList)) {
                return xbrlReportCrudService.create(saveXbrlReportWithConcepts(xbrlReport, xbrlPresentationInfo));
            }

            //4) Parse table linkbase files and create structure lists
            List<TableLinkBaseStructure> tableLinkBaseList = getTableLinkBaseStructures(listOfFiles);

            // Dimension patterns from every structure are merged into one set, so equal rules
            // found in several files are saved once.
            Set<OpenAxisValidationRule> patterns = tableLinkBaseList.stream()
                    .map(TableLinkBaseStructure::getDimensionPattens)
                    .map(Map::entrySet)
                    .flatMap(Collection::stream)
                    .map(entry -> new OpenAxisValidationRule(entry.getKey(), entry.getValue()))
                    .collect(Collectors.toSet());

            openAxisValidationRulesService.saveAll(patterns);

            tableLinkBaseList.forEach(tableLinkBaseStructure -> {
                tableLinkBaseStructure.getXbrlRoleDimensionMemberMap()
                        .values()
                        .stream()
                        .flatMap(Collection::stream)
                        .forEach(xbrlDimension -> {
                            // Each member is tagged with its role, and its id is the MD5 hex of
                            // "role -> dimInt -> memInt". The same triple therefore always gets
                            // the same id across runs.
                            final String roleSystemId = tableLinkBaseStructure.getName();
                            xbrlDimension.setRoleSystemId(roleSystemId);
                            xbrlDimension.setId(DigestUtils.md5Hex(roleSystemId + " -> " + xbrlDimension.getDimInt() + " -> " + xbrlDimension.getMemInt()));
                            xbrlDimensionService.save(xbrlDimension);
                        });
                // Once saved, the members are removed from the structure, so they do not travel on
                // with it into role building and the role JSON.
                tableLinkBaseStructure.getXbrlRoleDimensionMemberMap().clear();
            });

            // Dimension defaults and enumerations are compressed from the structures and stored on
            // the report. The flush then pushes the dimension saves above to the database before
            // roles are built.
            xbrlReport.setDimensionsDefaultJsonGzipped(DimensionsDefaultService.compressDimensionsDefault(tableLinkBaseList));
            xbrlReport.setEnumerationsJsonGzipped(EnumerationsService.compressEnumerations(tableLinkBaseList));
            entityManager.flush();

            //Check for cancel
            if ( isLastActionCanceled ) {
                cancelReportProcess();
            }

            addTLBStructuresToXbrlReport(xbrlReport, tableLinkBaseList);

            log.info(
                    "Tlb role map processed in {} msec, concepts: {}, dimints: {}",
                    xbrlRoleService.getTlbRoleMap().duration,
                    xbrlRoleService.getTlbRoleMap().getConceptRoleMap().size(),
                    xbrlRoleService.getTlbRoleMap().getDimintRoleMap().size());

            // There are no structures from external files or formula
            if (CollectionUtils.isEmpty(tableLinkBaseList) && CollectionUtils.isEmpty(xbrlFormulaObjectList)) {
                return xbrlReportCrudService.create(saveXbrlReportWithConcepts(xbrlReport, xbrlPresentationInfo));
            }

            //Save xbrlFormulaObjects
            if (!CollectionUtils.isEmpty(xbrlFormulaObjectList)) {
                for (XbrlFormula xbrlFormula: xbrlFormulaObjectList) {
                    // Both sides of the association are set so that the formulas are stored with
                    // the report.
                    xbrlFormula.setXbrlReport(xbrlReport);
                    xbrlReport.getXbrlReportFormulaList().add(xbrlFormula);
                }
            }

            // Runs before the report update so that every stored fact carries the type of its
            // concept.
            fillValueDataType();

            // Presentation concepts are attached before the update, so a single update stores the
            // roles, formulas and concepts.
            XbrlReport processedReport = xbrlReportCrudService.update(saveXbrlReportWithConcepts(xbrlReport, xbrlPresentationInfo));

            //Check for cancel
            if ( isLastActionCanceled ) {
                cancelReportProcess();
            }

            Date startParseDimFile = new Date();
            log.info("ParseDimFile completed in "+(new Date().getTime()-startParseDimFile.getTime())+" msec");

            Date startLoadPresentationDefinitionData = new Date();
            // These loads read from the processed, stored report, so they must come after the
            // update above.
            dimensionsDefaultService.loadFromReport(processedReport);
            enumerationsService.loadFromReport(processedReport);

            presentationDefinitionService.loadDimensionXml(processedReport);
            log.info("loadPresentationDefinitionData completed in "+(new Date().getTime()-startLoadPresentationDefinitionData.getTime())+" msec");

            log.info("Xbrl file processing using arelle completed in "+(new Date().getTime()-start.getTime())+" msec");

            //Check for cancel
            if ( isLastActionCanceled ) {
                cancelReportProcess();
            }
            return processedReport;
        } catch (CancelledException e) {
            // cancelReportProcess throws, so control never reaches the return after it. The caller
            // receives ActionCancelledException rather than null.
            cancelReportProcess();
            return null;
        } catch (IOException | ExecutionException | InterruptedException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new UploadException();
        } catch (CommandExecutionException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new UploadException();
        } catch (NotFoundException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new UploadException();
        }
    }

    private void parseDimXml(final String dimPath) {
        // The parser reports each dimension through the callback. The indent argument is ignored,
        // and each dimension is saved as it is read.
        DimFileParser.parse(dimPath, (indent, xbrlDimension) -> {
            xbrlDimensionService.save(xbrlDimension);
        });
    }

    private void fillValueDataType(){
        // The stream sits in try-with-resources so that its underlying cursor is closed. The
        // fact's element label is used as the concept key for the type lookup.
        try (Stream<XbrlValue> xbrlValueStream = xbrlValueRepository.streamAll()) {
            xbrlValueStream.forEach(xbrlValue -> {
                xbrlValue.setDataType(conceptService.findTypeByConcept(xbrlValue.getXbrlValueId().getElementLabel()));
                xbrlValueCrudService.update(xbrlValue);
            });
        } catch (Exception ex) {
            log.error(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public List<TableLinkBaseStructure> getTableLinkBaseStructures(File[] listOfFiles) {
        // Cancellation is checked before each file. Files the parser returns null for are skipped
        // with a debug log. A null or empty array gives an empty list.
        List<TableLinkBaseStructure> tableLinkBaseList = new LinkedList<>();
        //Check table linkbase files for content
        if ( (listOfFiles!=null)&&(listOfFiles.length>0) ) {
            for (File file : listOfFiles) {
                if (isLastActionCanceled) {
                    cancelReportProcess();
                }
                log.debug("Current tlb-file {}", file.getAbsolutePath());
                TableLinkBaseStructure tableLinkBaseStructureByRole = xbrlParsedDataService.getTableLinkBaseStructureByRole(file.getAbsolutePath());
                if (tableLinkBaseStructureByRole != null) {
                    tableLinkBaseList.add(tableLinkBaseStructureByRole);
                } else {
                    log.debug("tlb-file {} was not parsed", file.getAbsolutePath());
                }
            }
        }
        return tableLinkBaseList;
    }


    @Override
    @Transactional("cacheTransactionManager")
    public void addTLBStructuresToXbrlReport(XbrlReport xbrlReport, List<TableLinkBaseStructure> tableLinkBaseList) throws JsonProcessingException, ExecutionException, InterruptedException {
        // A null or empty list leaves the report without new roles and touches no in-memory cache.
        if (!CollectionUtils.isEmpty(tableLinkBaseList)) {

            // Every stored context is loaded, and its scenario is parsed into a dimension list.
            // This gives the axis service the dimensions actually used by facts.
            List<XbrlContext> usedContexts = xbrlContextRepository.streamAll().collect(Collectors.toList());

            Set<XbrlContextDimension> xbrlContextDimensions = new HashSet<>();

            for (XbrlContext xbrlContext : usedContexts) {
                List<XbrlContextDimension> dimensionList = new ArrayList<>();
                // Only the callback's effects are used. Each non-null dimension goes into this
                // context's own list and also into the shared set, where
                // AxisService.addToUniqueSet drops repeats.
                XbrlContextScenarioParser xbrlContextScenarioParser = new XbrlContextScenarioParser(xbrlContext.getScenario(), dim -> {
                    if ( dim != null ) {
                        AxisService.addToUniqueSet(xbrlContextDimensions, dim);
                        dimensionList.add(dim);
                    }
                });
                xbrlContext.setXbrlContextDimensions(dimensionList);
            }

            // Contexts are grouped by their XBRL dimensions so that member filling can look them
            // up by dimension instead of rescanning every context.
            Map<String, List<XbrlContextDimension>> cacheContextDimensions = AxisService.sortContextDimeByXbrlDim(xbrlContextDimensions, usedContexts);


            Date start = new Date();
            // These in-memory maps are emptied before the loop so that entries from a previous
            // report do not survive. Explicit-axis processing and processStructure refill them
            // role by role.
            xbrlRoleService.getTagSelectorsCellsMap().clear();
            conceptInMemoryService.clearExplicitAspectNodeSet();
            conceptInMemoryService.clearContextRoleMap();
            //Fill report roles with cube structures and add correspondent facts
            for (TableLinkBaseStructure tableLinkBaseStructure : tableLinkBaseList) {
                Long dateItem = new Date().getTime();
                if (tableLinkBaseStructure != null) {
                    // A blank name is skipped because the name becomes the role's system id.
                    if (StringUtils.isBlank(tableLinkBaseStructure.getName())) {
                        continue;
                    }
                    log.info("Preparing role " + tableLinkBaseStructure.getLabel());
                    Long date = new Date().getTime();
                    XbrlReportRole xbrlReportRole = new XbrlReportRole();
                    xbrlReportRole.setRoleId(tableLinkBaseStructure.getRoleId());
                    // The structure is serialized at this point, after the dimension member maps
                    // were cleared during processing.
                    xbrlReportRole.setStaticStructureJson(objectMapper.writeValueAsString(tableLinkBaseStructure));
                    xbrlReportRole.setTitle(tableLinkBaseStructure.getLabel());
                    xbrlReportRole.setDocumentation(tableLinkBaseStructure.getDocumentation());
                    xbrlReportRole.setSystemId(tableLinkBaseStructure.getName());
                    xbrlReportRole.setXbrlReport(xbrlReport);
                    xbrlReport.getXbrlReportRoles().add(xbrlReportRole);
                    // The role is saved first so that the persisted copy can be referenced when
                    // typed axes and aspect node members are attached.
                    XbrlReportRole updatedXbrlReportRole = xbrlReportRoleRepository.save(xbrlReportRole);
                    Long dateEnd = new Date().getTime();
                    log.trace("Presaving report role - {}ms", dateEnd - date);

                    date = new Date().getTime();
                    Set<AspectData> typedDimensions = tableLinkBaseStructure.findTypedDimensions();
                    dateEnd = new Date().getTime();
                    log.trace("findTypedDimensions - {}ms", dateEnd - date);


                    date = new Date().getTime();
                    List<FilterOpenAxis> filterOpenAxes = axisService.addTypedAxisToRole(typedDimensions, updatedXbrlReportRole);
                    dateEnd = new Date().getTime();
                    log.trace("addTypedAxisToRole - {}ms", dateEnd - date);


                    date = new Date().getTime();
                    // Several axes can share one system id, so the axes are grouped as lists under
                    // each id.
                    Map<String, List<FilterOpenAxis>> filterOpenAxisMap = new HashMap<>();
                    for (FilterOpenAxis filterOpenAxis : filterOpenAxes) {
                        String systemId = filterOpenAxis.getSystemId();
                        List<FilterOpenAxis> filterOpenAxisList = filterOpenAxisMap.computeIfAbsent(systemId, k -> new ArrayList<>());
                        filterOpenAxisList.add(filterOpenAxis);
                    }
                    dateEnd = new Date().getTime();
                    log.trace("Prepare filterOpenAxisMap - {}ms", dateEnd - date);


                    Boolean onlyWithData = true;
                    // With onlyWithData set to true, members are filled using the context
                    // dimension cache and the loaded contexts.
                    axisService.fillAspectNodeMembers(tableLinkBaseStructure, updatedXbrlReportRole, filterOpenAxisMap, cacheContextDimensions, usedContexts, onlyWithData);
                    date = new Date().getTime();
                    // The axis service's timer is reset before and after the explicit-axis step,
                    // so it only accumulates within that step.
                    axisService.isContextPathExistTimer = 0L;
                    axisService.addExplicitAxisToRole(tableLinkBaseStructure, xbrlReportRole);
                    dateEnd = new Date().getTime();
                    log.trace("Process ExplicitAxisToRole - {}ms", dateEnd - date);
                    axisService.isContextPathExistTimer = 0L;
                    date = dateEnd;
                    xbrlRoleService.processStructure(tableLinkBaseStructure);
                    log.trace("Set size {}", conceptInMemoryService.getContextRole(tableLinkBaseStructure.getName()).size());
                    dateEnd = new Date().getTime();
                    log.trace("Process structure - {}ms", dateEnd - date);


                    // The locally built role object is saved again, which stores the changes made
                    // by the explicit-axis step.
                    xbrlReportRoleRepository.save(xbrlReportRole);
                    log.trace("Role prepare duration {}", new Date().getTime() - dateItem);
                }

            }
            log.info("Preparing in " + (new Date().getTime() - start.getTime()) + " msec");
        }
    }

    private void prepareXbrlRoleAspectNodeMembers(XbrlReportRole updatedXbrlReportRole) {
        Long date = new Date().getTime();
        // A null role or one without aspect node members returns early and leaves the hash index
        // untouched.
        if (updatedXbrlReportRole == null) {
            return ;
        }
        List<AspectNodeMember> aspectNodeMembers = updatedXbrlReportRole.getAspectNodeMembers();
        if (CollectionUtils.isEmpty(aspectNodeMembers)) {
            return ;
        }


        // The index is cleared before it is rebuilt, so calling this again does not add each
        // member twice.
        updatedXbrlReportRole.getAspectNodeMemberHashMap().clear();
        Map<String, List<AspectNodeMember>> aspectNodeMemberHashMap = updatedXbrlReportRole.getAspectNodeMemberHashMap();
        aspectNodeMembers.forEach(aspectNodeMember -> {
            String hash = aspectNodeMember.getHash();
            // Members with the same hash end up together in one list.
            List<AspectNodeMember> aspectNodeMemberList = aspectNodeMemberHashMap.computeIfAbsent(hash, k -> new ArrayList<>());
            aspectNodeMemberList.add(aspectNodeMember);
        });
        log.info("Process aspect node members map - {} ms", new Date().getTime()-date);
    }

    public void addTypedDimensions( XbrlContext xbrlContext ,List<FilterOpenAxis> allAxises, List<FilterOpenAxisValue> allMembers) {
        // Only dimensions of type TYPED_MEMBER count. Each one's domain value is added as a member
        // of the first axis whose system id equals the dimension name, and a dimension with no
        // matching axis is skipped.
        List<XbrlContextDimension> xbrlContextDimensions = xbrlContext .getXbrlContextDimensions();
        for (XbrlContextDimension xbrlContextDimension : xbrlContextDimensions) {
            if ( xbrlContextDimension.getDimensionType() == DimensionType.TYPED_MEMBER ) {
                Optional<FilterOpenAxis> filterOpenAxisBySystemId = allAxises.stream().
                        filter(it -> it.getSystemId().equals(xbrlContextDimension.getDimension()))
                        .findFirst();
                if ( filterOpenAxisBySystemId.isPresent() ) {
                    FilterOpenAxis filterOpenAxis = filterOpenAxisBySystemId.get();
                    FilterOpenAxisValue filterOpenAxisValue = new FilterOpenAxisValue();
                    filterOpenAxisValue.setValue(xbrlContextDimension.getDomainValue());

                    // Failures are logged per dimension, so one rejected value does not stop the
                    // rest of the context.
                    try { addBatchRoleFilterMember(filterOpenAxis.getId(), filterOpenAxisValue, allMembers); } catch (Exception ex) { log.error(ex.getLocalizedMessage(), ex); }

                }
            }
        }
    }

    @Override
    public byte[] download(Long id) throws NotFoundException, DownloadException {
        XbrlReport xbrlReport = find(id);
        // The whole file is read into memory. Any I/O failure, including a missing file, becomes
        // DownloadException.
        try (FileInputStream inputStream = new FileInputStream(xbrlReport.getFilePath())) {
            return IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            throw new DownloadException();
        }
    }

    /**
     * Copy failures are logged and rethrown as UncheckedIOException.
     */
    @Override
    public void downloadToFolder(Long xbrlReportId, String destinationPath) throws NotFoundException {
        XbrlReport xbrlReport = find(xbrlReportId);
        try {
            // The copy keeps the report's stored file name inside the destination folder.
            ru.ixravik.xbrl.converter.utils.FileUtils.copyFileUsingFileChannels(xbrlReport.getFilePath(), destinationPath+File.separator+xbrlReport.getFileName());
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void cancelProcessing() {
        // The flag stops the pipeline at its next check. The parser flag and the process kill are
        // there to stop an Arelle run that is still executing.
        this.isLastActionCanceled = true;
        ArelleOutputParser.setIsLastActionCancelled(true);
        this.arelleService.killCurrentArelleProcess();
    }

    @Override
    public List<FilterOpenAxis> findReportRoleFilter(Long id) {
        return null;
    }

    private XbrlReport saveXbrlReportWithConcepts(XbrlReport xbrlReport, XbrlPresentation xbrlPresentation) {
        // With no presentation data, the report is returned without added concepts.
        if (xbrlPresentation==null) {
            return xbrlReport;
        }
        for (PresentationLinkRole presentationLinkRole : xbrlPresentation.getRoleMap().values()) {
            for (PresentationConcept presentationConcept : presentationLinkRole.getPresentationConceptMap().values()) {
                addConceptToReport(xbrlReport, presentationConcept);
            }
        }
        return xbrlReport;
    }

    private void addConceptToReport(XbrlReport xbrlReport, PresentationConcept presentationConcept) {
        if (presentationConcept == null) {
            return;
        }
        // Only leaf concepts are attached; a concept with children is replaced by its descendants.
        // Example: A with children B and C, where C has child D, adds B and D. A leaf found in
        // several roles is added once per role.
        List<PresentationConcept> presentationConceptList = presentationConcept.getPresentationConceptList();
        if (CollectionUtils.isEmpty(presentationConceptList)) {
            presentationConcept.setXbrlReport(xbrlReport);
            xbrlReport.getXbrlReportConceptList().add(presentationConcept);
            return;
        }
        for (PresentationConcept concept : presentationConceptList) {
            addConceptToReport(xbrlReport, concept);
        }
    }


    @Override
    @Transactional("cacheTransactionManager")
    public void addRoleFilterMember(Long axisId, FilterOpenAxisValue filterOpenAxisValue) {
        // A null axis id does nothing at all.
        if (axisId == null) {
            return ;
        }
        String value = filterOpenAxisValue.getValue();
        // Values are trimmed before the duplicate check, so " 12 " and "12" count as the same
        // member.
        filterOpenAxisValue.setValue( value == null ? null : value.trim());
        FilterOpenAxis filterOpenAxis = xbrlFilterOpenAxisService.find(axisId);
        if (filterOpenAxisValue == null) {
            return ;
        }
        List<FilterOpenAxisValue> filterOpenAxisValues = xbrlFilterOpenAxisMemberService.getFilterOpenAxisValuesByFilterOpenAxisAndValue(filterOpenAxis, filterOpenAxisValue.getValue());
        Optional<FilterOpenAxisValue> first = filterOpenAxisValues.stream().findFirst();
        // A value that already exists under this axis is silently ignored and not validated again.
        if (first.isPresent()) {
            return ;
        }
        // Validation uses the axis system id, so the patterns saved during processing apply to the
        // matching dimension.
        openAxisValidationRulesService.validate(filterOpenAxis.getSystemId(), filterOpenAxisValue.getValue());

        filterOpenAxisValue.setFilterOpenAxis(filterOpenAxis);
        xbrlFilterOpenAxisMemberService.update(filterOpenAxisValue);
    }

    @Override
    @Transactional("cacheTransactionManager")
    @Deprecated
    public FilterOpenAxis addBatchRoleFilterMember(Long axisId, FilterOpenAxisValue filterOpenAxisValue, List<FilterOpenAxisValue> allMembers) {
        FilterOpenAxis filterOpenAxis = xbrlFilterOpenAxisService.find(axisId);
        if (filterOpenAxisValue == null) {
            return filterOpenAxis;
        }

        final FilterOpenAxisValue finalFilterOpenAxisValue = filterOpenAxisValue;
        // Duplicates are detected against the caller's list by value and axis id. The stored value
        // is added to that list so that later calls in the same batch see it.
        Optional<FilterOpenAxisValue> filterOpenAxisValueCached = allMembers.stream().filter(it -> finalFilterOpenAxisValue.getValue().equals(it.getValue()) && Objects.equals(axisId, it.getFilterOpenAxis().getId())).findFirst();
        if (filterOpenAxisValueCached.isPresent()) {
            return filterOpenAxis ;
        }

        filterOpenAxisValue.setFilterOpenAxis(filterOpenAxis);
        filterOpenAxisValue = xbrlFilterOpenAxisMemberService.update(filterOpenAxisValue);
        allMembers.add(filterOpenAxisValue);
        return filterOpenAxis;

    }


    @Override
    @Transactional("cacheTransactionManager")
    public void importRoleFilterMembersFromTextFile(Long axisId, String textFileName) throws ReadFileException, IncompatibleTxtFilterFileEncodingException  {
        // The file is read as cp1251. Each non-blank line goes through addRoleFilterMember, so
        // trimming, duplicate skipping and validation apply line by line.
        Charset charset = Charset.forName("cp1251");
        try (Stream<String> stream = Files.lines(Paths.get(textFileName), charset)){
            stream.filter(StringUtils::isNotBlank).forEach(val -> addRoleFilterMember(axisId, new FilterOpenAxisValue(val)));
        } catch (UncheckedIOException e) {
            log.error("Загружаемый пользователем Файл с фильтрами имеет несовместимую кодировку");
            throw new IncompatibleTxtFilterFileEncodingException();
        } catch (IOException e) {
            throw new ReadFileException();
        }
    }

    @Override
    @Transactional("cacheTransactionManager")
    public void deleteRoleFilterMember(Long memberId) {
        if ( memberId == null ) {
            return ;
        }

        // Deletes without any role check. Contexts and facts carrying the value under each
        // aspect-node dimension are removed first, then the member itself.
        FilterOpenAxisValue filterOpenAxisValue = xbrlFilterOpenAxisMemberService.find(memberId);
        if (filterOpenAxisValue == null){
            return ;
        }

        filterOpenAxisValue.getAspectNodeMemberList().stream()
                .forEach(aspectNodeMember -> deleteContextByDimensionValues(aspectNodeMember.getDimension(), filterOpenAxisValue.getValue()));

        xbrlFilterOpenAxisMemberService.delete(memberId);
    }

    public void deleteContextByDimensionValues(String dimension, String dimensionValue) {
        List<XbrlContext> allContexts = xbrlContextRepository.findAll();
        allContexts.stream().forEach(xbrlContext -> {
            // The packed aspect data is unpacked before its entries are compared.
            xbrlContext.unpackAspectDataList();
            xbrlContext.getAspectDataList().forEach(aspectData -> {
                // A context matches when one aspect entry has exactly this dimension and this
                // value. Every fact in that context is then removed before the context itself.
                if ( aspectData.getAspect().equals(dimension) && aspectData.getAspectValue().equals(dimensionValue) ) {

                    XbrlValueId xbrlValueId = new XbrlValueId();
                    xbrlValueId.setXbrlContextId(xbrlContext.getXbrlContextId().getContextId());

                    List<XbrlValue> xbrlValues = xbrlValueCrudService.findByContextId(xbrlContext.getXbrlContextId().getContextId());

                    xbrlValues.forEach(xbrlValue -> {
                        try {
                            // Footnotes are looked up only for facts that have a non-blank id.
                            // Value-role rows are always removed by the fact's guid before the
                            // fact is deleted.
                            if (StringUtils.isNotBlank(xbrlValue.getId())) {
                                List<XbrlFootnote> footnoteList = xbrlFootnoteCrudService.listByXbrlValue(xbrlValue);
                                xbrlFootnoteCrudService.deleteFound(footnoteList);
                            }


                            List<XbrlValueRole> valueroles = xbrlValueRoleRepository.findAllByGuid(xbrlValue.getGuid());
                            valueroles.forEach(xbrlValueRole -> {
                                xbrlValueRoleRepository.delete(xbrlValueRole);
                            });
                            xbrlValueCrudService.delete(xbrlValue.getXbrlValueId());
                        } catch (NotFoundException e) {
                            log.error("Value not found");
                        }
                    });

                    xbrlContextRepository.delete(xbrlContext.getXbrlContextId());
                }
            });
            AspectCellData aspectCellData = new AspectCellData();
            aspectCellData.setAspectDataList(xbrlContext.getAspectDataList());
        });
        // Runs once, after every context has been handled, not once per deleted context.
        unitService.clearUnusedXbrlUnits();
    }

    @Override
    public void renameContextDimensionValues(String dimension, String dimensionValue, String newDimensionValue) {
        List<XbrlContext> allContexts = xbrlContextRepository.findAll();
        if (CollectionUtils.isEmpty(allContexts)) {
            return ;
        }
        allContexts.forEach(xbrlContext -> {
            if (xbrlContext == null) {
                return;
            }
            // A one-element array is used because a lambda cannot assign a local variable. It
            // records whether any entry of this context was renamed.
            boolean[] isChanged = new boolean[]{false};
            xbrlContext.unpackAspectDataList();
            xbrlContext.getAspectDataList().forEach(aspectData -> {
                // Only entries with this exact dimension and old value are renamed. Other
                // dimensions that hold the same value keep it.
                if ( aspectData.getAspect().equals(dimension) && aspectData.getAspectValue().equals(dimensionValue) ) {
                    aspectData.setAspectValue(newDimensionValue);
                    isChanged[0] = true;
                }
            });
            if (isChanged[0]) {
                // The rebuild order matters: aspect data gives the dimensions, which are then
                // rebuilt against the explicit aspect node set. The scenario is generated from the
                // rebuilt dimensions, and the aspect data is packed again before saving.
                AspectCellData aspectCellData = new AspectCellData();
                aspectCellData.setAspectDataList(xbrlContext.getAspectDataList());
                xbrlContext.setXbrlContextDimensions(XbrlContextDimension.buildFromAspectDataList(aspectCellData.getDimensions()));
                xbrlContext.rebuildDimensions(conceptInMemoryService.getExplicitAspectNodeSet());
                xbrlContext.setScenario(XbrlContextDimension.buildScenario(xbrlContext.getXbrlContextDimensions()));
                xbrlContext.packAspectDataList();
                // Only changed contexts are saved.
                xbrlContextRepository.save(xbrlContext);
            }
        });
    }

    @Override
    @Transactional("cacheTransactionManager")
    public void deleteRoleFilterMember(List<Long> memberIdList) {
        // A null or empty list does nothing. Each id is deleted through the single-id path,
        // without any role confirmation.
        if (CollectionUtils.isEmpty(memberIdList)) {
            return ;
        }
        for (Long memberId : memberIdList) {
            deleteRoleFilterMember(memberId);
        }

    }


    @Override
    @Transactional("cacheTransactionManager")
    public RoleDTO deleteRoleFilterMember(List<Long> memberIdList, Boolean confirm) {
        // One RoleDTO is shared by every id in the list. Once one member reports filled roles,
        // later members are also kept unless confirm is true. Example: with confirm false, ids [1,
        // 2], and only member 2 having filled roles, member 1 is deleted and member 2 is kept, and
        // the roles are returned.
        RoleDTO roleDTO=new RoleDTO();
        memberIdList.forEach(memberId -> {

            FilterOpenAxisValue filterOpenAxisValue = xbrlFilterOpenAxisMemberService.find(memberId);
            if (filterOpenAxisValue == null) {
                return;
            }
            filterOpenAxisValue.getAspectNodeMemberList().size();
            // Without confirmation, the PD roles that already hold data under the member's
            // dimensions are collected, together with the table linkbase roles that show them.
            if (BooleanUtils.isNotTrue(confirm)) {
                if (filterOpenAxisValue.getAspectNodeMemberList().size()>0) {
                    filterOpenAxisValue.getAspectNodeMemberList().forEach(aspectNodeMember -> {
                        Set<String> filledPdRolesOfAspect = xbrlRoleService.
                                getFilledPdRolesByDimension(aspectNodeMember.getDimension(), null);
                        roleDTO.getPdRoles().addAll(filledPdRolesOfAspect);
                        filledPdRolesOfAspect.forEach(pdRole->{
                            roleDTO.getTblRoles().addAll(xbrlRoleService.getTlbRoleByPdRole(pdRole));
                        });
                    });
                } else {
                    // With no aspect node members, the dimensions come from scanning the stored
                    // facts for this value under any aspect. The false flag makes the scan
                    // read-only.
                    Set<String> dims = getDimensions(filterOpenAxisValue.getValue(), false);

                    for (String dim : dims) {
                        Set<String> filledPdRolesByDimension = xbrlRoleService.getFilledPdRolesByDimension(dim, null);
                        roleDTO.getPdRoles().addAll(filledPdRolesByDimension);
                        filledPdRolesByDimension.forEach(pdRole -> {
                            roleDTO.getTblRoles().addAll(xbrlRoleService.getTlbRoleByPdRole(pdRole));
                        });
                    }
                }
            }

            // Deletion happens when confirm is true or when nothing so far has reported filled
            // roles.
            if (roleDTO.isRolesEmpty()||BooleanUtils.isTrue(confirm)) {
                Set<String> memberDims = filterOpenAxisValue.getAspectNodeMemberList().stream()
                        .map(AspectNodeMember::getDimension).collect(Collectors.toCollection(HashSet::new));
                if (memberDims.isEmpty()) {
                    // A member with no aspect node members is matched under its axis system id
                    // instead.
                    memberDims.add(filterOpenAxisValue.getFilterOpenAxis().getSystemId());
                }
                List<XbrlValue> xbrlValues = xbrlValueCrudService.list();
                for (XbrlValue xbrlValue : xbrlValues) {


                    xbrlValue.unpackAspectDataList();
                    boolean isFound = false;
                    String dim = "";
                    List<AspectData> aspectDataList = xbrlValue.getAspectDataList();
                    AspectData foundAspectData = null;
                    if (aspectDataList != null) {
                        for (AspectData aspectData : aspectDataList) {
                            // Matches the value only under the member's own dimensions.
                            if (memberDims.contains(aspectData.getAspect()) && aspectData.getAspectValue().equals(filterOpenAxisValue.getValue())) {
                                isFound = true;
                                foundAspectData = aspectData;
                                dim = aspectData.getAspect();

                                break;
                            }
                        }
                    }

                    if (isFound) {

                        try {
                            if (StringUtils.isNotBlank(xbrlValue.getId())) {
                                List<XbrlFootnote> footnoteList = xbrlFootnoteCrudService.listByXbrlValue(xbrlValue);
                                xbrlFootnoteCrudService.deleteFound(footnoteList);
                            }


                            List<XbrlValueRole> valueroles = xbrlValueRoleRepository.findAllByGuid(xbrlValue.getGuid());
                            valueroles.forEach(xbrlValueRole -> {
                                xbrlValueRoleRepository.delete(xbrlValueRole);
                            });
                            xbrlValueCrudService.delete(xbrlValue.getXbrlValueId());
                        } catch (NotFoundException e) {
                            log.error("Value not found");
                        }
                    }
                }
                // Contexts are removed only through aspect node member dimensions. A member
                // matched by axis system id alone has its facts deleted here but its contexts left
                // in place.
                filterOpenAxisValue.getAspectNodeMemberList()
                        .forEach(aspectNodeMember -> deleteContextByDimensionValues(aspectNodeMember.getDimension(),
                                filterOpenAxisValue.getValue()));

                xbrlFilterOpenAxisMemberService.delete(memberId);
            }

        });
        return roleDTO;
    }

    private Set<String> getDimensions(String filterOpenAxisValue, boolean isDelete) {
        // Collects, across every stored fact, the aspect name of the first entry whose value
        // equals the given value. Example: "X" under dimension A in one fact and under B in
        // another gives {A, B}. With isDelete set to true, each matching fact is also deleted with
        // its footnotes and value roles.
        List<XbrlValue> xbrlValues = xbrlValueCrudService.list();
        HashSet<String> dims=new HashSet<>();
        for (XbrlValue xbrlValue : xbrlValues) {


            xbrlValue.unpackAspectDataList();
            boolean isFound = false;
            String dim="";
            List<AspectData> aspectDataList = xbrlValue.getAspectDataList();
            AspectData foundAspectData = null;
            if (aspectDataList != null) {
                for (AspectData aspectData : aspectDataList) {
                    if (aspectData.getAspectValue().equals(filterOpenAxisValue)) {
                        isFound = true;
                        foundAspectData = aspectData;
                        dim = aspectData.getAspect();
                        dims.add(dim);

                        break;
                    }
                }
            }

            if (isFound&&isDelete) {

                try {
                    if (StringUtils.isNotBlank(xbrlValue.getId())) {
                        List<XbrlFootnote> footnoteList = xbrlFootnoteCrudService.listByXbrlValue(xbrlValue);
                        xbrlFootnoteCrudService.deleteFound(footnoteList);
                    }


                    List<XbrlValueRole> valueroles = xbrlValueRoleRepository.findAllByGuid(xbrlValue.getGuid());
                    valueroles.forEach(xbrlValueRole -> {
                        xbrlValueRoleRepository.delete(xbrlValueRole);
                    });
                    xbrlValueCrudService.delete(xbrlValue.getXbrlValueId());
                } catch (NotFoundException e) {
                    log.error("Value not found");
                }
            }
        }
        return dims;
    }

    @Override
    @Transactional("cacheTransactionManager")
    public FilterOpenAxisValue updateRoleFilterMember(Long memberId, FilterOpenAxisValue filterOpenAxisValue) {
        // A null id, a null new value or an unknown member returns null with nothing changed.
        if (memberId==null || filterOpenAxisValue==null) {
            return null;
        }
        FilterOpenAxisValue filterOpenAxisMemberPersist = xbrlFilterOpenAxisMemberService.find(memberId);
        if (filterOpenAxisMemberPersist==null) {
            return null;
        }
        // The new value is validated before anything is renamed, so a value that fails validation
        // never reaches the contexts.
        openAxisValidationRulesService.validate(filterOpenAxisMemberPersist.getFilterOpenAxis().getSystemId(), filterOpenAxisValue.getValue());
        // The old value is captured before setValue, because it is what identifies the contexts to
        // rewrite.
        String persistValue = filterOpenAxisMemberPersist.getValue();
        if (filterOpenAxisMemberPersist.getAspectNodeMemberList().size()>0) {
            filterOpenAxisMemberPersist.getAspectNodeMemberList().forEach(aspectNodeMember -> {
                renameContextDimensionValues(aspectNodeMember.getDimension(), persistValue, filterOpenAxisValue.getValue());
            });
        } else {
            // Without aspect node members, the axis system id is used as the context dimension to
            // rename.
            renameContextDimensionValues(filterOpenAxisMemberPersist.getFilterOpenAxis().getSystemId(), persistValue, filterOpenAxisValue.getValue());
        }
        filterOpenAxisMemberPersist.setValue(filterOpenAxisValue.getValue());
        xbrlFilterOpenAxisMemberService.update(filterOpenAxisMemberPersist);
        return filterOpenAxisMemberPersist;
    }

    @Override
    @Transactional("cacheTransactionManager")
    public FilterOpenAxis toggleRoleFilterMember(Long roleId, Long memberId, Boolean state) throws NotFoundException {
        return null;
    }

    void addTypedAxisToRole(AspectData typedDimension, XbrlReportRole xbrlReportRole) {
        // The first axis with this system id is reused. A new one is created and stored only when
        // none exists. Either way the role is linked through a new XbrlRoleDimension, and the axis
        // is saved.
        List<FilterOpenAxis> defaultOpenAxis = xbrlFilterOpenAxisService.findFilterOpenAxisBySystemId(typedDimension.getAspect());
        Optional<FilterOpenAxis> first = defaultOpenAxis.stream().findFirst();
        FilterOpenAxis filterOpenAxis = first.orElseGet(() -> {
            FilterOpenAxis newFilterOpenAxis = new FilterOpenAxis();
            newFilterOpenAxis.setTitle(typedDimension.getLabel());
            newFilterOpenAxis.setSystemId(typedDimension.getAspect());
            newFilterOpenAxis.setDomain(typedDimension.getDomain());
            return xbrlFilterOpenAxisService.update(newFilterOpenAxis);
        });

        XbrlRoleDimension xbrlRoleDimension = new XbrlRoleDimension();
        xbrlRoleDimension.setFilterOpenAxis(filterOpenAxis);
        xbrlRoleDimension.setXbrlReportRole(xbrlReportRole);
        filterOpenAxis.getXbrlRoleDimensionList().add(xbrlRoleDimension);
        xbrlFilterOpenAxisService.update(filterOpenAxis);

    }

    private void cancelReportProcess() {
        log.info("Report processing cancelled by user");
        // The flag is cleared before the throw, so the next run is not cancelled by this request.
        this.isLastActionCanceled = false;
        // Notifies listeners on the CANCEL destination, then throws an unchecked exception that
        // ends the current pipeline.
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.CANCEL,
                new NotificationEvent());
        throw new ActionCancelledException();
    }

    @Override
    public boolean isLastActionCanceled() {
        return isLastActionCanceled;
    }

    @Override
    public void setLastActionCanceled(boolean lastActionCanceled) {
        isLastActionCanceled = lastActionCanceled;
    }

    @Override
    public boolean checkXbrlFile(XbrlReport xbrlReport, String xbrlFilePath,
                                 EventLog.EventLogType eventLogType,
                                 ValidationLogInfo validationLogInfo)
            throws CommandExecutionException, CancelledException, TaxonomyNotFoundException, XbrlImportException {
        // Arelle checks a temporary copy of the file whose schemaRef is rewritten to the package's
        // entry point; the original file is left unchanged.
        XbrlPackage xbrlPackage = xbrlReport.getXbrlPackage();
        String taxonomyVersion = xbrlPackage.getTaxonomyVersion();
        String currentXsdURL = xbrlPackage.getPathToXsd();

        Taxonomy taxonomy;
        try {
            taxonomy = taxonomyService.findByVersion(taxonomyVersion);
        } catch (NotFoundException e) {
            throw new TaxonomyNotFoundException();
        }
        File src = new File(xbrlFilePath);
        String tempFile = null;
        //Читаем xsd из package
        String expectedEntryPoint = xbrlPackage.getPathToXsd();
        //Точка входа: путь к xsd без первых трёх символов, с протоколом http://
        String currentEntryPoint = "http://" + expectedEntryPoint.substring(3);
        // The copy goes into java.io.tmpdir under the source file's name. If the source already
        // lives there, ".xml" becomes "_1.xml" so that the file being read is not overwritten.
        tempFile = new File(System.getProperty("java.io.tmpdir"), src.getName()).getPath();
        if(tempFile.equals(xbrlFilePath)){
            tempFile = tempFile.replace(".xml","_1.xml");
        }
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile ))) {
            try (BufferedReader reader = new BufferedReader(new FileReader(src))) {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // The line is cut after the first quote following "href", and the entry point
                    // plus "\"/>" is appended. Example: `<link:schemaRef xlink:type="simple"
                    // xlink:href="a.xsd"/>` keeps everything through `xlink:href="`, then the
                    // entry point is added. Any text after the tag on that line is dropped.
                    if (line.contains("<link:schemaRef")) {
                        int i = line.indexOf("href");
                        int startIndex = line.indexOf("\"", i);

                        line = line.substring(0, startIndex + 1) + currentEntryPoint + "\"/>";
                    }
                    writer.write(line);
                    // Each line is written with "\n", so the copy's line endings become "\n"
                    // whatever the source used.
                    writer.write("\n");
                }
            }
            writer.flush();
            writer.close();
        } catch (Exception e) {
            // Rewrite failures are only printed. Arelle is still run on whatever temporary file
            // exists.
            e.printStackTrace();
        }
        return arelleService.checkXbrlFile(tempFile, new String[]{taxonomy.getFilePath()},
                eventLogType,
                validationLogInfo);
    }

    @Override
    public boolean isEmpty() {
        // Delegates to the fact CRUD service, so "empty" refers to the stored facts.
        return xbrlValueCrudService.isEmpty();
    }

}
