/*
 * Manages the lifecycle of one XBRL package held in the cache persistence unit: creating it,
 * opening it from a compressed file, updating, saving and closing it, and editing its reporting
 * periods. create and open clear the whole cache before they build or load a package, so the cache
 * holds at most one package at a time. update runs in a fixed order. It rewrites the identifier
 * and parameters, then the context period, then regenerates the report file. It then optionally
 * moves facts to contexts matching changed period parameters, and finally recomputes active
 * periods per table role and per presentation/definition role. Cancellation is cooperative:
 * cancelProcessing sets a flag on the report service, and create and open check that flag at fixed
 * points. The field movedContextIdSet passes the contexts moved by updatePeriods to the
 * parameter-driven move in the same update call.
 */
package ru.ixravik.xbrl.converter.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.beans.ConstructorProperties;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.converter.arelle.ArelleCliService;
import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.exception.AccessDeniedDirectoryException;
import ru.ixravik.xbrl.converter.exception.ActionCancelledException;
import ru.ixravik.xbrl.converter.exception.CancelledException;
import ru.ixravik.xbrl.converter.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.converter.exception.MoveFileException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.PackageAlreadyContainsXbrlReportException;
import ru.ixravik.xbrl.converter.exception.RemoveFileException;
import ru.ixravik.xbrl.converter.exception.SavePackageException;
import ru.ixravik.xbrl.converter.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.converter.exception.UploadException;
import ru.ixravik.xbrl.converter.exception.XbrlExportException;
import ru.ixravik.xbrl.converter.exception.XbrlImportException;
import ru.ixravik.xbrl.converter.exception.ZipExtractFileException;
import ru.ixravik.xbrl.converter.model.UnitsConfiguration;
import ru.ixravik.xbrl.converter.model.XbrlContextPDRole;
import ru.ixravik.xbrl.converter.model.XbrlParameter;
import ru.ixravik.xbrl.converter.model.XbrlPdRolePeriod;
import ru.ixravik.xbrl.converter.model.XbrlPeriod;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.model.XbrlRolePeriod;
import ru.ixravik.xbrl.converter.model.XbrlValueContextCounter;
import ru.ixravik.xbrl.converter.model.event.NotificationEvent;
import ru.ixravik.xbrl.converter.model.pkg.ContextPeriod;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackageFile;
import ru.ixravik.xbrl.converter.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.converter.model.web.rest.RoleDTO;
import ru.ixravik.xbrl.converter.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContextId;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValueId;
import ru.ixravik.xbrl.converter.model_main.Taxonomy;
import ru.ixravik.xbrl.converter.model_main.TaxonomyEntryPoint;
import ru.ixravik.xbrl.converter.repository.UnitsConfigurationRepository;
import ru.ixravik.xbrl.converter.repository.XbrlContextRepository;
import ru.ixravik.xbrl.converter.repository.XbrlPdRolePeriodRepository;
import ru.ixravik.xbrl.converter.repository.XbrlValueRepository;
import ru.ixravik.xbrl.converter.service.event.NotificationEventService;
import ru.ixravik.xbrl.converter.service.event.NotificationEventServiceImpl;
import ru.ixravik.xbrl.converter.service.import_export.EditXbrlService;
import ru.ixravik.xbrl.converter.service.import_export.ExportXbrlService;
import ru.ixravik.xbrl.converter.service.import_export.PeriodDates;
import ru.ixravik.xbrl.converter.service.internal.XbrlPackageCrudService;
import ru.ixravik.xbrl.converter.service.internal.XbrlReportCrudService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlContextCrudService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlUnitCrudService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlValueCrudService;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionData;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionRole;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.converter.utils.AspectUtils;
import ru.ixravik.xbrl.converter.utils.FileUtils;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.AspectType;

@Service
public class XbrlPackageServiceImpl implements XbrlPackageService {

    private static final Logger log = LoggerFactory.getLogger(XbrlPackageServiceImpl.class);

    /**
     * Because this is true, open always clears the cache before loading, just as create and close
     * do.
     */
    public static final boolean ONLY_ONE_PACKAGE_CAN_BE_OPENED = true;

    /**
     * Shared by the END_PERIOD tag selector and by moveContextForParameterByRole, where its
     * presence in the changed-parameter set widens the aspect check.
     */
    public static final String PAR_REF_PERIOD_END = "par:refPeriodEnd";

    /**
     * Maps a period parameter tag to the selector string used for the matching table period field;
     * tags outside the two constants resolve to null.
     */
    private enum ParameterTagSelector {

        START_PERIOD("par:refPeriodStart"),
        END_PERIOD(PAR_REF_PERIOD_END);

        private String value;

        /**
         * Filled in the static block, which runs after the enum constants are built, so every
         * constant's value is present before getByString can be called; two constants with the
         * same value would leave only the later one.
         */
        private static Map<String, ParameterTagSelector> tagSelectorMap = new HashMap<>();
        static {
            for (ParameterTagSelector tagSelector : ParameterTagSelector.values()){
                tagSelectorMap.put(tagSelector.value, tagSelector);
            }
        }
        public static ParameterTagSelector getByString(String value){
            return tagSelectorMap.get(value);
        }

        /**
         * Blank input and unknown tags both yield null; for example "par:refPeriodStart" resolves
         * to START_PERIOD and returns "table.periodStart".
         */
        private static String getSelectorByParameter(String parameter) {

            if (StringUtils.isBlank(parameter)) {
                return null;
            }

            ParameterTagSelector parameterTagSelector = ParameterTagSelector.getByString(parameter);
            if (parameterTagSelector == null) {
                return null;
            }

            switch (parameterTagSelector) {
                case START_PERIOD:
                    return "table.periodStart";
                case END_PERIOD:
                    return "table.periodEnd";
            }
            return null;
        }

        @ConstructorProperties("value")
        ParameterTagSelector(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }


    /**
     * Sentinel placed in the changed-parameter set by update when the package context period
     * itself changed, standing for every parameterized period at once.
     */
    private static final String ALL_PERIODS = "all-periods";

    @Autowired
    private XbrlPackageCrudService xbrlPackageCrudService;

    @Autowired
    private XbrlReportService xbrlReportService;

    @Autowired
    private TaxonomyService taxonomyService;

    @Autowired
    private CompressedXbrlPackageService compressedXbrlPackageService;

    @Autowired
    private ExportXbrlService xbrlBuilderService;

    @Autowired
    private XbrlContextCrudService xbrlContextCrudService;

    @Autowired
    private XbrlUnitCrudService xbrlUnitCrudService;

    @Autowired
    private XbrlValueCrudService xbrlValueCrudService;

    @Autowired
    private CacheManagementService cacheManagementService;

    @Autowired
    private ConfigProperties configProperties;

    @Autowired
    private XbrlPeriodService xbrlPeriodService;

    @Autowired
    private XbrlReportCrudService xbrlReportCrudService;

    /**
     * Bound to the cachePU unit, matching the cacheTransactionManager named on the transactional
     * methods; used for explicit flush, detach and clear at points where ordering of writes
     * matters.
     */
    @PersistenceContext(unitName = "cachePU")
    private EntityManager entityManager;

    @Autowired
    private NotificationEventService notificationEventService;

    @Autowired
    private XbrlParameterService xbrlParameterService;

    @Autowired
    private PresentationDefinitionService presentationDefinitionService;

    @Autowired
    private DimensionsDefaultService dimensionsDefaultService;

    @Autowired
    private EnumerationsService enumerationsService;

    @Autowired
    private ArelleCliService arelleService;

    @Autowired
    private EditXbrlService editXbrlService;

    @Autowired
    private XbrlRoleService xbrlRoleService;

    @Autowired
    private XbrlValueRepository xbrlValueRepository;

    @Autowired
    private XbrlContextRepository xbrlContextRepository;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private XbrlPdRolePeriodRepository xbrlPdRolePeriodRepository;

    @Autowired
    private ConceptInMemoryService conceptInMemoryService;

    @Autowired
    private UnitsConfigurationRepository unitsConfigurationRepository;

    /**
     * Mutable state on the service bean, which Spring creates as a singleton by default.
     * updatePeriods replaces it with the contexts already moved by the period shift.
     * moveContextForParameterByRole skips facts whose context is in it. update clears it after the
     * move, so its contents are meaningful only inside one update call.
     */
    Set<String> movedContextIdSet = new HashSet<>();

    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public List<XbrlPackage> list() {
        return xbrlPackageCrudService.list();
    }

    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public XbrlPackage find(Long id) throws NotFoundException {
        return xbrlPackageCrudService.find(id);
    }

    /**
     * Returns null when no package exists. Otherwise it primes several in-memory services from the
     * package's report before returning the package: dimension defaults, enumerations,
     * presentation/definition data and role data. It also attaches the units configuration and
     * logs the elapsed milliseconds.
     */
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public XbrlPackage findLastPackage() {
        long d = System.currentTimeMillis();
        XbrlPackage lastXbrlPackage = xbrlPackageCrudService.findLastXbrlPackage();
        if (lastXbrlPackage == null) {
            return null;
        }
        XbrlReport xbrlReport = lastXbrlPackage.getXbrlReport();
        dimensionsDefaultService.loadFromReport(xbrlReport);
        enumerationsService.loadFromReport(xbrlReport);
        // Presentation/definition XML is parsed only when nothing is loaded yet, so repeated calls
        // reuse the data already in memory.
        if (presentationDefinitionService.getPresentationDefinitionData()==null) {
            presentationDefinitionService.loadDimensionXml(xbrlReport);
        }
        xbrlRoleService.loadFromReport(xbrlReport);
        lastXbrlPackage.setUnitsConfiguration(unitsConfigurationRepository.findAll());
        long d1 = System.currentTimeMillis();
        log.info("findLastPackage "+(d1-d));
        return lastXbrlPackage;

    }

