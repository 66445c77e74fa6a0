package ru.ixravik.xbrl.converter.service.import_export;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.controller.import_export.ImportXlsxResponse;
import ru.ixravik.xbrl.converter.exception.CancelledException;
import ru.ixravik.xbrl.converter.exception.CommandExecutionException;
import ru.ixravik.xbrl.converter.exception.CsvDataNotValidException;
import ru.ixravik.xbrl.converter.exception.CsvDataNotValidRuntimeException;
import ru.ixravik.xbrl.converter.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.SchemaValidationException;
import ru.ixravik.xbrl.converter.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.converter.exception.UploadException;
import ru.ixravik.xbrl.converter.exception.XbrlDataNotValidException;
import ru.ixravik.xbrl.converter.exception.XbrlDataNotValidRuntimeException;
import ru.ixravik.xbrl.converter.exception.XbrlExportException;
import ru.ixravik.xbrl.converter.exception.XbrlImportException;
import ru.ixravik.xbrl.converter.exception.XlsxDataNotValidRuntimeException;
import ru.ixravik.xbrl.converter.model.XbrlDimension;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.event.NotificationEvent;
import ru.ixravik.xbrl.converter.model.log.EventLog;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.validation.ValidationLogInfo;
import ru.ixravik.xbrl.converter.service.AspectNodeService;
import ru.ixravik.xbrl.converter.service.CacheManagementService;
import ru.ixravik.xbrl.converter.service.NamespacesService;
import ru.ixravik.xbrl.converter.service.TableLinkBaseDataService;
import ru.ixravik.xbrl.converter.service.UnitsConfigurationService;
import ru.ixravik.xbrl.converter.service.XbrlDimensionService;
import ru.ixravik.xbrl.converter.service.XbrlPackageService;
import ru.ixravik.xbrl.converter.service.XbrlReportService;
import ru.ixravik.xbrl.converter.service.XbrlRoleService;
import ru.ixravik.xbrl.converter.service.event.NotificationEventService;
import ru.ixravik.xbrl.converter.service.event.NotificationEventServiceImpl;
import ru.ixravik.xbrl.converter.service.log.EventLogService;
import ru.ixravik.xbrl.converter.service.tablelinkbase.AxisService;
import ru.ixravik.xbrl.converter.utils.LruCache;
import ru.ixravik.xbrl.converter.xbrl.import_export.xls.XlsxParser;

@Service
public class ImportXbrlServiceImpl implements ImportXbrlService {

    private static final Logger log = LoggerFactory.getLogger(ImportXbrlServiceImpl.class);

    @Autowired
    private XbrlReportService xbrlReportService;

    @Autowired
    private ConfigProperties configProperties;

    @Autowired
    private XbrlPackageService xbrlPackageService;

    @Autowired
    private CacheManagementService cacheManagementService;

    @Autowired
    private TableLinkBaseDataService tableLinkBaseDataService;

    @Autowired
    private NotificationEventService notificationEventService;

    @Autowired
    private EventLogService eventLogService;

    @Autowired
    private AspectNodeService aspectNodeService;

    @Autowired
    private XbrlDimensionService xbrlDimensionService;

    @Autowired
    private XbrlRoleService xbrlRoleService;

    @Autowired
    private NamespacesService namespacesService;

    @Autowired
    private XlsAspectColumnService xlsAspectColumnService;

    @Autowired
    private AxisService axisService;

    @Autowired
    private UnitsConfigurationService unitsConfigurationService;

    /**
     * Held on the service instance and shared by every call; importXmlAndRefreshView clears it
     * before each XML import so no entries carry over from the previous one.
     */
    private ValidationLogInfo validationLogInfo = new ValidationLogInfo();

    private Set<String> uniqueUnitIdCheck = new HashSet<>();

    private Set<String> uniqueContextIdCheck = new HashSet<>();

    /**
     * Marks each known namespace whose value appears in the given set as used. All namespaces are
     * saved again even when none changed. Nothing is saved when the service returns no namespaces.
     */
    private void processValueUsedNamespace(Set<String> valueUserNamespaceSet) {
        List<NamespacesService.XbrlXmlNamespace> namespaces = namespacesService.getNamespaces();
        if (CollectionUtils.isEmpty(namespaces)) {
            return;
        }
        for (NamespacesService.XbrlXmlNamespace namespace : namespaces) {
            // A fresh iterator is needed for each namespace, because contains consumes the
            // iterator it is given.
            if (CollectionUtils.contains(valueUserNamespaceSet.iterator(), namespace.getValue())) {
                namespace.setUsed(true);
            }
        }
        namespacesService.save(namespaces);
    }

