package ru.ixravik.xbrl.converter.service.import_export;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.metrics.CounterService;
import org.springframework.boot.actuate.metrics.GaugeService;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.converter.arelle.ArelleService;
import ru.ixravik.xbrl.converter.arelle.parse.HypercubeService;
import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.exception.ActionCancelledException;
import ru.ixravik.xbrl.converter.exception.CancelledException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.RefreshInternalXbrlException;
import ru.ixravik.xbrl.converter.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.converter.exception.TypedMemberDomainValueIsEmptyException;
import ru.ixravik.xbrl.converter.exception.UploadException;
import ru.ixravik.xbrl.converter.exception.XbrlContextEmptyIdentifierException;
import ru.ixravik.xbrl.converter.exception.XbrlContextEmptyPeriodException;
import ru.ixravik.xbrl.converter.exception.XbrlContextEmptySchemeException;
import ru.ixravik.xbrl.converter.exception.XbrlExportException;
import ru.ixravik.xbrl.converter.exception.XbrlImportException;
import ru.ixravik.xbrl.converter.model.XbrlPeriod;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.event.NotificationEvent;
import ru.ixravik.xbrl.converter.model.log.EventLog;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.validation.PositionInfo;
import ru.ixravik.xbrl.converter.model.validation.ValidationLogInfo;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.repository.XbrlContextRepository;
import ru.ixravik.xbrl.converter.service.AspectNodeService;
import ru.ixravik.xbrl.converter.service.CacheManagementService;
import ru.ixravik.xbrl.converter.service.CellEditableCheckerService;
import ru.ixravik.xbrl.converter.service.ConceptInMemoryService;
import ru.ixravik.xbrl.converter.service.ConceptService;
import ru.ixravik.xbrl.converter.service.EnumerationsService;
import ru.ixravik.xbrl.converter.service.NamespacesService;
import ru.ixravik.xbrl.converter.service.TableLinkBaseDataService;
import ru.ixravik.xbrl.converter.service.TaxonomyService;
import ru.ixravik.xbrl.converter.service.UnitsConfigurationService;
import ru.ixravik.xbrl.converter.service.UpdateService;
import ru.ixravik.xbrl.converter.service.XbrlDimensionService;
import ru.ixravik.xbrl.converter.service.XbrlPackageService;
import ru.ixravik.xbrl.converter.service.XbrlPeriodService;
import ru.ixravik.xbrl.converter.service.XbrlReportService;
import ru.ixravik.xbrl.converter.service.XbrlReportServiceImpl;
import ru.ixravik.xbrl.converter.service.XbrlRoleService;
import ru.ixravik.xbrl.converter.service.event.NotificationEventService;
import ru.ixravik.xbrl.converter.service.event.NotificationEventServiceImpl;
import ru.ixravik.xbrl.converter.service.internal.XbrlFilterOpenAxisMemberService;
import ru.ixravik.xbrl.converter.service.internal.XbrlFilterOpenAxisService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlContextCrudService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlFootnoteCrudService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlUnitCrudService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlValueCrudService;
import ru.ixravik.xbrl.converter.service.log.EventLogService;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.converter.service.repair_tagselectors.RepairTagselectorsService;
import ru.ixravik.xbrl.converter.service.tablelinkbase.AxisService;
import ru.ixravik.xbrl.converter.utils.PeriodicallyExecutor;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.CsvFileSet;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.XbrlCsvParser;

@Service
public class ImportXbrlServiceImpl implements ImportXbrlService {

    private static final Logger log = LoggerFactory.getLogger(ImportXbrlServiceImpl.class);

    /**
     * Charset.forName fails at class load if the JVM lacks this charset; "cp1251" is a standard
     * alias of windows-1251.
     */
    public static final Charset ENCODING = Charset.forName("cp1251");

    private static final int UNITS_HEADER_SIZE = 2;
    private static final int CONTEXTS_HEADER_SIZE = 6;
    private static final int VALUES_HEADER_SIZE = 6;
    private static final int FOOTNOTES_HEADER_SIZE = 9;

    public static final String MESSAGE_LIST_HAS_MERGED_CELL = "Лист содержит объединенные ячейки";
    public static final String MESSAGE_INCORRECT_DATA = "Неверные данные: ";
    public static final String NONEDITABLE_CELL = "Нередактируемая ячейка: ";