    /**
     * Clears the cache, resolves the taxonomy and its entry point, stores the package with
     * day-truncated period dates, and builds an empty report file when the package arrives without
     * a report. The package is then updated and re-read by id. Progress notifications go to the
     * CREATE destination between steps.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public XbrlPackage create(XbrlPackage xbrlPackage) throws CancelledException, TaxonomyNotFoundException, NotFoundException, UploadException, RemoveFileException, MoveFileException, XbrlExportException {

        notificationEventService.sendStompMessage(
                NotificationEventServiceImpl.StompDestination.CREATE,
                new NotificationEvent("Очистка внутреннего кэша")
        );
        // The cache is emptied before the taxonomy lookup, so a missing taxonomy still leaves the
        // previous package removed.
        deleteAll();
        notificationEventService.sendStompMessage(
                NotificationEventServiceImpl.StompDestination.CREATE,
                new NotificationEvent("Запрос данных таксономии")
        );
        String taxonomyVersion = xbrlPackage.getTaxonomyVersion();
        String pathToXsd = xbrlPackage.getPathToXsd();

        // Получение таксномии
        Taxonomy taxonomy;
        // The lookup's NotFoundException is replaced by TaxonomyNotFoundException; the original
        // exception is not attached.
        try {
            taxonomy = taxonomyService.findByVersion(taxonomyVersion);
        } catch (NotFoundException e) {
            throw new TaxonomyNotFoundException();
        }

        // Проверка и получение согласно файлу XSD
        TaxonomyEntryPoint entryPoint = taxonomy.getEntryPointByXsdPathAndNfoType(xbrlPackage.getPathToXsd(), xbrlPackage.getNfoType());

        // Copies entry point information into the package; the entry point is the one the taxonomy
        // matches by the package's XSD path and getNfoType value.
        xbrlPackage.fillTaxonomyEntryPointInfo(entryPoint);

        notificationEventService.sendStompMessage(
                NotificationEventServiceImpl.StompDestination.CREATE,
                new NotificationEvent("Создание пакета")
        );

        XbrlReport xbrlReport = xbrlPackage.getXbrlReport();

        // Both period bounds are cut to midnight so later same-day and equals comparisons against
        // stored periods line up; a time of 14:20:05.123 becomes 00:00:00.000 of the same day.
        xbrlPackage.getContextPeriod().setStartDate(truncateDate(xbrlPackage.getContextPeriod().getStartDate()));
        xbrlPackage.getContextPeriod().setEndDate(truncateDate(xbrlPackage.getContextPeriod().getEndDate()));

        XbrlPackage createdPackage = xbrlPackageCrudService.create(xbrlPackage);

        // Only a package without a report gets a generated empty XBRL file; its path is the
        // absolute store directory joined with the name from generateXbrlName, and the report
        // built from it is linked both ways.
        if (xbrlReport == null) {
            String generatedFileName = xbrlPackage.generateXbrlName();
            String xbrlInternalStorePath = FileUtils.relativePathToAbsolute(configProperties.getXbrlStorePath());
            String xbrlFullPath = FilenameUtils.concat(xbrlInternalStorePath, generatedFileName);

            String generatedXbrlFullPath = xbrlBuilderService.buildEmptyXbrlXml(xbrlFullPath, pathToXsd);

            notificationEventService.sendStompMessage(
                    NotificationEventServiceImpl.StompDestination.CREATE,
                    new NotificationEvent("Создание нового отчета и построение Table Linkbase")
            );
            XbrlReport savedXbrlReport = xbrlReportService.createXbrlFile(createdPackage, generatedXbrlFullPath, taxonomy);
            savedXbrlReport.setXbrlPackage(xbrlPackage);

            createdPackage.setXbrlReport(savedXbrlReport);
        }

        // Checked after the report build, which is the long step here; cancelPackageProcess throws
        // an unchecked exception, so Spring's default rollback rule applies to this transaction.
        if (xbrlReportService.isLastActionCanceled()) {
            cancelPackageProcess();
        }

        xbrlPackageCrudService.update(createdPackage);

        // Re-read by id so the caller receives the stored state after update, including the linked
        // report.
        XbrlPackage updatedPackage = xbrlPackageCrudService.find(xbrlPackage.getId());

        log.info("Created package, pathToXsd " + updatedPackage.getPathToXsd());

        return updatedPackage;

    }

    /**
     * The call order matters. updateIdentifier must run before update(existing, xbrlPackage),
     * because it finds contexts by the old OGRN that update then overwrites. Parameter values are
     * also snapshotted from the report structures before processXbrlFile runs, because the later
     * fact move treats that snapshot as the old values.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public XbrlPackage update(XbrlPackage xbrlPackage) throws NotFoundException, CancelledException, UploadException, TaxonomyNotFoundException {
        XbrlPackage existing = find(xbrlPackage.getId());
        updateIdentifier(xbrlPackage, existing);

        // Returns the qualified names of parameters whose date moved to a different day.
        Set<String> updatedParameterSet = update(existing, xbrlPackage);
        // True whenever the start or end day of the context period changed, even when facts are
        // not moved.
        boolean allParametersChanged = updatePeriods(existing, xbrlPackage);

        // A changed context period replaces the specific names with the single ALL_PERIODS marker.
        if (allParametersChanged) {
            updatedParameterSet.clear();
            updatedParameterSet.add(ALL_PERIODS);
        }

        Map<String, Date> parameterPeriodValueMap = new HashMap<>();
        // Formula-to-date snapshot taken from the current report structures; it stays empty when
        // facts are not moved or nothing changed.
        if (xbrlPackage.isMoveFacts() && (allParametersChanged || !CollectionUtils.isEmpty(updatedParameterSet))) {
            parameterPeriodValueMap = preparePeriodParameterListForMovingContext(existing.getXbrlReport());
        }

        // The report is pointed at the managed package before it is saved, so the stored report
        // refers to the existing row rather than the incoming detached object.
        xbrlPackage.getXbrlReport().setXbrlPackage(existing);

        xbrlReportCrudService.update(xbrlPackage.getXbrlReport());

        XbrlPackage updated = xbrlPackageCrudService.update(existing);

        // Renames the report file to match package fields that may just have changed, such as name
        // or OGRN.
        regenerateXbrlFilename(updated);
        xbrlReportService.processXbrlFile(updated);

        // The reloaded package is detached after the flush, so the parameter list replacement
        // below changes only the returned object and is not written by this EntityManager.
        XbrlPackage reloaded = xbrlPackageCrudService.find(updated.getId());
        updated.initAllLazy();
        entityManager.flush();
        entityManager.detach(reloaded);
        xbrlRoleService.loadFromReport(reloaded.getXbrlReport());

        List<XbrlParameter> xbrlParameters = xbrlParameterService.findAll();
        reloaded.getXbrlParameters().clear();
        reloaded.getXbrlParameters().addAll(xbrlParameters);

        if (xbrlPackage.isMoveFacts()) {
            if (allParametersChanged || !CollectionUtils.isEmpty(updatedParameterSet)) {
                // Moves facts whose parameterized period changed, using the dimension defaults
                // held by the edit service and the snapshot taken before reprocessing.
                moveContextByValuePeriodParameter(updatedParameterSet, reloaded.getXbrlReport(), editXbrlService.getDimensionsDefault(), parameterPeriodValueMap);
            }
        }

        // Cleared only after the move, because the move consults it to skip contexts already
        // shifted by updatePeriods.
        movedContextIdSet.clear();
        // Active periods are recomputed last, after facts and contexts have settled.
        processPeriodEnabled(reloaded.getXbrlReport());

        return reloaded;

    }

    /**
     * Every context carrying the package's current OGRN is given the incoming OGRN; a context that
     * cannot be updated is logged and the rest continue. With an unchanged OGRN the contexts are
     * rewritten with the same value.
     */
    private void updateIdentifier(XbrlPackage xbrlPackage, XbrlPackage existing) {
        String identifier = existing.getOgrn();
        xbrlContextCrudService.findByIdentifier(identifier).forEach(xbrlContext -> {
            xbrlContext.setIdentifier(xbrlPackage.getOgrn());
            try {
                xbrlContextCrudService.update(xbrlContext);
            } catch (NotFoundException e) {
                log.error("XbrlContext {} not found.", xbrlContext.getXbrlContextId());
            }
        });
    }