    @Transactional(value = "cacheTransactionManager", propagation = Propagation.REQUIRED)
    @Override
    public XbrlPackage importXmlAndRefreshView(Long xbrlReportId,
                                               String xbrlFullPath,
                                               Boolean isOverwriteData,
                                               Boolean isCreateLog,
                                               Boolean isRepairTagselectors,
                                               EventLog.EventLogType eventLogType) throws IOException, XbrlImportException, NotFoundException, TaxonomyNotFoundException, XbrlExportException, UploadException, IncompatibleSchemaRefException, CommandExecutionException, XbrlDataNotValidException, CsvDataNotValidException {
        // The context role map is cleared first so roles from the previous import cannot be
        // matched against this file.
        xbrlRoleService.clearContextRoleMap();

        // Must equal the number of stage notifications below, numbered 1 to 5.
        int totalStages = 5;

        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Проверка загружаемых данных", 1, totalStages));

        XbrlReport checkedReport = xbrlReportService.find(xbrlReportId);
        // CSV imports keep the existing XML event log; every other import type starts with an
        // empty one.
        if (!eventLogType.equals(EventLog.EventLogType.IMPORT_CSV)){
            eventLogService.clearXml();
        }
        if (xbrlReportService.isLastActionCanceled()) {
            cancelImport();
        }
        // Stays true when the check is skipped. A failed check does not stop the import; it only
        // marks the returned package as not valid.
        boolean checkResult = true;
        validationLogInfo.clear();
        uniqueUnitIdCheck.clear();
        uniqueContextIdCheck.clear();
        // BooleanUtils.isTrue treats a null setting as false, so the check runs unless skipping is
        // explicitly enabled.
        if (BooleanUtils.isTrue(configProperties.getSkipXbrlCheck())) {
            log.info("Skip check xbrl file");
        } else {
            log.info("Check xbrl file...");
            Date startCheck = new Date();
            try {
                checkResult = xbrlReportService.checkXbrlFile(checkedReport, xbrlFullPath, eventLogType, validationLogInfo);
            } catch (CancelledException e){
                cancelImport();
            } catch (XbrlImportException e) {
                XbrlReport xbrlReport = xbrlReportService.find(xbrlReportId);
                XbrlPackage processedPackage = xbrlPackageService.find(xbrlReport.getXbrlPackage().getId());
                processedPackage.initAllLazy();
                processedPackage.setError("XBRL_DATA_NOT_VALID");
                return processedPackage;
            }
            log.info("Check xbrl file complete in {} msec", new Date().getTime() - startCheck.getTime());
        }

        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Очистка внутреннего кэша", 2, totalStages));

        // Role connections are detached before the import and reattached only after the package
        // has been processed.
        unitsConfigurationService.clearRoleConnection();
        cacheManagementService.clearRoles();

        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Запрос данных отчета", 3, totalStages));

        XbrlReport xbrlReport = xbrlReportService.find(xbrlReportId);
        XbrlParserStatistics statistics = importXml(
                xbrlReportId,
                xbrlFullPath,
                isOverwriteData,
                isCreateLog,
                isRepairTagselectors,
                eventLogType);

        ImportErrorLevel hasErrors = statistics.getImportErrorLevel();

        XbrlPackage xbrlPackage = xbrlReport.getXbrlPackage();

        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Построение Table Linkbase", 4, totalStages));

        // Only the Error level aborts. The exception type depends on whether the source was CSV.
        // Being a runtime exception, it rolls back the cacheTransactionManager transaction under
        // Spring's default rule.
        if (hasErrors == ImportErrorLevel.Error) {
            if (eventLogType.equals(EventLog.EventLogType.IMPORT_CSV)){
                throw new CsvDataNotValidRuntimeException();
            } else {
                throw new XbrlDataNotValidRuntimeException();
            }
        }

        try {
            xbrlReportService.processXbrlFile(xbrlPackage);
        } catch (CancelledException e){
            cancelImport();
        }

        axisService.processAllContexts();

        // запросим и вернем данные по пакету чтобы не делать запрос повторно
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Загрузка данных отчета", 5, totalStages));
        XbrlPackage processedPackage = xbrlPackageService.find(xbrlPackage.getId());
        processedPackage.initAllLazy();

        xbrlPackageService.processPeriodEnabled(processedPackage.getXbrlReport());

        unitsConfigurationService.restoreRoleConnection();

        // Levels between OK and Error keep the imported data but still flag the package, as does a
        // failed check.
        if (!checkResult || hasErrors != ImportErrorLevel.OK) {
            processedPackage.setError("XBRL_DATA_NOT_VALID");
        }
        processedPackage.setLoadedFacts(statistics.getValuesSaved());
        processedPackage.setAllFacts(statistics.getValues());
        return processedPackage;
    }

