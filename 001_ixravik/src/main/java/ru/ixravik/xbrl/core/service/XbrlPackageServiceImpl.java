/*
 * Spring service that keeps one XBRL reporting package in the cache persistence unit and runs its
 * lifecycle: create, open from storage or upload, edit, save, close, and period management.
 * Create, open and close first empty the cache via deleteAll; create and open send STOMP progress
 * messages and bracket the work with loggerApiService begin/end entries. An edit flows through
 * update: fields are copied onto the stored package, updatePeriods may move facts, the report file
 * is reprocessed, moveContextByValuePeriodParameter relocates facts whose parameter dates changed,
 * and processPeriodEnabled rebuilds role-period links. The movedContextIdSet field and the cancel
 * flag in xbrlReportService carry state between these calls.
 */
package ru.ixravik.xbrl.core.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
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
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.pped.config.ApplicationProperties;
import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.delta.pped.service.ReportReestrService;
import ru.ixravik.delta.pped.service.logger.ActionStates;
import ru.ixravik.delta.pped.service.logger.LoggerAPIService;
import ru.ixravik.delta.pped.service.logger.PPEDActions;
import ru.ixravik.xbrl.core.arelle.ArelleCliService;
import ru.ixravik.xbrl.core.exception.AccessDeniedDirectoryException;
import ru.ixravik.xbrl.core.exception.ActionCancelledException;
import ru.ixravik.xbrl.core.exception.CancelledException;
import ru.ixravik.xbrl.core.exception.CommandExecutionException;
import ru.ixravik.xbrl.core.exception.CsvDataNotValidException;
import ru.ixravik.xbrl.core.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.core.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.core.exception.MoveFileException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.RemoveFileException;
import ru.ixravik.xbrl.core.exception.SavePackageException;
import ru.ixravik.xbrl.core.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.exception.XbrlDataNotValidException;
import ru.ixravik.xbrl.core.exception.XbrlExportException;
import ru.ixravik.xbrl.core.exception.XbrlImportException;
import ru.ixravik.xbrl.core.exception.ZipExtractFileException;
import ru.ixravik.xbrl.core.model.UnitsConfiguration;
import ru.ixravik.xbrl.core.model.XbrlContextPDRole;
import ru.ixravik.xbrl.core.model.XbrlParameter;
import ru.ixravik.xbrl.core.model.XbrlPdRolePeriod;
import ru.ixravik.xbrl.core.model.XbrlPeriod;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.XbrlRolePeriod;
import ru.ixravik.xbrl.core.model.XbrlValueContextCounter;
import ru.ixravik.xbrl.core.model.event.NotificationEvent;
import ru.ixravik.xbrl.core.model.pkg.ContextPeriod;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.model.web.rest.RoleDTO;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextId;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValueId;
import ru.ixravik.xbrl.core.model_main.ReportEvent;
import ru.ixravik.xbrl.core.model_main.Taxonomy;
import ru.ixravik.xbrl.core.model_main.TaxonomyEntryPoint;
import ru.ixravik.xbrl.core.repository.UnitsConfigurationRepository;
import ru.ixravik.xbrl.core.repository.XbrlContextRepository;
import ru.ixravik.xbrl.core.repository.XbrlPackageRepository;
import ru.ixravik.xbrl.core.repository.XbrlPdRolePeriodRepository;
import ru.ixravik.xbrl.core.repository.XbrlValueRepository;
import ru.ixravik.xbrl.core.service.event.NotificationEventService;
import ru.ixravik.xbrl.core.service.event.NotificationEventServiceImpl;
import ru.ixravik.xbrl.core.service.import_export.EditXbrlService;
import ru.ixravik.xbrl.core.service.import_export.ExportXbrlService;
import ru.ixravik.xbrl.core.service.import_export.ImportXbrlService;
import ru.ixravik.xbrl.core.service.import_export.PeriodDates;
import ru.ixravik.xbrl.core.service.internal.XbrlPackageCrudService;
import ru.ixravik.xbrl.core.service.internal.XbrlReportCrudService;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlContextCrudService;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlValueCrudService;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionData;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionRole;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.core.utils.AspectUtils;
import ru.ixravik.xbrl.core.utils.FileUtils;
import ru.ixravik.xbrl.core.utils.TemplateUtils;
import ru.ixravik.xbrl.core.utils.ZipUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;

/**
 * Реализация сервиса управления пакетом и кэшем
 */
@Service
public class XbrlPackageServiceImpl implements XbrlPackageService {

    private static final Logger log = LoggerFactory.getLogger(XbrlPackageServiceImpl.class);

    public final static boolean ONLY_ONE_PACKAGE_CAN_BE_OPENED = true;

    /**
     * QName of the reporting-period-end parameter. Besides keying ParameterTagSelector,
     * moveContextForParameterByRole treats its presence in the changed-parameter set like
     * ALL_PERIODS: every parameterised period aspect is then compared with its old value, even
     * when its formula does not contain a changed parameter name.
     */
    public static final String PAR_REF_PERIOD_END = "par:refPeriodEnd";

    /**
     * Marker that update puts in the changed-parameter set when the package's context period
     * changed by at least a day. It is not a parameter QName; its only effect is in
     * moveContextForParameterByRole, where it lets every parameterised period aspect past the
     * formula filter so all of them are compared with their stored old dates.
     */
    private static final String ALL_PERIODS = "all-periods";

    @Autowired
    private UpdateService updateService;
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
    private XbrlValueCrudService xbrlValueCrudService;

    @Autowired
    private CacheManagementService cacheManagementService;

    /**
     * Injected through the setter below rather than into the field; supplies the storage folders
     * (XBRL and temp) and the package file extension from which the file paths in this service are
     * built.
     */
    private PpedProperties ppedProperties;

    @Autowired
    public void setPpedProperties(PpedProperties ppedProperties) {
        this.ppedProperties = ppedProperties;
    }

    @Autowired
    private XbrlPeriodService xbrlPeriodService;

    @Autowired
    private XbrlReportCrudService xbrlReportCrudService;

    /**
     * Entity manager of the cachePU unit, the store that the cacheTransactionManager transactions
     * here work on. It is used directly where ordering matters: flush before deleting or
     * re-linking rows, detach so later changes to a loaded object are not written back, and clear
     * after a fact's context is rewritten.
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

    @Autowired
    private ReportReestrService reportReestrService;

    @Autowired
    private NamespacesService namespacesService;

    @Autowired
    private XbrlPackageRepository xbrlPackageRepository;

    @Autowired
    private ImportXbrlService importXbrlService;

    @Autowired
    private AttachmentService attachmentService;

    @Autowired
    private LoggerAPIService loggerApiService;

    @Autowired
    private ApplicationProperties applicationProperties;


    /**
     * Context ids already moved by editXbrlService during updatePeriods.
     * moveContextForParameterByRole skips facts whose context is in this set so they are not moved
     * a second time for parameter changes, and update clears it once moving is done. It is a field
     * on the service bean, not a local, so its contents are only meaningful between updatePeriods
     * and that clear.
     */
    Set<String> movedContextIdSet = new HashSet<>();

    /**
     * Поиск всех пакетов (согласно текущей конфигурации возвращается не более 1 объекта)
     *
     * @return пакеты
     */
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    @Override
    public List<XbrlPackage> list() {
        // Runs inside the read-only transaction so initAllLazy can load each package's lazy
        // associations before the entities leave the transaction; per the Javadoc the list holds
        // at most one package.
        List<XbrlPackage> xbrlPackages = xbrlPackageCrudService.list();
        xbrlPackages.forEach(XbrlPackage::initAllLazy);
        return xbrlPackages;
    }

    /**
     * Найти пакет вместе c дочерним отчетом и всеми его данными
     *
     * @param id пакета
     * @return пакет
     * @throws NotFoundException пакет не существует
     */
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    @Override
    public XbrlPackage find(Long id) throws NotFoundException {
        // xbrlPackageCrudService.find reports a missing id with NotFoundException; initAllLazy
        // then loads the associations, so callers such as save, createPeriod and
        // findPackagePeriodList get a fully loaded package.
        XbrlPackage xbrlPackage = xbrlPackageCrudService.find(id);
        xbrlPackage.initAllLazy();
        return xbrlPackage;
    }

    /**
     * Поиск пакета по uid
     *
     * @param uid идентификатор пакета
     * @return пакет
     * @throws NotFoundException пакет не найден
     */
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    @Override
    public XbrlPackage findByUid(String uid) throws NotFoundException {
        // Unlike find and list, the result is returned without calling initAllLazy.
        return xbrlPackageCrudService.findByUid(uid);
    }

    /**
     * Поиск последнего загруженного пакета
     *
     * @return последний загруженный пакет или null
     */
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    @Override
    public XbrlPackage findLastPackage() {

        log.info("findLastPackage");
        long d = System.currentTimeMillis();

        // The most recent package, or null when the cache holds none, in which case nothing else
        // is loaded.
        XbrlPackage lastXbrlPackage = xbrlPackageCrudService.findLastXbrlPackage();
        log.info("findLastPackage found " + (lastXbrlPackage == null ? "null" : lastXbrlPackage));

        if (lastXbrlPackage == null) return null;

        XbrlReport xbrlReport = lastXbrlPackage.getXbrlReport();

        // после удаления отчета пакет остается без него, загружать из отчета нечего
        if (xbrlReport != null) {
            // Refills the in-memory services (default dimensions, enumerations, roles) from the
            // report so later edits and period calculations see this report's data;
            // presentation/definition data is loaded only when none is held yet, so repeated calls
            // do not reparse the dimension XML.
            dimensionsDefaultService.loadFromReport(xbrlReport);
            enumerationsService.loadFromReport(xbrlReport);

            if (presentationDefinitionService.getPresentationDefinitionData() == null) {
                presentationDefinitionService.loadDimensionXml(xbrlReport);
            }

            xbrlRoleService.loadFromReport(xbrlReport);
        }

        // Attaches every stored units configuration row to the package; the list is not filtered
        // by report.
        lastXbrlPackage.setUnitsConfiguration(unitsConfigurationRepository.findAll());

        // Fills the taxonomy entry point info; a missing taxonomy version is only logged, so the
        // package is still returned, just without that info.
        try {
            fetchAdditionalFromTaxonomy(lastXbrlPackage);
        } catch (TaxonomyNotFoundException e) {
            // отсутствие таксономии только логируется
            log.error("findLastPackage failed: ", e);
        }

        long d1 = System.currentTimeMillis();
        log.info("findLastPackage " + (d1 - d));

        return lastXbrlPackage;
    }