    /**
     * Static initializers run in textual order, so this set must stay above AVAILABLE_CURRENCIES,
     * which reads it.
     */
    private static Set<String> EXCLUDED_CURRENCIES = new HashSet(Arrays.asList("RUR"));
    /**
     * Built once from the JDK's ISO 4217 codes, with the codes in EXCLUDED_CURRENCIES removed.
     */
    private static Set<String> AVAILABLE_CURRENCIES = Currency.getAvailableCurrencies().stream().map(m -> m.getCurrencyCode())
            .filter(c -> !EXCLUDED_CURRENCIES.contains(c)).collect(Collectors.toSet());

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private XbrlContextCrudService xbrlContextCrudService;

    @Autowired
    private XbrlUnitCrudService xbrlUnitCrudService;

    @Autowired
    private XbrlValueCrudService xbrlValueCrudService;

    @Autowired
    private XbrlReportService xbrlReportService;

    @Autowired
    private ConfigProperties configProperties;

    @Autowired
    private XbrlPackageService xbrlPackageService;

    @Autowired
    private ExportXbrlService exportXbrlService;

    @Autowired
    private CounterService counterService;

    @Autowired
    private GaugeService gaugeService;

    @Autowired
    private CacheManagementService cacheManagementService;

    @Autowired
    private XbrlPeriodService xbrlPeriodService;

    @Autowired
    private XbrlContextRepository xbrlContextRepository;

    @Autowired
    private XbrlReportServiceImpl xbrlReportServiceImpl;

    @Autowired
    private TableLinkBaseDataService tableLinkBaseDataService;

    @Autowired
    private EditXbrlService editXbrlService;

    @Autowired
    private NotificationEventService notificationEventService;

    @Autowired
    private ConceptService conceptService;

    @Autowired
    private XbrlFilterOpenAxisService xbrlFilterOpenAxisService;

    @Autowired
    private XbrlFilterOpenAxisMemberService xbrlFilterOpenAxisMemberService;

    @Autowired
    private EventLogService eventLogService;

    @Autowired
    private XbrlFootnoteCrudService xbrlFootnoteCrudService;

    @Autowired
    private PresentationDefinitionService presentationDefinitionService;

    @Autowired
    private UpdateService updateService;

    @Autowired
    private EnumerationsService enumerationsService;

    @Autowired
    private CsvLineInfoService csvLineInfoService;

    @Autowired
    private AspectNodeService aspectNodeService;

    @Autowired
    private ConceptInMemoryService conceptInMemoryService;

    @Autowired
    private ArelleService arelleService;

    @Autowired
    private TaxonomyService taxonomyService;

    @Autowired
    private CellEditableCheckerService cellEditableCheckerService;

    @Autowired
    private XbrlDimensionService xbrlDimensionService;

    @Autowired
    private RepairTagselectorsService repairTagselectorsService;

    @Autowired
    private XbrlRoleService xbrlRoleService;

    @Autowired
    private NamespacesService namespacesService;

    @Autowired
    private XlsAspectColumnService xlsAspectColumnService;

    @Autowired
    private HypercubeService hypercubeService;

    @Autowired
    private AxisService axisService;

    @Autowired
    private UnitsConfigurationService unitsConfigurationService;

    /**
     * These fields belong to the single service instance, not to one call, so their contents
     * outlive an import unless cleared.
     */
    private Map<String, String> footnoteFactIdNewExistingMap = new HashMap<>();

    private ValidationLogInfo validationLogInfo = new ValidationLogInfo();

    private Set<String> uniqueUnitIdCheck = new HashSet();
    private Set<String> uniqueContextIdCheck = new HashSet();

    @Override
    @Transactional("cacheTransactionManager")
    public void importCsv(Long xbrlReportId, CsvFileSet csvFileSet, Boolean isOverwriteData, Boolean isCreateLog)
            throws IOException, XbrlImportException, NotFoundException, XbrlExportException {
        Date start = new Date();
        log.info("Import from XBRL CSV started...");
        // Clears earlier CSV event-log entries before this import writes its own.
        eventLogService.clearCsv();
        XbrlReport xbrlReport = xbrlReportService.find(xbrlReportId);

        // Contexts are saved against the latest package, not against the package taken from the
        // report.
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        List<XbrlPeriod> allPeriods = xbrlPeriodService.findAll();

        // Apart from cancellation, this call logs failures and returns normally, so the refresh
        // below also runs after a failed parse.
        importCsv(xbrlPackage, xbrlReport, csvFileSet, allPeriods, isOverwriteData);

        // актуализируем inner xbrl
        try {
            refreshInternalXbrlXml(xbrlReport);
        } catch (RefreshInternalXbrlException e) {
            // The stack trace is logged here because the rethrown exception carries no cause.
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlImportException();
        }


        log.info("Import from XBRL CSV completed in " + (new Date().getTime() - start.getTime()) + " msec");
        logStat();
    }