    /**
     * Classifies the change of the context period and returns false with nothing touched when
     * neither day moved. Otherwise, if facts are to move, it hands the period data shift to the
     * edit service. It then drops all non-editable periods with their role links, stores the new
     * bounds and title, and regenerates the report periods.
     */
    @Override
    public boolean updatePeriods(XbrlPackage existing, XbrlPackage newPackage) {
        ContextPeriod existingContextPeriod = existing.getContextPeriod();
        ContextPeriod newContextPeriod = newPackage.getContextPeriod();
        ContextPeriodChangingType contextPeriodChangingType = contextPeriodChanging(existingContextPeriod, newContextPeriod);
        if (contextPeriodChangingType.equals(ContextPeriodChangingType.NO_CHANGES)) {
            return false;
        }
        if (newPackage.isMoveFacts()) {
            // A fresh set for this update, later filled with the contexts the edit service moved.
            movedContextIdSet = new HashSet<>();
            switch (contextPeriodChangingType) {
                case CHANGE_END_DATE:
                case MOVING_INSIDE_YEAR:
                    // The third argument is true only for MOVING_FROM_YEAR_START; the other moving
                    // kinds pass false.
                    movedContextIdSet = editXbrlService.movePeriodsData(existingContextPeriod, newContextPeriod, false);
                    break;
                case MOVING_FROM_YEAR_START:
                    movedContextIdSet = editXbrlService.movePeriodsData(existingContextPeriod, newContextPeriod, true);
                    break;
                case MOVING_TO_YEAR_START:
                    movedContextIdSet = editXbrlService.movePeriodsData(existingContextPeriod, newContextPeriod, false);

                    // After moving towards a year start, the data of non-editable periods flagged
                    // as default is deleted.
                    List<XbrlPeriod> nonEditablePeriods = xbrlPeriodService.findAll().stream()
                            .filter(p -> !p.getIsEditablePeriod())
                            .collect(Collectors.toList());

                    List<XbrlPeriod> defaultPeriods = nonEditablePeriods.stream()
                            .filter(XbrlPeriod::getIsDefaultPeriod)
                            .collect(Collectors.toList());
                    editXbrlService.deletePeriodsData(defaultPeriods);
                    break;
            }
        }

        // Editable periods survive the change; every non-editable one is removed here and rebuilt
        // by createReportPeriods from the new bounds. Null entries are skipped.
        List<XbrlPeriod> xbrlPackagePeriodList = existing.getXbrlPackagePeriodList();
        Iterator<XbrlPeriod> iterator = xbrlPackagePeriodList.iterator();
        while (iterator.hasNext()) {
            XbrlPeriod xbrlPeriod = iterator.next();
            if (xbrlPeriod == null || xbrlPeriod.getIsEditablePeriod()) {
                continue;
            }
            iterator.remove();
            List<XbrlRolePeriod> periodList = xbrlPeriod.getPeriodList();
            if (!CollectionUtils.isEmpty(periodList)) {
                for (XbrlRolePeriod xbrlRolePeriod : periodList) {
                    // Role-period links are deleted and flushed before the period list is cleared
                    // and the period deleted, so the child rows go first.
                    xbrlReportCrudService.deleteRolePeriod(xbrlRolePeriod);
                }
                entityManager.flush();

                xbrlPeriod.getPeriodList().clear();
            }

            xbrlPeriodService.delete(xbrlPeriod);
        }

        existingContextPeriod.setEndDate(newContextPeriod.getEndDate());
        existingContextPeriod.setStartDate(newContextPeriod.getStartDate());
        // The title is the formatted form of a temporary period built from the new bounds with an
        // empty third argument.
        existingContextPeriod.setTitle(PeriodDates.from(new XbrlPeriod(newContextPeriod.getStartDate(), newContextPeriod.getEndDate(), "")).formatDate());

        xbrlReportService.createReportPeriods(existing);
        return true;
    }

    /**
     * For each non-editable period spanning exactly the old context period, sets the new bounds
     * and marks it default when the new start is the first day of its year, then saves it. The
     * switch then adjusts periods per change kind: year-to-date periods ending on the old end get
     * the new end for CHANGE_END_DATE and MOVING_INSIDE_YEAR.
     */
    private void updatePeriod(ContextPeriodChangingType contextPeriodChangingType, List<XbrlPeriod> xbrlPackagePeriodList, ContextPeriod existingContextPeriod, ContextPeriod newContextPeriod) {
        if (newContextPeriod == null || contextPeriodChangingType == null) {
            return;
        }

        if (contextPeriodChangingType.equals(ContextPeriodChangingType.NO_CHANGES)) {
            return;
        }

        Date newStartDate = newContextPeriod.getStartDate();

        xbrlPackagePeriodList.forEach(period -> {
            if (period == null || period.getIsEditablePeriod()) {
                return;
            }

            if (period.getStart().equals(existingContextPeriod.getStartDate()) &&
                    period.getEnd().equals(existingContextPeriod.getEndDate()))
            {
                period.setStart(newStartDate);
                period.setEnd(newContextPeriod.getEndDate());
                if (DateUtils.isSameDay(newStartDate, DateUtils.truncate(newStartDate, Calendar.YEAR))) {
                    period.setIsDefaultPeriod(true);
                }
                xbrlPeriodService.save(period);
            }

            switch (contextPeriodChangingType)
            {
                case CHANGE_END_DATE:
                case MOVING_INSIDE_YEAR:
                    if (period.getStart().equals(existingContextPeriod.getStartDate()) &&
                            period.getEnd().equals(existingContextPeriod.getEndDate())) {
                        period.setStart(newStartDate);
                        period.setEnd(newContextPeriod.getEndDate());
                        xbrlPeriodService.save(period);
                        break;
                    }
                    if (DateUtils.isSameDay(period.getStart(), DateUtils.truncate(period.getStart(), Calendar.YEAR)) &&
                            period.getEnd().equals(existingContextPeriod.getEndDate())) {
                        period.setEnd(newContextPeriod.getEndDate());
                        xbrlPeriodService.save(period);
                        break;
                    }
                    break;
                case MOVING_FROM_YEAR_START:
                    if (period.getStart().equals(existingContextPeriod.getStartDate()) &&
                            period.getEnd().equals(existingContextPeriod.getEndDate())) {
                        period.setStart(newStartDate);
                        period.setEnd(newContextPeriod.getEndDate());
                        xbrlPeriodService.save(period);
                        break;
                    }
                    break;
            }

        });
    }

    /**
     * Classification order decides overlapping cases. The same start day means CHANGE_END_DATE. An
     * old start on the first day of its year means MOVING_FROM_YEAR_START, and this is checked
     * before the new start. So a move from one year's start to another year's start is
     * MOVING_FROM_YEAR_START, while a mid-year start moved to a year's first day is
     * MOVING_TO_YEAR_START.
     */
    private ContextPeriodChangingType contextPeriodChanging(ContextPeriod existingContextPeriod, ContextPeriod newContextPeriod) {
        if (existingContextPeriod == null || newContextPeriod == null) {
            log.warn("Checking context period updating. Existing context period is {}" +
                            "null, new context period is {}null",
                    existingContextPeriod == null ? "" : "not ",
                    newContextPeriod == null ? "" : "not ");
            // A missing period on either side is logged with which side was null and aborts the
            // update with an unchecked exception.
            throw new RuntimeException("Checking context period updating. Existing " +
                    "context period is null or/and new context period is null");
        }

        Date existingStartDate = existingContextPeriod.getStartDate();
        Date newStartDate = newContextPeriod.getStartDate();

        Date existingEndDate = existingContextPeriod.getEndDate();
        Date newEndDate = newContextPeriod.getEndDate();

        if (DateUtils.isSameDay(existingStartDate, newStartDate) &&
                DateUtils.isSameDay(existingEndDate, newEndDate)) {
            return ContextPeriodChangingType.NO_CHANGES;
        }

        if (DateUtils.isSameDay(existingStartDate, newStartDate)) {
            return ContextPeriodChangingType.CHANGE_END_DATE;
        }

        if (DateUtils.isSameDay(existingStartDate, DateUtils.truncate(existingStartDate, Calendar.YEAR))) {
            return ContextPeriodChangingType.MOVING_FROM_YEAR_START;
        }

        if (DateUtils.isSameDay(newStartDate, DateUtils.truncate(newStartDate, Calendar.YEAR))) {
            return ContextPeriodChangingType.MOVING_TO_YEAR_START;
        }

        return ContextPeriodChangingType.MOVING_INSIDE_YEAR;
    }

    /**
     * Renames the report file only when the stored file exists. A file already at the target path
     * is deleted first so the rename has a free name. The report's name and path fields are set
     * even if renameTo returns false, and only that result is logged.
     */
    private void regenerateXbrlFilename(XbrlPackage xbrlPackage) {
        String generatedFileName = xbrlPackage.generateXbrlName();
        String xbrlStorePath = configProperties.getXbrlStorePath();
        String xbrlInternalStorePath = FileUtils.relativePathToAbsolute(xbrlStorePath);
        // FilenameUtils.concat returns the second argument unchanged when it is absolute, so the
        // absolute path stored below still resolves on the next call; concat can return null,
        // which the isBlank check below covers.
        String oldXbrlFullPath = FilenameUtils.concat(xbrlInternalStorePath, xbrlPackage.getXbrlReport().getFilePath());
        String newXbrlFullPath = FilenameUtils.concat(xbrlInternalStorePath, generatedFileName);
        File oldFile = StringUtils.isBlank(oldXbrlFullPath) ? null : new File(oldXbrlFullPath);
        log.info("oldXbrlFullPath = " + oldXbrlFullPath);
        log.info("newXbrlFullPath = " + newXbrlFullPath);
        if ((oldFile != null) && oldFile.exists()) {
            log.info("найден oldXbrlFullPath");
            if (!newXbrlFullPath.equals(oldXbrlFullPath)) {
                log.info("newXbrlFullPath отличается oldXbrlFullPath");
                File newFile = new File(newXbrlFullPath);
                if (newFile.exists()) {
                    log.info("newXbrlFullPath уже существует - удаляем");
                    newFile.delete();
                }
                log.info("переименовввываем oldXbrlFullPath в newXbrlFullPath".replace("переименовввываем", "переименоввываем"));
                final boolean result = oldFile.renameTo(newFile);
                log.info("переименоввываем результат=" + result);
            }

            xbrlPackage.getXbrlReport().setFileName(generatedFileName);
            xbrlPackage.getXbrlReport().setFilePath(newXbrlFullPath);
        }
    }