    @Transactional("cacheTransactionManager")
    @Override
    public ImportXlsxResponse importXlsxAndRefreshView(Long xbrlReportId,
                                                       String xbrlFullPath,
                                                       Boolean isOverwriteData,
                                                       Boolean isCreateLog,
                                                       Boolean isAlternativeFormat) throws NotFoundException, XbrlImportException,
            XlsxDataNotValidRuntimeException, SchemaValidationException, UploadException, TaxonomyNotFoundException {

        // The target package is always the last package, not one derived from xbrlReportId.
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        if (xbrlReportService.isLastActionCanceled()) {
            cancelImport();
        }
        XbrlParserStatistics statistics = new XbrlParserStatistics();
        List<String> unsupportedRoles = new ArrayList<>();
        boolean hasError = false;
        try {
            unsupportedRoles = importXlsx(xbrlPackage.getXbrlReport().getId(), xbrlFullPath, isOverwriteData, isCreateLog, isAlternativeFormat, statistics);
        } catch (XlsxDataNotValidRuntimeException e){
            hasError = true;
        }

        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Построение Table Linkbase"));

        try {
            xbrlReportService.processXbrlFile(xbrlPackage);
        } catch (CancelledException e){
            cancelImport();
        }

        axisService.processAllContexts();

        XbrlPackage processedPackage = xbrlPackageService.find(xbrlPackage.getId());
        processedPackage.initAllLazy();
        if (hasError) {
            processedPackage.setError("XLSX_DATA_NOT_VALID");
        }

        xbrlPackage.setLoadedFacts(statistics.getValuesSaved());
        xbrlPackage.setAllFacts(statistics.getValues());
        return new ImportXlsxResponse(xbrlPackage, unsupportedRoles);
    }

    private List<String> importXlsx(Long xbrlReportId,
                                    String xlsxPath,
                                    Boolean isOverwriteData,
                                    Boolean isCreateLog,
                                    Boolean isAlternativeFormat,
                                    XbrlParserStatistics statistics) throws XbrlImportException, XlsxDataNotValidRuntimeException, SchemaValidationException {
        Date start = new Date();
        log.info("Import from XBRL XLSX started...");
        eventLogService.clearXlsx();

        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        AtomicLong saveDataDuration = new AtomicLong();

        // Bounded to 5000 context ids. It is created once per import and shared by every batch the
        // parser hands to the callback, so repeated contexts are looked up across batches.
        LruCache<ContextCacheKey, String> contextIdLruCache = new LruCache<>(5000);
        // Local variables used in the lambda must be effectively final. This one therefore stays
        // null for every batch.
        Map<String, String> cachedDimensionsDefault = null;

        if (xbrlReportService.isLastActionCanceled()) {
            cancelImport();
        }
        // Atomic holders let the callback lambda report errors and add up save time, which it
        // could not do by reassigning locals.
        AtomicBoolean hasErrors = new AtomicBoolean(false);
        List<XbrlDimension> explicitDimensions = xbrlDimensionService.findAll();
        List<String> unsupportedRoles = new ArrayList<>();
        XlsxParser xlsxParser = new XlsxParser(
                xlsxPath,
                xbrlPackage,
                eventLogService,
                aspectNodeService,
                explicitDimensions,
                tableLinkBaseDataService.getTableLinkBaseUIFromFunction(),
                (aspectCellDataList, notificationEvent) ->
                        validateAndSaveValues(null, xbrlReportId, isOverwriteData, xbrlPackage, saveDataDuration, contextIdLruCache,
                                cachedDimensionsDefault, hasErrors, aspectCellDataList, notificationEvent, "Import XLSX validation error", statistics),
                unsupportedRoles,
                xlsAspectColumnService,
                xbrlReportService,
                xbrlDimensionService
        );

        try {
            // isAlternativeFormat is unboxed here, so it must not be null.
            if (isAlternativeFormat) {
                xlsxParser.parse(isAlternativeFormat);
            } else {
                xlsxParser.parseAspectAsColumns();
            }
        } catch (IOException | NotFoundException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlImportException();
        }

        log.info("Import from XBRL XLSX completed in " + (new Date().getTime() - start.getTime()) + " msec. Data saved in " + saveDataDuration.get() + " msec");
        logStat();
        // Checked only after the whole file has been parsed, so an invalid batch does not stop
        // later batches from being processed.
        if (hasErrors.get()) {
            throw new XlsxDataNotValidRuntimeException();
        }

        return unsupportedRoles;
    }

}