    @Override
    public void importCsv(XbrlPackage xbrlPackage, XbrlReport xbrlReport, CsvFileSet csvFileSet,
                          List<XbrlPeriod> allPeriods, Boolean isOverwriteData) {
        EventLog.EventLogType eventLogType = EventLog.EventLogType.IMPORT_CSV;
        // Always FALSE on this path; saveValue receives it unchanged.
        Boolean isRepairTagselectors = Boolean.FALSE;
        XbrlParserStatistics xbrlParserStatistics = new XbrlParserStatistics();
        PeriodicallyExecutor periodicallyExecutor = null;
        Set<String> valueUserNamespaceSet = new HashSet<>();
        try {
            // Sends the current statistics as STOMP messages to the IMPORT destination until
            // stopped in the finally block.
            periodicallyExecutor = new PeriodicallyExecutor(1,
                    () -> notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT,
                            new NotificationEvent(xbrlParserStatistics.printState())));

            Map<String, String> usedUnits = new HashMap<>();
            HashMap<String, AtomicBoolean> existingFootnoteFactMap = new HashMap<>();
            // Keyed by the period-and-dimensions hash, with the context id as value.
            // Collectors.toMap throws on two contexts with the same hash or on a null id; the
            // general catch below then logs it and nothing is imported.
            Map<String, String> existingContexts = xbrlContextCrudService.streamAll()
                    .collect(Collectors.toMap(XbrlContext::buildPeriodAndDimensionsHash, XbrlContext::getXbrlContextIdContextId));

            // The parser instance is not kept. The callbacks below fill usedUnits,
            // valueUserNamespaceSet and the statistics, and processValueUsedNamespace reads them
            // right after construction.
            new XbrlCsvParser(csvFileSet, existingFootnoteFactMap) {
                @Override
                public void processXbrlContext(XbrlContext xbrlContext, String fileName, Integer rowNumber) {
                    // Checked on every row, so a cancel takes effect at the next parsed context,
                    // fact, unit or footnote.
                    if (xbrlReportService.isLastActionCanceled()) {
                        cancelImport();
                    }
                    // A context missing domainValue, identifier, scheme or period is logged and
                    // skipped. The import goes on, and the context is not counted.
                    try {
                        saveContext(xbrlContext, xbrlPackage, allPeriods, null, existingContexts);
                        xbrlParserStatistics.incContexts();
                    } catch (TypedMemberDomainValueIsEmptyException e) {
                        eventLogService.createEventLogMessageInNewTransaction("Не указано значение domainValue для контекста " +
                                xbrlContext.getXbrlContextId().getContextId(), EventLog.EventLogType.IMPORT_CSV, xbrlReport);
                    } catch (XbrlContextEmptyIdentifierException e) {
                        eventLogService.createEventLogMessageInNewTransaction("Не указано значение Identifier для контекста " +
                                xbrlContext.getXbrlContextId().getContextId(), EventLog.EventLogType.IMPORT_CSV, xbrlReport);
                    } catch (XbrlContextEmptySchemeException e) {
                        eventLogService.createEventLogMessageInNewTransaction("Не указано значение Scheme для контекста " +
                                xbrlContext.getXbrlContextId().getContextId(), EventLog.EventLogType.IMPORT_CSV, xbrlReport);
                    } catch (XbrlContextEmptyPeriodException e) {
                        eventLogService.createEventLogMessageInNewTransaction("Не указано значение периода для контекста " +
                                xbrlContext.getXbrlContextId().getContextId(), EventLog.EventLogType.IMPORT_CSV, xbrlReport);
                    }
                }

                @Override
                public void processXbrlValue(String contextId, String unitId, XbrlValue xbrlValue,
                                             String fileName, PositionInfo positionInfo) throws NotFoundException {
                    if (xbrlReportService.isLastActionCanceled()) {
                        cancelImport();
                    }
                    // A fact with a blank context id is not saved. incValues below still counts
                    // it, but incValuesSaved does not.
                    if (!StringUtils.isBlank(contextId)) {
                        saveValue(contextId, unitId, xbrlValue, xbrlReport, isOverwriteData,
                                usedUnits, isRepairTagselectors, eventLogType);
                        // Only saved facts add their element URI. The set removes duplicates, so
                        // each namespace is processed once.
                        valueUserNamespaceSet.add(xbrlValue.getElementUri());

                        xbrlParserStatistics.incValuesSaved();
                    } else {
                        // факт без контекста записываем в лог событий
                        EventLog eventLog = new EventLog();
                        eventLog.setEventLogType(EventLog.EventLogType.IMPORT_CSV);
                        String message = "Факт: \"" + xbrlValue.getValue() + "\" не имеет связи с контекстом";
                        eventLog.setMessage(message);
                        // getValues() is read before incValues below, so it is this fact's
                        // zero-based index; the third fact (index 2) is reported as row 4.
                        eventLog.setAddress(String.valueOf(xbrlParserStatistics.getValues() + 2));//row
                        eventLog.setEventLogCsvFileType(EventLog.EventLogCsvFileType.VALUES);
                        eventLog.setXbrlReportId(xbrlReport.getId());
                        eventLogService.create(eventLog);
                        log.warn("Import CSV validation error: " + message);
                    }
                    xbrlParserStatistics.incValues();
                }

                @Override
                public void processXbrlUnit(XbrlUnit xbrlUnit, String fileName, Integer rowNumber) {
                    if (xbrlReportService.isLastActionCanceled()) {
                        cancelImport();
                    }
                    // usedUnits is shared with saveValue across the whole parse.
                    saveUnit(xbrlUnit, xbrlReport, usedUnits, eventLogType);
                    xbrlParserStatistics.incUnits();
                }

                @Override
                public void processXbrlFootnote(XbrlFootnote xbrlFootnote, String fileName, Integer rowNumber) {
                    if (xbrlReportService.isLastActionCanceled()) {
                        cancelImport();
                    }
                    // Сохраняем сноску
                    saveFootnote(xbrlFootnote, xbrlReport, eventLogType);
                    xbrlParserStatistics.incFootnotes();
                }
            };
            // Runs once, after every row has been handled, not per fact.
            processValueUsedNamespace(valueUserNamespaceSet);
        } catch (ActionCancelledException e) {
            throw new ActionCancelledException();
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
        } finally {
            // Stops the progress messages on every exit path, including cancellation.
            periodicallyExecutor.stop();
        }
    }

    @Transactional("cacheTransactionManager")
    public XbrlPackage importCsvAndRefreshView_old(Long xbrlReportId, CsvFileSet csvFileSet, Boolean isOverwriteData,
                                                   Boolean isCreateLog)
            throws IOException, XbrlImportException, NotFoundException, CancelledException,
            TaxonomyNotFoundException, XbrlExportException, UploadException {

        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Очистка внутреннего кэша"));
        // Role caches are cleared before any report data is read.
        cacheManagementService.clearRoles();

        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Запрос данных отчета"));
        XbrlReport xbrlReport = xbrlReportService.find(xbrlReportId);
        // The cancel flag is checked between the long steps, so a cancel stops the sequence before
        // the next step begins.
        if (xbrlReportService.isLastActionCanceled()) {
            cancelImport();
        }

        // This clears the CSV event log, imports against the latest package and refreshes the
        // internal XBRL.
        importCsv(xbrlReportId, csvFileSet, isOverwriteData, isCreateLog);

        // актуализировать представления
        XbrlPackage xbrlPackage = xbrlReport.getXbrlPackage();
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Построение Table Linkbase"));
        xbrlReportService.processXbrlFile(xbrlPackage);

        // загрузить данные пакета
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Загрузка данных отчета"));
        if (xbrlReportService.isLastActionCanceled()) {
            cancelImport();
        }
        XbrlPackage processedPackage = xbrlPackageService.find(xbrlPackage.getId());
        // Lazy associations are loaded here, while the transaction is still open, because the
        // package is returned to the caller.
        processedPackage.initAllLazy();
        return processedPackage;
    }

}