    /**
     * Runs in a read-only transaction. All lazy associations are loaded and the units
     * configuration attached before detaching, so the compressed package service gets a complete
     * object graph. Changes made to it there are not flushed.
     */
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public void save(Long id) throws NotFoundException, MoveFileException, SavePackageException, AccessDeniedDirectoryException {
        XbrlPackage xbrlPackage = find(id);
        xbrlPackage.initAllLazy();
        xbrlPackage.setUnitsConfiguration(unitsConfigurationRepository.findAll());
        entityManager.detach(xbrlPackage);
        compressedXbrlPackageService.savePackageFiles(xbrlPackage);
    }

    /**
     * Requires an existing file path, otherwise NotFoundException. Cancellation is checked before
     * and after clearing the cache. The role context map is reset before loading, and each units
     * configuration is saved.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public XbrlPackage open(String localPath) throws NotFoundException, RemoveFileException, UploadException, TaxonomyNotFoundException, CancelledException, MoveFileException, ZipExtractFileException, XbrlExportException, IOException, XbrlImportException, IncompatibleSchemaRefException {
        if (StringUtils.isEmpty(localPath) || !Files.exists(Paths.get(localPath))) {
            log.error("Package file not found: " + localPath);
            throw new NotFoundException();
        }

        if (xbrlReportService.isLastActionCanceled()) {
            cancelPackageProcess();
        }

        if (ONLY_ONE_PACKAGE_CAN_BE_OPENED) {
            notificationEventService.sendStompMessage(
                    NotificationEventServiceImpl.StompDestination.OPEN,
                    new NotificationEvent("Очистка кэша")
            );
            deleteAll();
        }

        if (xbrlReportService.isLastActionCanceled()) {
            cancelPackageProcess();
        }

        xbrlRoleService.clearContextRoleMap();
        XbrlPackage xbrlPackage = compressedXbrlPackageService.load(localPath);

        for (UnitsConfiguration unitsConfiguration : xbrlPackage.getUnitsConfiguration()) {
            // Units configurations with no report role system id belong to the report as a whole
            // and are attached to the loaded report before saving.
            if (unitsConfiguration.getXbrlReportRoleSystemId() == null) {
                unitsConfiguration.setXbrlReport(xbrlPackage.getXbrlReport());
            }
            unitsConfigurationRepository.save(unitsConfiguration);
        }
        return xbrlPackage;
    }

    /**
     * Clears the whole cache regardless of the given id, since only one package is held at a time.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public void close(Long xbrlPackageId) throws NotFoundException, RemoveFileException {
        notificationEventService.sendStompMessage(
                NotificationEventServiceImpl.StompDestination.OPEN,
                new NotificationEvent("Очистка кэша")
        );
        deleteAll();
    }

    /**
     * Replaces the package's report with one uploaded from localPath. Links are cut on both sides
     * and the package saved before the old report is deleted with its file, so the package never
     * points at a deleted row.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public XbrlReport addXbrlReportToPackage(XbrlPackage xbrlPackage, String localPath) throws NotFoundException, IOException, UploadException, TaxonomyNotFoundException, CancelledException {
        Taxonomy taxonomy = taxonomyService.findByVersion(xbrlPackage.getTaxonomyVersion());

        XbrlReport existingReport = xbrlPackage.getXbrlReport();
        if (existingReport != null) {
            xbrlPackage.setXbrlReport(null);
            existingReport.setXbrlPackage(null);
            xbrlPackageCrudService.update(xbrlPackage);

            xbrlReportService.deleteWithFile(existingReport.getId());
        }

        XbrlReport xbrlReport = xbrlReportService.uploadLocal(xbrlPackage, localPath, taxonomy);

        return xbrlReport;
    }

    /**
     * Stores only the file name part of the path with the description; directories are dropped and
     * no duplicate check is made.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public void addFile(Long xbrlPackageId, String fullFilePath, String description) throws NotFoundException, PackageAlreadyContainsXbrlReportException {
        XbrlPackage xbrlPackage = xbrlPackageCrudService.find(xbrlPackageId);
        String fileName = FilenameUtils.getName(fullFilePath);
        XbrlPackageFile xbrlPackageFile = new XbrlPackageFile(fileName, description);
        xbrlPackage.getFiles().add(xbrlPackageFile);
        xbrlPackageCrudService.update(xbrlPackage);
    }

    /**
     * Deletes the report with its file, unlinks and saves the package, then deletes the package,
     * logging elapsed milliseconds; an IOException from the file removal becomes
     * RemoveFileException.
     */
    private void delete(Long xbrlPackageId) throws NotFoundException, RemoveFileException {
        Date start = new Date();
        log.info("Remove package id#" + xbrlPackageId + " started...");
        XbrlPackage xbrlPackage = find(xbrlPackageId);
        try {
            if (xbrlPackage.getXbrlReport() != null) {
                xbrlReportService.deleteWithFile(xbrlPackage.getXbrlReport().getId());
            }

            xbrlPackage.setXbrlReport(null);
            xbrlPackageCrudService.update(xbrlPackage);

            xbrlPackageCrudService.delete(xbrlPackageId);

            log.info("Remove package id#" + xbrlPackageId + " completed in " + (new Date().getTime() - start.getTime()) + " msec");
        } catch (IOException e) {
            log.error("Error remove xbrl report");
            log.error(ExceptionUtils.getStackTrace(e));
            throw new RemoveFileException();
        }
    }

    /**
     * The cache clear that create, open and close all rely on to keep a single package.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public void deleteAll() throws NotFoundException, RemoveFileException {
        cacheManagementService.clearCache();
    }

    /**
     * Writes the reporting package files for the given date inside a read-only transaction.
     */
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public void saveReportingPackage(Long xbrlPackageId, Date packageDate) throws NotFoundException, MoveFileException, SavePackageException, AccessDeniedDirectoryException {
        XbrlPackage xbrlPackage = find(xbrlPackageId);
        compressedXbrlPackageService.saveReportingPackageFiles(xbrlPackage, packageDate);
    }

    /**
     * Appends the period to the package and saves it. The returned list depends on roleId: with
     * null it is the package period list, otherwise that role's period list.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public List<XbrlPeriod> createPeriod(Long id, Long roleId, XbrlPeriod xbrlPeriod) throws NotFoundException {
        XbrlPackage xbrlPackage = find(id);
        xbrlPeriod.setXbrlPackage(xbrlPackage);
        xbrlPackage.getXbrlPackagePeriodList().add(xbrlPeriod);
        xbrlPackageCrudService.update(xbrlPackage);
        if (roleId == null) {
            return findPackagePeriodList(id);
        } else {
            return xbrlReportService.findReportRolePeriodList(roleId);
        }
    }

    /**
     * First call with confirm false. If any presentation/definition role holds data for the
     * period's dates, nothing is deleted and those roles plus their linked table roles are
     * returned, so the caller can ask the user. A second call with confirm true deletes the period
     * with its facts. With no affected roles the first call deletes at once.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public RoleDTO deletePeriod(Long id, Long periodId, Long roleId, boolean confirm) throws NotFoundException {

        RoleDTO roleDTO = new RoleDTO();

        XbrlPeriod xbrlPeriod = xbrlPeriodService.find(periodId);
        roleDTO.getPdRoles().addAll(xbrlRoleService.getFilledPdRolesByPeriod(xbrlPeriod.getStart(), xbrlPeriod.getEnd()));
        roleDTO.getPdRoles().forEach(pdRole -> roleDTO.getTblRoles().addAll(xbrlRoleService.getTlbRoleByPdRole(pdRole)));

        if (confirm || roleDTO.isRolesEmpty()) {
            xbrlPeriodService.deleteWithFacts(xbrlPeriod);
            entityManager.flush();
        }

        return roleDTO;
    }

    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public List<XbrlPeriod> findPackagePeriodList(Long packageId) throws NotFoundException {
        XbrlPackage xbrlPackage = find(packageId);
        List<XbrlPeriod> xbrlPackagePeriodList = xbrlPackage.getXbrlPackagePeriodList();
        // size() forces the lazy collection to load while the transaction is open, so the caller
        // can read it afterwards.
        xbrlPackagePeriodList.size();
        return xbrlPackagePeriodList;
    }

    @Override
    @Transactional("cacheTransactionManager")
    public List<XbrlPeriod> updatePeriod(Long id, Long periodId, XbrlPeriod xbrlPeriod) throws NotFoundException {
        // A null result means nothing was updated and no save is made; both paths return the
        // refreshed package period list.
        XbrlPeriod xbrlPeriodPersist = xbrlPeriodService.updateValues(periodId, xbrlPeriod);
        if (xbrlPeriodPersist == null) {
            return findPackagePeriodList(id);
        }
        xbrlPeriodService.save(xbrlPeriodPersist);
        return findPackagePeriodList(id);

    }

    /**
     * Fails with NotFoundException for a missing package or report. With no report roles it
     * returns the package period list. Otherwise, when state is true, every role's period links
     * are deleted and flushed. The roles-present path returns null for either state.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public List<XbrlPeriod> togglePeriodList(Long id, Boolean state) throws NotFoundException {
        XbrlPackage xbrlPackage = find(id);

        if (xbrlPackage == null) {
            log.error("Переклчючение состояния периодов для пакета. Пакет с id {} не найден", id);
            throw new NotFoundException();
        }

        XbrlReport xbrlReport = xbrlPackage.getXbrlReport();
        if (xbrlReport == null) {
            log.error("Переклчючение состояния периодов для пакета. Для пакет с id {} не найден отчет", id);
            throw new NotFoundException();
        }

        List<XbrlReportRole> xbrlReportRoles = xbrlReport.getXbrlReportRoles();
        if (CollectionUtils.isEmpty(xbrlReportRoles)) {
            List<XbrlPeriod> xbrlPackagePeriodList = xbrlPackage.getXbrlPackagePeriodList();
            xbrlPackagePeriodList.size();
            return xbrlPackagePeriodList;
        }

        if (state) {
            for (XbrlReportRole xbrlReportRole : xbrlReportRoles) {
                xbrlReportCrudService.deleteRolePeriodByRole(xbrlReportRole);
            }
            entityManager.flush();
        }

        return null;

    }

    /**
     * Copies OGRN, name, package path and year onto the managed package, then delegates parameter
     * merging and returns its changed-name set.
     */
    private Set<String> update(XbrlPackage oldPackage, XbrlPackage xbrlPackage) {
        oldPackage.setOgrn(xbrlPackage.getOgrn());
        oldPackage.setName(xbrlPackage.getName());
        oldPackage.setPathForPackage(xbrlPackage.getPathForPackage());
        oldPackage.setYear(xbrlPackage.getYear());

        return updateXbrlParameters(oldPackage, xbrlPackage.getXbrlParameters());
    }

