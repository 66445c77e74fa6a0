/*
 * Imports an XBRL instance into the cache store and keeps its editable parts in step with the
 * stored facts. The upload methods copy the file into internal storage and hand it to
 * processXbrlFile. That method clears the earlier report's roles and cached data and reads the
 * Arelle outputs through xbrlParsedDataService. It then attaches UI controls built from formulas
 * to the table-linkbase structures and saves one XbrlReportRole per structure. Other methods
 * switch periods on or off per role, and add, rename or delete members of open axes together with
 * the contexts, facts, footnotes and value roles that carry them. The volatile
 * isLastActionCanceled flag is set by cancelProcessing and checked between import stages;
 * cancelReportProcess resets it and ends the run by throwing.
 */
package ru.ixravik.xbrl.core.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.xbrl.core.arelle.ArelleOutputParser;
import ru.ixravik.xbrl.core.arelle.ArelleService;
import ru.ixravik.xbrl.core.arelle.parse.DimFileParser;
import ru.ixravik.xbrl.core.exception.ActionCancelledException;
import ru.ixravik.xbrl.core.exception.CancelledException;
import ru.ixravik.xbrl.core.exception.CommandExecutionException;
import ru.ixravik.xbrl.core.exception.DownloadException;
import ru.ixravik.xbrl.core.exception.IncompatibleTxtFilterFileEncodingException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.ReadFileException;
import ru.ixravik.xbrl.core.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.exception.XbrlImportException;
import ru.ixravik.xbrl.core.exception.ZipExtractFileException;
import ru.ixravik.xbrl.core.model.DimEnum;
import ru.ixravik.xbrl.core.model.OpenAxisValidationRule;
import ru.ixravik.xbrl.core.model.PresentationConcept;
import ru.ixravik.xbrl.core.model.PresentationLinkRole;
import ru.ixravik.xbrl.core.model.XbrlFormula;
import ru.ixravik.xbrl.core.model.XbrlPdRolePeriod;
import ru.ixravik.xbrl.core.model.XbrlPeriod;
import ru.ixravik.xbrl.core.model.XbrlPresentation;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.XbrlRolePeriod;
import ru.ixravik.xbrl.core.model.event.NotificationEvent;
import ru.ixravik.xbrl.core.model.frontControls.AlgorithmControl;
import ru.ixravik.xbrl.core.model.frontControls.DefaultValuesControl.DefaultValuesServiceImpl;
import ru.ixravik.xbrl.core.model.frontControls.FormatControl;
import ru.ixravik.xbrl.core.model.frontControls.RequiredValuesControl.RequiredValuesControl;
import ru.ixravik.xbrl.core.model.frontControls.RequiredValuesControl.RequiredValuesServiceImpl;
import ru.ixravik.xbrl.core.model.frontControls.SummaryControls.SummaryControl;
import ru.ixravik.xbrl.core.model.frontControls.SummaryControls.SummaryControlDTO;
import ru.ixravik.xbrl.core.model.frontControls.SummaryControls.SummaryControlService;
import ru.ixravik.xbrl.core.model.frontControls.VisibilityControl;
import ru.ixravik.xbrl.core.model.frontControls.controls.ControlContent;
import ru.ixravik.xbrl.core.model.frontControls.controls.VisibilityControlField;
import ru.ixravik.xbrl.core.model.frontControls.controls.VisibilityControlRole;
import ru.ixravik.xbrl.core.model.log.EventLog;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.tableLinkBase.AspectNodeMember;
import ru.ixravik.xbrl.core.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxisValue;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.model.tableLinkBase.XbrlRoleDimension;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.YLevel;
import ru.ixravik.xbrl.core.model.validation.ValidationLogInfo;
import ru.ixravik.xbrl.core.model.web.rest.RoleDTO;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValueId;
import ru.ixravik.xbrl.core.model.xbrl_content.presentation_definition.XbrlValueRole;
import ru.ixravik.xbrl.core.model_main.Taxonomy;
import ru.ixravik.xbrl.core.repository.XbrlContextRepository;
import ru.ixravik.xbrl.core.repository.XbrlPdRolePeriodRepository;
import ru.ixravik.xbrl.core.repository.XbrlPeriodRepository;
import ru.ixravik.xbrl.core.repository.XbrlReportRoleRepository;
import ru.ixravik.xbrl.core.repository.XbrlValueRepository;
import ru.ixravik.xbrl.core.repository.XbrlValueRoleRepository;
import ru.ixravik.xbrl.core.service.event.NotificationEventService;
import ru.ixravik.xbrl.core.service.event.NotificationEventServiceImpl;
import ru.ixravik.xbrl.core.service.import_export.ImportXbrlService;
import ru.ixravik.xbrl.core.service.internal.XbrlFilterOpenAxisMemberService;
import ru.ixravik.xbrl.core.service.internal.XbrlFilterOpenAxisService;
import ru.ixravik.xbrl.core.service.internal.XbrlReportCrudService;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlFootnoteCrudService;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlValueCrudService;
import ru.ixravik.xbrl.core.service.label_linkbase.LabelLinkbaseService;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.core.service.reference_linkbase.ReferenceLinkbaseService;
import ru.ixravik.xbrl.core.service.repair_tagselectors.RepairTagselectorsService;
import ru.ixravik.xbrl.core.service.tablelinkbase.AxisService;
import ru.ixravik.xbrl.core.utils.ZipUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;
import ru.ixravik.xbrl.core.xbrl.import_export.scenario.XbrlContextScenarioParser;

@Service
public class XbrlReportServiceImpl implements XbrlReportService {
    private static final Logger log = LoggerFactory.getLogger(XbrlReportServiceImpl.class);
    /**
     * Concept names that mark an axis level as holding no fields. setRoleFields skips any level
     * that contains one of these three names, compared ignoring case.
     */
    private static final String BOUND_DYNAMICALLY = "(bound dynamically)";
    private static final String INSTANT = "instant";
    private static final String DURATION = "duration";
    /**
     * Presentation concept type looked up by fetchPreInfo. Only concepts with this type, ignoring
     * case, have it copied onto matching aspect data as their XSD type.
     */
    private static final String ESCAPED = "Escaped";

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

    /**
     * Holds the storage roots. The XBRL storage folder is the copy target for uploads, and the
     * temp folder receives a report file extracted from a package archive.
     */
    private PpedProperties ppedProperties;

    @Autowired
    public void setPpedProperties(PpedProperties ppedProperties) {
        this.ppedProperties = ppedProperties;
    }

    @Autowired
    private ImportXbrlService importXbrlService;
    @Autowired
    private XbrlPeriodService xbrlPeriodService;
    @Autowired
    private XbrlFilterOpenAxisService xbrlFilterOpenAxisService;
    /**
     * Flushed at points where pending writes must reach the database before later queries in the
     * same transaction read them.
     */
    @PersistenceContext(unitName = "cachePU")
    private EntityManager entityManager;
    /**
     * Serializes each table-linkbase structure into the static structure JSON stored on its role.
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
    private CompressedXbrlPackageService compressedXbrlPackageService;
    @Autowired
    private UnitService unitService;

    /**
     * Cancel request shared between cancelProcessing and the running import. It is volatile, so a
     * write made by one thread is seen by the thread that checks it between stages. It stays true
     * until cancelReportProcess resets it or setLastActionCanceled overwrites it.
     */
    private volatile boolean isLastActionCanceled = false;

    private XbrlFormulaService xbrlFormulaService;

    @Autowired
    public void setXbrlFormulaService(XbrlFormulaService xbrlFormulaService) {
        this.xbrlFormulaService = xbrlFormulaService;
    }

    private VisibilityControlsService visibilityControlsService;
    @Autowired
    public void setVisibilityControlsService(VisibilityControlsService visibilityControlsService) {
        this.visibilityControlsService=visibilityControlsService;
    }

    private DefaultValuesServiceImpl defaultValuesControlService;
    @Autowired
    public void setDefaultValuesControlService(DefaultValuesServiceImpl defaultValuesControlService) {
        this.defaultValuesControlService=defaultValuesControlService;
    }

    private RequiredValuesServiceImpl requiredValuesControlService;
    @Autowired
    public void setRequiredValuesControlService(RequiredValuesServiceImpl requiredValuesControlService) {
        this.requiredValuesControlService=requiredValuesControlService;
    }

    /**
     * Returns every report from the crud service, with initAllLazy called on each while the
     * read-only transaction is still open.
     */
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    @Override
    public List<XbrlReport> list() {
        List<XbrlReport> xbrlReports = xbrlReportCrudService.list();
        xbrlReports.forEach(XbrlReport::initAllLazy);
        return xbrlReports;
    }

    /**
     * Applies the same lazy initialization to one report. A missing id surfaces as
     * NotFoundException from the crud service before initAllLazy runs.
     */
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    @Override
    public XbrlReport find(Long id) throws NotFoundException {
        XbrlReport xbrlReport = xbrlReportCrudService.find(id);
        xbrlReport.initAllLazy();
        return xbrlReport;
    }

    @Transactional(value = "cacheTransactionManager", readOnly = true)
    @Override
    public XbrlReportRole findReportRole(Long xbrlRoleId) throws NotFoundException {
        return xbrlReportCrudService.findRole(xbrlRoleId);
    }

    /**
     * Variant for callers that treat absence as normal. A null id skips the lookup and a
     * NotFoundException is swallowed; both cases yield null.
     */
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    @Override
    public XbrlReportRole findReportRoleSafe(Long xbrlRoleId) {
        if (xbrlRoleId == null) return null;
        try {
            return xbrlReportCrudService.findRole(xbrlRoleId);
        } catch (NotFoundException e) {
            return null;
        }
    }

    @Transactional(value = "cacheTransactionManager", readOnly = true)
    @Override
    public XbrlReportRole findReportRoleBySystemId(String systemId) throws NotFoundException {
        return xbrlReportCrudService.findRoleBySystemId(systemId);
    }


    /**
     * A link row between role and period means the period is switched off for that role. Every
     * stored period is first marked active, then each one linked to the role is marked inactive.
     * Example: stored periods 1, 2 and 3 with a role linked to period 2 give 1 active, 2 inactive,
     * 3 active. No stored periods give an empty list, and a role without links gets every period
     * active.
     */
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    @Override
    public List<XbrlPeriod> findReportRolePeriodList(Long xbrlRoleId) throws NotFoundException {
        XbrlReportRole role = xbrlReportCrudService.findRole(xbrlRoleId);
        List<XbrlRolePeriod> rolePeriodList = role.getPeriodList();

        List<XbrlPeriod> xbrlPackagePeriodList = xbrlPeriodRepository.findAll();
        for (XbrlPeriod xbrlPeriod : xbrlPackagePeriodList) {
            xbrlPeriod.setActive(true);
        }
        if (CollectionUtils.isEmpty(xbrlPackagePeriodList)) return Collections.emptyList();
        if (CollectionUtils.isEmpty(rolePeriodList)) return xbrlPackagePeriodList;

        for (XbrlRolePeriod rolePeriod : rolePeriodList) {
            for (XbrlPeriod packagePeriod : xbrlPackagePeriodList) {
                // Links whose period has no id cannot match and are ignored.
                Long id = rolePeriod.getXbrlPeriod().getId();
                if (id != null && id.equals(packagePeriod.getId()))
                    packagePeriod.setActive(false);
            }
        }

        return xbrlPackagePeriodList;
    }