    /**
     * Создание пакета
     *
     * @param xbrlPackage xbrlPackage
     * @return пакет
     */
    @Transactional(value = "cacheTransactionManager")
    @Override
    public XbrlPackage create(XbrlPackage xbrlPackage, boolean allowOverwrite)
            throws TaxonomyNotFoundException, NotFoundException, UploadException, XbrlExportException, FileAlreadyExistsException {

        // Declared before the try because the catch block reads it. Only the four caught exception
        // types produce an error end-of-action entry; a FileAlreadyExistsException from the
        // existence check is thrown before logActionBegin and leaves no action record.
        long operId = 0;
        try {

            /* Проверка наличия существующего файла отчета с таким же именем **/
            notificationEventService.sendStompMessage(
                    NotificationEventServiceImpl.StompDestination.CREATE,
                    new NotificationEvent("Проверка существования файла"));
            // With allowOverwrite false, a file named after the package in XBRL storage aborts
            // creation with FileAlreadyExistsException before any cache data is cleared.
            if (!allowOverwrite) {
                checkPackageFileExists(xbrlPackage);
            }

            operId = loggerApiService.logActionBegin(
                    PPEDActions.PPED_REPORT_CREATE,
                    PPEDActions.getExtName(),
                    applicationProperties.getVersion());

            /* Clean cache context */
            notificationEventService.sendStompMessage(
                    NotificationEventServiceImpl.StompDestination.CREATE,
                    new NotificationEvent("Очистка внутреннего кэша"));
            // The cache is emptied through cacheManagementService before the new package is
            // persisted in the same transaction.
            deleteAll();

            notificationEventService.sendStompMessage(
                    NotificationEventServiceImpl.StompDestination.CREATE,
                    new NotificationEvent("Запрос данных таксономии"));

            // Read before the package is persisted because buildEmptyXbrlXml takes it when a new
            // empty report file has to be built.
            String pathToXsd = xbrlPackage.getPathToXsd();

            // Throws TaxonomyNotFoundException when the package's taxonomy version is unknown,
            // which the catch logs as a failed creation; otherwise it fills the entry point info
            // and returns the taxonomy that createXbrlFile needs.
            Taxonomy taxonomy = fetchAdditionalFromTaxonomy(xbrlPackage);

            notificationEventService.sendStompMessage(
                    NotificationEventServiceImpl.StompDestination.CREATE,
                    new NotificationEvent("Создание пакета"));

            XbrlReport xbrlReport = xbrlPackage.getXbrlReport();

            // Both context period bounds are cut to midnight, e.g. a time of 14:30:12.345 becomes
            // 00:00:00.000 of the same day. createPackagePeriods copies these bounds into the
            // package periods, and period matching elsewhere in this class uses Date.equals, which
            // only matches identical time parts.
            xbrlPackage.getContextPeriod().setStartDate(truncateDate(xbrlPackage.getContextPeriod().getStartDate()));
            xbrlPackage.getContextPeriod().setEndDate(truncateDate(xbrlPackage.getContextPeriod().getEndDate()));

            XbrlPackage createdPackage = xbrlPackageCrudService.create(xbrlPackage);

            // A package that arrives without a report gets a new empty XBRL file under a generated
            // name in XBRL storage, a report record built from it and the default working periods;
            // a package that already carries a report skips all of this.
            if (xbrlReport == null) {
                String generatedFileName = xbrlPackage.generateXbrlName();
                String xbrlInternalStorePath = FileUtils.relativePathToAbsolute(ppedProperties.getStorage().getXbrlStorage());
                String xbrlFullPath = FilenameUtils.concat(xbrlInternalStorePath, generatedFileName);

                String generatedXbrlFullPath = xbrlBuilderService.buildEmptyXbrlXml(xbrlFullPath, pathToXsd);

                notificationEventService.sendStompMessage(
                        NotificationEventServiceImpl.StompDestination.CREATE,
                        new NotificationEvent("Создание и формирование структуры документа"));

                XbrlReport savedXbrlReport = xbrlReportService.createXbrlFile(createdPackage, generatedXbrlFullPath, taxonomy);

                //для нового отчета необходимо создать периоды
                createPackagePeriods(createdPackage);
                createdPackage.setXbrlReport(savedXbrlReport);
            }

            // Checkpoint for cancelProcessing: if the user cancelled while the file was being
            // built, cancelPackageProcess resets the flag and throws the unchecked
            // ActionCancelledException, which under Spring's default rule for unchecked exceptions
            // rolls back this transaction.
            if (xbrlReportService.isLastActionCanceled()) {
                cancelPackageProcess();
            }

            xbrlPackageCrudService.update(createdPackage);

            // The returned package is re-read from the store by id rather than returning
            // createdPackage as it stands.
            XbrlPackage updatedPackage = xbrlPackageCrudService.find(xbrlPackage.getId());
            log.info("Created package, pathToXsd " + updatedPackage.getPathToXsd());

            loggerApiService.logActionEnd(
                    operId, "Отчет успешно создан.",
                    ActionStates.EXECUTED.Id());

            return updatedPackage;
        } catch (NotFoundException | UploadException | XbrlExportException | TaxonomyNotFoundException ex) {
            // Logs the failure with the exception message as the end of the action started above,
            // then rethrows it unchanged.
            loggerApiService.logActionEnd(operId, "Отчет не создан. " + ex.getLocalizedMessage(), ActionStates.ACTION_ERROR.Id());
            throw ex;
        }
    }

    /**
     * Builds the path XBRL storage / package name plus configured package extension, made
     * absolute, and throws if such a file exists; open(MultipartFile) derives its target file name
     * by the same rule.
     */
    private void checkPackageFileExists(XbrlPackage xbrlPackage) throws FileAlreadyExistsException {
        String filePathInternal = FileUtils.relativePathToAbsolute(
                Paths.get(ppedProperties.getStorage().getXbrlStorage(), xbrlPackage.getName()).toString() +
                        ppedProperties.getPackageExtension()
        );

        if (Files.exists(Paths.get(filePathInternal))) {
            throw new FileAlreadyExistsException();
        }
    }

    /**
     * Обновление пакета (полей/ датной и отчетного параметров)
     *
     * @param xbrlPackage xbrlPackage
     * @return пакет
     */
    @Transactional(value = "cacheTransactionManager")
    @Override
    public XbrlPackage update(XbrlPackage xbrlPackage, ContextPeriod oldContextPeriod) throws NotFoundException, CancelledException, UploadException, TaxonomyNotFoundException {

        // The incoming package only carries new values; the stored package found by latest upload
        // time is the one that gets modified and saved, so the argument's id plays no part in the
        // lookup.
        XbrlPackage existing = currentPackage();

        // Compares the stored and incoming identifiers before any other field is copied onto the
        // stored package.
        updateIdentifierInContexts(xbrlPackage, existing);

        // Returns the QNames of parameters whose value changed; the set may be extended with
        // ALL_PERIODS below and is later passed to fact moving.
        Set<String> updatedParameterSet = updateFieldsAndParams(existing, xbrlPackage);
        // Uses the caller-supplied oldContextPeriod as the before state. With moveFacts set, this
        // call already moves period data and fills movedContextIdSet.
        boolean contextPeriodChanged = updatePeriods(oldContextPeriod, xbrlPackage);
        if (contextPeriodChanged) {
            updatedParameterSet.add(ALL_PERIODS);
        }

        Map<String, Date> parameterPeriodValueMap = new HashMap<>();
        // Old parameter dates are read from the roles' stored structure JSON before
        // processXbrlFile runs; moveContextForParameterByRole later treats this map as the old
        // values and the reloaded role JSON as the new ones, so the map must be taken from the
        // report as it was before the update.
        if (xbrlPackage.isMoveFacts()
                && (contextPeriodChanged || !CollectionUtils.isEmpty(updatedParameterSet))) {
            parameterPeriodValueMap = preparePeriodParameterListForMovingContext(existing.getXbrlReport());
        }

        XbrlPackage updated = xbrlPackageCrudService.update(existing);

        //prepare file name
        regenerateXbrlFilename(updated);

        // Reprocesses the report file for the updated package; the role structures that act as new
        // values for fact moving come from the reload that follows.
        xbrlReportService.processXbrlFile(updated);

        //повторная загрузка пакета
        XbrlPackage reloaded = xbrlPackageCrudService.find(updated.getId());
        updated.initAllLazy();
        // Pending changes are flushed first, then the reloaded package is detached, so the
        // parameter list swap below changes only the returned object and is not tracked by the
        // entity manager.
        entityManager.flush();
        entityManager.detach(reloaded);

        //Загрузка ролей
        xbrlRoleService.loadFromReport(reloaded.getXbrlReport());

        //обновление параметров отчета
        List<XbrlParameter> xbrlParameters = xbrlParameterService.findAll();
        // The package's parameter list is replaced wholesale with what xbrlParameterService now
        // holds.
        reloaded.getXbrlParameters().clear();
        reloaded.getXbrlParameters().addAll(xbrlParameters);

        //Перенос фактов
        if (xbrlPackage.isMoveFacts()
                && (contextPeriodChanged || !CollectionUtils.isEmpty(updatedParameterSet))) {
            // Runs under the same condition as the old-value map was built; when that condition
            // failed the map stayed empty and no move happens.
            moveContextByValuePeriodParameter(updatedParameterSet, reloaded.getXbrlReport(), editXbrlService.getDimensionsDefault(), parameterPeriodValueMap);
        }

        // Context ids moved during this update are forgotten here so a later update starts from an
        // empty set.
        movedContextIdSet.clear();

        // Recalculated after moving, because moving can empty and delete contexts, which changes
        // which periods hold data for each role.
        processPeriodEnabled(reloaded.getXbrlReport());

        reportReestrService.registerEvent(ReportEvent.SAVE, reloaded);

        return reloaded;
    }

    /**
     * StringUtils.equals is null-safe, so two null identifiers count as unchanged. When they
     * differ, each context found under the old identifier gets the new one, and a context gone by
     * update time is logged and skipped rather than aborting the edit.
     */
    private void updateIdentifierInContexts(XbrlPackage xbrlPackage, XbrlPackage existing) {
        String identifier = existing.getUserDefinedIdForFileName();
        String newIdentifier = xbrlPackage.getUserDefinedIdForFileName();

        if (!StringUtils.equals(newIdentifier, identifier)) {
            xbrlContextCrudService.findByIdentifier(identifier).forEach(xbrlContext -> {
                xbrlContext.setIdentifier(newIdentifier);
                try {
                    xbrlContextCrudService.update(xbrlContext);
                } catch (NotFoundException e) {
                    log.error("XbrlContext {} not found.", xbrlContext.getXbrlContextId());
                }
            });
        }
    }

    @Override
    public boolean updatePeriods(ContextPeriod existingContextPeriod, XbrlPackage newPackage) {
        ContextPeriod newContextPeriod = newPackage.getContextPeriod();

        ContextPeriodChangingType contextPeriodChangingType = contextPeriodChanging(existingContextPeriod, newContextPeriod);
        if (contextPeriodChangingType.equals(ContextPeriodChangingType.NO_CHANGES)) {
            return false;
        }

        if (newPackage.isMoveFacts()) {
            // A fresh set replaces ids left from any earlier call before the case below fills it
            // with the contexts editXbrlService moved.
            movedContextIdSet = new HashSet<>();

            // No default branch is needed: NO_CHANGES has already returned and the other four
            // values each have a case.
            switch (contextPeriodChangingType) {
                case CHANGE_END_DATE:
                case MOVING_INSIDE_YEAR: {
                    movedContextIdSet = editXbrlService.movePeriodsData(existingContextPeriod, newContextPeriod, false);
                    break;
                }
                case MOVING_FROM_YEAR_START: {
                    // Of the four cases, only the move away from the first day of the year passes
                    // true as the third argument.
                    movedContextIdSet = editXbrlService.movePeriodsData(existingContextPeriod, newContextPeriod, true);
                    break;
                }
                case MOVING_TO_YEAR_START: {
                    movedContextIdSet = editXbrlService.movePeriodsData(existingContextPeriod, newContextPeriod, false);
                    // After moving to a year start, the data of the non-editable default periods
                    // is deleted through editXbrlService.deletePeriodsData; editable periods are
                    // not touched.
                    List<XbrlPeriod> nonEditablePeriods = xbrlPeriodService.findAll().stream()
                            .filter(p -> !p.getIsEditablePeriod()).collect(Collectors.toList());
                    List<XbrlPeriod> defaultPeriods = nonEditablePeriods.stream().filter(XbrlPeriod::getIsDefaultPeriod).collect(Collectors.toList());
                    editXbrlService.deletePeriodsData(defaultPeriods);
                }
            }
        }

        return true;
    }