    /**
     * Every existing parameter's qualified name must also appear in the incoming list, otherwise
     * get() throws NoSuchElementException. Values are compared by calendar day through
     * DateUtils.isSameDay, which rejects null dates with IllegalArgumentException. Only day
     * changes are written and reported.
     */
    private Set<String> updateXbrlParameters(XbrlPackage oldPackage, List<XbrlParameter> xbrlParameters) {
        HashSet<String> changedParameterSet = new HashSet<>();
        oldPackage.getXbrlParameters().stream().forEach(existingParam -> {
            XbrlParameter newParam = xbrlParameters.stream()
                    .filter(param -> param.getQName().equals(existingParam.getQName())).findFirst().get();
            Date newValue = newParam.getValue();
            Date oldValue = existingParam.getValue();
            if (DateUtils.isSameDay(newValue, oldValue)) {
                return;
            }

            existingParam.setValue(newValue);

            changedParameterSet.add(existingParam.getQName());

        });

        return changedParameterSet;
    }

    /**
     * Uses the default time zone calendar and keeps the day while zeroing hour, minute, second and
     * millisecond; null passes through as null.
     */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Clears the cancel flag so a new long-running action is not stopped by an earlier request.
     */
    @Override
    public void resetCancelPackageProcess() {
        xbrlReportService.setLastActionCanceled(false);
    }

    /**
     * Sets the flag checked by create and open, and stops the running Arelle process.
     */
    @Override
    public void cancelProcessing() {
        xbrlReportService.setLastActionCanceled(true);
        arelleService.killCurrentArelleProcess();
    }

    /**
     * Resets the flag before throwing, so the next action starts uncancelled, and notifies clients
     * on the CANCEL destination.
     */
    private void cancelPackageProcess() {
        log.info("Package processing cancelled by user");
        xbrlReportService.setLastActionCanceled(false);
        notificationEventService.sendStompMessage(
                NotificationEventServiceImpl.StompDestination.CANCEL,
                new NotificationEvent()
        );
        throw new ActionCancelledException();
    }