    /**
     * Sets the same active flag for presentation-definition roles. These are identified by system
     * id and keep their switched-off periods as XbrlPdRolePeriod rows keyed by role system id and
     * period id. With a null system id the periods come back as loaded, with no flag set here.
     * Example: rows for ("R", 4) and ("R", 7) leave periods 4 and 7 inactive and all others
     * active.
     */
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    @Override
    public List<XbrlPeriod> findPdReportRolePeriodList(String xbrlRoleSystemId) {
        List<XbrlPeriod> periods = xbrlPeriodService.findAll();
        if (xbrlRoleSystemId != null) {
            List<XbrlPdRolePeriod> pdRolePeriods = xbrlPdRolePeriodRepository.findByXbrlPdRolePeriodId_RoleSystemId(xbrlRoleSystemId);
            List<Long> inactiveList = pdRolePeriods.stream().filter(xbrlPdRolePeriod -> isInactivePDRolePeriod(xbrlRoleSystemId, xbrlPdRolePeriod.getXbrlPdRolePeriodId().getXbrlPeriodId())).
                    map(xbrlPdRolePeriod -> xbrlPdRolePeriod.getXbrlPdRolePeriodId().getXbrlPeriodId()).collect(Collectors.toList());
            // Every period gets an explicit value, so flags left from an earlier call are
            // overwritten.
            periods.forEach(period -> period.setActive(!inactiveList.contains(period.getId())));
        }
        return periods;
    }