    @Override
    public void deletePackagePeriods(XbrlPackage existing) {
        List<XbrlPeriod> xbrlPackagePeriodList = existing.getXbrlPackagePeriodList();
        for (Iterator<XbrlPeriod> iterator = xbrlPackagePeriodList.iterator(); iterator.hasNext(); ) {
            XbrlPeriod xbrlPeriod = iterator.next();
            if (xbrlPeriod == null || xbrlPeriod.getIsEditablePeriod()) {
                continue;
            }
            // удаление периода из списка пакета
            iterator.remove();

            // удаление ассоциаций Период - Роль
            List<XbrlRolePeriod> periodList = xbrlPeriod.getPeriodList();
            if (!CollectionUtils.isEmpty(periodList)) {
                for (XbrlRolePeriod xbrlRolePeriod : periodList) {
                    xbrlReportCrudService.deleteRolePeriod(xbrlRolePeriod);
                }
                entityManager.flush();

                xbrlPeriod.getPeriodList().clear();
            }

            xbrlPeriodService.delete(xbrlPeriod);
        }
    }

    /**
     * Shifts the package's non-editable periods to a new context period. A period whose bounds
     * equal the old context period exactly takes the new bounds, and becomes the default period if
     * the new start is the first day of its year. Date.equals is used, an exact-millisecond
     * comparison unlike the isSameDay checks elsewhere.
     */
    private void updatePeriod(ContextPeriodChangingType contextPeriodChangingType, List<XbrlPeriod> xbrlPackagePeriodList, ContextPeriod existingContextPeriod, ContextPeriod newContextPeriod) {
        if (newContextPeriod == null || contextPeriodChangingType == null || contextPeriodChangingType.equals(ContextPeriodChangingType.NO_CHANGES)) {
            return;
        }

        Date newStartDate = newContextPeriod.getStartDate();
        xbrlPackagePeriodList.forEach(period -> {
            if (period == null || period.getIsEditablePeriod()) {
                return;
            }

            if (period.getStart().equals(existingContextPeriod.getStartDate()) && period.getEnd().equals(existingContextPeriod.getEndDate())) {
                period.setStart(newStartDate);
                period.setEnd(newContextPeriod.getEndDate());
                if (DateUtils.isSameDay(newStartDate, DateUtils.truncate(newStartDate, Calendar.YEAR))) {
                    period.setIsDefaultPeriod(true);
                }
                xbrlPeriodService.save(period);
            }

            // Second pass by change type. For CHANGE_END_DATE and MOVING_INSIDE_YEAR, a period
            // that starts on the first day of its year and ends on the old end date keeps its
            // start and takes the new end, so a year-to-date period follows the moved end.
            // MOVING_TO_YEAR_START has no case and changes nothing here.
            switch (contextPeriodChangingType) {
                case CHANGE_END_DATE:
                case MOVING_INSIDE_YEAR:
                    if (period.getStart().equals(existingContextPeriod.getStartDate()) && period.getEnd().equals(existingContextPeriod.getEndDate())) {
                        period.setStart(newStartDate);
                        period.setEnd(newContextPeriod.getEndDate());
                        xbrlPeriodService.save(period);
                    } else if (DateUtils.isSameDay(period.getStart(), DateUtils.truncate(period.getStart(), Calendar.YEAR)) &&
                            period.getEnd().equals(existingContextPeriod.getEndDate())) {
                        period.setEnd(newContextPeriod.getEndDate());
                        xbrlPeriodService.save(period);
                    }
                    break;
                case MOVING_FROM_YEAR_START:
                    if (period.getStart().equals(existingContextPeriod.getStartDate()) && period.getEnd().equals(existingContextPeriod.getEndDate())) {
                        period.setStart(newStartDate);
                        period.setEnd(newContextPeriod.getEndDate());
                        xbrlPeriodService.save(period);
                    }
                    break;
            }
        });
    }

    /**
     * Decides the change type by calendar day, in this order: both bounds same gives NO_CHANGES;
     * same start gives CHANGE_END_DATE; old start on the first day of its year gives
     * MOVING_FROM_YEAR_START; new start on a year start gives MOVING_TO_YEAR_START; otherwise
     * MOVING_INSIDE_YEAR. Because the old start is tested first, moving from one year start to
     * another is reported as MOVING_FROM_YEAR_START.
     */
    private ContextPeriodChangingType contextPeriodChanging(ContextPeriod existingContextPeriod, ContextPeriod newContextPeriod) {
        if (existingContextPeriod == null || newContextPeriod == null) {
            log.warn("Checking context period updating. Existing context period is {}null, new context period is {}null",
                    existingContextPeriod == null ? "" : "not ",
                    newContextPeriod == null ? "" : "not ");
            throw new RuntimeException("Checking context period updating. Existing context period is null or/and new context period is null");
        }

        Date existingStartDate = existingContextPeriod.getStartDate();
        Date newStartDate = newContextPeriod.getStartDate();


        Date existingEndDate = existingContextPeriod.getEndDate();
        Date newEndDate = newContextPeriod.getEndDate();

        // DateUtils.isSameDay throws IllegalArgumentException for a null date, so both bounds of
        // both periods must be set.
        if (DateUtils.isSameDay(existingStartDate, newStartDate) && DateUtils.isSameDay(existingEndDate, newEndDate)) {
            return ContextPeriodChangingType.NO_CHANGES;
        } else if (DateUtils.isSameDay(existingStartDate, newStartDate)) {
            return ContextPeriodChangingType.CHANGE_END_DATE;
        } else if (DateUtils.isSameDay(existingStartDate, DateUtils.truncate(existingStartDate, Calendar.YEAR))) {
            return ContextPeriodChangingType.MOVING_FROM_YEAR_START;
        } else if (DateUtils.isSameDay(newStartDate, DateUtils.truncate(newStartDate, Calendar.YEAR))) {
            return ContextPeriodChangingType.MOVING_TO_YEAR_START;
        } else {
            return ContextPeriodChangingType.MOVING_INSIDE_YEAR;
        }
    }

    /**
     * Переименование файла отчета в хранилище
     *
     * @param xbrlPackage обновленный пакет
     */
    private void regenerateXbrlFilename(XbrlPackage xbrlPackage) {

        // The old path joins storage with the report's filePath. FilenameUtils.concat returns an
        // absolute second part as it is, so after a rename, when filePath holds the absolute new
        // path, the next call still finds the file.
        String generatedFileName = xbrlPackage.generateXbrlName();
        String xbrlStorePath = ppedProperties.getStorage().getXbrlStorage();
        String xbrlInternalStorePath = FileUtils.relativePathToAbsolute(xbrlStorePath);
        String oldXbrlFullPath = FilenameUtils.concat(xbrlInternalStorePath, xbrlPackage.getXbrlReport().getFilePath());
        String newXbrlFullPath = FilenameUtils.concat(xbrlInternalStorePath, generatedFileName);

        // concat yields null for a combination it cannot resolve, hence the blank check. If the
        // file is absent or renameTo fails, the report keeps its old name and path and no error is
        // raised.
        File oldFile = StringUtils.isBlank(oldXbrlFullPath) ? null : new File(oldXbrlFullPath);
        if (oldFile != null && oldFile.exists()) {
            if (oldFile.renameTo(new File(newXbrlFullPath))) {
                xbrlPackage.getXbrlReport().setFileName(generatedFileName);
                xbrlPackage.getXbrlReport().setFilePath(newXbrlFullPath);
            }
        }
    }

    /**
     * Сохранить содержимое пакета в XBRL
     *
     * @param id id пакета
     */
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    @Override
    public void save(Long id) throws NotFoundException, SavePackageException, AccessDeniedDirectoryException {

        // find already loads lazy associations; units configuration is then attached and the
        // package detached, so nothing set on it from here on is flushed back into the cache store
        // during this read-only transaction.
        XbrlPackage xbrlPackage = find(id);
        xbrlPackage.initAllLazy();
        xbrlPackage.setUnitsConfiguration(unitsConfigurationRepository.findAll());
        entityManager.detach(xbrlPackage);

        compressedXbrlPackageService.savePackageFiles(xbrlPackage);

        // The event is registered by report id, so the package must have a report at this point.
        reportReestrService.registerEvent(ReportEvent.SAVE, xbrlPackage.getXbrlReport().getId());
    }

    /**
     * Открыть пакет
     *
     * @param fileName пакет
     * @return пакет
     */
    @Transactional("cacheTransactionManager")
    @Override
    public XbrlPackage open(String fileName) throws IOException, UploadException, IncompatibleSchemaRefException,
            XbrlImportException, XbrlExportException, ZipExtractFileException, NotFoundException, TaxonomyNotFoundException {

        // The action is logged as started before the try, so the failure paths below can close it
        // with an error entry.
        long operId = loggerApiService.logActionBegin(
                PPEDActions.PPED_REPORT_OPEN, PPEDActions.getExtName(),
                applicationProperties.getVersion());

        try {

            // Cancellation is polled both before and after the cache is cleared; a pending cancel
            // ends the open with ActionCancelledException from cancelPackageProcess.
            if (xbrlReportService.isLastActionCanceled()) {
                cancelPackageProcess();
            }

            /* Clean cache context */
            notificationEventService.sendStompMessage(
                    NotificationEventServiceImpl.StompDestination.OPEN,
                    new NotificationEvent("Очистка кэша"));
            deleteAll();

            if (xbrlReportService.isLastActionCanceled()) {
                cancelPackageProcess();
            }
            // Role-context mappings held by xbrlRoleService from the previous report are dropped
            // along with the cache.
            xbrlRoleService.clearContextRoleMap();

            String filePathInternal = FileUtils.relativePathToAbsolute(
                    Paths.get(ppedProperties.getStorage().getXbrlStorage(), fileName).toString());
            // Rejects an empty name, a name that resolves outside XBRL storage after normalisation
            // (for example one whose .. segments lead up and out), and a file that does not exist,
            // each as NotFoundException.
            if (StringUtils.isEmpty(fileName)
                    || !isInsideDirectory(FileUtils.relativePathToAbsolute(ppedProperties.getStorage().getXbrlStorage()), filePathInternal)
                    || !Files.exists(Paths.get(filePathInternal))) {
                loggerApiService.logActionEnd(operId, "Не удалось открыть отчет. Файл не найден", ActionStates.ACTION_ERROR.Id());
                throw new NotFoundException();
            }

            //extract and copy printed form if exists
            String printDocName = TemplateUtils.getPrintedFileNameFromPackageFileName(fileName, "docx");
            String entry = ZipUtils.findEntry(filePathInternal, printDocName);
            if (entry != null) {
                Path targetPath = Paths.get(ppedProperties.getStorage().getXbrlStorage(), printDocName);
                ZipUtils.extractFile(filePathInternal, printDocName, targetPath.toString());
            }

            XbrlPackage xbrlPackage = compressedXbrlPackageService.load(filePathInternal);

            // Units configurations without a role system id are bound to the report itself before
            // saving; those with a role id are saved as loaded.
            for (UnitsConfiguration unitsConfiguration : xbrlPackage.getUnitsConfiguration()) {
                if (unitsConfiguration.getXbrlReportRoleSystemId() == null) {
                    unitsConfiguration.setXbrlReport(xbrlPackage.getXbrlReport());
                }
                unitsConfigurationRepository.save(unitsConfiguration);
            }

            // The taxonomy is looked up twice: first to fill entry point info, then to set
            // matchingTaxonomyVersion; either call throws TaxonomyNotFoundException when the
            // package's version is not installed.
            fetchAdditionalFromTaxonomy(xbrlPackage);
            checkingMatchingTaxonomyVersion(xbrlPackage);

            reportReestrService.registerEvent(ReportEvent.OPEN, xbrlPackage.getXbrlReport().getId());

            loggerApiService.logActionEnd(operId, "Отчет открыт. ", ActionStates.EXECUTED.Id());

            return xbrlPackage;

        } catch (XbrlImportException | XbrlExportException | UploadException | TaxonomyNotFoundException |
                 IncompatibleSchemaRefException | NotFoundException | ZipExtractFileException e) {

            // Each listed failure closes the action with an error entry carrying the exception
            // message and is rethrown; an IOException gets a fixed read/write message instead.
            loggerApiService.logActionEnd(operId, "Не удалось открыть отчет. " + e.getLocalizedMessage(), ActionStates.ACTION_ERROR.Id());
            throw e;
        } catch (IOException e) {
            loggerApiService.logActionEnd(operId, "Не удалось открыть отчет. Ошибка чтения записи. ", ActionStates.ACTION_ERROR.Id());
            throw e;
        }
    }