    /**
     * Builds the formula-to-date map from every report role's stored table structure JSON. A role
     * whose JSON fails to parse is skipped after printing the stack trace. No roles gives an
     * immutable empty map.
     */
    @Override
    public Map<String, Date> preparePeriodParameterListForMovingContext(XbrlReport xbrlReport) {


        Map<String, Date> periodParameterValueMap = new HashMap<>();

        List<XbrlReportRole> xbrlReportRoleList = xbrlReport.getXbrlReportRoles();
        if (xbrlReportRoleList.isEmpty()) {
            return Collections.emptyMap();
        }

        xbrlReportRoleList.forEach(xbrlReportRole -> {
            if (xbrlReportRole == null) {
                return;
            }

            String staticStructureJson = xbrlReportRole.getStaticStructureJson();

            TableLinkBaseStructure tableLinkBaseStructure;

            try {
                tableLinkBaseStructure = objectMapper.readValue(staticStructureJson, TableLinkBaseStructure.class);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            preparePeriodParameterValueMap(periodParameterValueMap, tableLinkBaseStructure);
        });
        return periodParameterValueMap;
    }

    /**
     * The first date seen for a formula wins. For example, formula F met with value A and then
     * value B keeps A, and logs a warning because B falls on a different day. Aspects without a
     * period formula are ignored.
     */
    @Override
    public void preparePeriodParameterValueMap(Map<String, Date> periodParameterValueMap, TableLinkBaseStructure tableLinkBaseStructure) {
        tableLinkBaseStructure.iterateAllAspects(aspectDataList -> {
            for (AspectData aspectData : aspectDataList) {
                if (aspectData == null) {
                    continue;
                }

                String periodParameterFormula = aspectData.getPeriodFormula();
                if (StringUtils.isBlank(periodParameterFormula)) {
                    continue;
                }

                Date existingDate = periodParameterValueMap.get(periodParameterFormula);

                String aspectValue = aspectData.getAspectValue();

                // The aspect value is parsed as period dates and only its instant date is stored,
                // so duration values contribute their instant form.
                PeriodDates periodDates = new PeriodDates(aspectValue);

                Date date = periodDates.getInstantDate();

                if (existingDate != null) {
                    if (!DateUtils.isSameDay(existingDate, date)) {
                        log.warn("Формирование данных о формулах  и значениях параметризованных периодов. В TLB " +
                                        "встречаются различные значения {} и {} для одной и той же формулы {}",
                                PeriodDates.formatDate(existingDate),
                                aspectValue,
                                periodParameterFormula);
                    }
                } else {
                    periodParameterValueMap.put(periodParameterFormula, date);
                }
            }
        });
    }

    /**
     * An empty parameter set skips the move. Each role's structure is parsed and processed in
     * turn, sharing one moved-id set and one waiting map across roles, so a fact moved for one
     * role is not moved again for another. Waiting moves are resolved at the end.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public void moveContextByValuePeriodParameter(Set<String> parameterSet, XbrlReport xbrlReport, Map<String, String> dimensionsDefault, Map<String, Date> periodParameterValueMap) {
        if (CollectionUtils.isEmpty(parameterSet)) {
            log.info("Перенос фактов при изменении параметров. Список измененных параметров пустой, перенос пропускается.");
            return;
        }

        List<XbrlReportRole> xbrlReportRoleList = xbrlReport.getXbrlReportRoles();
        if (xbrlReportRoleList.isEmpty()) {
            return;
        }

        Set<XbrlValueId> movedXbrlValueIdSet = new HashSet<>();
        Map<XbrlValueId, XbrlValueId> movingWaitingXbrlValueMap = new HashMap<>();
        xbrlReportRoleList.forEach(xbrlReportRole -> {
            if (xbrlReportRole == null) {
                return;
            }
            String staticStructureJson = xbrlReportRole.getStaticStructureJson();

            TableLinkBaseStructure tableLinkBaseStructure;

            try {
                tableLinkBaseStructure = objectMapper.readValue(staticStructureJson, TableLinkBaseStructure.class);
                moveContextForParameterByRole(parameterSet, xbrlReport, dimensionsDefault, tableLinkBaseStructure, periodParameterValueMap, movedXbrlValueIdSet, movingWaitingXbrlValueMap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });


        // values() is a view of the map, so remove(null) deletes one entry whose value is null
        // from the map itself before the emptiness check.
        Collection<XbrlValueId> waitingXbrlValue = movingWaitingXbrlValueMap.values();
        waitingXbrlValue.remove(null);
        if (!CollectionUtils.isEmpty(waitingXbrlValue)) {
            overwriteExistingXbrlValue(movingWaitingXbrlValueMap);
        }
    }

    /**
     * Each key is a target fact id that was already occupied, and each value is the fact that
     * wanted to move there. The waiting fact's value overwrites the target and the waiting fact is
     * deleted, so the moved value wins. Entries where either side is missing are skipped.
     */
    private void overwriteExistingXbrlValue(Map<XbrlValueId, XbrlValueId> movingWaitingXbrlValueMap) {
        if(CollectionUtils.isEmpty(movingWaitingXbrlValueMap)) return;

        for (Map.Entry<XbrlValueId, XbrlValueId> xbrlValueIdEntry: movingWaitingXbrlValueMap.entrySet()) {
            XbrlValueId newXbrlValueId = xbrlValueIdEntry.getKey();

            XbrlValueId xbrlValueId = xbrlValueIdEntry.getValue();

            if (newXbrlValueId == null ||  xbrlValueId == null) continue;

            XbrlValue newXbrlValue = xbrlValueCrudService.find(newXbrlValueId);
            XbrlValue xbrlWaitingValue = xbrlValueCrudService.find(xbrlValueId);

            if (newXbrlValue == null || xbrlWaitingValue == null) continue;

            newXbrlValue.setValue(xbrlWaitingValue.getValue());
            xbrlValueCrudService.update(newXbrlValue);

            editXbrlService.deleteXbrlValue(xbrlWaitingValue);
        }
    }


    /**
     * Goes cell by cell through the role's table structure. It builds a copy of the cell with
     * every changed parameterized period aspect set back to its old value. The copy finds the
     * stored facts, and the unchanged cell gives the period they move to. Each matching fact goes
     * to a context with the same dimensions and the new period. That context is reused when one
     * exists and created otherwise.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public void moveContextForParameterByRole(Set<String> parameterSet, XbrlReport xbrlReport, Map<String, String> dimensionsDefault, TableLinkBaseStructure tableLinkBaseStructure, Map<String, Date> periodParameterValueMap, Set<XbrlValueId> movedXbrlValueIdSet, Map<XbrlValueId, XbrlValueId> movingWaitingXbrlValueMap) {

        if (CollectionUtils.isEmpty(parameterSet)) {
            log.info("Перенос фактов при изменении параметров. Список измененных параметров пустой, перенос пропускается.");
            return;
        }

        // Facts per concept aspect, loaded once and reset to null after a successful move so the
        // next cell of the same concept reloads them.
        Map<AspectData, List<XbrlContectValueDTO>> conceptValueMap = new HashMap<>();

        // Counts visited cells for the timing log.
        AtomicInteger counter = new AtomicInteger(0);

        long startStructure = System.currentTimeMillis();
        // Remembers the first target period chosen for each source context; a later different
        // target for the same context only logs a warning and the move still proceeds.
        HashMap<String, PeriodDates> contextPeriodMovedMap = new HashMap<>();
        tableLinkBaseStructure.iterateAllAspects(aspectDataList -> {
            counter.getAndIncrement();
            List<AspectData> bufferedAspectData = new ArrayList<>();
            boolean found = false;

            for (AspectData aspectData : aspectDataList) {
                if (aspectData == null) {
                    continue;
                }

                // Only parameterized period aspects are compared; the aspect named "period type"
                // is excluded.
                if (aspectData.getType() == AspectType.PARAMS_PERIOD &&
                        !StringUtils.equals(aspectData.getAspect(), "period type")) {


                    String periodParameterFormula = aspectData.getPeriodFormula();
                    Set<String> includedParameters = parameterSet.stream()
                            .filter(parameter -> StringUtils.contains(periodParameterFormula, parameter))
                            .map(parameter -> parameter)
                            .collect(Collectors.toSet());
                    // An aspect whose formula mentions none of the changed parameters is kept
                    // unchanged. The exceptions are when the set contains ALL_PERIODS or
                    // par:refPeriodEnd; then every parameterized period is checked.
                    // update() makes ALL_PERIODS the only element whenever the package period
                    // changed.
                    if (CollectionUtils.isEmpty(includedParameters) &&
                            !parameterSet.contains(ALL_PERIODS) &&
                            !parameterSet.contains(PAR_REF_PERIOD_END)) {
                        bufferedAspectData.add(aspectData);
                        continue;
                    }

                    String oldPeriodValue = PeriodDates.formatDate(periodParameterValueMap.get(periodParameterFormula));
                    String newPeriodValue = aspectData.getAspectValue();

                    // An aspect whose value already equals the snapshot has not moved and is kept
                    // as is.
                    if (StringUtils.equals(oldPeriodValue, newPeriodValue)) {
                        bufferedAspectData.add(aspectData);
                        continue;
                    }
                    // A copy carries the old value, so the original aspect stays intact for the
                    // new cell built from aspectDataList.
                    AspectData restoredAspectData = new AspectData(aspectData);
                    restoredAspectData.setAspectValue(oldPeriodValue);

                    bufferedAspectData.add(restoredAspectData);
                    found = true;
                    continue;
                }
                bufferedAspectData.add(aspectData);
            }
            // Cells with no restored aspect are unaffected by the change and are skipped.
            if (!found) {
                return;
            }

            final AspectCellData currentAspectCellData = new AspectCellData(bufferedAspectData);

            final AspectCellData newAspectCellData = new AspectCellData(aspectDataList);

            final AspectData concept = currentAspectCellData.getConcept();
            if (concept == null) {
                return;
            }

            List<XbrlContectValueDTO> conceptDTOList = conceptValueMap.get(concept);
            if (conceptDTOList == null) {
                // Facts are queried by the concept's element label; the DTOs carry the dimension
                // hashes and dates that filterFacts matches on.
                conceptDTOList = xbrlValueRepository.findByXbrlValueIdElementLabel(concept.getAspectValue());
                conceptValueMap.put(concept, conceptDTOList);
            }

            if (CollectionUtils.isEmpty(conceptDTOList)
            ) {
                return;
            }

            filterFacts(conceptDTOList, currentAspectCellData, dimensionsDefault, xbrlValueId -> {
                XbrlValue xbrlValue = xbrlValueRepository.findOne(xbrlValueId);
                if (xbrlValue == null) {
                    return;
                }

                if (xbrlValue.getXbrlValueId() == null) {
                    return;
                }

                // The set holds target ids, so a fact that already sits on the id it was moved to
                // is not moved a second time.
                if (movedXbrlValueIdSet.contains(xbrlValue.getXbrlValueId())) {
                    log.info("Перенос факта при изменении параметра. Попытка повторного переноса факта после сделанного уже ранее переноса. Пропуск.");
                    return;
                }

                // Target period comes from the new cell, falling back to the default period, and
                // is turned into an instant for instant concepts, mirroring how filterFacts
                // derived the old period.
                PeriodDates periodDates = AspectUtils.getPeriodDatesForConcept(newAspectCellData.getAspectDataList(), concept);
                if (periodDates == null) {
                    periodDates = PeriodDates.from(xbrlPeriodService.getDefaultPeriod());
                }
                if (concept.getConceptPeriodType() == PeriodType.INSTANT) {
                    periodDates = periodDates.toInstant();
                }

                final XbrlContextId xbrlContextId = new XbrlContextId();
                xbrlContextId.setContextId(xbrlValue.getXbrlValueId().getXbrlContextId());
                xbrlContextId.setXbrlReportId(xbrlReport.getId());

                XbrlContext context;

                try {
                    context = xbrlContextCrudService.find(xbrlContextId);
                } catch (NotFoundException e) {
                    log.error("Перенос факта при изменении параметра. Для факта с guid {} не найден контекст {}", xbrlValue.getGuid(), xbrlValue.getXbrlValueId().getXbrlContextId());
                    log.error(ExceptionUtils.getStackTrace(e));
                    // A fact without its context aborts the whole move with an unchecked exception
                    // after logging.
                    throw new RuntimeException();
                }

                // Contexts already shifted by updatePeriods in this update are left where they
                // are.
                if (movedContextIdSet.contains(context.getXbrlContextId().getContextId())) {
                    return;
                }

                // Target contexts share the dimensions hash and the new period; more than one
                // match aborts, since the fact would have no single destination.
                List<XbrlContext> contextList = xbrlContextCrudService.findByPeriodDatesAndDimensionsHash(periodDates, context.getDimensionsHash());

                XbrlContext contextForMoving = null;
                if (!CollectionUtils.isEmpty(contextList)) {
                    if (contextList.size() > 1) {
                        log.error("Перенос факта при изменении параметра. Для факта с guid {} найден более чем один котекст", xbrlValue.getGuid());
                        throw new RuntimeException();
                    }

                    contextForMoving = contextList.iterator().next();
                }

                if (contextForMoving == null) {
                    // A new context is copied from the source and given only the new dates that
                    // match its period type, then saved.
                    contextForMoving = new XbrlContext(context);
                    if (contextForMoving.getPeriodType() == PeriodType.INSTANT) {
                        contextForMoving.setInstantDate(periodDates.getInstantDate());
                    } else if (contextForMoving.getPeriodType() == PeriodType.DURATION) {
                        contextForMoving.setStartDate(periodDates.getStartDate());
                        contextForMoving.setEndDate(periodDates.getEndDate());
                    }
                    contextForMoving = xbrlContextRepository.save(contextForMoving);
                }

                String movingContextId = contextForMoving.getXbrlContextId().getContextId();
                String currentContextId = xbrlContextId.getContextId();

                // When the found context is the fact's own context, there is nothing to move.
                if (StringUtils.equals(movingContextId, currentContextId)) {
                    return;
                }

                PeriodDates movedContextPeriodDates = contextPeriodMovedMap.get(context.getXbrlContextId().getContextId());
                if (movedContextPeriodDates != null) {
                    if (!StringUtils.equals(movedContextPeriodDates.formatDate(), periodDates.formatDate())) {
                        log.warn("Ошибка переноса контекста для фактов, связанных с параметрами, на дату {}. " +
                                        "Контекст {} уже был перенесен на дату {} в рамках этого же редактирования пакета",
                                periodDates.formatDate(),
                                context.getXbrlContextId().getContextId(),
                                movedContextPeriodDates.formatDate());
                    }
                } else {
                    contextPeriodMovedMap.put(context.getXbrlContextId().getContextId(), contextForMoving.getPeriodDates());
                }
                // A successful move changes stored facts, so the cached list for this concept is
                // reset to force a fresh query.
                if (moveXbrlValue(movedXbrlValueIdSet, movingWaitingXbrlValueMap, xbrlValue, movingContextId)){
                    conceptValueMap.put(concept, null);
                }
            });
        });

        long finishStructure = System.currentTimeMillis();

        // Average time per cell is the elapsed milliseconds divided by the cell count, guarded
        // against zero; 200 ms over 50 cells logs 4.
        log.info("Перенос фактов при изменении параметров. Обработка роли  " + tableLinkBaseStructure.getLabel() + ": " + (finishStructure - startStructure) + " мс, количество потенциальных фактов " + counter.get() + " среднее время на факт: " + (counter.get() == 0 ? 0 : ((finishStructure - startStructure) / counter.get())));
    }

    @Override
    public boolean isEmpty() {
        return xbrlValueCrudService.isEmpty();
    }

    /**
     * The fact keeps its element label and report and changes only its context. If a fact already
     * occupies the target id, the pair is recorded as waiting and false is returned. Otherwise the
     * fact is relinked and the target id recorded. A fact waiting to enter the freed source id
     * then follows recursively, and the source context is deleted once it holds no facts.
     */
    private boolean moveXbrlValue(Set<XbrlValueId> movedXbrlValueIdSet, Map<XbrlValueId, XbrlValueId> movingWaitingXbrlValueMap, XbrlValue xbrlValue, String movingContextId) {
        XbrlValueId xbrlValueId = xbrlValue.getXbrlValueId();
        XbrlValueId bckpXbrlValueId = new XbrlValueId(xbrlValueId.getElementLabel(), xbrlValueId.getXbrlReportId(), xbrlValueId.getXbrlContextId());
        XbrlValueId movingXbrlValueId = new XbrlValueId(xbrlValueId.getElementLabel(), xbrlValueId.getXbrlReportId(), movingContextId);

        if (xbrlValueCrudService.find(movingXbrlValueId) != null) {
            movingWaitingXbrlValueMap.put(movingXbrlValueId, xbrlValueId);
            return false;
        }

        // Pending changes are flushed before the relink, and the persistence context is cleared
        // after it, so later finds read the changed row. Entity instances held elsewhere in this
        // call become detached.
        entityManager.flush();
        xbrlValueCrudService.updateContextConnection(xbrlValue, movingContextId);
        entityManager.clear();

        movedXbrlValueIdSet.add(movingXbrlValueId);

        // Traced chain: a fact wants to go from C1 to C2, but C2 is occupied, so the entry
        // (label@C2 to label@C1) is waiting. When the fact at C2 later moves to C3, the lookup by
        // label@C2 finds label@C1, and that fact now moves into C2.
        XbrlValueId waitingXbrlValueId = movingWaitingXbrlValueMap.get(bckpXbrlValueId);
        String fromXbrlContextId = bckpXbrlValueId.getXbrlContextId();

        if (waitingXbrlValueId != null) {
            XbrlValue waitingXrlValue = xbrlValueCrudService.find(waitingXbrlValueId);
            if (waitingXrlValue != null) {
                moveXbrlValue(movedXbrlValueIdSet, movingWaitingXbrlValueMap, waitingXrlValue, fromXbrlContextId);
            }
            movingWaitingXbrlValueMap.remove(bckpXbrlValueId, waitingXbrlValueId);
        }

        // The source context is deleted once no fact refers to it; a failed delete is only logged.
        List<XbrlValue> xbrlValueList = xbrlValueCrudService.findByContextId(fromXbrlContextId);
        if (CollectionUtils.isEmpty(xbrlValueList)) {
            try {
                xbrlContextCrudService.delete(new XbrlContextId(fromXbrlContextId, xbrlValueId.getXbrlReportId()));
            } catch (NotFoundException e) {
                log.warn("Перенос факта при изменении параметра. Не удалось удалить контекст после отвязывания последнего фактаю");
            }
        }
        return true;
    }

        /**
         * Counts facts per context once. For each table role it computes the periods without data
         * and stores them as role-period links. When presentation/definition data is loaded, it
         * does the same for each presentation/definition role, using contexts grouped by role
         * system id. It stops early with no roles or no package.
         */
        @Override
        @Transactional("cacheTransactionManager")
        public void processPeriodEnabled (XbrlReport xbrlReport){

            // Period id to candidate contexts, shared across all table roles so each period's
            // contexts are queried once.
            HashMap<Long, List<XbrlContext>> xbrlPeriodContextListCacheMap = new HashMap<>();

            List<XbrlReportRole> xbrlReportRoleList = xbrlReport.getXbrlReportRoles();
            if (xbrlReportRoleList.isEmpty()) {
                return;
            }

            XbrlPackage xbrlPackage = xbrlReport.getXbrlPackage();
            if (xbrlPackage == null) {
                return;
            }
            long start = System.currentTimeMillis();

            List<XbrlValueContextCounter> xbrlValueContextCounterList = xbrlValueCrudService.findValueCountGroupByXbrlContextId();

            Map<String, Long> valueCounterMap = new HashMap<>();

            if (!CollectionUtils.isEmpty(xbrlValueContextCounterList)) {
                // toMap requires distinct context ids and throws IllegalStateException on a
                // repeat.
                valueCounterMap = xbrlValueContextCounterList.stream().collect(Collectors.toMap(XbrlValueContextCounter::getContextId, XbrlValueContextCounter::getCount));
            }

            List<XbrlPeriod> xbrlPackagePeriodList = xbrlPackage.getXbrlPackagePeriodList();

            for (XbrlReportRole xbrlReportRole : xbrlReportRoleList) {
                processRolePeriodEnabled(xbrlReportRole, xbrlPackagePeriodList, valueCounterMap, xbrlPeriodContextListCacheMap);
            }

            log.info("Calculation of active periods for the table mode: " + (System.currentTimeMillis() - start) + " msec");

            start = System.currentTimeMillis();

            PresentationDefinitionData presentationDefinitionData = presentationDefinitionService.getPresentationDefinitionData();
            if (presentationDefinitionData == null) {
                return;
            }

            List<XbrlContextPDRole> contextPDRoleList = xbrlContextCrudService.findContextPDRole();

            Map<String, List<XbrlContext>> contextPDRoleMap = new HashMap<>();

            if (!CollectionUtils.isEmpty(contextPDRoleList)) {
                for (XbrlContextPDRole xbrlContextPDRole : contextPDRoleList) {
                    // Contexts are grouped by role system id; a context that cannot be found is
                    // logged and left out.
                    contextPDRoleMap.putIfAbsent(xbrlContextPDRole.getRoleSystemId(), new ArrayList<>());
                    final XbrlContextId xbrlContextId = new XbrlContextId(xbrlContextPDRole.getContextId(), xbrlReport.getId());
                    try {
                        contextPDRoleMap.get(xbrlContextPDRole.getRoleSystemId()).add(xbrlContextCrudService.find(xbrlContextId));
                    } catch (NotFoundException e) {
                        log.error("Составление связей роль P/D - контекст. Контекст с contextId " + xbrlContextId + " не найден.");
                    }
                }
            }

            List<PresentationDefinitionRole> presentationDefinitionRoleList = presentationDefinitionData.getRoles();
            for (PresentationDefinitionRole presentationDefinitionRole : presentationDefinitionRoleList) {
                processPDRolePeriodEnabled(presentationDefinitionRole, xbrlPackagePeriodList, valueCounterMap, contextPDRoleMap);
            }

            log.info("Calculation of active periods for the presentation/definition mode: " + (System.currentTimeMillis() - start) + " msec");
        }

        /**
         * Works on a copy of the package periods. A period is dropped from the copy as soon as one
         * context matching the role's open dimensions holds facts. Matching contexts without facts
         * met before that are deleted from the store and from the cached list. Each remaining
         * non-default period gets a role-period link. For example, a period with a context holding
         * 3 facts gets no link, while a period with only empty contexts gets one.
         */
        @Transactional("cacheTransactionManager")
        public void processRolePeriodEnabled (XbrlReportRole
        xbrlReportRole, List < XbrlPeriod > xbrlPackagePeriodList, Map < String, Long > valueCounterMap, HashMap < Long, List < XbrlContext >> xbrlPeriodContextListCacheMap){
            if (xbrlReportRole == null || CollectionUtils.isEmpty(xbrlPackagePeriodList)) {
                return;
            }

            Set<String> contextDimensionOpenHashSet = xbrlRoleService.getContextSetByRole(xbrlReportRole.getSystemId());

            ArrayList<XbrlPeriod> xbrlPeriodList = new ArrayList<>(xbrlPackagePeriodList);
            Iterator<XbrlPeriod> iterator = xbrlPeriodList.iterator();
            while (iterator.hasNext()) {
                XbrlPeriod xbrlPeriod = iterator.next();
                if (xbrlPeriod == null) {
                    continue;
                }

                List<XbrlContext> contextList = xbrlPeriodContextListCacheMap.get(xbrlPeriod.getId());
                if (contextList == null) {
                    // Candidates are contexts for the duration itself, an instant on its end day,
                    // and an instant on the day before its start.
                    contextList = xbrlContextCrudService.findByPeriodDates(PeriodDates.from(xbrlPeriod));
                    contextList.addAll(xbrlContextCrudService.findByPeriodDates(PeriodDates.buildInstant(xbrlPeriod.getEnd())));
                    contextList.addAll(xbrlContextCrudService.findByPeriodDates(PeriodDates.buildInstant(DateUtils.addDays(xbrlPeriod.getStart(), -1))));

                    // An empty result is cached as an immutable empty list; the loop below never
                    // removes from it because it has no elements.
                    if (CollectionUtils.isEmpty(contextList)) {
                        contextList = Collections.emptyList();
                    }

                    xbrlPeriodContextListCacheMap.put(xbrlPeriod.getId(), contextList);
                }

                int initContextListSize = contextList.size();

                Iterator<XbrlContext> contextIterator = contextList.iterator();

                while (contextIterator.hasNext()) {
                    XbrlContext xbrlContext = contextIterator.next();
                    if (xbrlContext == null) {
                        continue;
                    }

                    if (!contextDimensionOpenHashSet.contains(xbrlContext.getDimensionsOpenHash())) {
                        continue;
                    }

                    Long count = valueCounterMap.get(xbrlContext.getXbrlContextId().getContextId());
                    if (count != null && count > 0) {
                        // Removes the period from the copy, so it gets no link, and stops scanning
                        // its contexts.
                        iterator.remove();
                        break;
                    }

                    if (xbrlContext.getXbrlContextId() == null) {
                        contextIterator.remove();
                        continue;
                    }

                    try {
                        xbrlContextCrudService.delete(xbrlContext.getXbrlContextId());
                    } catch (NotFoundException e) {
                        log.error("Вычисление активных периодов для роли. Попытка удалить несуществующий контекст. Контекст id {}", xbrlContext.getXbrlContextId().getContextId());
                    }

                    contextIterator.remove();
                }

                // The cached list was changed in place; the put stores the same list again after
                // removals.
                if (initContextListSize != contextList.size()) {
                    xbrlPeriodContextListCacheMap.put(xbrlPeriod.getId(), contextList);
                }

            }

            for (XbrlPeriod rolePeriod : xbrlPeriodList) {
                if (rolePeriod.getIsDefaultPeriod()) {
                    continue;
                }

                XbrlRolePeriod xbrlRolePeriod = new XbrlRolePeriod();
                xbrlRolePeriod.setXbrlPeriod(rolePeriod);
                xbrlRolePeriod.setXbrlReportRole(xbrlReportRole);
                xbrlReportRole.getPeriodList().add(xbrlRolePeriod);

                try {
                    xbrlReportCrudService.updateRolePeriod(xbrlRolePeriod);
                } catch (NotFoundException e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                }
            }
        }

        /**
         * Same rule as for table roles, but the candidate contexts come from the role's own
         * context list. Each context is matched against the period's duration, its end-day instant
         * or the instant on the day before its start. A NullPointerException during a check is
         * logged and the scan continues. Links are saved keyed by role system id and period id.
         */
        @Transactional("cacheTransactionManager")
        public void processPDRolePeriodEnabled (PresentationDefinitionRole
        presentationDefinitionRole, List < XbrlPeriod > xbrlPackagePeriodList, Map < String, Long > valueCounterMap, Map < String,
        List < XbrlContext >> contextPDRoleMap){
            if (presentationDefinitionRole == null) {
                return;
            }

            String systemId = presentationDefinitionRole.getSystemId();

            ArrayList<XbrlPeriod> xbrlPeriodList = new ArrayList<>(xbrlPackagePeriodList);

            List<XbrlContext> contextList = contextPDRoleMap.get(systemId);

            // A role with no linked contexts gets no period links at all.
            if (CollectionUtils.isEmpty(contextList)) {
                return;
            }

            Iterator<XbrlPeriod> periodIterator = xbrlPeriodList.iterator();

            while (periodIterator.hasNext()) {
                XbrlPeriod xbrlPeriod = periodIterator.next();

                Iterator<XbrlContext> contextIterator = contextList.iterator();
                while (contextIterator.hasNext()) {
                    XbrlContext xbrlContext = contextIterator.next();
                    if (xbrlContext == null) {
                        continue;
                    }
                    try {
                        final PeriodDates contextPeriodDates = xbrlContext.getPeriodDates();
                        if (!PeriodDates.from(xbrlPeriod).equals(contextPeriodDates)
                                && !PeriodDates.buildInstant(xbrlPeriod.getEnd()).equals(contextPeriodDates)
                                && !PeriodDates.buildInstant(DateUtils.addDays(xbrlPeriod.getStart(), -1)).equals(contextPeriodDates)) {
                            continue;
                        }


                        Long count = valueCounterMap.get(xbrlContext.getXbrlContextId().getContextId());
                        if (count != null && count > 0) {
                            periodIterator.remove();
                            break;
                        }

                        if (xbrlContext.getXbrlContextId() == null) {
                            contextIterator.remove();
                            continue;
                        }

                        try {
                            xbrlContextCrudService.delete(xbrlContext.getXbrlContextId());
                        } catch (NotFoundException e) {
                            log.error("Вычисление активных периодов для роли pres/def. Попытка удалить несуществующий контекст. Контекст id {}", xbrlContext.getXbrlContextId().getContextId());
                        }
                    } catch (NullPointerException e) {
                        log.error("error");
                    }
                }
            }

            for (XbrlPeriod rolePeriod : xbrlPeriodList) {
                if (rolePeriod.getIsDefaultPeriod()) {
                    continue;
                }

                final XbrlPdRolePeriod xbrlPdRolePeriod = new XbrlPdRolePeriod();
                XbrlPdRolePeriod.XbrlPdRolePeriodId xbrlPdRolePeriodId = new XbrlPdRolePeriod.XbrlPdRolePeriodId(systemId, rolePeriod.getId());
                xbrlPdRolePeriod.setXbrlPdRolePeriodId(xbrlPdRolePeriodId);
                xbrlPdRolePeriodRepository.save(xbrlPdRolePeriod);
            }
        }

        /**
         * Each duration period with both bounds gains two instant periods, on its end day and on
         * the day before its start. They are collected separately and appended after the loop,
         * since adding during iteration would throw ConcurrentModificationException.
         */
        private void addInstantPeriods (ArrayList < XbrlPeriod > xbrlPeriodList) {
            if (CollectionUtils.isEmpty(xbrlPeriodList)) {
                return;
            }

            ArrayList<XbrlPeriod> xbrlInstantPeriodList = new ArrayList<>();
            for (XbrlPeriod xbrlPeriod : xbrlPeriodList) {
                if (xbrlPeriod == null || xbrlPeriod.getType() != PeriodType.DURATION || xbrlPeriod.getStart() == null || xbrlPeriod.getEnd() == null) {
                    continue;
                }

                xbrlInstantPeriodList.add(new XbrlPeriod(xbrlPeriod.getXbrlPackage(), PeriodDates.buildInstant(xbrlPeriod.getEnd())));
                xbrlInstantPeriodList.add(new XbrlPeriod(xbrlPeriod.getXbrlPackage(), PeriodDates.buildInstant(DateUtils.addDays(xbrlPeriod.getStart(), -1))));
            }

            xbrlPeriodList.addAll(xbrlInstantPeriodList);
        }

        /**
         * Derives the cell's dimension hash with default dimensions removed, plus the
         * open-dimension hash over explicit aspect nodes. It then derives the cell's period, with
         * the default period and instant conversion as fallbacks. Every fact matching either hash
         * whose dates fit the period is passed to the consumer.
         */
        private void filterFacts (List < XbrlContectValueDTO > byElementName, AspectCellData aspectCellData, Map < String, String > dimensionsDefault, Consumer < XbrlValueId > consumer){
            final AspectData concept = aspectCellData.getConcept();
            List<AspectData> dimensionList = aspectCellData.getDimensions();

            dimensionList = XbrlContextDimension.removeDefaultDimensions(dimensionList, dimensionsDefault);
            List<XbrlContextDimension> xbrlContextDimensionList = XbrlContextDimension.buildFromAspectDataList(dimensionList);
            String contextDimensionHash = XbrlContextDimension.dimensionToHash(xbrlContextDimensionList);

            String contextDimensionOpenToHash = XbrlContextDimension.dimensionsOpenToHash(xbrlContextDimensionList, conceptInMemoryService.getExplicitAspectNodeSet());

            PeriodDates periodDates = AspectUtils.getPeriodDatesForConcept(aspectCellData.getAspectDataList(), concept);
            if (periodDates == null) {
                periodDates = PeriodDates.from(xbrlPeriodService.getDefaultPeriod());
            }

            if (concept.getConceptPeriodType() == PeriodType.INSTANT) {
                periodDates = periodDates.toInstant();
            }


            for (XbrlContectValueDTO xbrlContectValueDTO : byElementName) {
                // A fact qualifies on dimensions when either its full hash or its open hash equals
                // the cell's.
                if (!(contextDimensionHash.equals(xbrlContectValueDTO.getDimensionsHash()) || contextDimensionOpenToHash.equals(xbrlContectValueDTO.getDimensionsOpenHash()))) {
                    continue;
                }

                XbrlValueId xbrlValueId = new XbrlValueId(
                        xbrlContectValueDTO.getElementLabel(),
                        xbrlContectValueDTO.getXbrlReportId(),
                        xbrlContectValueDTO.getXbrlContextId());

                xbrlContectValueDTO.getValue();

                // Instant periods match on the same day; duration periods match when both start
                // and end fall on the same days.
                if (periodDates.getPeriodType() == PeriodType.INSTANT && xbrlContectValueDTO.getInstantDate() != null && DateUtils.isSameDay(periodDates.getInstantDate(), xbrlContectValueDTO.getInstantDate())) {
                    consumer.accept(xbrlValueId);
                }

                if (periodDates.getPeriodType() == PeriodType.DURATION && xbrlContectValueDTO.getStartDate() != null && xbrlContectValueDTO.getEndDate() != null && DateUtils.isSameDay(periodDates.getStartDate(), xbrlContectValueDTO.getStartDate()) && DateUtils.isSameDay(periodDates.getEndDate(), xbrlContectValueDTO.getEndDate())) {
                    consumer.accept(xbrlValueId);
                }

                // A duration cell with an instant concept also matches a fact whose instant falls
                // on the duration's end day.
                if (periodDates.getPeriodType() == PeriodType.DURATION && concept.getConceptPeriodType().equals(PeriodType.INSTANT) && DateUtils.isSameDay(xbrlContectValueDTO.getInstantDate(), periodDates.getEndDate())) {
                    consumer.accept(xbrlValueId);
                }

            }
        }


        /**
         * Result of contextPeriodChanging, used by updatePeriods to choose how the period data is
         * shifted.
         */
        private enum ContextPeriodChangingType {
            NO_CHANGES,
            CHANGE_END_DATE,
            MOVING_INSIDE_YEAR,
            MOVING_TO_YEAR_START,
            MOVING_FROM_YEAR_START
        }

    }