    /**
     * Switches one period for a role. Existing links are deleted, turning the period back on;
     * otherwise a new link is created, turning it off. The answer is the list rebuilt by
     * findReportRolePeriodList. An empty period list on the report's package returns an empty
     * list. A null periodId returns that package list unchanged, with no flags recomputed.
     */
    @Transactional("cacheTransactionManager")
    @Override
    public List<XbrlPeriod> toggleRolePeriod(Long id, Long periodId) throws NotFoundException {
        XbrlReportRole role = xbrlReportCrudService.findRole(id);
        List<XbrlPeriod> xbrlPackagePeriodList = role.getXbrlReport().getXbrlPackage().getXbrlPackagePeriodList();
        if (CollectionUtils.isEmpty(xbrlPackagePeriodList)) return Collections.emptyList();
        if (periodId == null) return xbrlPackagePeriodList;

        XbrlPeriod xbrlPeriod = xbrlPeriodService.find(periodId);
        List<XbrlRolePeriod> periodRoleList = xbrlReportCrudService.findAllByPeriodAndRole(xbrlPeriod, role);
        if (!CollectionUtils.isEmpty(periodRoleList)) {
            for (XbrlRolePeriod xbrlRolePeriod : periodRoleList) {
                xbrlReportCrudService.deleteRolePeriod(xbrlRolePeriod);
            }
            // The answer is read from the role's list, so the deleted links leave it too.
            role.getPeriodList().removeAll(periodRoleList);
            entityManager.flush();
            return findReportRolePeriodList(id);
        }

        // The link is added to both the period's and the role's collections before saving, so the
        // in-memory role read by findReportRolePeriodList already contains it. A periodId that is
        // not among the package periods adds nothing.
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

    /**
     * Toggles by row presence. An existing row for (roleSystemId, xbrlPeriodId) is deleted and the
     * period becomes active; otherwise a row is saved and the period becomes inactive. Example:
     * two calls for ("R", 5) first switch period 5 off, then on again.
     */
    @Transactional("cacheTransactionManager")
    @Override
    public List<XbrlPeriod> togglePDRolePeriod(String roleSystemId, Long xbrlPeriodId) {
        XbrlPdRolePeriod.XbrlPdRolePeriodId id = new XbrlPdRolePeriod.XbrlPdRolePeriodId(roleSystemId,xbrlPeriodId);
        if (isInactivePDRolePeriod(roleSystemId,xbrlPeriodId)) xbrlPdRolePeriodRepository.deleteById(id);
        else {
            XbrlPdRolePeriod inactiveMember = new XbrlPdRolePeriod();
            inactiveMember.setXbrlPdRolePeriodId(id);
            xbrlPdRolePeriodRepository.save(inactiveMember);
        }

        return findPdReportRolePeriodList(roleSystemId);
    }

    /**
     * A row for the pair exists only while the period is switched off for that
     * presentation-definition role.
     */
    @Override
    public boolean isInactivePDRolePeriod(String roleSystemId, Long xbrlPeriodId) {
        XbrlPdRolePeriod.XbrlPdRolePeriodId id = new XbrlPdRolePeriod.XbrlPdRolePeriodId(roleSystemId,xbrlPeriodId);
        return xbrlPdRolePeriodRepository.existsById(id);
    }

    /**
     * Copies the given fields into the stored period through updateValues. When that yields null
     * nothing is saved, and the current list is still returned.
     */
    @Transactional("cacheTransactionManager")
    @Override
    public List<XbrlPeriod> updateReportRolePeriod(Long roleId, Long periodId, XbrlPeriod xbrlPeriod) throws NotFoundException {
        XbrlPeriod xbrlPeriodPersist = xbrlPeriodService.updateValues(periodId, xbrlPeriod);
        if (xbrlPeriodPersist == null) {
            return findReportRolePeriodList(roleId);
        }
        xbrlPeriodService.save(xbrlPeriodPersist);
        return findReportRolePeriodList(roleId);
    }

    /**
     * A missing id stops the method at find, before anything is changed. The elapsed time of the
     * whole deletion is logged in milliseconds.
     */
    @Transactional("cacheTransactionManager")
    @Override
    public void deleteWithFile(Long id) throws NotFoundException, IOException {
        Date start = new Date();
        log.info("Delete xbrlReport id#" + id + " started...");
        XbrlReport existingReport = find(id);
        // отвязать от пакета, иначе каскад пакета отменяет удаление
        if (existingReport.getXbrlPackage() != null) existingReport.getXbrlPackage().setXbrlReport(null);
        importXbrlService.clearXbrlContent(existingReport);
        // связи Роль - Период удаляются первыми, как в deletePeriod; файл - после удаления из базы
        existingReport.getXbrlReportRoles().forEach(role -> role.getPeriodList().forEach(xbrlReportCrudService::deleteRolePeriod));
        xbrlReportCrudService.delete(existingReport.getId());
        entityManager.flush();
        // A blank stored path skips the disk step. deleteQuietly also ignores a file that is
        // already gone or cannot be removed.
        if (StringUtils.isNotBlank(existingReport.getFilePath())) {
            FileUtils.deleteQuietly(new File(existingReport.getFilePath()));
        }
        log.info("Delete xbrlReport id#" + id + " completed in " + (new Date().getTime() - start.getTime()) + " msec");
    }

    /**
     * Builds the target from the XBRL storage folder, a separator and the source's file name, made
     * absolute. It copies only when that target is missing or is a different file from the source.
     * Example: "/tmp/in/report.xml" is stored as "<storage>/report.xml", and uploading that stored
     * path again skips the copy. A different source with the same file name replaces the stored
     * file.
     */
    private String copyXbrlReportToInternalStore(String externalLocalPath) throws IOException {
        String fileName = FilenameUtils.getName(externalLocalPath);
        String filePathInternal = ru.ixravik.xbrl.core.utils.FileUtils.relativePathToAbsolute(ppedProperties.getStorage().getXbrlStorage() + File.separator + fileName);
        // The existence test comes first because Files.isSameFile needs both paths to exist; the
        // short circuit keeps it from being called for a missing target.
        if (!Files.exists(Paths.get(filePathInternal)) || !Files.isSameFile(Paths.get(externalLocalPath),Paths.get(filePathInternal))) {
            FileUtils.copyFile(new File(externalLocalPath), new File(filePathInternal));
        }
        return filePathInternal;
    }

    /**
     * @param externalLocalPath - file must be local for the application
     */
    @Transactional(value = "cacheTransactionManager")
    @Override
    public XbrlReport uploadLocal(XbrlPackage xbrlPackage, String externalLocalPath, Taxonomy taxonomy) throws UploadException, TaxonomyNotFoundException, CancelledException, NotFoundException {
        // An earlier report of the package is deleted and unlinked first, so the report built here
        // replaces it. Copy failures are logged and turned into UploadException.
        if (xbrlPackage.getXbrlReport() != null) {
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

    /**
     * Upload without a package. The file is copied into XBRL storage under its own name every
     * time, with no same-file check, and is then processed as a new standalone report. Copy
     * failures become UploadException.
     */
    @Transactional(value = "cacheTransactionManager")
    @Override
    public XbrlReport uploadLocal(String externalLocalPath, Taxonomy taxonomy) throws UploadException, TaxonomyNotFoundException, CancelledException {
        String fileName = FilenameUtils.getName(externalLocalPath);
        String filePathInternal = ru.ixravik.xbrl.core.utils.FileUtils.relativePathToAbsolute(ppedProperties.getStorage().getXbrlStorage() + File.separator + fileName);
        try {
            FileUtils.copyFile(new File(externalLocalPath), new File(filePathInternal));
            return processXbrlFile(filePathInternal, taxonomy);
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new UploadException();
        }
    }

    /**
     * Reprocesses the report already attached to the package from its stored file path. It uses
     * the taxonomy matching the package's taxonomy version, and an unknown version surfaces as
     * NotFoundException.
     */
    @Transactional(value = "cacheTransactionManager")
    @Override
    public XbrlReport processXbrlFile(XbrlPackage xbrlPackage) throws NotFoundException, UploadException {
        Taxonomy taxonomy = taxonomyService.findByVersion(xbrlPackage.getTaxonomyVersion());
        return processXbrlFile(xbrlPackage.getXbrlReport(), xbrlPackage.getXbrlReport().getFilePath(), taxonomy);
    }

    /**
     * createXbrlFile builds and processes a new report. The link to the package is then set on
     * both sides and saved, and the report is reloaded through find so its lazy collections are
     * initialized.
     */
    @Transactional(value = "cacheTransactionManager")
    @Override
    public XbrlReport processXbrlFile(XbrlPackage xbrlPackage, String filePathInternal, Taxonomy taxonomy) throws UploadException, TaxonomyNotFoundException, CancelledException, NotFoundException {
        XbrlReport savedReport = createXbrlFile(xbrlPackage, filePathInternal, taxonomy);
        savedReport.setXbrlPackage(xbrlPackage);
        xbrlPackage.setXbrlReport(savedReport);
        XbrlReport updated = xbrlReportCrudService.update(savedReport);
        return find(updated.getId());
    }

    /**
     * Standalone variant: an empty report is created first, so processing has a persisted report
     * to fill.
     */
    @Override
    public XbrlReport processXbrlFile(String filePathInternal, Taxonomy taxonomy) throws
            UploadException, TaxonomyNotFoundException, CancelledException {
        XbrlReport xbrlReport = new XbrlReport();

        XbrlReport created = xbrlReportCrudService.create(xbrlReport);
        return processXbrlFile(created, filePathInternal, taxonomy);
    }

    /**
     * The new report is linked to the package on both sides before it is created, so the saved row
     * already carries the package.
     */
    @Transactional(value = "cacheTransactionManager")
    @Override
    public XbrlReport createXbrlFile(XbrlPackage xbrlPackage, String filePathInternal, Taxonomy taxonomy) throws
            UploadException {
        XbrlReport xbrlReport = new XbrlReport();
        xbrlReport.setXbrlPackage(xbrlPackage);
        xbrlPackage.setXbrlReport(xbrlReport);

        XbrlReport created = xbrlReportCrudService.create(xbrlReport);
        return processXbrlFile(created, filePathInternal, taxonomy);
    }

    /**
     * Removes all roles of the report through the crud service and logs the time taken.
     * processXbrlFile calls it before rebuilding roles.
     */
    private void clearRoles(XbrlReport xbrlReport) {
        Date start = new Date();
        xbrlReportCrudService.clearRolesByXbrlReport(xbrlReport);
        log.info("Clear roles complete in " + (new Date().getTime() - start.getTime()) + " msec");
    }


    /**
     * Main import pipeline. It resets per-report caches and lets xbrlParsedDataService produce the
     * Arelle outputs for the file and taxonomy. It then loads dimensions, references, labels,
     * parameters and namespaces, reads presentation and formulas, and parses each table-linkbase
     * file into a structure. Controls are attached, dimensions and roles saved, and finally the
     * report is stored and the in-memory dimension, enumeration and presentation-definition data
     * are reloaded from it. The cancel flag is checked between stages.
     */
    @Transactional(value = "cacheTransactionManager")
    public XbrlReport processXbrlFile(XbrlReport xbrlReport, String filePathInternal, Taxonomy taxonomy) throws UploadException {
        // Parameters created from the taxonomy are attached to this package. It is the latest one
        // known to the package service, not one passed in.
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        log.info("Xbrl file processing using arelle started...");
        clearRoles(xbrlReport);
        Date start = new Date();

        String fileName = FilenameUtils.getName(filePathInternal);
        try {
            // Presentation-definition data of the previous report is cleared before anything of
            // this one is loaded.
            presentationDefinitionService.clearPresentationDefinitionData();
            // Tagselector repair masks of an earlier report must not move this report's facts.
            repairTagselectorsService.clearRepairData();

            xbrlReport.setFileName(fileName);
            xbrlReport.setFilePath(filePathInternal);
            xbrlReport.setUploadTime(new Date());
            // Each of these checks ends the run through cancelReportProcess, which always throws.
            // Work after a check is therefore skipped once cancelProcessing has been called.
            if (isLastActionCanceled) cancelReportProcess();
            // The result maps output kind to file path. The keys read below are "pre", "formulae",
            // "exportDir", "parametersFile", "namespacesFile", "dim", "refFile" and
            // "labelRolesFile"; a missing key gives a null path.
            Map<String, String> filePathMap = xbrlParsedDataService.saveArelleProcessFiles(filePathInternal,
                    new String[]{taxonomy.getFilePath()});
            String presentation = filePathMap.get("pre");
            log.info("PRESENTATION FILENAME " + presentation);
            String formulaObjects = filePathMap.get("formulae");
            log.info("FORMULAES FILENAME " + formulaObjects);

            for( Map.Entry<String, String> entry : filePathMap.entrySet()) {
                log.info( "OutputfilesMap using: " + entry.getKey() + " " + entry.getValue());
            }

            String tlbResultsPath = filePathMap.get("exportDir");
            log.info("TABLE LINKBASE RESULT DIR " + tlbResultsPath);
            String parametersFilePath = filePathMap.get("parametersFile");
            log.info("PARAMETERS FILENAME " + parametersFilePath);
            String namespacesFilePath = filePathMap.get("namespacesFile");
            log.info("NAMESPACES FILENAME " + namespacesFilePath);
            String dimPath = filePathMap.get("dim");
            log.info("DIM FILENAME " + dimPath);
            // The presentation and dimension output paths are recorded on the report itself.
            xbrlReport.storeArelleFiles(presentation, dimPath);
            String refFile = filePathMap.get("refFile");
            log.info("REFFILE FILENAME " + refFile);
            String labelRolesFilePath = filePathMap.get("labelRolesFile");
            log.info("LABELROLES FILENAME " + labelRolesFilePath);

            // Every dimension in the dim file is saved, then references and label roles are
            // loaded, all before any table-linkbase structure is parsed.
            parseDimXml(dimPath);
            referenceLinkbaseService.parseReferenceLinkbase(refFile);
            labelLinkbaseService.load(labelRolesFilePath);

            // Parameters are created from the taxonomy package version. Every parameter found
            // afterwards is attached to the latest package, not only those just created.
            xbrlParameterService.createAllFromTaxonomy(taxonomy.getTaxonomyPackageVersion());
            xbrlParameterService.findAll().forEach(xbrlParameter -> xbrlParameter.setXbrlPackage(xbrlPackage));
            namespacesService.parse(namespacesFilePath);

            if (isLastActionCanceled) cancelReportProcess();
            XbrlPresentation xbrlPresentationInfo = xbrlParsedDataService.getXbrlPresentationInfo(presentation);
            if (isLastActionCanceled) cancelReportProcess();
            List<XbrlFormula> xbrlFormulaObjectList = xbrlParsedDataService.getXbrlReportFormulaObjectList(formulaObjects);
            if (isLastActionCanceled) cancelReportProcess();
            // Formulas are linked to the report on both sides; a null or empty list adds none.
            if (!CollectionUtils.isEmpty(xbrlFormulaObjectList))
                for (XbrlFormula xbrlFormula : xbrlFormulaObjectList) {
                    xbrlFormula.setXbrlReport(xbrlReport);
                    xbrlReport.getXbrlReportFormulaList().add(xbrlFormula);
                }

            Map<String, List<DimEnum>> enumsDim = xbrlParsedDataService.getEnumerationsFromDimensions(dimPath);
            File folder = new File(tlbResultsPath);
            File[] listOfFiles = folder.listFiles();
            // First short cut. It applies when the table-linkbase export folder has no files, or
            // listFiles returns null because the folder is missing or unreadable, and there are no
            // formulas. The report is then created with only its presentation leaf concepts and no
            // roles.
            if ((listOfFiles == null || listOfFiles.length == 0) && CollectionUtils.isEmpty(xbrlFormulaObjectList)) {
                return xbrlReportCrudService.create(saveXbrlReportWithConcepts(xbrlReport, xbrlPresentationInfo));
            }
            // Files that the parser cannot turn into a structure are skipped, so this list can be
            // shorter than the folder listing.
            List<TableLinkBaseStructure> tableLinkBaseList = getTableLinkBaseStructures(listOfFiles);

            fixTlbForPped(tableLinkBaseList, xbrlFormulaObjectList, xbrlPresentationInfo, enumsDim);

            // Dimension patterns of all structures become open-axis validation rules, collected
            // into a set before saving. addRoleFilterMember and updateRoleFilterMember later
            // validate new member values against them.
            Set<OpenAxisValidationRule> patterns = tableLinkBaseList.stream()
                            .map(TableLinkBaseStructure::getDimensionPattens)
                            .map(Map::entrySet)
                            .flatMap(Collection::stream)
                            .map(entry -> new OpenAxisValidationRule(entry.getKey(), entry.getValue()))
                            .collect(Collectors.toSet());

            openAxisValidationRulesService.saveAll(patterns);

            // Each dimension-member entry is saved with the structure name as role system id. Its
            // id is the MD5 hex of "role -> dimInt -> memInt", so the same triple always gives the
            // same 32-character id; for example, "R1 -> d1 -> m1" comes from role R1, dimension d1
            // and member d1's member m1. The map is cleared afterwards, so the structure no longer
            // holds these entries when it is serialized for its role.
            tableLinkBaseList.forEach(tableLinkBaseStructure -> {
                tableLinkBaseStructure.getXbrlRoleDimensionMemberMap().values().stream()
                        .flatMap(Collection::stream)
                        .forEach(xbrlDimension -> {
                            String roleSystemId = tableLinkBaseStructure.getName();
                            xbrlDimension.setRoleSystemId(roleSystemId);
                            xbrlDimension.setId(DigestUtils.md5Hex(roleSystemId + " -> " + xbrlDimension.getDimInt() + " -> " + xbrlDimension.getMemInt()));
                            xbrlDimensionService.save(xbrlDimension);
                        });
                tableLinkBaseStructure.getXbrlRoleDimensionMemberMap().clear();
            });


            // Default dimensions and enumerations of all structures are stored on the report as
            // gzipped JSON. loadFromReport reads them back after the report is saved.
            xbrlReport.setDimensionsDefaultJsonGzipped(DimensionsDefaultService.compressDimensionsDefault(tableLinkBaseList));
            xbrlReport.setEnumerationsJsonGzipped(EnumerationsService.compressEnumerations(tableLinkBaseList));

            // Writes the saved dimensions and rules before addTLBStructuresToXbrlReport starts
            // querying contexts.
            entityManager.flush();
            if (isLastActionCanceled) cancelReportProcess();
            addTLBStructuresToXbrlReport(xbrlReport, tableLinkBaseList);
            log.info("Tlb role map processed in {} msec, concepts: {}, dimints: {}",
                    xbrlRoleService.getTlbRoleMap().duration,
                    xbrlRoleService.getTlbRoleMap().getConceptRoleMap().size(),
                    xbrlRoleService.getTlbRoleMap().getDimintRoleMap().size());

            // Second short cut, for files that existed but none of which parsed, again with no
            // formulas. The report is created with its concepts and no roles.
            if (CollectionUtils.isEmpty(tableLinkBaseList) && CollectionUtils.isEmpty(xbrlFormulaObjectList))
                return xbrlReportCrudService.create(saveXbrlReportWithConcepts(xbrlReport, xbrlPresentationInfo));
            // Data types are filled for stored facts before the report is updated with its leaf
            // concepts.
            fillValueDataType();
            XbrlReport processedReport = xbrlReportCrudService.update(saveXbrlReportWithConcepts(xbrlReport, xbrlPresentationInfo));
            if (isLastActionCanceled) cancelReportProcess();
            Date startParseDimFile = new Date();
            log.info("ParseDimFile completed in " + (new Date().getTime() - startParseDimFile.getTime()) + " msec");

            Date startLoadPresentationDefinitionData = new Date();
            // The in-memory default dimension, enumeration and presentation-definition data are
            // loaded from the report returned by the update above, so they describe this report.
            dimensionsDefaultService.loadFromReport(processedReport);
            enumerationsService.loadFromReport(processedReport);
            presentationDefinitionService.loadDimensionXml(processedReport);
            log.info("loadPresentationDefinitionData completed in " + (new Date().getTime() - startLoadPresentationDefinitionData.getTime()) + " msec");
            log.info("Xbrl file processing using arelle completed in " + (new Date().getTime() - start.getTime()) + " msec");
            if (isLastActionCanceled) cancelReportProcess();

            return processedReport;
        } catch (CancelledException e) {
            cancelReportProcess();
            return null;

        } catch (IOException | ExecutionException | InterruptedException | CommandExecutionException | NotFoundException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new UploadException();
        }
    }

    /**
     * Decorates the parsed structures with data drawn from formulas and presentation. Formulas are
     * sorted into control kinds by name prefix, ignoring case, and by fact-variable count: "AC_"
     * and "FC_" need exactly one variable, "SC_" exactly two and "SCF_" any number. Visibility
     * controls are picked by xbrlFormulaService. Example: "sc_Total" with two variables becomes a
     * summary control and "SC_Total" with three is skipped. "SCF_Total" never matches "SC_"
     * because its third character is "F". Null results are dropped.
     */
    private void fixTlbForPped(List<TableLinkBaseStructure> tableLinkBaseList, List<XbrlFormula> xbrlFormulaObjectList, XbrlPresentation xbrlPresentationInfo, Map<String,List<DimEnum>> enumsDim) {
        // Maps role name to field names. It is used for required and visibility controls and to
        // limit dependent fields to one role.
        Map<String, List<String>> roleConcept = getRoleConceptMap(tableLinkBaseList);
        defaultValuesControlService.addAllDefaultValuesControl(xbrlFormulaObjectList);
        requiredValuesControlService.addAllRequiredValuesControl(xbrlFormulaObjectList,roleConcept);
        List<VisibilityControl> visibilityControlList = xbrlFormulaObjectList.stream()
                .filter(xbrlFormula -> xbrlFormulaService.isVisibilityControl(xbrlFormula))
                .map(xbrlFormula -> xbrlFormulaService.extractVisibilityControls(xbrlFormula,roleConcept)).filter(Objects::nonNull)
                .collect(Collectors.toList());

        List<AlgorithmControl> algorithmControlsList = xbrlFormulaObjectList.stream()
                .filter(xbrlFormula -> StringUtils.startsWithIgnoreCase(xbrlFormula.getName(),"AC_") && xbrlFormula.getFactVariables().size()==1)
                .map(xbrlFormula -> visibilityControlsService.algorithmControlFromFormula(xbrlFormula)).filter(Objects::nonNull)
                .collect(Collectors.toList());

        List<FormatControl> formatControlsList = xbrlFormulaObjectList.stream()
                .filter(xbrlFormula -> StringUtils.startsWithIgnoreCase(xbrlFormula.getName(),"FC_") && xbrlFormula.getFactVariables().size()==1)
                .map(xbrlFormula -> visibilityControlsService.formatControlFromFormula(xbrlFormula)).filter(Objects::nonNull)
                .collect(Collectors.toList());

        List<SummaryControl> summaryControlList = xbrlFormulaObjectList.stream()
                .filter(xbrlFormula -> StringUtils.startsWithIgnoreCase(xbrlFormula.getName(),"SC_") && xbrlFormula.getFactVariables().size()==2)
                .map(xbrlFormula -> visibilityControlsService.summaryControlFromFormula(xbrlFormula)).filter(Objects::nonNull)
                .collect(Collectors.toList());

        List<SummaryControlService> summaryControlServisList = xbrlFormulaObjectList.stream()
                .filter(xbrlFormula -> StringUtils.startsWithIgnoreCase(xbrlFormula.getName(),"SCF_"))
                .map(xbrlFormula -> visibilityControlsService.transSummaryControlServis(xbrlFormula)).filter(Objects::nonNull)
                .collect(Collectors.toList());

        for (TableLinkBaseStructure tableLinkBaseStructure : tableLinkBaseList) {

            // Existence assertions of this role with at least one fact variable holding a concept
            // expression. They decide the mandatory level of Y-axis members.
            List<XbrlFormula> formulasForNamespace = xbrlFormulaObjectList.stream()
                    .filter(xbrlFormula -> xbrlFormula.getFactVariables().size() > 0 && xbrlFormula.getFactVariables()
                            .stream()
                            .anyMatch(xbrlVariable -> !StringUtils.isEmpty(xbrlVariable.getConceptExpression()))
                            && xbrlFormula.getType().equalsIgnoreCase("existenceAssertion")
                            && xbrlFormula.getRoleId().equalsIgnoreCase(tableLinkBaseStructure.getName()))
                    .collect(Collectors.toList());
            
            defaultValuesControlService.linkToTableStructure(tableLinkBaseStructure);
            fetchPreInfo(tableLinkBaseStructure, xbrlPresentationInfo);
            fetchEnumInfo(tableLinkBaseStructure, enumsDim);

            // Presentation concepts come from the first role entry whose key and name both equal
            // the structure name, ignoring case. With no such entry the list stays empty and no
            // documentation is set.
            List<PresentationConcept> presentationConceptList = new ArrayList<>();
            if (xbrlPresentationInfo.getRoleMap() != null) {
                Optional<PresentationLinkRole> presentationLinkRole = xbrlPresentationInfo.getRoleMap().entrySet().stream()
                        .filter(entry -> entry.getKey().equalsIgnoreCase(tableLinkBaseStructure.getName()) &&
                                entry.getValue().getName().equalsIgnoreCase(tableLinkBaseStructure.getName()) &&
                                entry.getValue().getPresentationConceptMap() != null)
                        .map(Map.Entry::getValue).findFirst();

                if (presentationLinkRole.isPresent()) {
                    presentationConceptList = new ArrayList<>(presentationLinkRole.get().getPresentationConceptMap().values());
                }
            }

            // Mandatory level, required values and visibility controls go only to the Y axis, and
            // summary controls only to the X axis. Documentation, algorithm and format controls go
            // to both.
            if (tableLinkBaseStructure.getYAxis() != null) {
                setAxisMemberMandatoryLevel(tableLinkBaseStructure.getYAxis().getAxisMemberHierarchyList(), formulasForNamespace);
                requiredValuesControlService.linkToAxisMembers(tableLinkBaseStructure.getYAxis().getAxisMemberHierarchyList());
                // The role's own field list, or null when the map has no entry for it; in that
                // case dependent fields are not computed.
                setVisibilityControlsToAxisMembers(tableLinkBaseStructure.getYAxis().getAxisMemberHierarchyList(),
                        visibilityControlList,roleConcept.entrySet().stream()
                                .filter(entry -> StringUtils.equalsIgnoreCase(entry.getKey(), tableLinkBaseStructure.getName()))
                                .map(Map.Entry::getValue)
                                .findFirst().orElse(null));
                setAlgorithmControlsToAxisMembers(tableLinkBaseStructure.getYAxis().getAxisMemberHierarchyList(),
                        algorithmControlsList.stream()
                                .filter(algorithmControl -> StringUtils.equalsIgnoreCase(algorithmControl.getRoleSystemId(), tableLinkBaseStructure.getName()))
                                .collect(Collectors.toList()));
                setFormatControlsToAxisMembers(tableLinkBaseStructure.getYAxis().getAxisMemberHierarchyList(),
                        formatControlsList.stream()
                                .filter(formatControl -> StringUtils.equalsIgnoreCase(formatControl.getRoleSystemId(), tableLinkBaseStructure.getName()))
                                .collect(Collectors.toList()));
                setVisibilityControlsToStructure(tableLinkBaseStructure, visibilityControlList);
                setAxisMemberDocumentation(tableLinkBaseStructure.getYAxis().getAxisMemberHierarchyList(),
                        presentationConceptList);
            }

            if (tableLinkBaseStructure.getXAxis() != null) {
                setAxisMemberDocumentation(tableLinkBaseStructure.getXAxis().getAxisMemberHierarchyList(),
                        presentationConceptList);
                setAlgorithmControlsToAxisMembers(tableLinkBaseStructure.getXAxis().getAxisMemberHierarchyList(),
                        algorithmControlsList.stream()
                                .filter(algorithmControl -> StringUtils.equalsIgnoreCase(algorithmControl.getRoleSystemId(), tableLinkBaseStructure.getName()))
                                .collect(Collectors.toList()));
                setFormatControlsToAxisMembers(tableLinkBaseStructure.getXAxis().getAxisMemberHierarchyList(),
                        formatControlsList.stream()
                                .filter(formatControl -> StringUtils.equalsIgnoreCase(formatControl.getRoleSystemId(), tableLinkBaseStructure.getName()))
                                .collect(Collectors.toList()));

                setSummaryControlsToAxisMembers(tableLinkBaseStructure.getXAxis().getAxisMemberHierarchyList(),
                        summaryControlList.stream()
                                .filter(summaryControl -> StringUtils.equalsIgnoreCase(summaryControl.getRoleSystemId(), tableLinkBaseStructure.getName()))
                                .collect(Collectors.toList()));
                setSummaryControlsToAxisMembers2(tableLinkBaseStructure.getXAxis().getAxisMemberHierarchyList(),
                        summaryControlServisList.stream()
                                .filter(summaryControl -> StringUtils.equalsIgnoreCase(summaryControl.getRoleSystemId(), tableLinkBaseStructure.getName()))
                                .collect(Collectors.toList()));
            }


        }
    }

    /**
     * Walks the hierarchy depth first and gives every member the summary controls whose subject
     * equals its concept name, ignoring case. A member without a match gets an empty list,
     * replacing what it had. With no controls or no members nothing changes.
     */
    private void setSummaryControlsToAxisMembers(List<AxisMemberHierarchy> axisMemberHierarchyList, List<SummaryControl> summaryControlList) {
        if (summaryControlList == null || summaryControlList.isEmpty() || axisMemberHierarchyList == null || axisMemberHierarchyList.isEmpty()) {
            return;
        }

        for (AxisMemberHierarchy axisMember : axisMemberHierarchyList) {
            axisMember.setSummaryControls(summaryControlList.stream()
                    .filter(summaryControl -> StringUtils.equalsIgnoreCase(summaryControl.getSubject(), axisMember.getConceptName()))
                    .collect(Collectors.toList()));

            setSummaryControlsToAxisMembers(axisMember.getAxisMemberHierarchyList(), summaryControlList);
        }
    }

    /**
     * Nothing is filtered here: every member receives one DTO from each summary control service,
     * in service order, built for its concept name. Example: three services give each member a
     * list of three DTOs.
     */
    private void setSummaryControlsToAxisMembers2(List<AxisMemberHierarchy> axisMemberHierarchyList, List<SummaryControlService> summaryControlServiceList) {
        if (summaryControlServiceList == null || summaryControlServiceList.isEmpty() || axisMemberHierarchyList == null || axisMemberHierarchyList.isEmpty()) {
            return;
        }

        for (AxisMemberHierarchy axisMember : axisMemberHierarchyList) {

            List<SummaryControlDTO> listSummaryControlDTO = new ArrayList<>();
            for (SummaryControlService summaryControlService: summaryControlServiceList) {
                listSummaryControlDTO.add(summaryControlService.getSummaryControlDTO(axisMember.getConceptName()));
            }

            axisMember.setSummaryControlsDTO(listSummaryControlDTO);

            setSummaryControlsToAxisMembers2(axisMember.getAxisMemberHierarchyList(), summaryControlServiceList);
        }
    }

    /**
     * Walks depth first. Each member's algorithm controls are replaced with those whose subject
     * equals its concept name, ignoring case, which may be an empty list.
     */
    private void setAlgorithmControlsToAxisMembers(List<AxisMemberHierarchy> axisMemberHierarchyList, List<AlgorithmControl> algorithmControlsList) {
        if (algorithmControlsList == null || algorithmControlsList.isEmpty() || axisMemberHierarchyList == null || axisMemberHierarchyList.isEmpty()) {
            return;
        }

        for (AxisMemberHierarchy axisMember : axisMemberHierarchyList) {
            axisMember.setAlgorithmControls(algorithmControlsList.stream()
                    .filter(algorithmControl -> StringUtils.equalsIgnoreCase(algorithmControl.getSubject(), axisMember.getConceptName()))
                    .collect(Collectors.toList()));

            setAlgorithmControlsToAxisMembers(axisMember.getAxisMemberHierarchyList(), algorithmControlsList);
        }
    }

    /**
     * Same walk for format controls, matched on subject against the member's concept name and
     * replacing the member's list each time.
     */
    private void setFormatControlsToAxisMembers(List<AxisMemberHierarchy> axisMemberHierarchyList, List<FormatControl> formatControlList) {
        if (formatControlList == null || formatControlList.isEmpty() || axisMemberHierarchyList == null || axisMemberHierarchyList.isEmpty()) {
            return;
        }

        for (AxisMemberHierarchy axisMember : axisMemberHierarchyList) {
            axisMember.setFormatControls(formatControlList.stream()
                    .filter(formatControl -> StringUtils.equalsIgnoreCase(formatControl.getSubject(), axisMember.getConceptName()))
                    .collect(Collectors.toList()));

            setFormatControlsToAxisMembers(axisMember.getAxisMemberHierarchyList(), formatControlList);
        }
    }

    private void fetchEnumInfo(TableLinkBaseStructure tableLinkBaseStructure, Map<String, List<DimEnum>> enumsDim) {
        if((tableLinkBaseStructure.getEnumerations() == null || tableLinkBaseStructure.getEnumerations().isEmpty())) {
            return;
        }
    }

    private void fetchEnumInfoByAxisHierarchy(TableLinkBaseStructure tableLinkBaseStructure, List<AxisMemberHierarchy> axisMemberHierarchyList, Map<String, List<DimEnum>> enumsDim) {
        if (axisMemberHierarchyList == null || axisMemberHierarchyList.isEmpty()) {
            return;
        }
    }

    /**
     * Collects the "Escaped" concepts of this role's presentation map and copies their type onto
     * matching aspect data on both axes. An empty or null role map leaves the structure untouched.
     */
    private void fetchPreInfo(TableLinkBaseStructure tableLinkBaseStructure, XbrlPresentation xbrlPresentationInfo) {
        if (xbrlPresentationInfo.getRoleMap() == null || xbrlPresentationInfo.getRoleMap().isEmpty()) {
            return;
        }

        List<PresentationConcept> escapedConcepts = xbrlPresentationInfo.getRoleMap().entrySet().stream()
                .filter(entry -> StringUtils.equalsIgnoreCase(entry.getKey(), tableLinkBaseStructure.getName()) &&
                        entry.getValue() != null && entry.getValue().getPresentationConceptMap() != null &&
                        !entry.getValue().getPresentationConceptMap().isEmpty())
                .flatMap(entry -> entry.getValue().getPresentationConceptMap().values().stream())
                .filter(concept -> StringUtils.equalsIgnoreCase(concept.getType(), ESCAPED))
                .collect(Collectors.toList());

        fetchPreTypeToAxisHierarchy(tableLinkBaseStructure.getYAxis().getAxisMemberHierarchyList(), escapedConcepts);
        fetchPreTypeToAxisHierarchy(tableLinkBaseStructure.getXAxis().getAxisMemberHierarchyList(), escapedConcepts);
    }

    /**
     * Depth-first walk that handles each member's aspect data before its children.
     */
    private void fetchPreTypeToAxisHierarchy(List<AxisMemberHierarchy> axisMemberHierarchyList, List<PresentationConcept> specialTypeConcepts) {
        if (axisMemberHierarchyList == null || axisMemberHierarchyList.isEmpty()) {
            return;
        }

        for (AxisMemberHierarchy member : axisMemberHierarchyList) {
            fetchPreTypeToAspectData(member.getAspectDataList(), specialTypeConcepts);
            fetchPreTypeToAxisHierarchy(member.getAxisMemberHierarchyList(), specialTypeConcepts);
        }
    }

    /**
     * Aspect data whose value equals a concept name, ignoring case, gets that concept's type. All
     * concepts passed here share one type, so several matches set the same value.
     */
    private void fetchPreTypeToAspectData(List<AspectData> aspectDataList, List<PresentationConcept> specialTypeConcepts) {
        if (aspectDataList == null || aspectDataList.isEmpty()) {
            return;
        }

        for (AspectData aspectData : aspectDataList) {
            specialTypeConcepts.stream()
                    .filter(concept -> StringUtils.equalsIgnoreCase(concept.getName(), aspectData.getAspectValue()))
                    .forEach(concept -> aspectData.setXsdType(concept.getType()));
        }
    }

    /**
     * The first role-kind visibility control that lists this structure's name among its subjects
     * becomes the structure's role control. Without one, the structure keeps what it had.
     */
    private void setVisibilityControlsToStructure(TableLinkBaseStructure tableLinkBaseStructure, List<VisibilityControl> visibilityControlList) {
        visibilityControlList.stream()
                .filter(visibilityControl -> visibilityControl instanceof VisibilityControlRole)
                .map(VisibilityControlRole.class::cast)
                .filter(visibilityControlRule -> visibilityControlRule.getSubjects().stream()
                        .filter(roleName -> StringUtils.equalsIgnoreCase(roleName, tableLinkBaseStructure.getName()))
                        .distinct().findFirst().isPresent())
                .findFirst()
                .ifPresent(tableLinkBaseStructure::setVisibilityControlRole);
    }


    /**
     * For each structure, lists the dimensions of its aspect nodes followed by concept names from
     * the X axis and then the Y axis. The list may hold a name more than once. A later structure
     * with the same name replaces the earlier entry in the map.
     */
    private Map<String, List<String>> getRoleConceptMap(List<TableLinkBaseStructure> tableLinkBaseList) {
        Map<String, List<String>> res = new HashMap<>();
        for (TableLinkBaseStructure role : tableLinkBaseList) {
            List<String> fields = new ArrayList<>();
            res.put(role.getName(), fields);
            //place conceptNames from nodes
            Set<String> dims = role.getDimensionsOfAspectNodes();
            if(dims.size() >0) {
                fields.addAll(dims);
            }

            setRoleFields(fields, role.getXAxis().getAxisMemberHierarchyList());
            setRoleFields(fields, role.getYAxis().getAxisMemberHierarchyList());
        }

        return res;
    }

    /**
     * Collects concept names depth first. A level with any member named "(bound dynamically)",
     * "instant" or "duration", ignoring case, is skipped along with all its children. Example:
     * level [A, instant] adds nothing, while [A, B] adds A and B and then their children. Members
     * with a null name add nothing, but their children are still visited.
     */
    private void setRoleFields(List<String> roleFields, List<AxisMemberHierarchy> axisMemberHierarchyList) {
        if(axisMemberHierarchyList == null || axisMemberHierarchyList.isEmpty()) {
            return;
        }

        if(axisMemberHierarchyList.stream().anyMatch(member ->
                StringUtils.equalsIgnoreCase(member.getConceptName(), BOUND_DYNAMICALLY)
                || StringUtils.equalsIgnoreCase(member.getConceptName(), INSTANT)
                || StringUtils.equalsIgnoreCase(member.getConceptName(), DURATION))) {
            return;
        }

        for (AxisMemberHierarchy axisMemberHierarchy : axisMemberHierarchyList) {
            if (axisMemberHierarchy.getConceptName() != null) {
                roleFields.add(axisMemberHierarchy.getConceptName());
            }

            setRoleFields(roleFields, axisMemberHierarchy.getAxisMemberHierarchyList());
        }
    }

    /**
     * Works on each member depth first. The first field control whose subject is the member
     * becomes its field control. Content controls with that subject, and role controls with a rule
     * on the member, replace its lists. Dependent fields record which controlled fields read this
     * member.
     */
    private void setVisibilityControlsToAxisMembers(List<AxisMemberHierarchy> axisMemberHierarchyList, List<VisibilityControl> visibilityControlList, List<String> currentRoleFields) {
        if (visibilityControlList == null || visibilityControlList.isEmpty()) {
            return;
        }

        for (AxisMemberHierarchy axisMember : axisMemberHierarchyList) {
            visibilityControlList.stream()
                    .filter(visibilityControl -> visibilityControl instanceof VisibilityControlField)
                    .map(VisibilityControlField.class::cast)
                    .filter(visibilityControl -> StringUtils.equalsIgnoreCase(visibilityControl.getSubject(), axisMember.getConceptName()))
                    .findFirst()
                    .ifPresent(axisMember::setVisibilityControlField);

            axisMember.setContentControls(visibilityControlList.stream()
                    .filter(visibilityControl -> visibilityControl instanceof ControlContent)
                    .map(ControlContent.class::cast)
                    .filter(visibilityControl -> StringUtils.equalsIgnoreCase(visibilityControl.getSubject(), axisMember.getConceptName()))
                    .collect(Collectors.toList()));

            axisMember.setVisibilityControlRoles(visibilityControlList.stream()
                    .filter(visibilityControl -> visibilityControl instanceof VisibilityControlRole)
                    .map(VisibilityControlRole.class::cast)
                    .filter(visibilityControl ->
                            visibilityControl.getRules().entrySet().stream()
                                    .anyMatch(stringRuleEntry ->
                                            StringUtils.equalsIgnoreCase(stringRuleEntry.getValue().getField(), axisMember.getConceptName())))
                    .collect(Collectors.toList()));


            // A control's subject becomes a dependent of this member when a rule of that control
            // reads the member and both the subject and the member are fields of the current role.
            // Example: a control with subject "b" and a rule on field "a", in a role with fields
            // [a, b], adds "b" to the dependent fields of member "a". A subject already present
            // can be added again.
            if(currentRoleFields != null && !currentRoleFields.isEmpty()) {
                visibilityControlList.stream()
                        .filter(visibilityControl -> visibilityControl instanceof VisibilityControlField
                                || visibilityControl instanceof ControlContent)
                        .filter(visibilityControl ->
                                visibilityControl.getRules().entrySet().stream()
                                        .anyMatch(stringRuleEntry ->
                                                StringUtils.equalsIgnoreCase(stringRuleEntry.getValue().getField(), axisMember.getConceptName())))
                        .map(VisibilityControl::retrieveSubjectIfExists)
                        .forEach(subject -> {
                            if(currentRoleFields.stream().anyMatch(field -> StringUtils.equalsIgnoreCase(field, subject))
                            && currentRoleFields.stream().anyMatch(field -> StringUtils.equalsIgnoreCase(field, axisMember.getConceptName()))) {
                                axisMember.getDependentFields().add(subject);
                            }
                        });
            }


            setVisibilityControlsToAxisMembers(axisMember.getAxisMemberHierarchyList(), visibilityControlList,
                    currentRoleFields);
        }
    }

    /**
     * Walks depth first. A member takes the documentation of the first presentation concept whose
     * name equals its concept name, ignoring case, and keeps its own when none does.
     */
    private void setAxisMemberDocumentation(List<AxisMemberHierarchy> axisMemberHierarchyList,
                                            List<PresentationConcept> presentationConceptList) {
        for (AxisMemberHierarchy axisMember : axisMemberHierarchyList) {
            presentationConceptList.stream()
                    .filter(entry -> entry.getName().equalsIgnoreCase(axisMember.getConceptName()))
                    .findFirst()
                    .ifPresent(entry -> axisMember.setDocumentation(entry.getDocumentation()));

            setAxisMemberDocumentation(axisMember.getAxisMemberHierarchyList(), presentationConceptList);
        }
    }

    /**
     * Walks depth first. The first formula with a fact variable whose concept expression equals
     * the member's concept name, ignoring case, sets the member's mandatory level. The level is
     * the formula's severity, or "ERROR" when the severity is null or empty. Example: a formula
     * with severity "WARNING" on concept "x" gives member "x" the level "WARNING".
     */
    private void setAxisMemberMandatoryLevel(List<AxisMemberHierarchy> axisMemberHierarchyList,
                                             List<XbrlFormula> formulasForNamespace) {
        for (AxisMemberHierarchy axisMember : axisMemberHierarchyList) {
            formulasForNamespace.stream()
                    .filter(xbrlFormula -> xbrlFormula.getFactVariables().stream()
                            .anyMatch(xbrlFactVariable -> xbrlFactVariable.getConceptExpression() != null
                                    && xbrlFactVariable.getConceptExpression().equalsIgnoreCase(axisMember.getConceptName())))
                    .findFirst()
                    .ifPresent(xbrlFormula -> axisMember.setMandatoryLevel(StringUtils.isEmpty(xbrlFormula.getSeverity()) ? "ERROR" : xbrlFormula.getSeverity()));

            setAxisMemberMandatoryLevel(axisMember.getAxisMemberHierarchyList(), formulasForNamespace);
        }
    }

    /**
     * Every dimension the parser reports from the dim file is saved as is; the indent passed to
     * the callback is not used.
     */
    private void parseDimXml(String dimPath) {
        DimFileParser.parse(dimPath, (indent, xbrlDimension) -> {
            xbrlDimensionService.save(xbrlDimension);
        });
    }

    /**
     * Streams every stored fact, sets its data type from the concept type of its element label and
     * updates it. The stream is closed by try-with-resources. Any exception stops the loop and is
     * only logged, so the import goes on and facts not yet reached keep their previous type.
     */
    private void fillValueDataType() {
        try (Stream<XbrlValue> xbrlValueStream = xbrlValueRepository.streamAll()) {
            xbrlValueStream.forEach(xbrlValue -> {
                xbrlValue.setDataType(conceptService.findTypeByConcept(xbrlValue.getXbrlValueId().getElementLabel()));
                xbrlValueCrudService.update(xbrlValue);
            });

        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Parses each exported file in listing order, checking the cancel flag before each one. Files
     * that yield no structure are logged at debug level and left out. A null or empty array gives
     * an empty list.
     */
    @Override
    public List<TableLinkBaseStructure> getTableLinkBaseStructures(File[] listOfFiles) {
        List<TableLinkBaseStructure> tableLinkBaseList = new LinkedList<>();

        if (listOfFiles != null && listOfFiles.length > 0) {
            for (File file : listOfFiles) {
                if (isLastActionCanceled)
                    cancelReportProcess();
                log.debug("Current tlb-file {}", file.getAbsolutePath());
                TableLinkBaseStructure tableLinkBaseStructureByRole = xbrlParsedDataService.getTableLinkBaseStructureByRole(
                        file.getAbsolutePath());
                if (tableLinkBaseStructureByRole != null) {
                    tableLinkBaseList.add(tableLinkBaseStructureByRole);
                } else {
                    log.debug("tlb-file {} was not parsed", file.getAbsolutePath());
                }
            }
        }
        return tableLinkBaseList;
    }
    /**
     * Builds and saves one XbrlReportRole per structure with a non-blank name. All stored contexts
     * are read once, their scenarios are parsed into dimension lists, and the dimensions are
     * grouped into a shared cache. Each role is then saved and given its typed axes, aspect node
     * members and explicit axes. It is processed into the in-memory role maps and saved again. A
     * null or empty list does nothing.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public void addTLBStructuresToXbrlReport(XbrlReport xbrlReport, List<TableLinkBaseStructure> tableLinkBaseList) throws
            JsonProcessingException, ExecutionException, InterruptedException {
        Date startSaving;
        if (!CollectionUtils.isEmpty(tableLinkBaseList)) {

            List<XbrlContext> usedContexts = xbrlContextRepository.streamAll().collect(Collectors.toList());

            // Сбор всех используемых контекстов
            Set<XbrlContextDimension> xbrlContextDimensions = new HashSet<>();
            for (XbrlContext xbrlContext : usedContexts) {
                List<XbrlContextDimension> dimensionList = new ArrayList<>();
                // Dimensions reported by the parser callback go into the set shared by all
                // contexts, through AxisService.addToUniqueSet, and into this context's own list.
                // Null dimensions are dropped.
                XbrlContextScenarioParser xbrlContextScenarioParser = new XbrlContextScenarioParser(
                        xbrlContext.getScenario(), dim -> {
                    if (dim != null) {
                        AxisService.addToUniqueSet(xbrlContextDimensions, dim);
                        dimensionList.add(dim);
                    }
                });
                // Each context keeps its parsed dimension list in memory for the aspect node
                // filling below.
                xbrlContext.setXbrlContextDimensions(dimensionList);
            }
            Map<String, List<XbrlContextDimension>> cacheContextDimensions
                    = AxisService.sortContextDimeByXbrlDim(xbrlContextDimensions, usedContexts);

            startSaving = new Date();

            // Tag selector cells, the explicit aspect node set and the context-role map from an
            // earlier report are cleared before this report's roles refill them.
            xbrlRoleService.getTagSelectorsCellsMap().clear();

            conceptInMemoryService.clearExplicitAspectNodeSet();
            conceptInMemoryService.clearContextRoleMap();
            for (TableLinkBaseStructure tableLinkBaseStructure : tableLinkBaseList) {
                Long dateItem =  new Date().getTime();
                if (tableLinkBaseStructure != null && !StringUtils.isBlank(tableLinkBaseStructure.getName())) {
                    log.info("Preparing role " + tableLinkBaseStructure.getLabel());
                    Long date = new Date().getTime();
                    XbrlReportRole xbrlReportRole = new XbrlReportRole();
                    xbrlReportRole.setRoleId(tableLinkBaseStructure.getRoleId());
                    // The JSON is taken at this point, so later changes to the structure are not
                    // part of the stored static structure.
                    xbrlReportRole.setStaticStructureJson(objectMapper.writeValueAsString(tableLinkBaseStructure));
                    xbrlReportRole.setTitle(tableLinkBaseStructure.getLabel());
                    xbrlReportRole.setDocumentation(tableLinkBaseStructure.getDocumentation());
                    xbrlReportRole.setSystemId(tableLinkBaseStructure.getName());
                    xbrlReportRole.setXbrlReport(xbrlReport);
                    xbrlReportRole.setVisibilityControlRole(tableLinkBaseStructure.getVisibilityControlRole());

                    defaultValuesControlService.linkReportRole(xbrlReportRole);

                    xbrlReport.getXbrlReportRoles().add(xbrlReportRole);
                    // Saved first, so typed axes and aspect node members can refer to the
                    // persisted role.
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



                    // Groups open axes by system id, since several axes may share one. Example:
                    // axes with ids a, a and b give a mapped to two axes and b to one.
                    Map<String, List<FilterOpenAxis>> filterOpenAxisMap = new HashMap<>();
                    for (FilterOpenAxis filterOpenAxis : filterOpenAxes) {
                        String systemId = filterOpenAxis.getSystemId();
                        List<FilterOpenAxis> filterOpenAxisList = filterOpenAxisMap.computeIfAbsent(systemId, k -> new ArrayList<>());
                        filterOpenAxisList.add(filterOpenAxis);
                    }
                    dateEnd = new Date().getTime();
                    log.trace("Prepare filterOpenAxisMap - {}ms", dateEnd - date);

                    // Aspect node members are filled only for combinations that have data.
                    Boolean onlyWithData = Boolean.TRUE;
                    axisService.fillAspectNodeMembers(tableLinkBaseStructure, updatedXbrlReportRole, filterOpenAxisMap, cacheContextDimensions, usedContexts, onlyWithData);

                    date = new Date().getTime();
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


                    // Saved again, so changes made to the role after its first save are stored.
                    xbrlReportRoleRepository.save(xbrlReportRole);

                    log.trace("Role prepare duration {}", (new Date().getTime() - dateItem));
                }
            }
            log.info("Preparing in " + (new Date().getTime() - startSaving.getTime()) + " msec");
        }
    }

    private void prepareXbrlRoleAspectNodeMembers(XbrlReportRole updatedXbrlReportRole) {
        Long date = new Date().getTime();
        if (updatedXbrlReportRole == null) return;
        List<AspectNodeMember> aspectNodeMembers = updatedXbrlReportRole.getAspectNodeMembers();
        if (CollectionUtils.isEmpty(aspectNodeMembers)) return;
        updatedXbrlReportRole.getAspectNodeMemberHashMap().clear();
        Map<String, List<AspectNodeMember>> aspectNodeMemberHashMap = updatedXbrlReportRole.getAspectNodeMemberHashMap();
        aspectNodeMembers.forEach(aspectNodeMember -> {
            String hash = aspectNodeMember.getHash();
            List<AspectNodeMember> aspectNodeMemberList = aspectNodeMemberHashMap.computeIfAbsent(hash, k -> new ArrayList<>());
            aspectNodeMemberList.add(aspectNodeMember);
        });
        log.info("Process aspect node members map - {} ms", new Date().getTime() - date);

    }

    /**
     * For each typed-member dimension of the context, finds the first open axis with the same
     * system id. It adds the dimension's domain value as a member through
     * addBatchRoleFilterMember, which uses allMembers to skip duplicates. Dimensions without a
     * matching axis are ignored. An error while adding is logged, and the remaining dimensions are
     * still handled.
     */
    public void addTypedDimensions(XbrlContext xbrlContext, List<FilterOpenAxis> allAxises, List<FilterOpenAxisValue> allMembers) {
        List<XbrlContextDimension> xbrlContextDimensions = xbrlContext.getXbrlContextDimensions();
        for (XbrlContextDimension xbrlContextDimension : xbrlContextDimensions) {
            if (xbrlContextDimension.getDimensionType() == DimensionType.TYPED_MEMBER) {
                Optional<FilterOpenAxis> filterOpenAxisBySystemId = allAxises.stream()
                        .filter(it -> it.getSystemId().equals(xbrlContextDimension.getDimension()))
                        .findFirst();
                if (filterOpenAxisBySystemId.isPresent()) {
                    FilterOpenAxis filterOpenAxis = filterOpenAxisBySystemId.get();
                    FilterOpenAxisValue filterOpenAxisValue = new FilterOpenAxisValue();
                    filterOpenAxisValue.setValue(xbrlContextDimension.getDomainValue());
                    try {
                        addBatchRoleFilterMember(filterOpenAxis.getId(), filterOpenAxisValue, allMembers);

                    } catch (Exception e) {
                        log.error(e.getLocalizedMessage(), e);
                    }
                }

            }
        }

    }

    /**
     * Reads the whole stored file into memory; an open or read failure becomes DownloadException.
     */
    @Override
    public byte[] download(Long id) throws NotFoundException, DownloadException {
        XbrlReport xbrlReport = find(id);

        try (FileInputStream inputStream = new FileInputStream(xbrlReport.getFilePath())) {
            return IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            throw new DownloadException();
        }
    }

    /**
     * Copy failures are logged and rethrown as UncheckedIOException. The target is destinationPath,
     * a separator and the stored file name.
     */
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    @Override
    public void downloadToFolder(Long xbrlReportId, String destinationPath) throws NotFoundException {
        XbrlReport xbrlReport = find(xbrlReportId);

        try {
            ru.ixravik.xbrl.core.utils.FileUtils.copyFileUsingFileChannels(xbrlReport.getFilePath(), destinationPath + File.separator + xbrlReport.getFileName());
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Sets the cancel flag, sets the static cancel flag of ArelleOutputParser and asks
     * arelleService to stop its current process. The running import only stops at its next flag
     * check.
     */
    @Override
    public void cancelProcessing() {
        isLastActionCanceled = true;
        ArelleOutputParser.setIsLastActionCancelled(true);
        arelleService.killCurrentArelleProcess();
    }

    @Override
    public List<FilterOpenAxis> findReportRoleFilter(Long id) {
        return null;
    }


    /**
     * Adds the leaf concepts of every presentation role to the report; a null presentation leaves
     * the report unchanged. Example: a tree A with children B and C, where C has child D, adds B
     * and D.
     */
    private XbrlReport saveXbrlReportWithConcepts(XbrlReport xbrlReport, XbrlPresentation xbrlPresentation) {
        if (xbrlPresentation == null)
            return xbrlReport;
        for (PresentationLinkRole presentationLinkRole : xbrlPresentation.getRoleMap().values()) {
            for (PresentationConcept presentationConcept : presentationLinkRole.getPresentationConceptMap().values()) {
                addConceptToReport(xbrlReport, presentationConcept);
            }
        }
        return xbrlReport;
    }

    /**
     * Only leaves are attached, each with the report set on it. Inner nodes are walked but never
     * added.
     */
    private void addConceptToReport(XbrlReport xbrlReport, PresentationConcept presentationConcept) {
        if (presentationConcept == null)
            return;

        List<PresentationConcept> presentationConceptList = presentationConcept.getPresentationConceptList();
        if (CollectionUtils.isEmpty(presentationConceptList)) {
            //leaf of the tree
            presentationConcept.setXbrlReport(xbrlReport);
            xbrlReport.getXbrlReportConceptList().add(presentationConcept);
            return;
        }

        for (PresentationConcept concept : presentationConceptList) {
            addConceptToReport(xbrlReport, concept);
        }
    }

    /**
     * Adds one member to an open axis. The value is trimmed first, so " 123 " becomes "123". When
     * the axis already has a member with that trimmed value, nothing happens. Otherwise the value
     * is checked against the validation rules for the axis's system id, linked to the axis and
     * saved. A null axis id or value does nothing.
     */
    @Transactional("cacheTransactionManager")
    @Override
    public void addRoleFilterMember(Long axisId, FilterOpenAxisValue filterOpenAxisValue) {
        if (axisId == null || filterOpenAxisValue == null) {
            return;
        }

        String value = filterOpenAxisValue.getValue();
        filterOpenAxisValue.setValue(value == null ? null : value.trim());

        FilterOpenAxis filterOpenAxis = xbrlFilterOpenAxisService.find(axisId);

        List<FilterOpenAxisValue> filterOpenAxisValues = xbrlFilterOpenAxisMemberService
                .getFilterOpenAxisValuesByFilterOpenAxisAndValue(filterOpenAxis, filterOpenAxisValue.getValue());

        Optional<FilterOpenAxisValue> first = filterOpenAxisValues.stream().findFirst();
        if (first.isPresent()) {
            return;
        }

        openAxisValidationRulesService.validate(filterOpenAxis.getSystemId(), filterOpenAxisValue.getValue());

        filterOpenAxisValue.setFilterOpenAxis(filterOpenAxis);

        xbrlFilterOpenAxisMemberService.update(filterOpenAxisValue);
    }

    /**
     * Batch form used during import. Duplicates are checked by value and axis id against the
     * in-memory allMembers list instead of a query. Each saved member is appended to that list, so
     * later calls in the same batch see it. A null value returns the axis without changes, and no
     * trimming or validation is done here.
     */
    @Transactional("cacheTransactionManager")
    @Deprecated
    @Override
    public FilterOpenAxis addBatchRoleFilterMember(Long axisId, FilterOpenAxisValue filterOpenAxisValue,
                                                   List<FilterOpenAxisValue> allMembers) {
        FilterOpenAxis filterOpenAxis = xbrlFilterOpenAxisService.find(axisId);
        if (filterOpenAxisValue == null) return filterOpenAxis;
        FilterOpenAxisValue finalFilterOpenAxisValue = filterOpenAxisValue;
        Optional<FilterOpenAxisValue> filterOpenAxisValueCached =
                allMembers.stream().filter(it -> finalFilterOpenAxisValue.getValue().equals(it.getValue()) && Objects.equals(axisId, it.getFilterOpenAxis().getId())).findFirst();

        if (filterOpenAxisValueCached.isPresent()) {
            return filterOpenAxis;
        }
        filterOpenAxisValue.setFilterOpenAxis(filterOpenAxis);

        filterOpenAxisValue = xbrlFilterOpenAxisMemberService.update(filterOpenAxisValue);
        allMembers.add(filterOpenAxisValue);

        return filterOpenAxis;
    }

    /**
     * Reads the file line by line as windows-1251, skips blank lines and adds each line through
     * addRoleFilterMember, so lines are trimmed, deduplicated and validated. Files.lines reports
     * bytes that cannot be decoded as UncheckedIOException while the stream is consumed; that is
     * mapped to the encoding exception. Failing to open the file becomes ReadFileException.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public void importRoleFilterMembersFromTextFile(Long axisId,
                                                    String textFileName) throws ReadFileException, IncompatibleTxtFilterFileEncodingException {
        Charset charset = Charset.forName("cp1251");

        try (Stream<String> stream = Files.lines(Paths.get(textFileName), charset)) {
            stream.filter(StringUtils::isNotBlank)
                    .forEach(val -> {
                        addRoleFilterMember(axisId, new FilterOpenAxisValue(val));
                    });
        } catch (UncheckedIOException e) {
            log.error("Загружаемый пользователем Файл с фильтрами имеет несовместимую кодировку");
            throw new IncompatibleTxtFilterFileEncodingException();
        } catch (IOException e) {
            throw new ReadFileException();
        }

        return;
    }

    /**
     * Deletes one open-axis member. For each aspect node member linked to it, contexts carrying
     * that dimension with the member's value are deleted along with their facts, and then the
     * member itself. A null id or unknown member does nothing.
     */
    @Transactional("cacheTransactionManager")
    @Override
    public void deleteRoleFilterMember(Long memberId) {
        if (memberId == null) return;
        FilterOpenAxisValue filterOpenAxisValue = xbrlFilterOpenAxisMemberService.find(memberId);
        if (filterOpenAxisValue == null) return;

        filterOpenAxisValue.getAspectNodeMemberList().stream().forEach(aspectNodeMember -> {
            deleteContextByDimensionValues(aspectNodeMember.getDimension(), filterOpenAxisValue.getValue());
        });
        xbrlFilterOpenAxisMemberService.delete(memberId);
    }

    /**
     * Loads every context and unpacks its aspect data. It acts on a context with an aspect equal
     * to the dimension and value, both compared exactly. Each fact in it is deleted after its
     * footnotes, when the fact has a non-blank id, and after its value roles; the context goes
     * last. A fact that cannot be found is logged and skipped. Unused units are cleared at the
     * end.
     */
    public void deleteContextByDimensionValues(String dimension, String dimensionValue) {
        List<XbrlContext> allContexts = xbrlContextRepository.findAll();
        allContexts.stream().forEach(xbrlContext -> {

            xbrlContext.unpackAspectDataList();
            xbrlContext.getAspectDataList().forEach(aspectData -> {
                if (aspectData.getAspect().equals(dimension) && aspectData.getAspectValue().equals(dimensionValue)) {
                    XbrlValueId xbrlValueId = new XbrlValueId();
                    xbrlValueId.setXbrlContextId(xbrlContext.getXbrlContextId().getContextId());

                    List<XbrlValue> xbrlValues = xbrlValueCrudService.findByContextId(xbrlContext.getXbrlContextId().getContextId());
                    xbrlValues.forEach(xbrlValue -> {
                        try {
                            if (StringUtils.isNotBlank(xbrlValue.getId())) {
                                List<XbrlFootnote> footnoteList = xbrlFootnoteCrudService.listByXbrlValue(xbrlValue);
                                xbrlFootnoteCrudService.deleteFound(footnoteList);
                            }
                            List<XbrlValueRole> valueroles = xbrlValueRoleRepository.findAllByGuid(xbrlValue.getGuid());
                            valueroles.forEach(xbrlValueRole ->
                                    xbrlValueRoleRepository.delete(xbrlValueRole)
                            );

                            xbrlValueCrudService.delete(xbrlValue.getXbrlValueId());
                        } catch (NotFoundException e) {
                            log.error("Value not found");
                        }
                    });

                    xbrlContextRepository.deleteById(xbrlContext.getXbrlContextId());
                }
            });
            AspectCellData aspectCellData = new AspectCellData();
            aspectCellData.setAspectDataList(xbrlContext.getAspectDataList());

        });
        unitService.clearUnusedXbrlUnits();
    }

    /**
     * Replaces the value in every context whose aspect data has the dimension with the old value,
     * compared exactly. Changed contexts are rebuilt in order: dimensions from the aspect data,
     * then rebuildDimensions with the explicit aspect node set, then the scenario from the rebuilt
     * dimensions, then packing, and then they are saved. Example: ("d:Axis", "A1", "A2") turns A1
     * into A2 in every such context. Unchanged contexts are not saved.
     */
    @Override
    public void renameContextDimensionValues(String dimension, String dimensionValue, String newDimensionValue) {
        List<XbrlContext> allContexts = xbrlContextRepository.findAll();
        if (CollectionUtils.isEmpty(allContexts)) return;

        allContexts.forEach(xbrlContext -> {
            if (xbrlContext == null) return;
            // One-element array, so the lambda can record a change.
            final boolean[] isChanged = {false};
            xbrlContext.unpackAspectDataList();
            xbrlContext.getAspectDataList().forEach(aspectData -> {
                if (aspectData.getAspect().equals(dimension) && aspectData.getAspectValue().equals(dimensionValue)) {
                    aspectData.setAspectValue(newDimensionValue);
                    isChanged[0] = true;
                }
            });
            if (isChanged[0]) {
                AspectCellData aspectCellData = new AspectCellData();
                aspectCellData.setAspectDataList(xbrlContext.getAspectDataList());
                xbrlContext.setXbrlContextDimensions(XbrlContextDimension.buildFromAspectDataList(aspectCellData.getDimensions()));
                xbrlContext.rebuildDimensions(conceptInMemoryService.getExplicitAspectNodeSet());
                xbrlContext.setScenario(XbrlContextDimension.buildScenario(xbrlContext.getXbrlContextDimensions()));
                xbrlContext.packAspectDataList();
                xbrlContextRepository.save(xbrlContext);

            }
        });
    }

    /**
     * Deletes each listed member in order with the single-id form; a null or empty list does
     * nothing.
     */
    @Transactional("cacheTransactionManager")
    @Override
    public void deleteRoleFilterMember(List<Long> memberIdList) {
        if (CollectionUtils.isEmpty(memberIdList)) return;
        for (Long memberId : memberIdList) {
            deleteRoleFilterMember(memberId);
        }
    }



    /**
     * Two-step deletion. Unless confirm is true (null counts as not confirmed), the
     * presentation-definition roles filled by the member's dimensions are gathered into the
     * result, together with their table roles. A member without aspect node members uses
     * dimensions found in stored facts that carry its value. A member is deleted only while the
     * result has no roles or confirm is true. The result is shared by all ids, so once one member
     * reports roles, later ones in the same call are only reported.
     */
    @Transactional("cacheTransactionManager")
    @Override
    public RoleDTO deleteRoleFilterMember(List<Long> memberIdList, Boolean confirm) {
        RoleDTO roleDTO = new RoleDTO();
        memberIdList.forEach(memberId -> {
            FilterOpenAxisValue filterOpenAxisValue = xbrlFilterOpenAxisMemberService.find(memberId);
            if (filterOpenAxisValue == null) return;
            int size = filterOpenAxisValue.getAspectNodeMemberList().size();
            if (BooleanUtils.isNotTrue(confirm)) {
                if(filterOpenAxisValue.getAspectNodeMemberList().size() > 0) {
                    filterOpenAxisValue.getAspectNodeMemberList().forEach(aspectNodeMember -> {
                        Set<String> filledPdRolesByDimension1 = xbrlRoleService.getFilledPdRolesByDimension(
                                aspectNodeMember.getDimension(), null);
                        roleDTO.getPdRoles().addAll(filledPdRolesByDimension1);
                        filledPdRolesByDimension1.forEach(pdRole -> {
                            roleDTO.getTblRoles().addAll(xbrlRoleService.getTlbRoleByPdRole(pdRole));
                        });
                    });
                } else {
                    Set<String> dims = getDimensions(filterOpenAxisValue.getValue(), false);
                    for (String dim:dims) {
                        Set<String> filledPdRolesByDimension = xbrlRoleService.getFilledPdRolesByDimension(
                                dim, null);
                        roleDTO.getPdRoles().addAll(filledPdRolesByDimension);
                        filledPdRolesByDimension.forEach(pdRole -> {
                            roleDTO.getTblRoles().addAll(xbrlRoleService.getTlbRoleByPdRole(pdRole));
                        });
                    }
                }
            }


            // Stored values match on the aspect value under the member's own dimensions. Their
            // footnotes, value roles and the values themselves are deleted before the contexts
            // and the member.
            if (roleDTO.isRolesEmpty() || BooleanUtils.isTrue(confirm)) {
                // Dimensions under which facts are matched; a member with no aspect node members
                // uses the axis system id. Example: member "X" of axis "d:Ax" with no node members
                // matches facts whose aspect "d:Ax" has the value "X".
                Set<String> memberDims = filterOpenAxisValue.getAspectNodeMemberList().stream()
                        .map(AspectNodeMember::getDimension).collect(Collectors.toCollection(HashSet::new));
                if (memberDims.isEmpty()) {
                    memberDims.add(filterOpenAxisValue.getFilterOpenAxis().getSystemId());
                }
                List<XbrlValue> xbrlValues = xbrlValueCrudService.list();

                for (XbrlValue xbrlValue : xbrlValues) {
                    xbrlValue.unpackAspectDataList();
                    boolean isFound = false;
                    List<AspectData> aspectDataList = xbrlValue.getAspectDataList();
                    AspectData matchedAspectData = null;
                    if (aspectDataList != null) {
                        for (AspectData aspectData : aspectDataList) {
                            // Only the first matching aspect of a fact is needed to decide its
                            // deletion.
                            if (memberDims.contains(aspectData.getAspect()) && aspectData.getAspectValue().equals(filterOpenAxisValue.getValue())) {
                                isFound = true;
                                matchedAspectData = aspectData;
                                String aspect = aspectData.getAspect();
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
                            valueroles.forEach(xbrlValueRole ->
                                    xbrlValueRoleRepository.delete(xbrlValueRole)
                            );

                            xbrlValueCrudService.delete(xbrlValue.getXbrlValueId());
                        } catch (NotFoundException e) {
                            log.error("Value not found");
                        }
                    }
                }

                // Contexts are deleted after the facts, and then the member itself.
                filterOpenAxisValue.getAspectNodeMemberList().forEach(aspectNodeMember -> {
                    deleteContextByDimensionValues(aspectNodeMember.getDimension(), filterOpenAxisValue.getValue());
                });
                xbrlFilterOpenAxisMemberService.delete(memberId);
            }});

        return roleDTO;
    }


    /**
     * Collects, over all stored facts, the aspect of the first aspect data whose value equals the
     * given value. Example: facts {d1="X"} and {d2="X", d1="X"} give {d1, d2}. With isDelete true
     * the matching facts are also deleted, with their footnotes and value roles; here it is only
     * called with false.
     */
    private Set<String> getDimensions(String filterOpenAxisValue, boolean isDelete) {
        List<XbrlValue> xbrlValues = xbrlValueCrudService.list();

        HashSet<String> dims= new HashSet<>();
        for (XbrlValue xbrlValue : xbrlValues) {
            xbrlValue.unpackAspectDataList();
            boolean isFound = false;
            List<AspectData> aspectDataList = xbrlValue.getAspectDataList();
            AspectData matchedAspectData = null;
            if (aspectDataList != null) {
                for (AspectData aspectData : aspectDataList) {
                    if (aspectData.getAspectValue().equals(filterOpenAxisValue)) {
                        isFound = true;
                        matchedAspectData = aspectData;
                        String dim = aspectData.getAspect();
                        dims.add(dim);
                        break;
                    }
                }
            }
            if (isFound && isDelete) {
                try {
                    if (StringUtils.isNotBlank(xbrlValue.getId())) {
                        List<XbrlFootnote> footnoteList = xbrlFootnoteCrudService.listByXbrlValue(xbrlValue);
                        xbrlFootnoteCrudService.deleteFound(footnoteList);
                    }
                    List<XbrlValueRole> valueroles = xbrlValueRoleRepository.findAllByGuid(xbrlValue.getGuid());
                    valueroles.forEach(xbrlValueRole ->
                            xbrlValueRoleRepository.delete(xbrlValueRole)
                    );

                    xbrlValueCrudService.delete(xbrlValue.getXbrlValueId());
                } catch (NotFoundException e) {
                    log.error("Value not found");
                }
            }
        }
        return dims;
    }


    /**
     * Renames a member. The new value is validated against the axis's rules, and contexts are
     * renamed under each linked aspect node member's dimension, or under the axis system id when
     * there are none. The stored value is then replaced. Example: renaming member "A1" of axis
     * "d:Ax" to "A2" changes d:Ax="A1" to "A2" in every context. Null arguments or an unknown
     * member give null.
     */
    @Transactional("cacheTransactionManager")
    @Override
    public FilterOpenAxisValue updateRoleFilterMember(Long memberId, FilterOpenAxisValue filterOpenAxisValue) {
        if (memberId == null || filterOpenAxisValue == null) return null;
        FilterOpenAxisValue filterOpenAxisMemberPersist = xbrlFilterOpenAxisMemberService.find(memberId);
        if (filterOpenAxisMemberPersist == null) return null;

        openAxisValidationRulesService.validate(filterOpenAxisMemberPersist.getFilterOpenAxis().getSystemId(), filterOpenAxisValue.getValue());

        String persistValue = filterOpenAxisMemberPersist.getValue();
        if (filterOpenAxisMemberPersist.getAspectNodeMemberList().size() > 0) {
            filterOpenAxisMemberPersist.getAspectNodeMemberList().forEach(aspectNodeMember -> {
                renameContextDimensionValues(aspectNodeMember.getDimension(), persistValue, filterOpenAxisValue.getValue());
            });
        } else {
            renameContextDimensionValues(filterOpenAxisMemberPersist.getFilterOpenAxis().getSystemId(), persistValue, filterOpenAxisValue.getValue());
        }

        filterOpenAxisMemberPersist.setValue(filterOpenAxisValue.getValue());
        xbrlFilterOpenAxisMemberService.update(filterOpenAxisMemberPersist);

        return filterOpenAxisMemberPersist;
    }

    @Transactional("cacheTransactionManager")
    @Override
    public FilterOpenAxis toggleRoleFilterMember(Long roleId, Long memberId, Boolean state) throws NotFoundException {
        return null;
    }

    void addTypedAxisToRole(AspectData typedDimension, XbrlReportRole xbrlReportRole) {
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

    /**
     * Resets the flag so the next run does not stop at once, and sends a CANCEL message to STOMP
     * subscribers. It always throws ActionCancelledException, which is how every flag check ends
     * the current run.
     */
    private void cancelReportProcess() {
        log.info("Report processing cancelled by user");
        isLastActionCanceled = false;
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.CANCEL,
                new NotificationEvent());
        throw new ActionCancelledException();
    }

    @Override
    public boolean isLastActionCanceled() {
        return isLastActionCanceled;
    }

    /**
     * Writing false before a new run keeps an earlier cancel request from stopping it at its first
     * check.
     */
    @Override
    public void setLastActionCanceled(boolean lastActionCanceled) {
        isLastActionCanceled = lastActionCanceled;
    }

    /**
     * Looks up the taxonomy by the package's taxonomy version, mapping an unknown version to
     * TaxonomyNotFoundException. arelleService then checks the file against the taxonomy file
     * path.
     */
    @Override
    public boolean checkXbrlFile(XbrlReport xbrlReport, String xbrlFilePath, EventLog.EventLogType eventLogType, ValidationLogInfo validationLogInfo) throws CommandExecutionException, CancelledException, TaxonomyNotFoundException, XbrlImportException {
        XbrlPackage xbrlPackage = xbrlReport.getXbrlPackage();
        String taxonomyVersion = xbrlPackage.getTaxonomyVersion();
        String pathToXsd = xbrlPackage.getPathToXsd();
        Taxonomy taxonomy;
        try {
            taxonomy = taxonomyService.findByVersion(taxonomyVersion);
        } catch (NotFoundException e) {
            throw new TaxonomyNotFoundException();
        }
        return arelleService.checkXbrlFile(xbrlFilePath, new String[]{taxonomy.getFilePath()}, eventLogType, validationLogInfo);
    }

    /**
     * Walks the Y levels depth first. It fills saved values into the rules of each level's field
     * control, required control, content controls and role controls.
     */
    @Override
    public void fetchVisibilitySavedValues(List<YLevel> yLevelList) {
        for (YLevel yLevel : yLevelList) {
            fetchVisibilitySavedValues(yLevel.getVisibilityControlField());
            fetchRequiredSavedValues(yLevel.getRequiredValuesControl());
            if (yLevel.getContentControls()!=null) yLevel.getContentControls().forEach(this::fetchVisibilitySavedValues);
            if (yLevel.getVisibilityControlRoles()!=null) yLevel.getVisibilityControlRoles().forEach(this::fetchVisibilitySavedValues);
            fetchVisibilitySavedValues(yLevel.getYLevelList());
        }
    }

    /**
     * For each rule, the element name is the second part of the field split on colons, so
     * "ns:Total" looks up facts named "Total". Exactly one stored fact sets the rule's value. More
     * than one logs a taxonomy error and leaves the rule as is, and none also leaves it unchanged.
     * A null control does nothing.
     */
    @Override
    public void fetchVisibilitySavedValues(VisibilityControl visibilityControl) {
        if (visibilityControl!=null) {
            visibilityControl.getRules().values().forEach(rule -> {
                List<XbrlValue> values = xbrlValueRepository.findByElementName(rule.getField().split(":")[1]);
                if (values!=null && !values.isEmpty()) {
                    if(values.size()>1) {
                        log.error("Ошибка таксономии. Количество значений в таблице значений для "+rule.getField()+" превышает 1");
                    } else {
                        rule.setValue(values.get(0).getValue());
                    }
                }
            });
        }
    }

    /**
     * Same lookup for required-value rules. A single stored fact for the element after the colon
     * sets the rule value, several log an error, and none change nothing.
     */
    @Override
    public void fetchRequiredSavedValues(RequiredValuesControl requiredControl) {
        if (requiredControl!=null) {
            requiredControl.getRules().values().forEach(rule -> {
                List<XbrlValue> values = xbrlValueRepository.findByElementName(rule.getField().split(":")[1]);
                if (values!=null && !values.isEmpty()) {
                    if(values.size()>1) {
                        log.error("Ошибка таксономии. Количество значений в таблице значений для "+rule.getField()+" превышает 1");
                    } else {
                        rule.setValue(values.get(0).getValue());
                    }
                }
            });
        }
    }

    /**
     * Trims the report in place for the UI. Roles are sorted by their compare string and lose
     * their JSON, static structure, periods, role dimensions and back reference to the report.
     * Role visibility controls get their saved values. Validation events, concepts and formulas
     * are cleared and the package link is removed. A null report does nothing.
     */
    @Override
    public void prepareForUI(XbrlReport report) {
        if (report != null) {
            List<XbrlReportRole> roles = report.getXbrlReportRoles();
            if (roles != null) {
                Collections.sort(roles,Comparator.comparing(XbrlReportRole::getCompareString));
                roles.stream().forEach(r -> {
                r.setJson(null);
                    r.setStaticStructureJson(null);
                    r.setPeriodList(Collections.emptyList());
                    r.setXbrlRoleDimensionList(Collections.emptyList());
                    r.setXbrlReport(null);
                    fetchVisibilitySavedValues(r.getVisibilityControlRole());
                });
            }
            report.getXbrlReportValidationEvents().clear();
            report.getXbrlReportConceptList().clear();
            report.getXbrlReportFormulaList().clear();
            report.setXbrlPackage(null);
       }
    }

    /**
     * Reads the package descriptor from the archive and asks it for the name of its XBRL entry,
     * given "XBRL" and "xml". That entry is extracted to the temp storage folder under the same
     * name, and the extracted file's path is returned.
     */
    @Override
    public String getReportFileFromPackage(String path) throws ZipExtractFileException {
        XbrlPackage existingPackage = null;
        existingPackage = compressedXbrlPackageService.unmarshalXbrlPackage(path);
        String nameInsideZip = existingPackage.generateXbrlZipName("XBRL","xml");
        String tempFileFullPath = Paths.get(ppedProperties.getStorage().getTempStorage(), nameInsideZip).toString();
        ZipUtils.extractFile(path,nameInsideZip, tempFileFullPath);
        return tempFileFullPath;
    }

    /**
     * Set once by the constructor. It saves the open-axis validation rules during import and
     * validates member values when members are added or renamed.
     */
    private final OpenAxisValidationRulesService openAxisValidationRulesService;

    public XbrlReportServiceImpl(OpenAxisValidationRulesService openAxisValidationRulesService) {
        this.openAxisValidationRulesService = openAxisValidationRulesService;
    }
}