    /**
     * Открыть пакет
     */
    @Transactional("cacheTransactionManager")
    @Override
    public XbrlPackage open(MultipartFile file, boolean allowOverwrite) throws NotFoundException, RemoveFileException, UploadException, TaxonomyNotFoundException, CancelledException, MoveFileException, ZipExtractFileException, XbrlExportException, IOException, XbrlImportException, IncompatibleSchemaRefException, FileAlreadyExistsException {
        /** Шаг 1: сохранение файла в локальной папке **/
        String tempFile = FileUtils.relativePathToAbsolute(
                Paths.get(ppedProperties.getStorage().getTempStorage(), FilenameUtils.getName(file.getOriginalFilename())).toString());
        // FilenameUtils.getName drops any directory part of the client-supplied name, e.g.
        // a/b/report.zip becomes report.zip, so the temp copy lands directly in temp storage. A
        // write failure is reported as UploadException.
        try (OutputStream os = Files.newOutputStream(Paths.get(tempFile))) {
            os.write(file.getBytes());
        } catch (IOException e) {
            throw new UploadException();
        }

        /** Шаг 2: извлечение пакета **/
        XbrlPackage xbrlPackage = compressedXbrlPackageService.unmarshalXbrlPackage(tempFile);

        // The stored name comes from the package metadata inside the archive, not from the
        // uploaded file name, so two differently named uploads of the same package target the same
        // file.
        String newFileName = xbrlPackage.getName() + ppedProperties.getPackageExtension();
        String filePathInternal = FileUtils.relativePathToAbsolute(
                Paths.get(ppedProperties.getStorage().getXbrlStorage(), newFileName).toString()
        );
        // The package name read from the archive can contain path segments, so the resulting path
        // is checked to stay inside XBRL storage.
        if (!isInsideDirectory(FileUtils.relativePathToAbsolute(ppedProperties.getStorage().getXbrlStorage()), filePathInternal)) {
            throw new UploadException();
        }

        //проверяем наличие такого же файла в папке данных
        if (!allowOverwrite && Files.exists(Paths.get(filePathInternal))) {
            // The existence check comes before anything is written to storage, so a refused upload
            // leaves the stored file as it was; only the temp copy remains, and close deletes the
            // temp folder.
            throw new FileAlreadyExistsException();
        }

        /** Шаг 3: сохранение извлеченного пакета в папке данных **/
        try (OutputStream os = Files.newOutputStream(Paths.get(filePathInternal))) {
            // The uploaded bytes are written again rather than the temp copy being moved.
            // open(String) is called inside the try, so an IOException raised while opening also
            // becomes UploadException; the call goes straight to this object, so it runs in this
            // method's transaction instead of through the Spring proxy.
            os.write(file.getBytes());
            /** Шаг 4: Открываем пакет **/
            return open(newFileName);
        } catch (IOException e) {
            throw new UploadException();
        }
    }

    /**
     * Both paths are made absolute and normalised, which resolves . and .. segments, and
     * Path.startsWith compares whole name elements, so storage/../other is outside and a sibling
     * folder whose name merely begins with the storage folder's name does not count as inside.
     */
    private static boolean isInsideDirectory(String dir, String path) {
        Path base = Paths.get(dir).toAbsolutePath().normalize();
        return Paths.get(path).toAbsolutePath().normalize().startsWith(base);
    }

    /**
     * Закрытие пакета
     *
     * @param xbrlPackageId id пакета
     */
    @Transactional("cacheTransactionManager")
    @Override
    public void close(Long xbrlPackageId) throws NotFoundException, RemoveFileException, IOException {
        // Closing empties the whole cache and deletes the temp storage folder, including leftover
        // upload copies; an IOException there closes the action with an error entry and is
        // rethrown, and the success entry is written only when both steps finish.
        long operId = loggerApiService.logActionBegin(
                PPEDActions.PPED_REPORT_CLOSE, PPEDActions.getExtName(),
                applicationProperties.getVersion());
        try {
            notificationEventService.sendStompMessage(
                    NotificationEventServiceImpl.StompDestination.OPEN,
                    new NotificationEvent("Очистка кэша"));

            deleteAll();

            FileUtils.deleteDir(ppedProperties.getStorage().getTempStorage());
        } catch (IOException e) {
            loggerApiService.logActionEnd(operId, "Возникли ошибки при закрытии отчета. Ошибка чтения/записи. ", ActionStates.ACTION_ERROR.Id());
            throw e;
        }

        loggerApiService.logActionEnd(operId, "Отчет закрыт", ActionStates.EXECUTED.Id());
    }

    /**
     * Добавить новый файл отчета к пакету
     *
     * @param xbrlPackage пакет
     * @param localPath   локальный путь к файлу
     */
    @Transactional("cacheTransactionManager")
    @Override
    public XbrlReport addXbrlReportToPackage(XbrlPackage xbrlPackage, String localPath) throws NotFoundException, IOException, UploadException, TaxonomyNotFoundException, CancelledException {
        // The taxonomy is looked up first, so an unknown version fails with NotFoundException
        // before the existing report and its file are deleted.
        Taxonomy taxonomy = taxonomyService.findByVersion(xbrlPackage.getTaxonomyVersion());

        XbrlReport existingReport = xbrlPackage.getXbrlReport();
        if (existingReport != null) {
            // Both sides of the package–report link are cleared before deleteWithFile runs, so the
            // package no longer refers to the report being removed.
            xbrlPackage.setXbrlReport(null); // unlink
            existingReport.setXbrlPackage(null); // unlink
            xbrlReportService.deleteWithFile(existingReport.getId());
        }
        // the package that findLastPackage sees, so the new report is linked to it
        xbrlPackage = xbrlPackageCrudService.update(xbrlPackage);

        // uploadLocal builds the new report from the file at localPath for the saved package and
        // returns it.
        return xbrlReportService.uploadLocal(xbrlPackage, localPath, taxonomy);
    }

    /**
     * Deletes the report with its file first, clears the link and saves the package, then deletes
     * the package row; an IOException from file removal is logged with its stack trace and turned
     * into RemoveFileException.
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
     * Очистка кэша
     */
    @Transactional("cacheTransactionManager")
    @Override
    public void deleteAll() {
        // Cache clearing goes through cacheManagementService; create, both open paths and close
        // call this before loading new data.
        cacheManagementService.clearCache();
    }

    /**
     * Сохранить пакет отчетности
     *
     * @param xbrlPackageId xbrlPackageId
     */
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    @Override
    public void saveReportingPackage(Long xbrlPackageId, Date packageDate) throws NotFoundException, MoveFileException, SavePackageException, AccessDeniedDirectoryException {
        // Read-only like save; packageDate is handed to saveReportingPackageFiles unchanged.
        XbrlPackage xbrlPackage = find(xbrlPackageId);

        compressedXbrlPackageService.saveReportingPackageFiles(xbrlPackage, packageDate);
    }


    /**
     * Создать период в пакете или в браузере таблици
     *
     * @param id         пакет
     * @param roleId     id роли
     * @param xbrlPeriod период
     * @return список периодов
     * @throws NotFoundException пакет не найден
     */
    @Transactional(value = "cacheTransactionManager")
    @Override
    public List<XbrlPeriod> createPeriod(Long id, Long roleId, XbrlPeriod xbrlPeriod) throws NotFoundException {
        // добавление периода в пакет
        XbrlPackage xbrlPackage = find(id);
        // Both sides of the link are set and the package saved. The returned list depends on
        // roleId: the package periods when it is null, otherwise the periods of that table role.
        xbrlPeriod.setXbrlPackage(xbrlPackage);
        xbrlPackage.getXbrlPackagePeriodList().add(xbrlPeriod);
        xbrlPackageCrudService.update(xbrlPackage);

        if (roleId == null) {
            return findPackagePeriodList(id);
        } else {
            // роль считается ранее существующей в browser таблиц
            return xbrlReportService.findReportRolePeriodList(roleId);
        }
    }

    /**
     * Удалить период из пакета
     *
     * @param id       пакет
     * @param periodId id период
     * @param confirm  подтверждение удаления
     * @return RoleDTO
     * @throws NotFoundException пакет не найден
     */
    @Transactional(value = "cacheTransactionManager")
    @Override
    public RoleDTO deletePeriod(Long id, Long periodId, Long roleId, boolean confirm) throws NotFoundException {

        // Two-step deletion: without confirm, the period is deleted only if no
        // presentation/definition role has data in its date range; otherwise nothing changes and
        // the returned DTO lists the affected P/D roles and their table roles, so the caller can
        // ask the user and repeat with confirm set.
        RoleDTO roleDTO = new RoleDTO();

        XbrlPeriod xbrlPeriod = xbrlPeriodService.find(periodId);

        roleDTO.getPdRoles().addAll(xbrlRoleService.getFilledPdRolesByPeriod(xbrlPeriod.getStart(), xbrlPeriod.getEnd()));

        roleDTO.getPdRoles().forEach(pdRole -> roleDTO.getTblRoles().addAll(xbrlRoleService.getTlbRoleByPdRole(pdRole)));

        if (confirm || roleDTO.isRolesEmpty()) {
            // связи Период - Роль удаляются первыми, как в deletePackagePeriods
            xbrlPeriod.getPeriodList().forEach(xbrlReportCrudService::deleteRolePeriod);
            // Facts of the period are deleted with it, and the flush pushes the deletions to the
            // store before the DTO is returned.
            xbrlPeriodService.deleteWithFacts(xbrlPeriod);
            entityManager.flush();
        }

        return roleDTO;
    }

    /**
     * Получить все периоды для пакета
     *
     * @param packageId пакет
     * @return все периоды пакета
     */
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    @Override
    public List<XbrlPeriod> findPackagePeriodList(Long packageId) throws NotFoundException {
        XbrlPackage xbrlPackage = find(packageId);

        List<XbrlPeriod> xbrlPackagePeriodList = xbrlPackage.getXbrlPackagePeriodList();
        // Calling size touches the lazy collection so it is loaded while the read-only transaction
        // is still open.
        xbrlPackagePeriodList.size();

        return xbrlPackagePeriodList;
    }

    /**
     * Редактирование времени начала или времени окончания периода
     *
     * @param id         пакет
     * @param periodId   периоду
     * @param xbrlPeriod Period
     * @return список периодов
     * @throws NotFoundException пакет не найден
     */
    @Transactional(value = "cacheTransactionManager")
    @Override
    public List<XbrlPeriod> updatePeriod(Long id, Long periodId, XbrlPeriod xbrlPeriod) throws NotFoundException {
        // updateValues returns null when there is nothing to save; either way the caller gets the
        // package's current period list, which is what the package id is used for.
        XbrlPeriod xbrlPeriodPersist = xbrlPeriodService.updateValues(periodId, xbrlPeriod);

        if (xbrlPeriodPersist == null) {
            return findPackagePeriodList(id);
        }

        xbrlPeriodService.save(xbrlPeriodPersist);


        return findPackagePeriodList(id);
    }

    /**
     * Переключение состояния всех периодов для пакета
     *
     * @param id    пакет
     * @param state состояние
     * @return пакет
     * @throws NotFoundException пакет не найден
     */
    @Transactional(value = "cacheTransactionManager")
    @Override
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
        // With no table roles there are no role-period links to remove, so the package periods are
        // returned as they are.
        if (CollectionUtils.isEmpty(xbrlReportRoles)) {
            // по сути это по-умолчанию - все ячейки активны, если не создан оглавление таблицы
            List<XbrlPeriod> xbrlPackagePeriodList = xbrlPackage.getXbrlPackagePeriodList();
            xbrlPackagePeriodList.size();
            return xbrlPackagePeriodList;
        }

        // With state true, deleteRolePeriodByRole runs for each table role and the result is
        // flushed, producing the all-active state described above; with state false nothing is
        // changed and the list is returned as it is.
        if (state) {
            for (XbrlReportRole xbrlReportRole : xbrlReportRoles) {
                xbrlReportCrudService.deleteRolePeriodByRole(xbrlReportRole);
            }
            entityManager.flush();
        }
        return xbrlPackage.getXbrlPackagePeriodList();
    }

    /**
     * Copies only these six fields onto the stored package; the context period is handled by
     * updatePeriods and the file identifier by updateIdentifierInContexts, both called by update.
     */
    private Set<String> updateFieldsAndParams(XbrlPackage oldPackage, XbrlPackage xbrlPackage) {
        oldPackage.setOgrn(xbrlPackage.getOgrn());
        oldPackage.setOutgoingNumber(xbrlPackage.getOutgoingNumber());
        oldPackage.setPackInfo(xbrlPackage.getPackInfo());
        oldPackage.setName(xbrlPackage.getName());
        oldPackage.setPathForPackage(xbrlPackage.getPathForPackage());
        oldPackage.setYear(xbrlPackage.getYear());

        return updateXbrlParameters(oldPackage, xbrlPackage.getXbrlParameters());
    }

    /**
     * Walks the stored parameters and looks up each one's incoming counterpart by QName; every
     * stored QName must be present in the incoming list, or findFirst().get() throws
     * NoSuchElementException. Incoming parameters without a stored match are ignored.
     */
    private Set<String> updateXbrlParameters(XbrlPackage oldPackage, List<XbrlParameter> xbrlParameters) {
        HashSet<String> changedParameterSet = new HashSet<>();
        oldPackage.getXbrlParameters().stream().forEach(existingParam -> {
            XbrlParameter newParam = xbrlParameters.stream()
                    .filter(param -> param.getQName().equals(existingParam.getQName()))
                    .findFirst().get();

            Date newValue = newParam.getValue();
            Date oldValue = existingParam.getValue();
            // Parameters whose type name ends with date are compared by calendar day, others by
            // string. Equality needs both values non-null, so a null on either side, even null to
            // null, is recorded as a change and the QName is added.
            if (existingParam.getAs().endsWith("date")) {
                if (newValue != null && oldValue != null && DateUtils.isSameDay(newValue, oldValue)) {
                    return;
                }

                existingParam.setValue(newParam.getValue());
            } else {
                if (existingParam.getStringValue() != null && newParam.getStringValue() != null &&
                        existingParam.getStringValue().equals(newParam.getStringValue())) {
                    return;
                }

                existingParam.setStringValue(newParam.getStringValue());
            }

            changedParameterSet.add(existingParam.getQName());
        });

        return changedParameterSet;
    }

    /**
     * Поиск текущего пакета, загруженного в приложение
     *
     * @return XbrlPackage
     */
    @Override
    public XbrlPackage currentPackage() {
        // The package with the latest upload time; Spring Data returns null when the repository is
        // empty.
        return xbrlPackageRepository.findFirstByOrderByUploadTimeDesc();
    }

    /**
     * Импорт пакета отчетности из ZIP файла хранилища.
     *
     * @param newPackage   объект пакета.
     * @param aFile        имя файла ZIP пакета в хранилище.
     * @param dateFromFile определять даты пакета из файла.
     * @return объект пакета.
     */
    @Override
    @Transactional("cacheTransactionManager")
    @NotNull
    public XbrlPackage importXbrlPackage(
            XbrlPackage newPackage, String aFile, boolean dateFromFile, boolean allowOverwrite)
            throws CancelledException, TaxonomyNotFoundException, NotFoundException, UploadException, RemoveFileException,
            MoveFileException, XbrlExportException, FileAlreadyExistsException, SavePackageException,
            AccessDeniedDirectoryException, ZipExtractFileException, IOException, XbrlImportException,
            IncompatibleSchemaRefException, CommandExecutionException, XbrlDataNotValidException, CsvDataNotValidException {
        // The archive in XBRL storage is read only for its metadata: the generated name of the
        // XBRL xml entry and the attachment list.
        String zipName = Paths.get(ppedProperties.getStorage().getXbrlStorage(), aFile).toString();

        XbrlPackage existingPackage = compressedXbrlPackageService.unmarshalXbrlPackage(zipName);
        String nameInsideZip = existingPackage.generateXbrlZipName("XBRL", "xml");

        String tempFileFullPath = Paths.get(ppedProperties.getStorage().getTempStorage(), nameInsideZip).toString();
        // The XBRL xml entry is extracted to temp storage and imported into the report of
        // newPackage, which must already exist; the returned object replaces newPackage. The dates
        // passed come from importXbrlService.getPackageDates according to dateFromFile.
        ZipUtils.extractFile(zipName, nameInsideZip, tempFileFullPath);

        newPackage = importXbrlService.importXmlAndRefreshViewViaRest(newPackage.getXbrlReport().getId(),
                tempFileFullPath, true, false, false,
                importXbrlService.getPackageDates(dateFromFile));

        // Attachments listed in the archive's metadata are added, then their content is loaded
        // from the same archive.
        newPackage.getAttachments().addAll(existingPackage.getAttachments());

        attachmentService.loadAttachments(zipName, newPackage);

        // удаление временно сохраненного файла
        FileUtils.deleteFile(tempFileFullPath);

        return newPackage;
    }

    /**
     * Формирование рабочих периодов пакета.
     */
    @Override
    public void createPackagePeriods(XbrlPackage xbrlPackage) {

        // Builds the non-editable working periods from the context period. A start in the middle
        // of a year gives two periods, year start to end (default) and start to end; a start on
        // the first day of the year gives only the default one, since both would cover the same
        // range. With no context period nothing is added.
        ContextPeriod contextPeriod = xbrlPackage.getContextPeriod();

        if (contextPeriod != null) {

            Date startDate = contextPeriod.getStartDate();
            Date startOfYear = DateUtils.truncate(startDate, Calendar.YEAR);
            Date endDate = contextPeriod.getEndDate();

            XbrlPeriod period1 = new XbrlPeriod(startOfYear, endDate, contextPeriod.getTitle());
            period1.setIsDefaultPeriod(true);
            period1.setIsEditablePeriod(false);
            // The title given to the constructor is overwritten by one formatted from the period's
            // own dates.
            period1.setTitle(PeriodDates.from(period1).formatDate());
            xbrlPackage.getXbrlPackagePeriodList().add(period1);
            period1.setXbrlPackage(xbrlPackage);

            if (!DateUtils.isSameDay(startDate, startOfYear)) {
                XbrlPeriod period2 = new XbrlPeriod(startDate, endDate, contextPeriod.getTitle());
                period2.setIsDefaultPeriod(false);
                period2.setIsEditablePeriod(false);
                period2.setTitle(PeriodDates.from(period2).formatDate());
                xbrlPackage.getXbrlPackagePeriodList().add(period2);
                period2.setXbrlPackage(xbrlPackage);
            }
        }
    }

    /**
     * Zeroes hour, minute, second and millisecond in the JVM's default time zone, keeping the
     * calendar day; null passes through as null.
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

    @Override
    public void resetCancelPackageProcess() {
        xbrlReportService.setLastActionCanceled(false);
    }

    @Override
    public void cancelProcessing() {
        // Sets the cancel flag that create and open poll at their checkpoints, and kills the
        // running Arelle process so work inside it does not run to its end.
        xbrlReportService.setLastActionCanceled(true);
        arelleService.killCurrentArelleProcess();
    }

    /**
     * Resets the flag before throwing, so the next operation is not cancelled by the same request;
     * clients are told through the CANCEL STOMP destination.
     */
    private void cancelPackageProcess() {
        log.info("Package processing cancelled by user");
        xbrlReportService.setLastActionCanceled(false);

        notificationEventService.sendStompMessage(
                NotificationEventServiceImpl.StompDestination.CANCEL,
                new NotificationEvent());

        throw new ActionCancelledException();
    }

    /**
     * Maps the period start and end parameter QNames to selector strings. The static block runs
     * after all constants exist, so getByString finds both; any other string yields null.
     */
    private enum ParameterTagSelector {
        START_PERIOD("par:refPeriodStart"),
        END_PERIOD(PAR_REF_PERIOD_END);

        private String value;
        private static Map<String, ParameterTagSelector> tagSelectorMap = new HashMap<>();

        static {
            for (ParameterTagSelector tagSelector : ParameterTagSelector.values()) {
                tagSelectorMap.put(tagSelector.value, tagSelector);
            }
        }

        public static ParameterTagSelector getByString(String value) {
            return tagSelectorMap.get(value);
        }

        /**
         * Определение класса для селектора тега в конкретной версии таксономии
         *
         * @param parameter - тег
         * @return класс для селектора
         */
        private static String getSelectorByParameter(String parameter) {
            // Blank or unknown parameters give null, and so does the default branch, which neither
            // constant reaches.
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
                default:
                    return null;
            }
        }

        ParameterTagSelector(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Подготовка списка параметров, которые должны быть проверены для переноса фактов
     * и значений параметров на даты тех периодов, которые должны быть изменены
     * Возвращаемые данные: список параметров, у которых изменились либо даты, либо значения
     *
     * @param xbrlReport отчет
     * @return список изменяемых или удаляемых параметров и их значения дат, от которых необходимо осуществить перенос фактов,
     * к которым привязан этот параметр
     */
    @Override
    public Map<String, Date> preparePeriodParameterListForMovingContext(XbrlReport xbrlReport) {
        // Parses each role's static structure JSON with Jackson and merges its parameterised
        // period values into one map keyed by formula. A role whose JSON fails to parse is skipped
        // after printing the stack trace. With no roles an immutable empty map is returned, which
        // callers only read.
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
            try {
                TableLinkBaseStructure tableLinkBaseStructure = objectMapper.readValue(staticStructureJson, TableLinkBaseStructure.class);
                preparePeriodParameterValueMap(periodParameterValueMap, tableLinkBaseStructure);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });

        return periodParameterValueMap;
    }

    /**
     * Подготовка списка параметров, которые должны быть проверены для переноса фактов
     * и значений параметров на даты тех периодов, которые должны быть изменены
     * Возвращаемые данные: список параметров, у которых изменились либо даты, либо значения
     *
     * @param tableLinkBaseStructure структура осей для роли
     */
    @Override
    public void preparePeriodParameterValueMap(Map<String, Date> periodParameterValueMap, TableLinkBaseStructure tableLinkBaseStructure) {
        // For each aspect with a period formula, records the instant date of its current value.
        // The first value seen for a formula wins: a later cell with the same formula and a
        // different day only logs a warning, so the map holds one date per formula across all
        // roles.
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
                PeriodDates periodDates = new PeriodDates(aspectValue);
                Date date = periodDates.getInstantDate();

                if (existingDate != null) {
                    if (!DateUtils.isSameDay(existingDate, date)) {
                        log.warn("Формирование данных о формулах  и значениях параметризованных периодов. " +
                                        "В TLB встречаются различные значения {} и {} для одной и той же формулы {}",
                                PeriodDates.formatDate(existingDate), aspectValue, periodParameterFormula);
                    }
                } else {
                    periodParameterValueMap.put(periodParameterFormula, date);
                }
            }
        });
    }

    /**
     * Перенос фактов при изменении периодов(редактирование пакета или переключение табличной роли)
     *
     * @param parameterSet изменяемых или удаляемых параметров, от которых необходимо осуществить перенос фактов,
     *                     к которым привязан этот параметр
     * @param xbrlReport   отчет
     */
    @Transactional(value = "cacheTransactionManager")
    @Override
    public void moveContextByValuePeriodParameter(Set<String> parameterSet,
                                                  XbrlReport xbrlReport,
                                                  Map<String, String> dimensionsDefault,
                                                  Map<String, Date> periodParameterValueMap) {

        // Parses each role's structure and moves matching facts role by role. The moved-id set and
        // the waiting map are shared across roles, so a fact moved for one role is not moved again
        // for another, and a fact blocked by an occupied target can be released when a later move
        // frees that slot.
        if (CollectionUtils.isEmpty(parameterSet)) {
            log.info("Перенос фактов при изменении параметров. Список измененных параметров пустой, перенос пропускается.");
            return;
        }

        List<XbrlReportRole> xbrlReportRoleList = xbrlReport.getXbrlReportRoles();
        if (xbrlReportRoleList.isEmpty()) {
            return;
        }

        Set<XbrlValueId> movedXbrlValueIdSet = new HashSet<>();
        // Key: id of a target fact that was occupied when a move was tried; value: id of the fact
        // that wanted to move there.
        Map<XbrlValueId, XbrlValueId> movingWaitingXbrlValueMap = new HashMap<>();
        xbrlReportRoleList.forEach(xbrlReportRole -> {
            if (xbrlReportRole == null) {
                return;
            }

            String staticStructureJson = xbrlReportRole.getStaticStructureJson();
            try {
                TableLinkBaseStructure tableLinkBaseStructure = objectMapper.readValue(staticStructureJson, TableLinkBaseStructure.class);
                moveContextForParameterByRole(parameterSet, xbrlReport, dimensionsDefault, tableLinkBaseStructure, periodParameterValueMap, movedXbrlValueIdSet, movingWaitingXbrlValueMap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });

        Collection<XbrlValueId> waitingXbrlValue = movingWaitingXbrlValueMap.values();
        // удаление пустого элемента, если он был добавлен.
        waitingXbrlValue.remove(null);

        // Anything still waiting after all roles is resolved by overwriting the occupied target.
        if (!(CollectionUtils.isEmpty(waitingXbrlValue))) {
            overwriteExistingXbrlValue(movingWaitingXbrlValueMap);
        }
    }

    /**
     * For each waiting pair, the target fact takes the waiting fact's value and the waiting fact
     * is deleted; pairs with a null id or with either fact no longer found are skipped.
     */
    private void overwriteExistingXbrlValue(Map<XbrlValueId, XbrlValueId> movingWaitingXbrlValueMap) {
        if (CollectionUtils.isEmpty(movingWaitingXbrlValueMap)) {
            return;
        }

        for (Map.Entry<XbrlValueId, XbrlValueId> xbrlValueIdEntry : movingWaitingXbrlValueMap.entrySet()) {
            XbrlValueId newXbrlValueId = xbrlValueIdEntry.getKey();
            XbrlValueId xbrlValueId = xbrlValueIdEntry.getValue();

            if (newXbrlValueId == null || xbrlValueId == null) {
                continue; // Ожидается, что такого быть не может
            }

            XbrlValue newXbrlValue = xbrlValueCrudService.find(newXbrlValueId);
            XbrlValue xbrlWaitingValue = xbrlValueCrudService.find(xbrlValueId);

            if (newXbrlValue == null || xbrlWaitingValue == null) {
                continue; // Ожидается, что такого быть не может
            }

            //перезаписываем только значение, а даты остаются без изменений
            newXbrlValue.setValue(xbrlWaitingValue.getValue());
            xbrlValueCrudService.update(newXbrlValue);
            editXbrlService.deleteXbrlValue(xbrlWaitingValue);
        }
    }

    /**
     * Перенос фактов при изменении периодов(редактирование пакета или переключение табличной роли)
     *
     * @param parameterSet           параметры, значения которых изменились
     * @param dimensionsDefault      измерения по-умолчанию
     * @param tableLinkBaseStructure структура TLB
     * @param movedXbrlValueIdSet    множество id фактов, перенесенных из другого контекста
     * @param movingWaitingXbrlValueMap  множество фактов в очереди к переносу
     */
    @Override
    @Transactional(value = "cacheTransactionManager")
    public void moveContextForParameterByRole(Set<String> parameterSet,
                                              XbrlReport xbrlReport,
                                              Map<String, String> dimensionsDefault,
                                              TableLinkBaseStructure tableLinkBaseStructure,
                                              Map<String, Date> periodParameterValueMap,
                                              Set<XbrlValueId> movedXbrlValueIdSet,
                                              Map<XbrlValueId, XbrlValueId> movingWaitingXbrlValueMap) {

        if (CollectionUtils.isEmpty(parameterSet)) {
            log.info("Перенос фактов при изменении параметров. Список измененных параметров пустой, перенос пропускается.");
            return;
        }

        // Facts per concept, cached within this role; an entry is set to null after a successful
        // move so the next cell for that concept queries the repository again and sees the moved
        // contexts.
        Map<AspectData, List<XbrlContectValueDTO>> conceptValueMap = new HashMap<>();
        AtomicInteger counter = new AtomicInteger(0);
        long startStructure = System.currentTimeMillis();

        // Source context id to the period it was first moved to in this call; a later, different
        // target for the same context is only logged.
        HashMap<String, PeriodDates> contextPeriodMovedMap = new HashMap<>();

        // For each cell, a copy is built in which each parameterised period aspect whose value
        // changed is set back to its old value. The copy locates facts still stored under the old
        // dates; the unchanged cell gives the dates to move them to. Cells with no changed aspect
        // are skipped.
        tableLinkBaseStructure.iterateAllAspects(aspectDataList -> {
            counter.getAndIncrement();
            List<AspectData> bufferedAspectData = new ArrayList<>();

            boolean found = false;
            for (AspectData aspectData : aspectDataList) {
                if (aspectData == null) {
                    continue;
                }

                // Non-parameter aspects and the period type aspect go into the copy unchanged.
                if (aspectData.getType() != AspectType.PARAMS_PERIOD
                        || StringUtils.equals(aspectData.getAspect(), "period type")) {
                    bufferedAspectData.add(aspectData);
                    continue;
                }

                String periodParameterFormula = aspectData.getPeriodFormula();

                // Фильтрация параметров, поскольку для оси мы имеем формулу [например, [pa:EndDate]),
                // а в изменениях уже только параметры ([pa:EndDate] или [pa:CreationDate] в целом, не формулы)
                Set<String> includedParameters =
                        parameterSet.stream()
                                .filter(parameter -> StringUtils.contains(periodParameterFormula, parameter))
                                .map(parameter -> parameter)
                                .collect(Collectors.toSet());

                // обработка периодов типа all-periods и par:refPeriodEnd
                if (CollectionUtils.isEmpty(includedParameters)
                        && !parameterSet.contains(ALL_PERIODS)
                        && !parameterSet.contains(PAR_REF_PERIOD_END)) {

                    bufferedAspectData.add(aspectData);
                    continue;
                }

                // The old value comes from the map built before the update, keyed by the same
                // formula. If the map holds the previous end date for a formula and the cell now
                // shows a later day, the strings differ, the copy gets the previous date and the
                // cell is marked found.
                String oldPeriodValue = PeriodDates.formatDate(periodParameterValueMap.get(periodParameterFormula));
                String newPeriodValue = aspectData.getAspectValue();

                if (StringUtils.equals(oldPeriodValue, newPeriodValue)) {
                    bufferedAspectData.add(aspectData);
                    continue;
                }

                AspectData restoredAspectData = new AspectData(aspectData);
                restoredAspectData.setAspectValue(oldPeriodValue);

                bufferedAspectData.add(restoredAspectData);
                found = true;
            }
            if (!found) {
                return;
            }

            // Ячейка со старыми значениями параметризованных периодов и ячейка с новыми
            AspectCellData currentAspectCellData = new AspectCellData(bufferedAspectData);
            AspectCellData newAspectCellData = new AspectCellData(aspectDataList);

            AspectData concept = currentAspectCellData.getConcept();
            if (concept == null) {
                return; // Это не должно произойти.
            }

            //Поиск всех фактов, для которых указан найденный concept
            List<XbrlContectValueDTO> conceptDTOList = conceptValueMap.get(concept);
            if (conceptDTOList == null) {
                // Facts are loaded by the concept's element label; an empty result means there is
                // nothing to move for this cell.
                conceptDTOList = xbrlValueRepository.findByXbrlValueIdElementLabel(concept.getAspectValue());
                conceptValueMap.put(concept, conceptDTOList);
            }
            if (CollectionUtils.isEmpty(conceptDTOList)) {
                return;
            }

            //поиск целевого контекста для переноса факта
            filterFacts(conceptDTOList, currentAspectCellData, dimensionsDefault, xbrlValueId -> {
                XbrlValue xbrlValue = xbrlValueRepository.findById(xbrlValueId).orElse(null);
                if (xbrlValue == null || xbrlValue.getXbrlValueId() == null) {
                    return;
                }

                // A fact already moved in this call, for any role, is not moved again.
                if (movedXbrlValueIdSet.contains(xbrlValue.getXbrlValueId())) {
                    log.info("Перенос факта при изменении параметра. " +
                            "Попытка повторного переноса факта после сделанного уже ранее переноса. Пропуск.");
                    return;
                }

                // The target period comes from the new cell, or from the default period if the
                // cell defines none, and is turned into an instant for instant concepts.
                PeriodDates periodDates = AspectUtils.getPeriodDatesForConcept(newAspectCellData.getAspectDataList(), concept);
                if (periodDates == null) {
                    periodDates = PeriodDates.from(xbrlPeriodService.getDefaultPeriod());
                }
                if (concept.getConceptPeriodType() == PeriodType.INSTANT) {
                    periodDates = periodDates.toInstant();
                }

                XbrlContextId xbrlContextId = new XbrlContextId();
                xbrlContextId.setContextId(xbrlValue.getXbrlValueId().getXbrlContextId());
                xbrlContextId.setXbrlReportId(xbrlReport.getId());

                XbrlContext context;
                try {
                    context = xbrlContextCrudService.find(xbrlContextId);
                } catch (NotFoundException e) {
                    log.error("Перенос факта при изменении параметра. Для факта с guid {} не найден контекст {}", xbrlValue.getGuid(), xbrlValue.getXbrlValueId().getXbrlContextId());
                    log.error(ExceptionUtils.getStackTrace(e));
                    // A fact whose context cannot be found aborts the whole move with an unchecked
                    // exception, which rolls back the surrounding transaction under Spring's
                    // default rule.
                    throw new RuntimeException();
                }

                // Contexts already moved by updatePeriods during this update are left alone.
                if (movedContextIdSet.contains(context.getXbrlContextId().getContextId())) {
                    return;
                }

                // An existing context with the target period and the same dimensions hash is
                // reused; more than one match aborts as inconsistent data. With no match, a copy
                // of the source context gets the target dates and is saved as a new context.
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
                // Target equal to source means the fact already sits where it belongs.
                if (StringUtils.equals(movingContextId, currentContextId)) {
                    return;
                }

                PeriodDates movedContextPeriodDates = contextPeriodMovedMap.get(context.getXbrlContextId().getContextId());
                if (movedContextPeriodDates != null) {
                    // контекст уже переносился в рамках этого редактирования
                    if (!StringUtils.equals(movedContextPeriodDates.formatDate(), periodDates.formatDate())) {
                        log.warn("Ошибка переноса контекста для фактов, связанных с параметрами, " +
                                        "на дату {}. Контекст {} уже был перенесен на дату {} " +
                                        "в рамках этого же редактирования пакета",
                                periodDates.formatDate(),
                                context.getXbrlContextId().getContextId(),
                                movedContextPeriodDates.formatDate());
                    }
                } else {
                    contextPeriodMovedMap.put(context.getXbrlContextId().getContextId(), contextForMoving.getPeriodDates());
                }

                // A completed move invalidates the cached fact list for this concept; a queued
                // move returns false and leaves the cache as it is.
                if (moveXbrlValue(movedXbrlValueIdSet, movingWaitingXbrlValueMap, xbrlValue, movingContextId)) {
                    conceptValueMap.put(concept, null);
                }
            });
        });

        // The average is per cell visited; the zero check avoids dividing by zero for a structure
        // with no cells.
        log.info("Перенос фактов при изменении параметров. Обработка роли  " +
                tableLinkBaseStructure.getLabel() + ": " + (System.currentTimeMillis() - startStructure) + " мс, " +
                "количество потенциальных фактов " + counter.get() +
                " среднее время на факт: " + (counter.get() == 0 ? 0 : (System.currentTimeMillis() - startStructure) / counter.get()));
    }

    /**
     * Проверяет, пуста ли таблица фактов
     *
     * @return boolean
     */
    @Override
    public boolean isEmpty() {
        return xbrlValueCrudService.isEmpty();
    }

    /**
     * Перенос факта с одного контекста на другой и в очереди.
     *
     * @param movedXbrlValueIdSet        множество перенесенных фактов
     * @param movingWaitingXbrlValueMap  множество фактов в очереди.
     * @param xbrlValue           перенесенный факт
     * @param movingContextId     контекст перенесенного факта
     * @return boolean
     */
    private boolean moveXbrlValue(Set<XbrlValueId> movedXbrlValueIdSet,
                                  Map<XbrlValueId, XbrlValueId> movingWaitingXbrlValueMap,
                                  XbrlValue xbrlValue, String movingContextId) {
        // Both ids are built as new objects before the move, so the source coordinates stay
        // available after updateContextConnection and entityManager.clear.
        XbrlValueId xbrlValueId = xbrlValue.getXbrlValueId();

        XbrlValueId bckpXbrlValueId = new XbrlValueId(xbrlValueId.getElementLabel(), xbrlValueId.getXbrlReportId(), xbrlValueId.getXbrlContextId());
        XbrlValueId movingXbrlValueId = new XbrlValueId(xbrlValueId.getElementLabel(), xbrlValueId.getXbrlReportId(), movingContextId);

        // If a fact already sits at the target (same element, report and target context), the move
        // is queued as target to source and false is returned; the target fact is not changed
        // here.
        if (xbrlValueCrudService.find(movingXbrlValueId) != null) {
            movingWaitingXbrlValueMap.put(movingXbrlValueId, xbrlValueId);
            return false;
        }

        // Pending changes are flushed before the context link is rewritten, and the persistence
        // context is cleared afterwards so later finds read fresh rows instead of stale managed
        // entities.
        entityManager.flush();
        xbrlValueCrudService.updateContextConnection(xbrlValue, movingContextId);
        entityManager.clear();

        movedXbrlValueIdSet.add(movingXbrlValueId);

        // Moving this fact out frees its old slot; if another fact was queued for exactly that
        // slot, it is now moved in recursively, which can cascade along a chain of queued facts,
        // and its entry is removed. Example: fact B in context 2 waits for context 1 because A is
        // there; when A moves on, B moves into context 1.
        XbrlValueId waitingXbrlValueId = movingWaitingXbrlValueMap.get(bckpXbrlValueId);
        String fromXbrlContextId = bckpXbrlValueId.getXbrlContextId();
        if (waitingXbrlValueId != null) {
            XbrlValue waitingXrlValue = xbrlValueCrudService.find(waitingXbrlValueId);
            if (waitingXrlValue != null) {
                moveXbrlValue(movedXbrlValueIdSet, movingWaitingXbrlValueMap, waitingXrlValue, fromXbrlContextId);
            }
            movingWaitingXbrlValueMap.remove(bckpXbrlValueId, waitingXbrlValueId);
        }

        // When no fact is left in the source context, the context itself is deleted; a failed
        // delete is only logged.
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
     * Вычисление активных периодов для таблицы
     *
     * @param xbrlReport отчет (файл xbrl)
     */
    @Transactional(value = "cacheTransactionManager")
    @Override
    public void processPeriodEnabled(XbrlReport xbrlReport) {
        // Per-period context lists, shared by all table roles so each period's contexts are
        // queried once; roles also remove deleted contexts from these lists.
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

        // Counts facts per context id in one query; Collectors.toMap requires each context id to
        // appear only once.
        List<XbrlValueContextCounter> xbrlValueContextCounterList = xbrlValueCrudService.findValueCountGroupByXbrlContextId();
        Map<String, Long> valueCounterMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(xbrlValueContextCounterList)) {
            valueCounterMap = xbrlValueContextCounterList.stream()
                    .collect(Collectors.toMap(XbrlValueContextCounter::getContextId, XbrlValueContextCounter::getCount ));
        }

        List<XbrlPeriod> xbrlPackagePeriodList = xbrlPackage.getXbrlPackagePeriodList();

        // Table mode: for each role, links are created for the non-default periods in which the
        // role has no context holding facts.
        for (XbrlReportRole xbrlReportRole : xbrlReportRoleList) {
            processRolePeriodEnabled(xbrlReportRole, xbrlPackagePeriodList, valueCounterMap, xbrlPeriodContextListCacheMap);
        }

        log.info("Calculation of active periods for the table mode: " + (System.currentTimeMillis() - start) + " msec");
        start = System.currentTimeMillis();

        // Режим Презентация/Определение
        PresentationDefinitionData presentationDefinitionData = presentationDefinitionService.getPresentationDefinitionData();
        // Presentation/definition mode runs only when that data has been loaded.
        if (presentationDefinitionData == null) {
            return;
        }

        // Groups contexts by P/D role system id; a context listed for a role but no longer stored
        // is logged and left out.
        List<XbrlContextPDRole> contextPDRoleList = xbrlContextCrudService.findContextPDRole();
        Map<String, List<XbrlContext>> contextPDRoleMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(contextPDRoleList)) {
            for (XbrlContextPDRole xbrlContextPDRole : contextPDRoleList) {
                contextPDRoleMap.putIfAbsent(xbrlContextPDRole.getRoleSystemId(), new ArrayList<>());

                XbrlContextId xbrlContextId = new XbrlContextId(xbrlContextPDRole.getContextId(), xbrlReport.getId());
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

    @Override
    public String xbrlDefaultPath() {
        return ppedProperties.getStorage().getXbrlStorage();
    }

    /**
     * For each package period, gathers contexts for the duration itself, an instant on its end day
     * and an instant on the day before its start, so a period covering a whole year also picks up
     * an instant at the previous year's end. Only contexts whose open dimensions hash belongs to
     * the role count. The first such context holding facts removes the period from the candidates;
     * contexts without facts are deleted from the store and the cached list. Each remaining
     * non-default period gets a role-period link.
     */
    @Transactional(value = "cacheTransactionManager")
    public void processRolePeriodEnabled(XbrlReportRole xbrlReportRole,
                                         List<XbrlPeriod> xbrlPackagePeriodList,
                                         Map<String, Long> valueCounterMap,
                                         HashMap<Long,
                                                 List<XbrlContext>> xbrlPeriodContextListCacheMap) {
        if ((xbrlReportRole == null) || CollectionUtils.isEmpty(xbrlPackagePeriodList)) {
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
                // The other two queries are appended to the first returned list, which therefore
                // has to be mutable; an empty result is cached as an empty list so the queries are
                // not repeated for this period.
                contextList = xbrlContextCrudService.findByPeriodDates(PeriodDates.from(xbrlPeriod));
                contextList.addAll(xbrlContextCrudService.findByPeriodDates(PeriodDates.buildInstant(xbrlPeriod.getEnd())));
                contextList.addAll(xbrlContextCrudService.findByPeriodDates(PeriodDates.buildInstant(DateUtils.addDays(xbrlPeriod.getStart(), -1))));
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

                // Contexts outside this role's dimension set are neither counted nor deleted.
                if (!contextDimensionOpenHashSet.contains(xbrlContext.getDimensionsOpenHash())) {
                    continue;
                }

                Long count = valueCounterMap.get(xbrlContext.getXbrlContextId().getContextId());
                // One context with facts is enough to drop the period, so the scan for this period
                // stops; later contexts in the list are not checked for deletion.
                if (count != null && count > 0) {
                    iterator.remove();
                    break;
                } else {
                    if (xbrlContext.getXbrlContextId() == null) {
                        contextIterator.remove(); // Удаление не инициализированного (пустого) контекста
                        continue;
                    }

                    try {
                        // Empty contexts of the role are removed from the store as a side effect,
                        // and from the cached list so later roles do not meet them.
                        xbrlContextCrudService.delete(xbrlContext.getXbrlContextId());
                    } catch (NotFoundException e) {
                        log.error("Вычисление активных периодов для роли. Попытка удалить несуществующий контекст. " +
                                "Контекст id {}", xbrlContext.getXbrlContextId().getContextId());
                    }
                    contextIterator.remove(); // Удаление контекста из списка

                }
            }

            if (initContextListSize != contextList.size()) {
                xbrlPeriodContextListCacheMap.put(xbrlPeriod.getId(), contextList);
            }
        }

        for (XbrlPeriod rolePeriod : xbrlPeriodList) {
            // Default periods get no link here.
            if (rolePeriod.getIsDefaultPeriod()) {
                continue;
            }

            // Создание ассоциаций между исходным периодом и ролью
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
     * Same rule as the table mode, but the contexts come from the P/D role's own list and are
     * matched to a period by equal dates: the duration, an instant on its end day, or an instant
     * on the day before its start. A context with facts drops the period; an empty one is deleted
     * from the store. Each remaining non-default period is saved as a link keyed by role system id
     * and period id.
     */
    @Transactional(value = "cacheTransactionManager")
    public void processPDRolePeriodEnabled(PresentationDefinitionRole presentationDefinitionRole,
                                           List<XbrlPeriod> xbrlPackagePeriodList,
                                           Map<String, Long> valueCounterMap,
                                           Map<String, List<XbrlContext>> contextPDRoleMap) {
        if (presentationDefinitionRole == null) {
            return;
        }

        String systemId = presentationDefinitionRole.getSystemId();

        ArrayList<XbrlPeriod> xbrlPeriodList = new ArrayList<>(xbrlPackagePeriodList);

        List<XbrlContext> contextList = contextPDRoleMap.get(systemId);
        // A role with no contexts returns before any link is created, whereas the table mode would
        // link every non-default period in that case.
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
                    PeriodDates contextPeriodDates = xbrlContext.getPeriodDates();

                    if (!PeriodDates.from(xbrlPeriod).equals(contextPeriodDates) &&
                            !PeriodDates.buildInstant(xbrlPeriod.getEnd()).equals(contextPeriodDates) &&
                            !PeriodDates.buildInstant(DateUtils.addDays(xbrlPeriod.getStart(), -1)).equals(contextPeriodDates)
                    ) {
                        continue;
                    }

                    Long count = valueCounterMap.get(xbrlContext.getXbrlContextId().getContextId());
                    if (count != null && count > 0) {
                        periodIterator.remove(); // удаление период для роли
                        break;
                    } else {
                        if (xbrlContext.getXbrlContextId() == null) {
                            contextIterator.remove(); // Удаление не инициализированного (пустого) контекста
                            continue;
                        }

                        try {
                            xbrlContextCrudService.delete(xbrlContext.getXbrlContextId());
                        } catch (NotFoundException e) {
                            log.error("Вычисление активных периодов для роли pres/def. " +
                                    "Попытка удалить несуществующий контекст. " +
                                    "Контекст id {}", xbrlContext.getXbrlContextId().getContextId());
                        }
                    }

                } catch (NullPointerException e) {
                    // A NullPointerException while reading a context's dates or id is logged and
                    // that context is skipped.
                    log.error("error");
                }
            }
        }

        for (XbrlPeriod rolePeriod : xbrlPeriodList) {
            if (rolePeriod.getIsDefaultPeriod()) {
                continue;
            }
            // Создание ассоциаций между исходным периодом и ролью
            XbrlPdRolePeriod xbrlPdRolePeriod = new XbrlPdRolePeriod();
            XbrlPdRolePeriod.XbrlPdRolePeriodId xbrlPdRolePeriodId = new XbrlPdRolePeriod.XbrlPdRolePeriodId(systemId, rolePeriod.getId());
            xbrlPdRolePeriod.setXbrlPdRolePeriodId(xbrlPdRolePeriodId);
            xbrlPdRolePeriodRepository.save(xbrlPdRolePeriod);
        }
    }

    /**
     * Result of contextPeriodChanging; updatePeriods and updatePeriod choose their strategy from
     * it.
     */
    private enum ContextPeriodChangingType {
        NO_CHANGES,                 // Изменений нет
        CHANGE_END_DATE,            // Изменение даты окончания при той же дате начала
        MOVING_INSIDE_YEAR,         // Перенос внутри года, отличный от переноса с даты старта года
        MOVING_TO_YEAR_START,       // Перенос на старт года
        MOVING_FROM_YEAR_START      // Перенос с даты старта года
    }

    /*
      Добавление мгновенных периодов (дата окончания и день перед датой начала)
      для каждого периода длительности из списка
     */
    private void addInstantPeriods(ArrayList<XbrlPeriod> xbrlPeriodList) {
        // Appends, for each duration period with both dates set, an instant period on its end day
        // and one on the day before its start. The additions are collected separately and added
        // after the loop, so the list is not modified while iterated and the new instants are not
        // expanded again.
        if (CollectionUtils.isEmpty(xbrlPeriodList)) {
            return;
        }

        ArrayList<XbrlPeriod> xbrlInstantPeriodList = new ArrayList<>();

        for (XbrlPeriod xbrlPeriod : xbrlPeriodList) {
            if (xbrlPeriod == null) {
                continue;
            }

            if (xbrlPeriod.getType() == PeriodType.DURATION &&
                    xbrlPeriod.getStart() != null && xbrlPeriod.getEnd() != null) {

                xbrlInstantPeriodList.add(new XbrlPeriod(xbrlPeriod.getXbrlPackage(), PeriodDates.buildInstant(xbrlPeriod.getEnd())));
                xbrlInstantPeriodList.add(new XbrlPeriod(xbrlPeriod.getXbrlPackage(),
                        PeriodDates.buildInstant(DateUtils.addDays(xbrlPeriod.getStart(), -1))));
            } else {
                continue;
            }
        }

        xbrlPeriodList.addAll(xbrlInstantPeriodList);
    }

    /**
     * Отбор тех фактов, которые должны быть перенесены на dest конткст(дата)
     *
     * @param byElementName - список фактов, у которых элемент такой же, как в ячейке таблицы
     * @param aspectCellData - ячейка таблицы
     * @param consumer       - Consumer для поставщика фактов, к которым совпали элемент и значения осей
     */
    private void filterFacts(
            List<XbrlContectValueDTO> byElementName,
            AspectCellData aspectCellData,
            Map<String, String> dimensionsDefault,
            Consumer<XbrlValueId> consumer) {
        // Picks the facts stored under this cell: dimensions equal to the cell's after dropping
        // default dimension members, compared by full dimensions hash or by open hash, and a
        // period matching the cell's period.
        AspectData concept = aspectCellData.getConcept();

        List<AspectData> dimensionList = aspectCellData.getDimensions();
        dimensionList = XbrlContextDimension.removeDefaultDimensions(dimensionList, dimensionsDefault);

        List<XbrlContextDimension> xbrlContextDimensionList = XbrlContextDimension.buildFromAspectDataList(dimensionList);

        String contextDimensionHash =
                XbrlContextDimension.dimensionToHash(xbrlContextDimensionList);
        String contextDimensionOpenToHash =
                XbrlContextDimension.dimensionsOpenToHash(xbrlContextDimensionList, conceptInMemoryService.getExplicitAspectNodeSet());

        // The period is resolved as in the moving consumer: from the cell, else the default
        // period, as an instant for instant concepts.
        PeriodDates periodDates = AspectUtils.getPeriodDatesForConcept(aspectCellData.getAspectDataList(), concept);
        if (periodDates == null) {
            periodDates = PeriodDates.from(xbrlPeriodService.getDefaultPeriod());
        }
        if (concept.getConceptPeriodType() == PeriodType.INSTANT) {
            periodDates = periodDates.toInstant();
        }

        for (XbrlContectValueDTO xbrlContectValueDTO : byElementName) {
            if (contextDimensionHash.equals(xbrlContectValueDTO.getDimensionsHash()) ||
                    contextDimensionOpenToHash.equals(xbrlContectValueDTO.getDimensionsOpenHash())) {
                XbrlValueId xbrlValueId = new XbrlValueId(xbrlContectValueDTO.getElementLabel(),
                        xbrlContectValueDTO.getXbrlReportId(),
                        xbrlContectValueDTO.getXbrlContextId());

                xbrlContectValueDTO.getValue();

                // Three accepted period matches: an instant cell and a fact instant on the same
                // day; a duration cell and a fact with the same start and end days; or a duration
                // cell, an instant concept and a fact instant on the cell's end day.
                if (periodDates.getPeriodType() == PeriodType.INSTANT && xbrlContectValueDTO.getInstantDate() != null &&
                        DateUtils.isSameDay(periodDates.getInstantDate(), xbrlContectValueDTO.getInstantDate())) {
                    consumer.accept(xbrlValueId);
                }
                if (periodDates.getPeriodType() == PeriodType.DURATION &&
                        xbrlContectValueDTO.getStartDate() != null && xbrlContectValueDTO.getEndDate() != null &&
                        DateUtils.isSameDay(periodDates.getStartDate(), xbrlContectValueDTO.getStartDate()) &&
                        DateUtils.isSameDay(periodDates.getEndDate(), xbrlContectValueDTO.getEndDate())) {
                    consumer.accept(xbrlValueId);
                }
                if (periodDates.getPeriodType() == PeriodType.DURATION &&
                        concept.getConceptPeriodType().equals(PeriodType.INSTANT) &&
                        DateUtils.isSameDay(xbrlContectValueDTO.getInstantDate(), periodDates.getEndDate())
                ) {
                    consumer.accept(xbrlValueId);
                }
            }
        }
    }

    /**
     * Reorders the report's roles to follow the filter namespace list, matching system ids
     * case-insensitively. Roles matching no entry are left out of the new list, and a role
     * matching two entries appears twice; with an empty filter list the order is kept. The
     * report's role collection itself is cleared and refilled.
     */
    public void sortXbrlReportRoles(XbrlPackage xbrlPackage) {
        List<String> namespacesList = namespacesService.getFilterNamespaces();
        if(namespacesList.isEmpty()){
            return;
        }
        LinkedList<XbrlReportRole> xbrlReportRoles = new LinkedList<>();
        namespacesList.forEach(namespaces -> {
            for(XbrlReportRole xbrlReportRole : xbrlPackage.getXbrlReport().getXbrlReportRoles()){
                if(xbrlReportRole.getSystemId().equalsIgnoreCase(namespaces)){
                    xbrlReportRoles.add(xbrlReportRole);
                }
            }
        });
        xbrlPackage.getXbrlReport().getXbrlReportRoles().clear();
        xbrlPackage.getXbrlReport().getXbrlReportRoles().addAll(xbrlReportRoles);
    }

    /**
     * Подготовка пакета к отображению в UI и сортировка ролей
     * @param xbrlPackage пакет отчета
     * @return xbrlPackage
     */
    @Override
    public XbrlPackage prepareForUI(XbrlPackage xbrlPackage) {
        // Null passes through. The context period's reference back to the package is cleared, so
        // the returned graph no longer links from the period to the package, and then the roles
        // are sorted.
        if (xbrlPackage != null) {
            xbrlReportService.prepareForUI(xbrlPackage.getXbrlReport());

            if (xbrlPackage.getContextPeriod() != null) {
                xbrlPackage.getContextPeriod().setXbrlPackage(null);
            }
            sortXbrlReportRoles(xbrlPackage);
        }

        return xbrlPackage;
    }

    /**
     * Проверка версии таксономии открываемого пакета с версией таксономы, имеющейся в системе
     * Проверяет и проставляет разницу версий таксономий в пакете
     * @param xbrlPackage - пакет отчета
     * @throws TaxonomyNotFoundException если таксономия версии пакета не найдена
     * @return если версия таксономии, использованной в пакете, соответствует версии таксономии в системе - true  иначе - false
     */
    public boolean checkingMatchingTaxonomyVersion(XbrlPackage xbrlPackage) throws TaxonomyNotFoundException {
        // A NotFoundException from the lookup becomes TaxonomyNotFoundException; otherwise the
        // flag is set by exact string comparison of the package's taxonomy version with the
        // taxonomy's package version, and the same value is returned.
        Taxonomy taxonomy;

        try {
            taxonomy = taxonomyService.findByVersion(xbrlPackage.getTaxonomyVersion());
        } catch (NotFoundException e) {
            // значит не понятно как заполнить поле matchingTaxonomyVersion в виду отсутствия таксономы:
            throw new TaxonomyNotFoundException();
        }

        xbrlPackage.setMatchingTaxonomyVersion(xbrlPackage.getTaxonomyVersion()
                .equals(taxonomy.getTaxonomyPackageVersion()));

        return xbrlPackage.isMatchingTaxonomyVersion();
    }

    /**
     * Заполнение поля TaxonomyEntryPoint информацией из загруженной таксономы
     *
     * @param xbrlPackage - пакет отчета
     * @return Taxonomy
     * @throws TaxonomyNotFoundException если таксономия версии пакета не найдена
     */
    public Taxonomy fetchAdditionalFromTaxonomy(XbrlPackage xbrlPackage) throws TaxonomyNotFoundException {
        // Resolves the taxonomy by the package's version, picks the entry point matching the
        // package's XSD path and copies its info into the package; the taxonomy is returned for
        // callers such as create that use it further.
        Taxonomy taxonomy;

        try {
            taxonomy = taxonomyService.findByVersion(xbrlPackage.getTaxonomyVersion());
        } catch (NotFoundException e) {
            // таксономия не найдена
            throw new TaxonomyNotFoundException();
        }

        TaxonomyEntryPoint entryPoint = taxonomy.getEntryPointByXsdPath(xbrlPackage.getPathToXsd());

        xbrlPackage.fillTaxonomyEntryPointInfo(entryPoint);

        return taxonomy;
    }
}
