package ru.ixravik.xbrl.converter.service.import_export;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.metrics.CounterService;
import org.springframework.boot.actuate.metrics.GaugeService;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.converter.arelle.ArelleService;
import ru.ixravik.xbrl.converter.arelle.parse.HypercubeService;
import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.controller.import_export.ImportXlsxResponse;
import ru.ixravik.xbrl.converter.exception.ActionCancelledException;
import ru.ixravik.xbrl.converter.exception.CancelledException;
import ru.ixravik.xbrl.converter.exception.CommandExecutionException;
import ru.ixravik.xbrl.converter.exception.ContextCsvDuplicateException;
import ru.ixravik.xbrl.converter.exception.CsvDataNotValidException;
import ru.ixravik.xbrl.converter.exception.CsvDataNotValidRuntimeException;
import ru.ixravik.xbrl.converter.exception.CsvValidateHeaderIncorrectOrderException;
import ru.ixravik.xbrl.converter.exception.CsvValidateHeaderNotContainFieldsException;
import ru.ixravik.xbrl.converter.exception.CsvValidateHeadersException;
import ru.ixravik.xbrl.converter.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.converter.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.RefreshInternalXbrlException;
import ru.ixravik.xbrl.converter.exception.SchemaValidationException;
import ru.ixravik.xbrl.converter.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.converter.exception.TypedMemberDomainValueIsEmptyException;
import ru.ixravik.xbrl.converter.exception.UnitCsvDuplicateException;
import ru.ixravik.xbrl.converter.exception.UploadException;
import ru.ixravik.xbrl.converter.exception.WriteFileException;
import ru.ixravik.xbrl.converter.exception.XbrlContextEmptyIdentifierException;
import ru.ixravik.xbrl.converter.exception.XbrlContextEmptyPeriodException;
import ru.ixravik.xbrl.converter.exception.XbrlContextEmptySchemeException;
import ru.ixravik.xbrl.converter.exception.XbrlDataNotValidException;
import ru.ixravik.xbrl.converter.exception.XbrlDataNotValidRuntimeException;
import ru.ixravik.xbrl.converter.exception.XbrlExportException;
import ru.ixravik.xbrl.converter.exception.XbrlImportException;
import ru.ixravik.xbrl.converter.exception.XlsxDataNotValidRuntimeException;
import ru.ixravik.xbrl.converter.model.DataType;
import ru.ixravik.xbrl.converter.model.XbrlDimension;
import ru.ixravik.xbrl.converter.model.XbrlPeriod;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.enums.XmlContentType;
import ru.ixravik.xbrl.converter.model.event.NotificationEvent;
import ru.ixravik.xbrl.converter.model.log.EventLog;
import ru.ixravik.xbrl.converter.model.pkg.ContextPeriod;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxisValue;
import ru.ixravik.xbrl.converter.model.validation.CsvLineInfo;
import ru.ixravik.xbrl.converter.model.validation.PositionInfo;
import ru.ixravik.xbrl.converter.model.validation.ValidationAspectInfo;
import ru.ixravik.xbrl.converter.model.validation.ValidationLogInfo;
import ru.ixravik.xbrl.converter.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContextId;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlUnitId;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValueId;
import ru.ixravik.xbrl.converter.model_main.Taxonomy;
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
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionRole;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.converter.service.repair_tagselectors.RepairTagselectorsService;
import ru.ixravik.xbrl.converter.service.tablelinkbase.AxisService;
import ru.ixravik.xbrl.converter.utils.LruCache;
import ru.ixravik.xbrl.converter.utils.PeriodicallyExecutor;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.CsvCommon;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.CsvFileSet;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.CsvToXmlConverter;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.XbrlCsvParser;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.enums.CsvContextColumns;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.enums.CsvFootnoteColumns;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.enums.CsvUnitColumns;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.enums.CsvValueColumns;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.converter.xbrl.import_export.scenario.XbrlContextScenarioParser;
import ru.ixravik.xbrl.converter.xbrl.import_export.xls.XlsxParser;
import ru.ixravik.xbrl.converter.xbrl.import_export.xls.XslxSheet;
import ru.ixravik.xbrl.converter.xbrl.import_export.xls.presentation_definition.XlsxPresentationDefinitionParser;
import ru.ixravik.xbrl.converter.xbrl.import_export.xml.XbrlXmlParser;

/**
 * Spring creates this service as a single shared bean, so the mutable fields declared at the end
 * of the field list keep their contents between calls and are shared by every import that runs
 * through this instance.
 */
@Service
public class ImportXbrlServiceImpl implements ImportXbrlService {

    private static final Logger log = LoggerFactory.getLogger(ImportXbrlServiceImpl.class);

    /**
     * Windows-1251 charset, exposed as a public constant for other classes. The CSV header checks
     * in this class read files with CsvCommon.CHARSET instead.
     */
    public static final Charset ENCODING = Charset.forName("cp1251");

    /**
     * Minimum column counts for the CSV header checks. A header with fewer cells than its constant
     * only logs a warning about the field count, and the check of column order is skipped for it.
     */
    private static final int UNITS_HEADER_SIZE = 2;
    private static final int CONTEXTS_HEADER_SIZE = 6;
    private static final int VALUES_HEADER_SIZE = 6;
    /**
     * The footnotes minimum is 9, but the order check for footnotes compares header positions 0
     * through 10.
     */
    private static final int FOOTNOTES_HEADER_SIZE = 9;

    /**
     * Message texts for XLSX cell errors. validateAndSaveValues writes the same wording as inline
     * literals, so a change here does not reach those messages.
     */
    public static final String MESSAGE_LIST_HAS_MERGED_CELL = "Лист содержит объединенные ячейки";
    public static final String MESSAGE_INCORRECT_DATA = "Неверные данные: ";
    public static final String NONEDITABLE_CELL = "Нередактируемая ячейка: ";

    /**
     * Currency codes removed from the JDK list. It is declared before AVAILABLE_CURRENCIES so that
     * it is already set when that set is built during static initialization.
     */
    private static Set<String> EXCLUDED_CURRENCIES = new HashSet(Arrays.asList("RUR"));
    /**
     * ISO 4217 codes known to the running JVM, minus the excluded ones, computed once when the
     * class loads. saveUnit checks the code part of every "iso4217:" measure against this set, so
     * "RUR" fails even if the JVM lists it.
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

    /**
     * Injected as the concrete implementation because fillAxisMembers calls addTypedDimensions on
     * it, which it does not reach through the XbrlReportService interface.
     */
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

    /**
     * Stores where each CSV row went during conversion. importCsvAndRefreshView clears it first
     * and then both writes to it and reads back from it through the converter callbacks.
     */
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
     * Maps a fact id read from the imported file to the id of the stored fact it was merged into.
     * saveValue fills it when the two ids differ, and saveFootnote reads it so that footnotes
     * attach to the stored fact. importXml clears it before parsing; the CSV parser route does
     * not.
     */
    private Map<String, String> footnoteFactIdNewExistingMap = new HashMap<>();

    /**
     * Validation results keyed by context id, unit id and fact id or element label. checkXbrlFile
     * fills it, and the XML parser callbacks read it to skip flagged items. processXbrlContext,
     * processXbrlUnit and addContextError also add entries during the import.
     * importXmlAndRefreshView clears it before each check.
     */
    private ValidationLogInfo validationLogInfo = new ValidationLogInfo();

    /**
     * Ids of units saved without error in the current XML import. A unit or fact flagged only for
     * a duplicate id is let through while its id is absent here. Once one copy is saved, later
     * copies of that unit are skipped, but facts that use the id still load.
     */
    private Set<String> uniqueUnitIdCheck = new HashSet();
    /**
     * Same rule as uniqueUnitIdCheck, applied to contexts: the first copy of a context flagged
     * with idMustBeUnique is imported and recorded here. Later copies are then skipped, and facts
     * using that id are no longer filtered out.
     */
    private Set<String> uniqueContextIdCheck = new HashSet();

    /**
     * Runs a CSV import without the XML conversion. It clears the CSV event log, loads the report,
     * the last package and all periods, and saves every item through the overload below. It then
     * rewrites the report's XBRL file from the stored data.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public void importCsv(Long xbrlReportId, CsvFileSet csvFileSet, Boolean isOverwriteData, Boolean isCreateLog)
            throws IOException, XbrlImportException, NotFoundException, XbrlExportException {
        Date start = new Date();
        log.info("Import from XBRL CSV started...");
        // Clears the CSV log before parsing, so the log holds only messages from this run.
        eventLogService.clearCsv();
        XbrlReport xbrlReport = xbrlReportService.find(xbrlReportId);

        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        // saveContextPeriod adds every period it creates to this list, so later contexts in the
        // same run match those periods instead of creating duplicates.
        List<XbrlPeriod> allPeriods = xbrlPeriodService.findAll();

        // A failed parse is logged and rethrown by this call, so the refresh below runs only
        // after a successful parse.
        importCsv(xbrlPackage, xbrlReport, csvFileSet, allPeriods, isOverwriteData);

        // актуализируем inner xbrl
        try {
            // Re-exports the stored report to its own file path, so the file reflects what was
            // just imported.
            refreshInternalXbrlXml(xbrlReport);
        } catch (RefreshInternalXbrlException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            // The cause is only logged; callers see a plain XbrlImportException.
            throw new XbrlImportException();
        }


        log.info("Import from XBRL CSV completed in " + (new Date().getTime() - start.getTime()) + " msec");
        // Logs total counts of contexts, values and units after the run.
        logStat();
    }

    /**
     * Parses a CSV file set and stores each context, unit, fact and footnote as the parser reports
     * it, keeping progress counters that are pushed to clients periodically. Any failure other
     * than a cancel is logged and surfaces as CsvDataNotValidRuntimeException. A cancel propagates
     * as ActionCancelledException.
     */
    @Override
    public void importCsv(XbrlPackage xbrlPackage, XbrlReport xbrlReport, CsvFileSet csvFileSet,
                          List<XbrlPeriod> allPeriods, Boolean isOverwriteData) {
        // The CSV route always logs events as IMPORT_CSV and never repairs tag selectors.
        EventLog.EventLogType eventLogType = EventLog.EventLogType.IMPORT_CSV;
        Boolean isRepairTagselectors = Boolean.FALSE;
        // Counters shared by the parser callbacks and by the progress task that prints them.
        XbrlParserStatistics xbrlParserStatistics = new XbrlParserStatistics();
        PeriodicallyExecutor periodicallyExecutor = null;
        // Collects the namespace URI of every fact passed to saveValue; once parsing ends,
        // processValueUsedNamespace marks the matching namespaces as used.
        Set<String> valueUserNamespaceSet = new HashSet<>();
        try {
            // Created with the argument 1 and a task that sends the current statistics to the
            // IMPORT STOMP destination. The finally block stops it.
            periodicallyExecutor = new PeriodicallyExecutor(1,
                    () -> notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT,
                            new NotificationEvent(xbrlParserStatistics.printState())));

            // Maps a unit id read from the file to the stored unit id that saveUnit gave it (the
            // measure code), so saveValue can resolve facts that still use the file's unit id.
            Map<String, String> usedUnits = new HashMap<>();
            // Handed to the CSV parser only; nothing else in this method reads it.
            HashMap<String, AtomicBoolean> existingFootnoteFactMap = new HashMap<>();
            // Hash of period and dimensions mapped to context id for every stored context.
            // saveContext adds each context it creates. Collectors.toMap throws
            // IllegalStateException when two stored contexts share a hash, and the catch below
            // turns that into CsvDataNotValidRuntimeException.
            Map<String, String> existingContexts = xbrlContextCrudService.streamAll()
                    .collect(Collectors.toMap(XbrlContext::buildPeriodAndDimensionsHash, XbrlContext::getXbrlContextIdContextId));

            // The parser instance is not kept and nothing is called on it afterwards, so its
            // construction drives the parse and the overridden callbacks below.
            new XbrlCsvParser(csvFileSet, existingFootnoteFactMap) {
                // Stores one context. The four validation exceptions from saveContext are logged
                // per context id, and that context is skipped without stopping the import.
                @Override
                public void processXbrlContext(XbrlContext xbrlContext, String fileName, Integer rowNumber) {
                    // Every callback polls the cancel flag first; cancelImport throws, so the
                    // current item is not processed.
                    if (xbrlReportService.isLastActionCanceled()) {
                        cancelImport();
                    }
                    try {
                        // Passing null as the substitution map disables matching against existing
                        // contexts, so each CSV context is created under its own id even when an
                        // equal one exists.
                        saveContext(xbrlContext, xbrlPackage, allPeriods, null, existingContexts);
                        xbrlParserStatistics.incContexts();
                    } catch (TypedMemberDomainValueIsEmptyException e) {
                        // The message names the context id. The same pattern follows for missing
                        // identifier, scheme and period.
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

                // Stores one fact, or logs it when it has no context reference.
                @Override
                public void processXbrlValue(String contextId, String unitId, XbrlValue xbrlValue,
                                             String fileName, PositionInfo positionInfo) throws NotFoundException {
                    if (xbrlReportService.isLastActionCanceled()) {
                        cancelImport();
                    }
                    // A blank context reference cannot be resolved, so the fact goes to the event
                    // log instead of to saveValue.
                    if (!StringUtils.isBlank(contextId)) {
                        // The boolean that saveValue returns is not read here, so the URI is
                        // recorded and the saved counter advances for every fact that has a
                        // context.
                        saveValue(contextId, unitId, xbrlValue, xbrlReport, isOverwriteData,
                                usedUnits, isRepairTagselectors, eventLogType);
                        valueUserNamespaceSet.add(xbrlValue.getElementUri());

                        xbrlParserStatistics.incValuesSaved();
                    } else {
                        // факт без контекста записываем в лог событий
                        EventLog eventLog = new EventLog();
                        eventLog.setEventLogType(EventLog.EventLogType.IMPORT_CSV);
                        String message = "Факт: \"" + xbrlValue.getValue() + "\" не имеет связи с контекстом";
                        eventLog.setMessage(message);
                        // The row is the count of facts handled before this one plus 2: one for
                        // the header row and one for 1-based numbering. The third fact sees a
                        // count of 2 and reports row 4, because incValues runs only at the end of
                        // the callback.
                        eventLog.setAddress(String.valueOf(xbrlParserStatistics.getValues() + 2));//row
                        eventLog.setEventLogCsvFileType(EventLog.EventLogCsvFileType.VALUES);
                        eventLog.setXbrlReportId(xbrlReport.getId());
                        eventLogService.create(eventLog);
                        log.warn("Import CSV validation error: " + message);
                    }
                    // Counts every fact, saved or not, so values minus valuesSaved gives the facts
                    // that were dropped.
                    xbrlParserStatistics.incValues();
                }

                // Stores one unit. The saveUnit result is not read here, so incUnits runs for
                // rejected units too.
                @Override
                public void processXbrlUnit(XbrlUnit xbrlUnit, String fileName, Integer rowNumber) {
                    if (xbrlReportService.isLastActionCanceled()) {
                        cancelImport();
                    }
                    // saveUnit may rename the unit to its measure code and record the old id in
                    // usedUnits.
                    saveUnit(xbrlUnit, xbrlReport, usedUnits, eventLogType);
                    xbrlParserStatistics.incUnits();
                }

                // Footnotes are handed to saveFootnote, which resolves the referenced fact through
                // footnoteFactIdNewExistingMap.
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
            // Runs only after parsing finishes, so namespaces are marked from the full set of
            // facts passed to saveValue.
            processValueUsedNamespace(valueUserNamespaceSet);
        } catch (ActionCancelledException e) {
            // Rethrown before the generic catch below can turn a cancel into a data error.
            throw new ActionCancelledException();
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            // Every other failure, including NotFoundException from saveValue, reaches callers as
            // CsvDataNotValidRuntimeException; the original is only in the log.
            throw new CsvDataNotValidRuntimeException();
        } finally {
            // Stops the progress task on every exit path.
            periodicallyExecutor.stop();
        }
    }

    /**
     * Variant of the CSV route that clears the role cache, runs importCsv by report id, builds the
     * table linkbase for the report's package, and returns the reloaded package with its lazy
     * collections loaded. The cancel flag is checked before the import and before the reload.
     */
    @Transactional("cacheTransactionManager")
    public XbrlPackage importCsvAndRefreshView_old(Long xbrlReportId, CsvFileSet csvFileSet, Boolean isOverwriteData,
                                                   Boolean isCreateLog)
            throws IOException, XbrlImportException, NotFoundException, CancelledException,
            TaxonomyNotFoundException, XbrlExportException, UploadException {

        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Очистка внутреннего кэша"));
        // Clears cached roles before importing, so the table linkbase build below starts from
        // fresh role data.
        cacheManagementService.clearRoles();

        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Запрос данных отчета"));
        XbrlReport xbrlReport = xbrlReportService.find(xbrlReportId);
        if (xbrlReportService.isLastActionCanceled()) {
            cancelImport();
        }

        // Parses, stores and rewrites the report's XBRL file, all inside this transaction.
        importCsv(xbrlReportId, csvFileSet, isOverwriteData, isCreateLog);

        // актуализировать представления
        XbrlPackage xbrlPackage = xbrlReport.getXbrlPackage();
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Построение Table Linkbase"));
        // Builds the table linkbase for the report's own package, which may differ from the last
        // package that importCsv used.
        xbrlReportService.processXbrlFile(xbrlPackage);

        // загрузить данные пакета
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Загрузка данных отчета"));
        if (xbrlReportService.isLastActionCanceled()) {
            cancelImport();
        }
        XbrlPackage processedPackage = xbrlPackageService.find(xbrlPackage.getId());
        // Loads the lazy collections while the transaction is still open, so callers can read them
        // after it ends.
        processedPackage.initAllLazy();
        return processedPackage;
    }

    /**
     * Current CSV route. It checks headers, gathers namespaces, converts the CSV set into a
     * temporary XBRL XML file while checking each fact, and imports that file through
     * importXmlAndRefreshView as IMPORT_CSV. Each header or duplicate failure becomes an event log
     * entry followed by CsvDataNotValidRuntimeException; a cancel propagates unchanged.
     */
    @Override
    @Transactional(transactionManager = "cacheTransactionManager")
    public XbrlPackage importCsvAndRefreshView(Long xbrlReportId, CsvFileSet csvFileSet, Boolean isOverwriteData,
            Boolean isCreateLog)
            throws NotFoundException, XbrlExportException, XbrlImportException, CommandExecutionException,
            IncompatibleSchemaRefException, UploadException, TaxonomyNotFoundException, IOException,
            XbrlDataNotValidException, CsvDataNotValidException {

        // Both stores are cleared before conversion; the line-info lookup must only find rows from
        // this file set, because it returns the first match for an id.
        eventLogService.clearCsv();
        // Removes line records from earlier imports so they cannot answer
        // getCsvLineInfoByIdAndType lookups.
        csvLineInfoService.clearAll();
        XbrlReport xbrlReport = null;
        try {
            xbrlReport = xbrlReportService.find(xbrlReportId);

            XbrlPackage xbrlPackage = xbrlReport.getXbrlPackage();

            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT, new
                    NotificationEvent(
                            "Чтение данных CSV"));

            // A package without a schema path cannot be converted. The RuntimeException falls to
            // the generic catch and surfaces as CsvDataNotValidRuntimeException.
            if (xbrlPackage.getPathToXsd() == null) {
                throw new RuntimeException("Empty pathToXsd");
            }

            String pathToXsd = xbrlPackage.getPathToXsd().replace("../", "http://");

            // Header checks run before any conversion, so a malformed header stops the import
            // before anything is written.
            validateCsv(csvFileSet);

            // Namespaces from the namespace service are added first, with a third constructor
            // argument of true, and then those from configuration. Because it is a set, equal
            // entries appear once.
            Set<ConfigProperties.Namespace> namespaceSet = new HashSet<>();

            List<NamespacesService.XbrlXmlNamespace> namespaces = namespacesService.getNamespaces();
            if (!CollectionUtils.isEmpty(namespaces)) {
                for (NamespacesService.XbrlXmlNamespace xbrlXmlNamespace : namespaces) {
                    namespaceSet
                            .add(new ConfigProperties.Namespace(xbrlXmlNamespace.getPrefix(), xbrlXmlNamespace.getValue(), true));
                }
            }

            // Configured namespaces supplement those known to the namespace service;
            // validateXbrlValue searches both.
            List<ConfigProperties.Namespace> namespaceList = configProperties.getXbrl().getNamespace();
            if (!CollectionUtils.isEmpty(namespaceList)) {
                for (ConfigProperties.Namespace namespace : namespaceList) {
                    namespaceSet.add(namespace);
                }
            }

            // Effectively final copy for the lambdas below, since xbrlReport is assigned inside
            // the try.
            final XbrlReport finalXbrlReport = xbrlReport;
            // Given a CSV id and source file type, returns the first stored line record, or null
            // when there is none. The converter uses it to find rows it recorded earlier through
            // csvLineInfoService.save.
            BiFunction<String, CsvCommon.CSV_SOURCE_FILES, CsvLineInfo> getCsvLineInfoByIdAndType = (csvId, csvSourceFile) -> {
                List<CsvLineInfo> csvLineInfoList
                        = csvLineInfoService.findByCsvIdAndType(csvId, csvSourceFile);
                if (CollectionUtils.isEmpty(csvLineInfoList)) {
                    return null;
                }
                return csvLineInfoList.iterator().next();
            };

            // Called by the converter for each fact with its CSV row number. It returns false to
            // drop the fact after writing a CSV event log entry. The checks run in order: the
            // namespace must be known for facts, the concept must exist and have a presentation
            // label, then enumeration, XSD type and pattern checks apply to non-blank values.
            BiFunction<XbrlValue, Integer, Boolean> validateXbrlValue = (xbrlValue, rowNumber) -> {

                String prefix = null;
                String elementUri = xbrlValue.getElementUri();
                // All namespaces are scanned without stopping early, so when several namespaces
                // flagged for facts share the element's URI, the prefix of the last one iterated
                // wins.
                for (ConfigProperties.Namespace namespace : namespaceSet) {
                    if (namespace.getFacts() != null
                            && namespace.getFacts()
                            && StringUtils.equals(namespace.getUri(), elementUri)) {
                        prefix = namespace.getPrefix();
                    }
                }
                // No namespace flagged for facts matches the element URI, so no concept id can be
                // built.
                if (StringUtils.isBlank(prefix)) {
                    eventLogService.createCsvEventLogMessageInNewTransaction(String
                            .format(" \u042d\u043b\u0435\u043c\u0435\u043d\u0442 \u043f\u043e \u0441\u0442\u0440\u043e\u043a\u0435 %s \u0432 \u0444\u0430\u0439\u043b\u0435 %s \u0441 \u0442\u0430\u043a\u0438\u043c\u0438 \u043d\u0430\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u0435\u043c \u0438 \u043f\u0440\u043e\u0441\u0442\u0440\u0430\u043d\u0441\u0442\u0432\u043e\u043c \u0438\u043c\u0435\u043d \u043d\u0435 \u043e\u043f\u0438\u0441\u0430\u043d \u0432 \u0442\u0430\u043a\u0441\u043e\u043d\u043e\u043c\u0438\u0438.",
                                    rowNumber, FilenameUtils.getName(csvFileSet.getValuesPath())),
                            CsvCommon.CSV_SOURCE_FILES.VALUES.name(), Integer.toString(rowNumber), finalXbrlReport);
                    return false;
                }
                // The concept id joins the prefix and the local name, for example prefix "ifrs"
                // with name "Revenue" gives "ifrs:Revenue".
                String conceptId = prefix + ":" + xbrlValue.getElementName();
                // The concept must be known to the concept service and also appear among the
                // presentation-definition labels; otherwise the else branch logs the row as
                // missing from the data model.
                if (conceptService.exists(conceptId) &&
                        presentationDefinitionService.getConceptLabels().containsKey(conceptId)
                ) {
                    DataType dataType = conceptService.findTypeByConcept(conceptId);
                    Map<String, List<EnumerateItem>> enumerationsMap = enumerationsService.getEnumerations();
                    String value = xbrlValue.getValue();
                    // Codes used here: 0 means no enumeration issue; 1 and 2 reject the fact; 3, 4
                    // and 5 are logged and the value is then normalized; code 5 writes two
                    // messages.
                    int enumeratedItemValidCode = CellValidator
                            .validateEnumerations(enumerationsMap, conceptId, value, dataType);
                    // Only a nonzero code enters the switch; for code 0 the value goes straight to
                    // the type and pattern checks.
                    if (enumeratedItemValidCode > 0) {
                        switch (enumeratedItemValidCode) {
                            case 1:
                                eventLogService.createCsvEventLogMessageInNewTransaction(String
                                        .format(
                                            "\u0423\u043a\u0430\u0437\u0430\u043d\u043d\u043e\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \u043f\u043e\u043a\u0430\u0437\u0430\u0442\u0435\u043b\u044f %s \u043f\u043e \u0441\u0442\u0440\u043e\u043a\u0435 %s \u0444\u0430\u0439\u043b\u0435 %s \u043d\u0435 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0442\u0438\u043f\u0443, \u0443\u043a\u0430\u0437\u0430\u043d\u043d\u043e\u043c\u0443 \u0434\u043b\u044f \u0434\u0430\u043d\u043d\u043e\u0433\u043e \u044d\u043b\u0435\u043c\u0435\u043d\u0442\u0430 \u0432 \u0442\u0430\u043a\u0441\u043e\u043d\u043e\u043c\u0438\u0438.",
                                            value, rowNumber, FilenameUtils.getName(csvFileSet.getValuesPath())),
                                        CsvCommon.CSV_SOURCE_FILES.VALUES.name(), Integer.toString(rowNumber),
                                        finalXbrlReport);
                                return false;
                            case 2:
                                eventLogService.createCsvEventLogMessageInNewTransaction(String
                                        .format(
                                            "\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0438 \u0444\u0430\u043a\u0442\u0430 (\u043a\u043e\u043d\u0442\u0435\u043a\u0441\u0442 %s, \u043a\u043e\u043d\u0446\u0435\u043f\u0442 %s). \u0423 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f \u0442\u0438\u043f\u0430 \"\u041f\u0435\u0440\u0435\u0447\u0438\u0441\u043b\u0435\u043d\u0438\u0435\" (enum2:enumerationItemType) \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0432 \u0441\u043f\u0438\u0441\u043a\u0435 \u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u044b\u0445 (enum2ie: InvalidEnumerationValue)",
                                            xbrlValue.getXbrlValueId().getXbrlContextId(),
                                            xbrlValue.getXbrlValueId().getElementLabel()),
                                            CsvCommon.CSV_SOURCE_FILES.VALUES.name(),
                                            Integer.toString(rowNumber),
                                            finalXbrlReport);
                                return false;
                            case 3:
                                eventLogService.createCsvEventLogMessageInNewTransaction(String
                                        .format(
                                            "\u0418\u0441\u043f\u0440\u0430\u0432\u043b\u043d\u0435\u043d\u0430 \u043e\u0448\u0438\u0431\u043a\u0430 \u0432 \u0438\u0441\u0445\u043e\u0434\u043d\u043e\u043c \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0438 \u0444\u0430\u043a\u0442\u0430 (\u043a\u043e\u043d\u0442\u0435\u043a\u0441\u0442 %s, \u043a\u043e\u043d\u0446\u0435\u043f\u0442 %s). \u0423 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f \u0442\u0438\u043f\u0430 \"\u041f\u0435\u0440\u0435\u0447\u0438\u0441\u043b\u0435\u043d\u0438\u0435\" (enum2:enumerationSetItemType) \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f \u0434\u043e\u043b\u0436\u043d\u044b \u0431\u044b\u0442\u044c \u0443\u043d\u0438\u043a\u0430\u043b\u044c\u043d\u044b (enum2ie:RepeatedEnumerationSetValue)",
                                            xbrlValue.getXbrlValueId().getXbrlContextId(),
                                            xbrlValue.getXbrlValueId().getElementLabel()),
                                        CsvCommon.CSV_SOURCE_FILES.VALUES.name(),
                                        Integer.toString(rowNumber),
                                        finalXbrlReport);
                                // Codes 3 to 5 continue after logging, so the fact is kept once
                                // its value is normalized.
                                break;
                            case 4:
                                eventLogService.createCsvEventLogMessageInNewTransaction(String
                                        .format(
                                            "\u0418\u0441\u043f\u0440\u0430\u0432\u043b\u043d\u0435\u043d\u0430 \u043e\u0448\u0438\u0431\u043a\u0430 \u0432 \u0438\u0441\u0445\u043e\u0434\u043d\u043e\u043c \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0438 \u0444\u0430\u043a\u0442\u0430 (\u043a\u043e\u043d\u0442\u0435\u043a\u0441\u0442 %s, \u043a\u043e\u043d\u0446\u0435\u043f\u0442 %s). \u0423 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f \u0442\u0438\u043f\u0430 \"\u041f\u0435\u0440\u0435\u0447\u0438\u0441\u043b\u0435\u043d\u0438\u0435\" (enum2:enumerationSetItemType) URI \u0432 \u0441\u043f\u0438\u0441\u043a\u0435 \u0434\u043e\u043b\u0436\u043d\u044b \u0431\u044b\u0442\u044c \u043b\u0435\u043a\u0441\u0438\u043a\u043e\u0433\u0440\u0430\u0444\u0438\u0447\u0435\u0441\u043a\u0438 \u0443\u043f\u043e\u0440\u044f\u0434\u043e\u0447\u0435\u043d\u044b (enum2ie:InvalidEnumerationSetOrder)",
                                            xbrlValue.getXbrlValueId().getXbrlContextId(),
                                            xbrlValue.getXbrlValueId().getElementLabel()),
                                        CsvCommon.CSV_SOURCE_FILES.VALUES.name(),
                                        Integer.toString(rowNumber),
                                        finalXbrlReport);
                                break;
                            case 5:
                                eventLogService.createCsvEventLogMessageInNewTransaction(String
                                        .format(
                                            "\u0418\u0441\u043f\u0440\u0430\u0432\u043b\u043d\u0435\u043d\u0430 \u043e\u0448\u0438\u0431\u043a\u0430 \u0432 \u0438\u0441\u0445\u043e\u0434\u043d\u043e\u043c \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0438 \u0444\u0430\u043a\u0442\u0430 (\u043a\u043e\u043d\u0442\u0435\u043a\u0441\u0442 %s, \u043a\u043e\u043d\u0446\u0435\u043f\u0442 %s). \u0423 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f \u0442\u0438\u043f\u0430 \"\u041f\u0435\u0440\u0435\u0447\u0438\u0441\u043b\u0435\u043d\u0438\u0435\" (enum2:enumerationSetItemType) URI \u0432 \u0441\u043f\u0438\u0441\u043a\u0435 \u0434\u043e\u043b\u0436\u043d\u044b \u0431\u044b\u0442\u044c \u043b\u0435\u043a\u0441\u0438\u043a\u043e\u0433\u0440\u0430\u0444\u0438\u0447\u0435\u0441\u043a\u0438 \u0443\u043f\u043e\u0440\u044f\u0434\u043e\u0447\u0435\u043d\u044b (enum2ie:InvalidEnumerationSetOrder)",
                                            xbrlValue.getXbrlValueId().getXbrlContextId(),
                                            xbrlValue.getXbrlValueId().getElementLabel()),
                                        CsvCommon.CSV_SOURCE_FILES.VALUES.name(),
                                        Integer.toString(rowNumber),
                                        finalXbrlReport);
                                eventLogService.createCsvEventLogMessageInNewTransaction(String
                                        .format(
                                            "\u0418\u0441\u043f\u0440\u0430\u0432\u043b\u043d\u0435\u043d\u0430 \u043e\u0448\u0438\u0431\u043a\u0430 \u0432 \u0438\u0441\u0445\u043e\u0434\u043d\u043e\u043c \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0438 \u0444\u0430\u043a\u0442\u0430 (\u043a\u043e\u043d\u0442\u0435\u043a\u0441\u0442 %s, \u043a\u043e\u043d\u0446\u0435\u043f\u0442 %s). \u0423 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f \u0442\u0438\u043f\u0430 \"\u041f\u0435\u0440\u0435\u0447\u0438\u0441\u043b\u0435\u043d\u0438\u0435\" (enum2:enumerationSetItemType) \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f \u0434\u043e\u043b\u0436\u043d\u044b \u0431\u044b\u0442\u044c \u0443\u043d\u0438\u043a\u0430\u043b\u044c\u043d\u044b (enum2ie:RepeatedEnumerationSetValue)",
                                            xbrlValue.getXbrlValueId().getXbrlContextId(),
                                            xbrlValue.getXbrlValueId().getElementLabel()),
                                        CsvCommon.CSV_SOURCE_FILES.VALUES.name(),
                                        Integer.toString(rowNumber),
                                        finalXbrlReport);
                                break;
                            default:
                                break;
                        }
                        // Applies the enumeration normalization; the type and pattern checks below
                        // test the normalized text.
                        value = CellValidator.validateEnum2Value(enumerationsService.getEnumerations(), conceptId, value);
                    }
                    // A blank value skips the type and pattern checks and is accepted.
                    if (StringUtils.isNotBlank(value)) {
                        String xsdType = conceptService.findXsdTypeByConcept(conceptId);
                        String pattern = conceptService.findPatternByConcept(conceptId);
                        // Tests the value against the concept's XSD type. The result decides the
                        // decimal rewrite below and whether the fact is rejected.
                        boolean isXsdTypeValid = CellValidator.validateSafe(value, xsdType);
                        // Only decimals that already passed the type check get the leading-zero
                        // rewrite.
                        if (isXsdTypeValid && "decimal".equals(xsdType)) {
                            if (value.startsWith(".") || value.startsWith("-.")) {
                                // Add a leading zero to fractions such as ".5" or "-.5"
                                value = xbrlValue.getValue().replaceAll(",", ".").replace(".", "0.");
                                // The rewritten text is stored on the fact, so the XBRL file
                                // generated afterwards carries the value with its leading zero.
                                xbrlValue.setValue(value);
                            }
                        }
                        // A type mismatch rejects the fact before the pattern is consulted.
                        if (!isXsdTypeValid) {
                            eventLogService.createCsvEventLogMessageInNewTransaction(String
                                            .format(
                                                    "\u0423\u043a\u0430\u0437\u0430\u043d\u043d\u043e\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \u043f\u043e\u043a\u0430\u0437\u0430\u0442\u0435\u043b\u044f %s \u043f\u043e \u0441\u0442\u0440\u043e\u043a\u0435 %s \u0444\u0430\u0439\u043b\u0435 %s \u043d\u0435 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0442\u0438\u043f\u0443, \u0443\u043a\u0430\u0437\u0430\u043d\u043d\u043e\u043c\u0443 \u0434\u043b\u044f \u0434\u0430\u043d\u043d\u043e\u0433\u043e \u044d\u043b\u0435\u043c\u0435\u043d\u0442\u0430 \u0432 \u0442\u0430\u043a\u0441\u043e\u043d\u043e\u043c\u0438\u0438.",
                                                    value, rowNumber, FilenameUtils.getName(csvFileSet.getValuesPath())),
                                    CsvCommon.CSV_SOURCE_FILES.VALUES.name(),
                                    Integer.toString(rowNumber),
                                    finalXbrlReport);
                            return false;
                        }
                        // Checks the value against the concept's pattern; a failure rejects the
                        // fact.
                        boolean isPatternValid = CellValidator.validatePattern(value, pattern);
                        if (!isPatternValid) {
                            eventLogService.createCsvEventLogMessageInNewTransaction(String
                                            .format(
                                                    "\u0423\u043a\u0430\u0437\u0430\u043d\u043d\u043e\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \u043f\u043e\u043a\u0430\u0437\u0430\u0442\u0435\u043b\u044f %s \u043f\u043e \u0441\u0442\u0440\u043e\u043a\u0435 %s \u0444\u0430\u0439\u043b\u0435 %s \u043d\u0435 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0442\u0438\u043f\u0443, \u0443\u043a\u0430\u0437\u0430\u043d\u043d\u043e\u043c\u0443 \u0434\u043b\u044f \u0434\u0430\u043d\u043d\u043e\u0433\u043e \u044d\u043b\u0435\u043c\u0435\u043d\u0442\u0430 \u0432 \u0442\u0430\u043a\u0441\u043e\u043d\u043e\u043c\u0438\u0438.",
                                                    value, rowNumber, FilenameUtils.getName(csvFileSet.getValuesPath())),
                                    CsvCommon.CSV_SOURCE_FILES.VALUES.name(),
                                    Integer.toString(rowNumber),
                                    finalXbrlReport
                            );
                            return false;
                        }
                    }
                } else {
                    // The concept is unknown or has no presentation label.
                    eventLogService.createCsvEventLogMessageInNewTransaction(
                            String.format("\u0422\u043e\u0447\u043a\u0430 \u0434\u0430\u043d\u043d\u044b\u0445 \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0432 \u043c\u043e\u0434\u0435\u043b\u0438 \u0434\u0430\u043d\u043d\u044b\u0445: \u042d\u043b\u0435\u043c\u0435\u043d\u0442 \u043f\u043e \u0441\u0442\u0440\u043e\u043a\u0435 %s \u0432 \u0444\u0430\u0439\u043b\u0435 %s", rowNumber,
                                    FilenameUtils.getName(csvFileSet.getValuesPath())),
                            CsvCommon.CSV_SOURCE_FILES.VALUES.name(), Integer.toString(rowNumber), finalXbrlReport);
                    return false;
                }
                // Facts reaching this point, including those with blank values, are written by the
                // converter.
                return true;
            };

            // Writes the temporary XBRL file and returns its name. Callbacks let the converter log
            // row events, store and look up line records, filter facts through validateXbrlValue
            // and read the current application version.
            String xbrlFileName = CsvToXmlConverter.convertToTemp(
                    csvFileSet, pathToXsd, new ArrayList<>(namespaceSet),
                    importCsvEvent -> eventLogService.createCsvEventLogMessageInNewTransaction(importCsvEvent.getMessage(),
                            importCsvEvent.getConceptDimensionUnit(),
                            Integer.toString(importCsvEvent.getRowNumber()), finalXbrlReport),
                    csvLineInfo -> csvLineInfoService.save(csvLineInfo),
                    getCsvLineInfoByIdAndType, validateXbrlValue, () -> updateService.getCurrentVersion()
            );
            log.info("Generated temporary XBRL: {}", xbrlFileName);

            // The converted file is imported as CSV, so importXmlAndRefreshView keeps the CSV log
            // and raises CSV-specific errors.
            EventLog.EventLogType eventLogType = EventLog.EventLogType.IMPORT_CSV;
            Boolean isRepairTagselectors = Boolean.FALSE;

            // The result of the XML import, a reloaded package that may carry an error flag, is
            // returned unchanged.
            return importXmlAndRefreshView(xbrlReportId, xbrlFileName, isOverwriteData, isCreateLog, isRepairTagselectors,
                eventLogType);
        } catch (CsvValidateHeaderNotContainFieldsException e) {
            // Header exceptions can only come after xbrlReport was found, so the log entry is
            // always tied to the report. Each header exception writes one message naming the file
            // and, where known, the field.
            eventLogService.createEventLogMessageInNewTransaction(
                    String.format("\u0412 \u0448\u0430\u0431\u043b\u043e\u043d\u0435 \u00ab%s\u00bb \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0437\u0430\u0433\u043e\u043b\u043e\u0432\u043e\u043a \u043f\u043e\u043b\u044f \u00ab%s\u00bb",
                            e.getFilePath(), e.getField()),
                    EventLog.EventLogType.IMPORT_CSV, xbrlReport);
            // Header problems stop the import after logging; nothing has been converted at this
            // point.
            throw new CsvDataNotValidRuntimeException();
        } catch (CsvValidateHeadersException e) {
            eventLogService.createEventLogMessageInNewTransaction(
                    String.format("\u0412 \u0448\u0430\u0431\u043b\u043e\u043d\u0435 \u00ab%s\u00bb \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u044e\u0442 \u0437\u0430\u0433\u043e\u043b\u043e\u0432\u043a\u0438",
                            e.getFilePath()),
                    EventLog.EventLogType.IMPORT_CSV, xbrlReport);
            throw new CsvDataNotValidRuntimeException();
        } catch (CsvValidateHeaderIncorrectOrderException e) {
            eventLogService.createEventLogMessageInNewTransaction(
                    String.format("\u0412 \u0448\u0430\u0431\u043b\u043e\u043d\u0435 \u00ab%s\u00bb \u043d\u0430\u0440\u0443\u0448\u0435\u043d \u043f\u043e\u0440\u044f\u0434\u043e\u043a \u0441\u043b\u0435\u0434\u043e\u0432\u0430\u043d\u0438\u044f \u043f\u043e\u043b\u0435\u0439.",
                            e.getFilePath()),
                    EventLog.EventLogType.IMPORT_CSV, xbrlReport);
            throw new CsvDataNotValidRuntimeException();
        } catch (UnitCsvDuplicateException e) {
            // Copy for the lambda, since xbrlReport is not effectively final.
            final XbrlReport finalXbrlReport = xbrlReport;
            // One CSV log entry per duplicated unit id; duplicated contexts are logged the same
            // way below.
            e.getDuplicates().forEach((unitId, rowNumbers) -> {
                // Row numbers are joined with "; ", so duplicates on rows 3 and 7 are reported as
                // "3; 7".
                String rowNumbersLabel = rowNumbers.stream().map(d -> d.toString())
                        .collect(Collectors.joining("; "));
                eventLogService.createCsvEventLogMessageInNewTransaction(
                        String.format("\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0438 \u0444\u0430\u0439\u043b\u0430 %s: \u0434\u0443\u0431\u043b\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 \u044e\u043d\u0438\u0442\u0430",
                                e.getFilePath()),
                        "Unit Id: " + unitId,
                        rowNumbersLabel,
                        finalXbrlReport);
            });
            throw new CsvDataNotValidRuntimeException();
        } catch (ContextCsvDuplicateException e) {
            final XbrlReport finalXbrlReport = xbrlReport;
            e.getDuplicates().forEach((contextId, rowNumbers) -> {
                String rowNumbersLabel = rowNumbers.stream().map(d -> d.toString())
                        .collect(Collectors.joining("; "));
                eventLogService.createCsvEventLogMessageInNewTransaction(
                        String.format("\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0438 \u0444\u0430\u0439\u043b\u0430 %s: \u0434\u0443\u0431\u043b\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 \u043a\u043e\u043d\u0442\u0435\u043a\u0441\u0442\u0430",
                                e.getFilePath()),
                        "Context Id: " + contextId,
                        rowNumbersLabel,
                        finalXbrlReport);
            });
            throw new CsvDataNotValidRuntimeException();
        } catch (ActionCancelledException e) {
            // A cancel is rethrown as a new ActionCancelledException, so it is not reported as bad
            // data.
            throw new ActionCancelledException();
        } catch (Exception e) {
            // Everything else, including failures inside importXmlAndRefreshView, is logged and
            // surfaces as CsvDataNotValidRuntimeException.
            log.error(ExceptionUtils.getStackTrace(e));
            throw new CsvDataNotValidRuntimeException();
        }
    }

    /**
     * Checks header rows in a fixed order: contexts, units, values, then footnotes only when a
     * footnotes path is given. The first failing file stops the check with its exception.
     */
    private void validateCsv(CsvFileSet csvFileSet) throws CsvValidateHeaderNotContainFieldsException, CsvValidateHeadersException, CsvValidateHeaderIncorrectOrderException {
        String contextsXmlPath=csvFileSet.getContextsPath();
        String unitsXmlPath=csvFileSet.getUnitsPath();
        String valuesXmlPath=csvFileSet.getValuesPath();
        String footnotesXmlPath=csvFileSet.getFootnotesPath();

        // Contexts are checked first, so a file set with several bad headers reports the contexts
        // file.
        validateContexts(contextsXmlPath);
        validateUnits(unitsXmlPath);
        validateValues(valuesXmlPath);
        // The footnotes file is optional; a null path skips its check.
        if(footnotesXmlPath!=null) validateFootnotes(footnotesXmlPath);
    }

    /**
     * Checks the header row of the units CSV. Both required names must appear and the unit id must
     * be the first cell. A read failure is only logged, so an unreadable file passes.
     */
    private void validateUnits(String unitsXmlPath) throws CsvValidateHeaderNotContainFieldsException, CsvValidateHeadersException, CsvValidateHeaderIncorrectOrderException {
        // Reads without a header definition so that the first record is the raw header row.
        try (CSVParser parser = CSVParser.parse(new File(unitsXmlPath), CsvCommon.CHARSET, CsvCommon.CSV_FORMAT_WITHOUT_HEADER)) {
            // getRecords reads the whole file to take its first record. A file with no records
            // makes get(0) throw IndexOutOfBoundsException, which reaches
            // importCsvAndRefreshView's generic catch.
            CSVRecord header = parser.getRecords().get(0);
            // An empty header record is accepted without further checks.
            if (header.size() == 0) return;
            // The name checks below search the record's toString text, so a name matches anywhere
            // in it, including inside another cell's text.
            String strHeader = header.toString();
            // When neither required name appears, the whole header is treated as wrong rather than
            // reporting a single missing field.
            if (!strHeader.contains(CsvUnitColumns.UNIT_ID.name) && !strHeader.contains(CsvUnitColumns.CONTENT.name)) {
                log.warn("CSV header validation error: wrong units header");
                throw new CsvValidateHeadersException(unitsXmlPath);
            }
            // Each required name is then checked on its own, so the exception names the first
            // missing field.
            if (!strHeader.contains(CsvUnitColumns.UNIT_ID.name)) {
                log.warn("CSV header validation error: units header not contain field {}", CsvUnitColumns.UNIT_ID.name);
                throw new CsvValidateHeaderNotContainFieldsException(unitsXmlPath, CsvUnitColumns.UNIT_ID.name);
            }
            if (!strHeader.contains(CsvUnitColumns.CONTENT.name)) {
                log.warn("CSV header validation error: units header not contain field {}", CsvUnitColumns.CONTENT.name);
                throw new CsvValidateHeaderNotContainFieldsException(unitsXmlPath, CsvUnitColumns.CONTENT.name);
            }
            // With fewer than UNITS_HEADER_SIZE cells only a warning is logged and the order is
            // not checked; otherwise the first cell must equal the unit id name exactly.
            if (header.size() < UNITS_HEADER_SIZE) {
                log.warn("CSV header validation error: units header wrong fields count");
            } else if (!header.get(0).equals(CsvUnitColumns.UNIT_ID.name)) {
                log.warn("CSV header validation error: units header incorrect fields order");
                throw new CsvValidateHeaderIncorrectOrderException(unitsXmlPath);
            }
        } catch (IOException ex) {
            // The IOException is logged without its cause and validation ends as passed.
            log.error("validateUnits");
        }
    }

    /**
     * Checks the contexts CSV header: all six names must be present and occupy positions 0 to 5 in
     * fixed order. Substring matching, the empty-record case and IOException handling work as in
     * validateUnits.
     */
    private void validateContexts(String contextsXmlPath) throws CsvValidateHeaderNotContainFieldsException, CsvValidateHeadersException, CsvValidateHeaderIncorrectOrderException {
        try (CSVParser parser = CSVParser.parse(new File(contextsXmlPath), CsvCommon.CHARSET, CsvCommon.CSV_FORMAT_WITHOUT_HEADER)) {
            CSVRecord header = parser.getRecords().get(0);
            if (header.size() == 0) return;
            String strHeader = header.toString();
            // Only a header that lacks all six names gets the generic headers exception; a header
            // missing some of them gets the exception for the first one missing.
            if (!strHeader.contains(CsvContextColumns.CONTEXT_ID.name)
                    && !strHeader.contains(CsvContextColumns.PERIOD.name)
                    && !strHeader.contains(CsvContextColumns.IDENTIFIER.name)
                    && !strHeader.contains(CsvContextColumns.SCHEME.name)
                    && !strHeader.contains(CsvContextColumns.SEGMENT.name)
                    && !strHeader.contains(CsvContextColumns.SCENARIO.name)) {
                log.warn("CSV header validation error: wrong contexts header");
                throw new CsvValidateHeadersException(contextsXmlPath);
            }
            if (!strHeader.contains(CsvContextColumns.CONTEXT_ID.name)) {
                log.warn("CSV header validation error: contexts header not contain field: {}", CsvContextColumns.CONTEXT_ID.name);
                throw new CsvValidateHeaderNotContainFieldsException(contextsXmlPath, CsvContextColumns.CONTEXT_ID.name);
            }
            if (!strHeader.contains(CsvContextColumns.PERIOD.name)) {
                log.warn("CSV header validation error: contexts header not contain field: {}", CsvContextColumns.PERIOD.name);
                throw new CsvValidateHeaderNotContainFieldsException(contextsXmlPath, CsvContextColumns.PERIOD.name);
            }
            if (!strHeader.contains(CsvContextColumns.IDENTIFIER.name)) {
                log.warn("CSV header validation error: contexts header not contain field: {}", CsvContextColumns.IDENTIFIER.name);
                throw new CsvValidateHeaderNotContainFieldsException(contextsXmlPath, CsvContextColumns.IDENTIFIER.name);
            }
            if (!strHeader.contains(CsvContextColumns.SCHEME.name)) {
                log.warn("CSV header validation error: contexts header not contain field: {}", CsvContextColumns.SCHEME.name);
                throw new CsvValidateHeaderNotContainFieldsException(contextsXmlPath, CsvContextColumns.SCHEME.name);
            }
            if (!strHeader.contains(CsvContextColumns.SEGMENT.name)) {
                log.warn("CSV header validation error: contexts header not contain field: {}", CsvContextColumns.SEGMENT.name);
                throw new CsvValidateHeaderNotContainFieldsException(contextsXmlPath, CsvContextColumns.SEGMENT.name);
            }
            if (!strHeader.contains(CsvContextColumns.SCENARIO.name)) {
                log.warn("CSV header validation error: contexts header not contain field: {}", CsvContextColumns.SCENARIO.name);
                throw new CsvValidateHeaderNotContainFieldsException(contextsXmlPath, CsvContextColumns.SCENARIO.name);
            }
            // The order check compares exact cell text at positions 0 to 5; a header with a column
            // renamed but still containing the name passes the presence check and fails here.
            if (header.size() < CONTEXTS_HEADER_SIZE) {
                log.warn("CSV header validation error: contexts header wrong fields count");
            } else if (!header.get(0).equals(CsvContextColumns.CONTEXT_ID.name)
                    || !header.get(1).equals(CsvContextColumns.PERIOD.name)
                    || !header.get(2).equals(CsvContextColumns.IDENTIFIER.name)
                    || !header.get(3).equals(CsvContextColumns.SCHEME.name)
                    || !header.get(4).equals(CsvContextColumns.SEGMENT.name)
                    || !header.get(5).equals(CsvContextColumns.SCENARIO.name)) {
                log.warn("CSV header validation error: contexts header incorrect fields order");
                throw new CsvValidateHeaderIncorrectOrderException(contextsXmlPath);
            }
        } catch (IOException ex) {
            // A read error leaves the contexts file counted as valid.
            log.error("validateContexts");
        }
    }

    /**
     * Checks the values CSV header for eleven names in fixed order, using the same rules as
     * validateContexts.
     */
    private void validateValues(String valuesXmlPath) throws CsvValidateHeaderNotContainFieldsException, CsvValidateHeadersException, CsvValidateHeaderIncorrectOrderException {
        try (CSVParser parser = CSVParser.parse(new File(valuesXmlPath), CsvCommon.CHARSET, CsvCommon.CSV_FORMAT_WITHOUT_HEADER)) {
            CSVRecord header = parser.getRecords().get(0);
            if (header.size() == 0) return;
            String strHeader = header.toString();
            // The generic headers exception is thrown only when none of the eleven names appears
            // anywhere in the record text.
            if (!strHeader.contains(CsvValueColumns.ELEMENT_LABEL.name)
                    && !strHeader.contains(CsvValueColumns.ELEMENT_URI.name)
                    && !strHeader.contains(CsvValueColumns.ELEMENT_NAME.name)
                    && !strHeader.contains(CsvValueColumns.VALUE.name)
                    && !strHeader.contains(CsvValueColumns.NIL.name)
                    && !strHeader.contains(CsvValueColumns.CONTEXT.name)
                    && !strHeader.contains(CsvValueColumns.UNIT.name)
                    && !strHeader.contains(CsvValueColumns.TUPLE.name)
                    && !strHeader.contains(CsvValueColumns.PRECISION.name)
                    && !strHeader.contains(CsvValueColumns.DECIMALS.name)
                    && !strHeader.contains(CsvValueColumns.LANG.name)) {
                log.warn("CSV header validation error: wrong values header");
                throw new CsvValidateHeadersException(valuesXmlPath);
            }
            if (!strHeader.contains(CsvValueColumns.ELEMENT_LABEL.name)) {
                log.warn("CSV header validation error: values header not contain field {}", CsvValueColumns.ELEMENT_LABEL.name);
                throw new CsvValidateHeaderNotContainFieldsException(valuesXmlPath, CsvValueColumns.ELEMENT_LABEL.name);
            }
            if (!strHeader.contains(CsvValueColumns.ELEMENT_URI.name)) {
                log.warn("CSV header validation error: values header not contain field {}", CsvValueColumns.ELEMENT_URI.name);
                throw new CsvValidateHeaderNotContainFieldsException(valuesXmlPath, CsvValueColumns.ELEMENT_URI.name);
            }
            if (!strHeader.contains(CsvValueColumns.ELEMENT_NAME.name)) {
                log.warn("CSV header validation error: values header not contain field {}", CsvValueColumns.ELEMENT_NAME.name);
                throw new CsvValidateHeaderNotContainFieldsException(valuesXmlPath, CsvValueColumns.ELEMENT_NAME.name);
            }
            if (!strHeader.contains(CsvValueColumns.VALUE.name)) {
                log.warn("CSV header validation error: values header not contain field {}", CsvValueColumns.VALUE.name);
                throw new CsvValidateHeaderNotContainFieldsException(valuesXmlPath, CsvValueColumns.VALUE.name);
            }
            if (!strHeader.contains(CsvValueColumns.NIL.name)) {
                log.warn("CSV header validation error: values header not contain field {}", CsvValueColumns.NIL.name);
                throw new CsvValidateHeaderNotContainFieldsException(valuesXmlPath, CsvValueColumns.NIL.name);
            }
            if (!strHeader.contains(CsvValueColumns.CONTEXT.name)) {
                log.warn("CSV header validation error: values header not contain field {}", CsvValueColumns.CONTEXT.name);
                throw new CsvValidateHeaderNotContainFieldsException(valuesXmlPath, CsvValueColumns.CONTEXT.name);
            }
            if (!strHeader.contains(CsvValueColumns.UNIT.name)) {
                log.warn("CSV header validation error: values header not contain field {}", CsvValueColumns.UNIT.name);
                throw new CsvValidateHeaderNotContainFieldsException(valuesXmlPath, CsvValueColumns.UNIT.name);
            }
            if (!strHeader.contains(CsvValueColumns.TUPLE.name)) {
                log.warn("CSV header validation error: values header not contain field {}", CsvValueColumns.TUPLE.name);
                throw new CsvValidateHeaderNotContainFieldsException(valuesXmlPath, CsvValueColumns.TUPLE.name);
            }
            if (!strHeader.contains(CsvValueColumns.PRECISION.name)) {
                log.warn("CSV header validation error: values header not contain field {}", CsvValueColumns.PRECISION.name);
                throw new CsvValidateHeaderNotContainFieldsException(valuesXmlPath, CsvValueColumns.PRECISION.name);
            }
            if (!strHeader.contains(CsvValueColumns.DECIMALS.name)) {
                log.warn("CSV header validation error: values header not contain field {}", CsvValueColumns.DECIMALS.name);
                throw new CsvValidateHeaderNotContainFieldsException(valuesXmlPath, CsvValueColumns.DECIMALS.name);
            }
            if (!strHeader.contains(CsvValueColumns.LANG.name)) {
                log.warn("CSV header validation error: values header not contain field {}", CsvValueColumns.LANG.name);
                throw new CsvValidateHeaderNotContainFieldsException(valuesXmlPath, CsvValueColumns.LANG.name);
            }
            // When the header has at least VALUES_HEADER_SIZE cells, the order check compares
            // exact text at positions 0 through 10.
            if (header.size() < VALUES_HEADER_SIZE) {
                log.warn("CSV header validation error: values header wrong fields count");
            } else if (!header.get(0).equals(CsvValueColumns.ELEMENT_LABEL.name)
                    || !header.get(1).equals(CsvValueColumns.ELEMENT_URI.name)
                    || !header.get(2).equals(CsvValueColumns.ELEMENT_NAME.name)
                    || !header.get(3).equals(CsvValueColumns.VALUE.name)
                    || !header.get(4).equals(CsvValueColumns.NIL.name)
                    || !header.get(5).equals(CsvValueColumns.CONTEXT.name)
                    || !header.get(6).equals(CsvValueColumns.UNIT.name)
                    || !header.get(7).equals(CsvValueColumns.TUPLE.name)
                    || !header.get(8).equals(CsvValueColumns.PRECISION.name)
                    || !header.get(9).equals(CsvValueColumns.DECIMALS.name)
                    || !header.get(10).equals(CsvValueColumns.LANG.name)) {
                log.warn("CSV header validation error: values header incorrect fields order");
                throw new CsvValidateHeaderIncorrectOrderException(valuesXmlPath);
            }
        } catch (IOException ex) {
            // A read error leaves the values file counted as valid.
            log.error("validateValues");
        }
    }

  /**
   * Imports an XBRL XML file by path: opens it, delegates to the stream overload, checks the
   * cancel flag, then rewrites the report's internal XBRL file from the stored data. The file
   * stream stays open until the rewrite is done, because the try-with-resources block covers both
   * steps.
   */
  @Override
  @Transactional("cacheTransactionManager")
  public XbrlParserStatistics importXml(Long xbrlReportId, String xbrlFullPath, Boolean isOverwriteData, Boolean isCreateLog, Boolean isRepairTagselectors, EventLog.EventLogType eventLogType)
              throws IOException, XbrlImportException, NotFoundException, XbrlExportException, IncompatibleSchemaRefException {
    // Buffered reading of the source file; try-with-resources closes it on every exit path.
    try (InputStream inputStream = new BufferedInputStream(new FileInputStream(xbrlFullPath)))
    {
      // The stream overload does not throw on data errors; it records them in the returned
      // statistics.
      XbrlParserStatistics statistics = this.importXml(xbrlReportId, inputStream, isOverwriteData, isCreateLog, isRepairTagselectors, eventLogType, xbrlFullPath);

      // A cancel raised after parsing prevents the rewrite below.
      if(xbrlReportService.isLastActionCanceled())
        cancelImport();

      XbrlReport xbrlReport = xbrlReportService.find(xbrlReportId);

      // Rewrites the report's XBRL file even when the statistics report warnings or errors.
      refreshInternalXbrlXml(xbrlReport);

      return statistics;
    }
    catch (RefreshInternalXbrlException e)
    {
      // A failed rewrite surfaces as XbrlImportException without the cause.
      throw new XbrlImportException();
    }
  }

  /**
   * XBRL XML file check
   * @param xbrlFullPath XBRL XML file full path
   * @param expectedSchema Expected schema
   * @return false if the file has no entry point, true otherwise
   */
  @Override
  @Transactional(value = "cacheTransactionManager", readOnly = true)
  public boolean checkEntryPoint(String xbrlFullPath, String expectedSchema)
  {
    // The parser gets no-op callbacks, so constructing it reads the file without storing anything.
    // A file that cannot be found or read is only logged and the method still returns true.
    try(InputStream inputStream = new BufferedInputStream(new FileInputStream(xbrlFullPath)))
    {
      // Built with the expected schema so that getEntryPoint can report a matching entry point.
      XbrlXmlParser parser = new XbrlXmlParser(configProperties.getXbrl(), inputStream, expectedSchema, xbrlFullPath) {
        @Override
        public void processXbrlContext(XbrlContext xbrlContext, String fileName, Integer rowNumber) {}
        @Override
        public void processXbrlValue(String contextId, String unitId, XbrlValue data, String fileName, PositionInfo positionInfo) throws NotFoundException {}
        @Override
        public void processXbrlUnit(XbrlUnit xbrlUnit, String fileName, Integer rowNumber) {}
        @Override
        public void processXbrlFootnote(XbrlFootnote xbrlFootnote, String fileName, Integer rowNumber) {}
      };

      // A blank entry point throws, and the catch below turns that into false.
      String entryPoint = parser.getEntryPoint();
      if(StringUtils.isBlank(entryPoint))
        throw new IncompatibleSchemaRefException();
    } catch (IncompatibleSchemaRefException e) {
      // Only this exception yields false; every other path returns true.
      return false;
    } catch (FileNotFoundException e) {
      // File errors are logged and fall through to the final return.
      log.error(ExceptionUtils.getStackTrace(e));
    } catch (IOException e) {
      log.error(ExceptionUtils.getStackTrace(e));
    }

    // Reached after a non-blank entry point or after a logged file error.
    return true;
  }

  // Checks the header row of a footnotes CSV file: required fields and their order.
  private void validateFootnotes(String footnotesXmlPath) throws CsvValidateHeaderNotContainFieldsException, CsvValidateHeadersException, CsvValidateHeaderIncorrectOrderException {
    // Raw first record of the footnotes file, read as in validateUnits; an IOException is logged
    // and the file passes.
    try (CSVParser parser = CSVParser.parse(new File(footnotesXmlPath), CsvCommon.CHARSET, CsvCommon.CSV_FORMAT_WITHOUT_HEADER)) {
      CSVRecord header = parser.getRecords().get(0);
      // An empty header record skips all checks.
      if (header.size() != 0) {
        String record = header.toString();
        // The generic headers exception is thrown only when none of the eleven footnote column
        // names appears in the record text; otherwise each name is required in turn.
        if (!record.contains(CsvFootnoteColumns.FOOTNOTE_ID.name) && !record.contains(CsvFootnoteColumns.CONTENT.name) &&
                !record.contains(CsvFootnoteColumns.LANGUAGE.name) && !record.contains(CsvFootnoteColumns.EXTENDED_LINK_ROLE.name) &&
                !record.contains(CsvFootnoteColumns.LOCATOR_ROLE.name) && !record.contains(CsvFootnoteColumns.ELEMENT_URI.name) &&
                !record.contains(CsvFootnoteColumns.ELEMENT_NAME.name) && !record.contains(CsvFootnoteColumns.VALUE.name) &&
                !record.contains(CsvFootnoteColumns.CONTEXT.name) && !record.contains(CsvFootnoteColumns.UNIT.name) &&
                !record.contains(CsvFootnoteColumns.TUPLE.name)) {
          log.warn("CSV header validation error: wrong footnotes header");
          throw new CsvValidateHeadersException(footnotesXmlPath);
        } else {
          if (!record.contains(CsvFootnoteColumns.FOOTNOTE_ID.name)) {
            log.warn("CSV header validation error: footnotes header not contain field {}", CsvFootnoteColumns.FOOTNOTE_ID.name);
            throw new CsvValidateHeaderNotContainFieldsException(footnotesXmlPath, CsvFootnoteColumns.FOOTNOTE_ID.name);
          }

          if (!record.contains(CsvFootnoteColumns.CONTENT.name)) {
            log.warn("CSV header validation error: footnotes header not contain field {}", CsvFootnoteColumns.CONTENT.name);
            throw new CsvValidateHeaderNotContainFieldsException(footnotesXmlPath, CsvFootnoteColumns.CONTENT.name);
          }

          if (!record.contains(CsvFootnoteColumns.LANGUAGE.name)) {
            log.warn("CSV header validation error: footnotes header not contain field {}", CsvFootnoteColumns.LANGUAGE.name);
            throw new CsvValidateHeaderNotContainFieldsException(footnotesXmlPath, CsvFootnoteColumns.LANGUAGE.name);
          }

          if (!record.contains(CsvFootnoteColumns.EXTENDED_LINK_ROLE.name)) {
            log.warn("CSV header validation error: footnotes header not contain field {}", CsvFootnoteColumns.EXTENDED_LINK_ROLE.name);
            throw new CsvValidateHeaderNotContainFieldsException(footnotesXmlPath, CsvFootnoteColumns.EXTENDED_LINK_ROLE.name);
          }

          if (!record.contains(CsvFootnoteColumns.LOCATOR_ROLE.name)) {
            log.warn("CSV header validation error: footnotes header not contain field {}", CsvFootnoteColumns.LOCATOR_ROLE.name);
            throw new CsvValidateHeaderNotContainFieldsException(footnotesXmlPath, CsvFootnoteColumns.LOCATOR_ROLE.name);
          }

          if (!record.contains(CsvFootnoteColumns.ELEMENT_URI.name)) {
            log.warn("CSV header validation error: footnotes header not contain field {}", CsvFootnoteColumns.ELEMENT_URI.name);
            throw new CsvValidateHeaderNotContainFieldsException(footnotesXmlPath, CsvFootnoteColumns.ELEMENT_URI.name);
          }

          if (!record.contains(CsvFootnoteColumns.ELEMENT_NAME.name)) {
            log.warn("CSV header validation error: footnotes header not contain field {}", CsvFootnoteColumns.ELEMENT_NAME.name);
            throw new CsvValidateHeaderNotContainFieldsException(footnotesXmlPath, CsvFootnoteColumns.ELEMENT_NAME.name);
          }

          if (!record.contains(CsvFootnoteColumns.VALUE.name)) {
            log.warn("CSV header validation error: footnotes header not contain field {}", CsvFootnoteColumns.VALUE.name);
            throw new CsvValidateHeaderNotContainFieldsException(footnotesXmlPath, CsvFootnoteColumns.VALUE.name);
          }

          if (!record.contains(CsvFootnoteColumns.CONTEXT.name)) {
            log.warn("CSV header validation error: footnotes header not contain field {}", CsvFootnoteColumns.CONTEXT.name);
            throw new CsvValidateHeaderNotContainFieldsException(footnotesXmlPath, CsvFootnoteColumns.CONTEXT.name);
          }

          if (!record.contains(CsvFootnoteColumns.UNIT.name)) {
            log.warn("CSV header validation error: footnotes header not contain field {}", CsvFootnoteColumns.UNIT.name);
            throw new CsvValidateHeaderNotContainFieldsException(footnotesXmlPath, CsvFootnoteColumns.UNIT.name);
          }

          if (!record.contains(CsvFootnoteColumns.TUPLE.name)) {
            log.warn("CSV header validation error: footnotes header not contain field {}", CsvFootnoteColumns.TUPLE.name);
            throw new CsvValidateHeaderNotContainFieldsException(footnotesXmlPath, CsvFootnoteColumns.TUPLE.name);
          }

          // Below FOOTNOTES_HEADER_SIZE cells only a warning is logged; otherwise exact text is
          // compared at positions 0 through 10.
          if (header.size() < FOOTNOTES_HEADER_SIZE) {
            log.warn("CSV header validation error: footnotes header wrong fields count");
          } else if (!header.get(0).equals(CsvFootnoteColumns.FOOTNOTE_ID.name) || !header.get(1).equals(CsvFootnoteColumns.CONTENT.name) ||
                  !header.get(2).equals(CsvFootnoteColumns.LANGUAGE.name) || !header.get(3).equals(CsvFootnoteColumns.EXTENDED_LINK_ROLE.name) ||
                  !header.get(4).equals(CsvFootnoteColumns.LOCATOR_ROLE.name) || !header.get(5).equals(CsvFootnoteColumns.ELEMENT_URI.name) ||
                  !header.get(6).equals(CsvFootnoteColumns.ELEMENT_NAME.name) || !header.get(7).equals(CsvFootnoteColumns.VALUE.name) ||
                  !header.get(8).equals(CsvFootnoteColumns.CONTEXT.name) || !header.get(9).equals(CsvFootnoteColumns.UNIT.name) ||
                  !header.get(10).equals(CsvFootnoteColumns.TUPLE.name)) {
            log.warn("CSV header validation error: footnotes header incorrect fields order");
            throw new CsvValidateHeaderIncorrectOrderException(footnotesXmlPath);
          }
        }
      }
    } catch (IOException ex) {
      // A read error leaves the footnotes file counted as valid.
      log.error("validateFootnotes");
    }
  }
    
    /**
     * Streams one XBRL XML document into the report through parser callbacks and returns counts
     * with an error level. Parser errors, and any non-cancel exception, set hasErrors (level
     * Error); skipped or rejected items set hasWarnings (level Warning). Exceptions other than a
     * cancel are swallowed here and reported only through that level.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public XbrlParserStatistics importXml(Long xbrlReportId, InputStream inputStream, Boolean isOverwriteData, Boolean isCreateLog, Boolean isRepairTagselectors, EventLog.EventLogType eventLogType, String xbrlFullPath)
            throws IOException, XbrlImportException, NotFoundException, IncompatibleSchemaRefException {
        
        
        // Atomic holders give the anonymous parser class mutable flags while the variables stay
        // effectively final.
        final AtomicBoolean hasErrors = new AtomicBoolean(false);
        final AtomicBoolean hasWarnings = new AtomicBoolean(false);

        final Date start = new Date();
        ImportXbrlServiceImpl.log.info("Import from XBRL XML started...");

        // The report id is taken from the argument, but the expected schema and the package handed
        // to saveContext come from the last package.
        final XbrlReport xbrlReport = xbrlReportService.find(xbrlReportId);
        // saveContext uses this package's report id and OGRN for every context it writes.
        final XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        final List<XbrlPeriod> allPeriods = xbrlPeriodService.findAll();

        final XbrlParserStatistics xbrlParserStatistics = new XbrlParserStatistics();

        PeriodicallyExecutor periodicallyExecutor = null;
        final Map<String, String> usedUnits = new HashMap<>();
        final Set<String> valueUserNamespaceSet = new HashSet<>();
        
        // Checked before the progress task starts, so a cancel here throws before the try and its
        // finally block.
        if (xbrlReportService.isLastActionCanceled()) {
            cancelImport();
        }
        
        try {
            // Pushes the current counts to the IMPORT destination while the parse runs.
            periodicallyExecutor = new PeriodicallyExecutor(1, () -> notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT, new NotificationEvent(xbrlParserStatistics.printState())));
            
            // The parser compares the document's schema reference with this path.
            final String expectedSchema = xbrlPackage.getPathToXsd();

            // Both label maps are read only when logging a fact that has an empty unitRef, to turn
            // its label into a concept name.
            final Map<String, String> conceptLabelMap = presentationDefinitionService.getConceptLabels();
            final Map<String, String> conceptNameLabelMap = presentationDefinitionService.getConceptNameLabelMap();

            // Clears fact-id mappings from any earlier import before saveValue starts adding new
            // ones.
            footnoteFactIdNewExistingMap.clear();

            // Maps a context id from the file to the id it is stored under. saveContext fills it
            // when an equal context already exists or when the file id collides with a different
            // stored context; processXbrlValue rewrites fact references through it.
            Map<String, String> contextMap = new HashMap<>();
            // Hash of period and dimensions mapped to id for every stored context, used by
            // saveContext to reuse equal contexts. toMap throws on duplicate hashes; the generic
            // catch then marks the import as Error.
            Map<String, String> existingContexts = xbrlContextCrudService.streamAll().collect(Collectors.toMap(XbrlContext::buildPeriodAndDimensionsHash, XbrlContext::getXbrlContextIdContextId));
            // Constructed with the XBRL settings, the stream, default namespace prefixes, the
            // expected schema, an event logger and the source path. The instance is not kept, so
            // its construction drives the callbacks below.
            new XbrlXmlParser(configProperties.getXbrl(), inputStream, namespacesService.getDefaultPrefixes(), expectedSchema, eventMessage -> eventLogService.createEventLogMessageInNewTransaction(eventMessage, eventLogType, xbrlReport), xbrlFullPath) {
                
                // Any parser error makes the whole import end at level Error, which
                // importXmlAndRefreshView turns into an exception.
                @Override
                public void addError(String eventMessage) {
                    eventLogService.createEventLogMessageInNewTransaction(eventMessage, eventLogType, xbrlReport);
                    hasErrors.set(true);
                }
                
                // Warnings are logged and only raise the level to Warning.
                @Override
                public void addWarning(String eventMessage) {
                    eventLogService.createEventLogMessageInNewTransaction(eventMessage, eventLogType, xbrlReport);
                    hasWarnings.set(true);
                }
                
                // Registers the context as invalid with an empty message. processXbrlContext
                // treats a null message as something other than the duplicate-id case, so that
                // context is always skipped and its facts are filtered out.
                @Override
                public void addContextError(String id, String message) {
                    var iai = new ValidationAspectInfo();
                    iai.setContentType(XmlContentType.CONTEXT);
                    validationLogInfo.getErrorContextMap().put(id, iai);
                    addWarning(message);
                }
                
                // Skips contexts flagged by validation, except the first copy of a duplicate-id
                // context, then saves the rest and records failures so their facts can be skipped.
                @Override
                public void processXbrlContext(XbrlContext xbrlContext, String fileName, Integer rowNumber) {
                    if (xbrlReportService.isLastActionCanceled()) {
                        cancelImport();
                    }
                    
                    // The id read from the file, used for the error-map lookups below.
                    String contextId = xbrlContext.getXbrlContextId().getContextId();
                    
                    
                    // Read for every context, because it contains entries written during this
                    // import as well as those from the file check.
                    var errorContextMap = validationLogInfo.getErrorContextMap();
                    if ((errorContextMap != null) && errorContextMap.keySet().contains(contextId)) {
                        String message = errorContextMap.get(contextId).getMessage();
                        // Any flag other than idMustBeUnique skips the context outright. With that
                        // flag the context is skipped only once an earlier copy was saved, so the
                        // first copy loads.
                        if (!StringUtils.startsWith(message, "xml.3.3.1:idMustBeUnique Element xbrli:context id") ||  uniqueContextIdCheck.contains(contextId)) {
                            log.info("Загрузка отчета. Для контекста {} определена ошибка при валидации, пропускается.", contextId);
                            return;
                        }
                    }
                    
                    // Set by any of the four validation exceptions below; each also raises the
                    // warning flag.
                    boolean contextHasErrors = false;

                    try {
                        // May map the file's id to an existing or newly generated id in contextMap
                        // instead of creating a new row.
                        saveContext(xbrlContext, xbrlPackage, allPeriods, contextMap, existingContexts);
                        xbrlParserStatistics.incContexts();
                    } catch (XbrlContextEmptyPeriodException e) {
                        String eventMessage = "Не указано значение периода для контекста " + contextId;
                        eventLogService.createEventLogMessageInNewTransaction(eventMessage, eventLogType, xbrlReport);
                        hasWarnings.set(true);
                        contextHasErrors = true;
                    } catch (XbrlContextEmptyIdentifierException e) {
                        String eventMessage = "Не указано значение Identifier для контекста " + contextId;
                        eventLogService.createEventLogMessageInNewTransaction(eventMessage, eventLogType, xbrlReport);
                        hasWarnings.set(true);
                        contextHasErrors = true;
                    } catch (XbrlContextEmptySchemeException e) {
                        String eventMessage = "Не указано значение Scheme для контекста " + contextId;
                        eventLogService.createEventLogMessageInNewTransaction(eventMessage, eventLogType, xbrlReport);
                        hasWarnings.set(true);
                        contextHasErrors = true;
                    } catch (TypedMemberDomainValueIsEmptyException e) {
                        String eventMessage = "Не указано значение domainValue для контекста " + contextId;
                        eventLogService.createEventLogMessageInNewTransaction(eventMessage, eventLogType, xbrlReport);
                        hasWarnings.set(true);
                        contextHasErrors = true;
	                }
                    // Records the id, including when saveContext reused an equal stored context,
                    // so facts referring to it are not filtered out later.
                    if (!contextHasErrors) {
                        uniqueContextIdCheck.add(contextId);
                    }
                    // A context that failed the local checks is added to the error map, so
                    // processXbrlValue skips every fact that refers to it.
                    if (contextHasErrors && (!errorContextMap.keySet().contains(contextId))) {
                        var iai = new ValidationAspectInfo();
                        iai.setId(contextId);
                        iai.setContentType(XmlContentType.CONTEXT);
                        errorContextMap.put(contextId, iai);
                    }
                }
                
                // Applies the skip rules in order: flagged context, flagged unit, a fact id with a
                // single whole-fact error, an element label error at the fact's position. Facts
                // that pass are resolved through contextMap and saved; an empty unitRef is logged
                // instead.
                @Override
                public void processXbrlValue(String contextId, String unitId, XbrlValue xbrlValue, String fileName, PositionInfo positionInfo) throws NotFoundException {
                    // Counted before any check, so allFacts on the returned package includes
                    // skipped facts.
                    xbrlParserStatistics.incValues();

                	if (xbrlReportService.isLastActionCanceled()) {
                		cancelImport();
                	}
                    
                    // A null fact is logged and skipped.
                    if (xbrlValue == null) {
                        log.error("Импорт xml. XbrlValue пустой. Контекст {}", contextId);
                        return;
                    }
                    
                    var errorContextMap = validationLogInfo.getErrorContextMap();
                    // Facts of a flagged context are dropped unless a copy of that context id was
                    // saved in this import.
                    if ((errorContextMap != null) && errorContextMap.keySet().contains(contextId) && !uniqueContextIdCheck.contains(contextId)) {
                        log.info("Загрузка отчета. Для контекста {} определена ошибка при валидации, факт {} пропускается.", contextId, xbrlValue.getXbrlValueId().getElementLabel());
                        eventLogService.createEventLogMessageInNewTransaction("Загрузка отчета. Для контекста " + contextId + " определена ошибка при валидации, факт " + xbrlValue.getXbrlValueId().getElementLabel() + " пропускается.", eventLogType, xbrlReport);
                        return;
                    }
                    
                    if (StringUtils.isNotBlank(unitId)) {
                        var errorUnitMap = validationLogInfo.getErrorUnitMap();
                        // Same rule for units: facts are dropped when their unit is flagged and no
                        // copy with that id was saved.
                        if ((errorUnitMap != null) && errorUnitMap.keySet().contains(unitId) && !uniqueUnitIdCheck.contains(unitId)) {
                            log.info("Загрузка отчета. Для единицы измерения {} определена ошибка при валидации, факт {} пропускается.", unitId, xbrlValue.getXbrlValueId().getElementLabel());
                            eventLogService.createEventLogMessageInNewTransaction(String.format("Загрузка отчета. Для единицы измерения %s определена ошибка при валидации, факт %s пропускается.", unitId, xbrlValue.getXbrlValueId().getElementLabel()), eventLogType, xbrlReport);
                            return;
                        }
                    }
                    
                    // Only a fact that has its own id is looked up by id here.
                    if (StringUtils.isNotBlank(xbrlValue.getId())) {
                        var errorValueMap = validationLogInfo.getErrorValueMap();
                        if (errorValueMap != null) {
                            List<ValidationAspectInfo> validationAspectInfoList = errorValueMap.get(xbrlValue.getId());
                            // Exactly one error with XML index -1 drops the fact without an event
                            // log entry; several errors for one id fall through to the position
                            // check.
                            if (!CollectionUtils.isEmpty(validationAspectInfoList) && (validationAspectInfoList.size() == 1)) {
                                var validationAspectInfo = validationAspectInfoList.get(0);
                                if ((validationAspectInfo != null) && (validationAspectInfo.getXmlIndex().intValue() == -1))
                                {
                                    log.info("Загрузка отчета. Для факта {} id {} контекст {} определена ошибка при валидации, пропускается.", xbrlValue.getXbrlValueId().getElementLabel(), xbrlValue.getId(), contextId);
                                    return;
                                }
                            }
                        }
                    }
                    
                                        
                    // Errors keyed by element label are matched to this occurrence by the parser's
                    // element number.
                    var errorValueMap = validationLogInfo.getErrorValueMap();
                    if ((errorValueMap != null) && (positionInfo.getElementNumber() != null))
                    {
                        List<ValidationAspectInfo> validationAspectInfoList = errorValueMap.get(xbrlValue.getXbrlValueId().getElementLabel());
                        if (!CollectionUtils.isEmpty(validationAspectInfoList)) {
                            for (var validationAspectInfo : validationAspectInfoList) {
                                // Custom errors are ignored when the same label also has an
                                // EBA.2.16 error, so only the latter can drop the fact.
                                if ((validationAspectInfo.getXmlIndex() != null)) {
                                    // ошибки Custom не учитываются, если в списке есть ошибка EBA.2.16
                                    if (StringUtils.startsWith(validationAspectInfo.getMessage(), "Custom") && validationAspectInfoList.stream().anyMatch(it -> StringUtils.startsWith(it.getMessage(), "EBA.2.16"))) {
                                       continue;
                                    }
                                    // Only the error whose index equals this fact's element number
                                    // drops it; other occurrences of the same element still load.
                                    if (validationAspectInfo.getXmlIndex().equals(positionInfo.getElementNumber()))
                                    {
                                        // A primary-item-not-defined error also writes an event
                                        // log entry naming the fact, context and value before the
                                        // fact is dropped.
                                        if (StringUtils.startsWith(validationAspectInfo.getMessage(), "xbrldie:PrimaryItemIsNotDefinedForEntryPoint")) {
                                            eventLogService.createEventLogMessageInNewTransaction(
                                                    String.format("Точка данных отсутствует в модели данных: Факт %s контекст %s значение %s",
                                                            xbrlValue.getXbrlValueId().getElementLabel(), contextId, xbrlValue.getValue())
                                                                    , eventLogType, xbrlReport);
                                        }
                                        // The position is logged in the form "/1/" followed by the
                                        // element number.
                                        log.info("Загрузка отчета. Для факта {} ({}) контекст {} определена ошибка при валидации, пропускается.", xbrlValue.getXbrlValueId().getElementLabel(), "/1/" + positionInfo.getElementNumber(), contextId);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    
                    // True when unitId is null or non-blank. Null means no unitRef and the fact is
                    // saved; "" or whitespace means an empty unitRef and goes to the else branch,
                    // while "u1" is saved.
                    if ((unitId != null) && !StringUtils.isBlank(unitId) || (unitId == null)) {
                        // подмена идентификатора контекста по contextMap
                        if (contextMap.containsKey(contextId)) {
                            // Redirects the fact to the stored context id chosen by saveContext.
                            contextId = contextMap.get(contextId);
                        }
                        // True means saveValue rejected the fact and logged why.
                        boolean valueHasErrors = saveValue(contextId, unitId, xbrlValue, xbrlReport, isOverwriteData, usedUnits, isRepairTagselectors, eventLogType);
                        // A rejected fact raises only the warning level and leaves its namespace
                        // unmarked.
                        if (valueHasErrors) {
                            hasWarnings.set(true);
                        }
                        else {
                            valueUserNamespaceSet.add(xbrlValue.getElementUri()); // не добавляем, если была ошибка
                            xbrlParserStatistics.incValuesSaved();
                        }
                        
                    }
                    else {

                        // The entry records the concept of a fact that has an empty unitRef.
                        final EventLog eventLog = new EventLog();
                        eventLog.setEventLogType(eventLogType);
                        String conceptLabel = xbrlValue.getXbrlValueId().getElementLabel();
                        // Concept lookup falls back from the label map to the name-label map and
                        // then to the raw label.
                        String concept = conceptLabelMap.get(conceptLabel);
                        if (StringUtils.isBlank(concept)) {
                            concept = conceptNameLabelMap.get(conceptLabel);
                        }
                        if (StringUtils.isBlank(concept)) {
                            concept = conceptLabel;
                        }
                        eventLog.setConcept(concept);

                        // The message names the context of the fact with the empty unitRef.
                        String eventMessage = "Описание факта не имеет значения в ссылке unitRef. Контекст " + contextId;
                        eventLog.setMessage(eventMessage);
                        eventLog.setXbrlReportId(xbrlReport.getId());
                        eventLogService.create(eventLog);

                        hasWarnings.set(true);
                    }
                }
                
                // Skips units flagged by validation with the same first-copy rule as contexts,
                // saves the rest and flags units saveUnit rejects so their facts are skipped.
                @Override
                public void processXbrlUnit(XbrlUnit unit, String fileName, Integer rowNumber) {
                    if (xbrlReportService.isLastActionCanceled()) {
                    	cancelImport();
                    }
                    
                    // Taken before saveUnit, which may replace the id with the measure code.
                    String unitId = unit.getXbrlUnitId().getUnitId();
                    var errorUnitMap = validationLogInfo.getErrorUnitMap();
                    if ((errorUnitMap != null) && ((errorUnitMap.keySet().contains(unitId)))) {
                        String message = errorUnitMap.get(unitId).getMessage();
                        // Unlike skipped contexts, each skipped unit writes an event log entry
                        // with the validation message.
                        if (!StringUtils.startsWith(message, "xml.3.3.1:idMustBeUnique Element xbrli:unit id") || uniqueUnitIdCheck.contains(unitId)) {
                            log.info("Загрузка отчета. Для единицы измерения {} определена ошибка при валидации, загрузка пропускается.", unitId);
                            eventLogService.createEventLogMessageInNewTransaction(String.format("Для единицы измерения id = %s определена ошибка при валидации: %s ", unitId, errorUnitMap.get(unitId).getMessage()), eventLogType, xbrlReport);
                            return;
                        }
                    }
                    
                    // True means the unit was rejected and logged by saveUnit.
                    boolean unitHasErrors = saveUnit(unit, xbrlReport, usedUnits, eventLogType);
                    // Records the file's unit id, the id facts use, not the measure code the unit
                    // may be stored under.
                    if (!unitHasErrors) {
                        uniqueUnitIdCheck.add(unitId);
                    }
                    
                    // A rejected unit not yet in the map is added, so processXbrlValue drops facts
                    // that use it; incUnits runs in every other case.
                    if (unitHasErrors && (!errorUnitMap.keySet().contains(unitId))) {
                        var iai = new ValidationAspectInfo();
                        iai.setId(unitId);
                        iai.setContentType(XmlContentType.UNIT);
                        errorUnitMap.put(unitId, iai);
                    }
                    else {
                        xbrlParserStatistics.incUnits();                      
                    }
                }
                
                // Footnotes are saved directly; the skip rules for contexts, units and facts are
                // not applied.
                @Override
                public void processXbrlFootnote(XbrlFootnote xbrlFootnote, String fileName, Integer rowNumber) {
                    if (xbrlReportService.isLastActionCanceled()) {
                    	cancelImport();
                    }

                    // Relies on footnoteFactIdNewExistingMap having been filled by facts handled
                    // earlier in the same parse.
                    saveFootnote(xbrlFootnote, xbrlReport, eventLogType);
                    xbrlParserStatistics.incFootnotes();
                }
                
            };

            // Marks namespaces only after the full parse succeeded; a caught exception skips it.
            processValueUsedNamespace(valueUserNamespaceSet);
        }
        catch (ActionCancelledException e) {
            // Cancels escape as a new ActionCancelledException; everything else is absorbed below.
            throw new ActionCancelledException();
        }
        catch (Exception e) {
            // The exception is logged and converted into the Error level instead of being thrown.
            log.error(ExceptionUtils.getStackTrace(e));
            hasErrors.set(true);
        } finally {
        	// Stops the progress task on every exit from the try.
        	periodicallyExecutor.stop();
        }

        log.info("Import from XBRL XML completed in " + (new Date().getTime()-start.getTime()) + " msec");
        logStat();
        
        // Error outranks Warning; when neither flag is set the level is left as the statistics
        // object created it.
        if (hasErrors.get()) {
        	xbrlParserStatistics.setImportErrorLevel(ImportErrorLevel.Error);
        }
        else if (hasWarnings.get()) {
        	xbrlParserStatistics.setImportErrorLevel(ImportErrorLevel.Warning);
        }
        
        return xbrlParserStatistics;
    }

    /**
     * Marks each known namespace whose URI appears among the saved facts as used and saves the
     * whole list. Namespaces already marked used keep their flag, and nothing is saved when no
     * namespaces are known.
     */
    private void processValueUsedNamespace(Set<String> valueUserNamespaceSet) {
        List<NamespacesService.XbrlXmlNamespace> namespaces = namespacesService.getNamespaces();
        if (CollectionUtils.isEmpty(namespaces)) {
            return;
        }
        // CollectionUtils.contains walks a fresh iterator over the set for each namespace and
        // compares with equals.
        for (NamespacesService.XbrlXmlNamespace namespace : namespaces) {
            if (CollectionUtils.contains(valueUserNamespaceSet.iterator(), namespace.getValue())) {
                namespace.setUsed(true);
            }
        }
        // The full list is saved, including namespaces that did not change.
        namespacesService.save(namespaces);
    }

    /**
     * Full XML import with five progress stages: check the file, clear caches, import facts, build
     * the table linkbase and reload the package. An Error level throws, choosing the CSV or XML
     * exception by event log type; a failed file check or a Warning level only sets
     * XBRL_DATA_NOT_VALID on the returned package.
     */
    @Transactional(value = "cacheTransactionManager", propagation = Propagation.REQUIRED)
    @Override
    public XbrlPackage importXmlAndRefreshView(Long xbrlReportId,
                                               String xbrlFullPath,
                                               Boolean isOverwriteData,
                                               Boolean isCreateLog,
                                               Boolean isRepairTagselectors,
                                               EventLog.EventLogType eventLogType) throws IOException, XbrlImportException, NotFoundException, TaxonomyNotFoundException, XbrlExportException, UploadException, IncompatibleSchemaRefException, CommandExecutionException, XbrlDataNotValidException, CsvDataNotValidException {
        // Clears the context-role map before anything is read.
        xbrlRoleService.clearContextRoleMap();

        // Matches the five stage messages sent below, numbered 1 to 5.
        int totalStages = 5;

        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Проверка загружаемых данных", 1, totalStages));

        XbrlReport checkedReport = xbrlReportService.find(xbrlReportId);
        // CSV imports keep the XML log untouched; the CSV log already holds conversion messages
        // from importCsvAndRefreshView.
        if (!eventLogType.equals(EventLog.EventLogType.IMPORT_CSV)){
            eventLogService.clearXml();
        }
        if (xbrlReportService.isLastActionCanceled()) {
            cancelImport();
        }
        // Stays true when the check is skipped by configuration, so a skipped check never flags
        // the package.
        boolean checkResult = true;
        // The check below writes into validationLogInfo and the parser callbacks read it, so all
        // three must be reset before the check runs.
        validationLogInfo.clear();
        uniqueUnitIdCheck.clear();
        uniqueContextIdCheck.clear();
        // When configuration skips the check, validationLogInfo stays empty and no items are
        // filtered.
        if (BooleanUtils.isTrue(configProperties.getSkipXbrlCheck())) {
            log.info("Skip check xbrl file");
        } else {
            log.info("Check xbrl file...");
            Date startCheck = new Date();
            try {
                // Fills validationLogInfo with the problems found; false marks the package as
                // invalid at the end without stopping the import.
                checkResult = xbrlReportService.checkXbrlFile(checkedReport, xbrlFullPath, eventLogType, validationLogInfo);
            } catch (CancelledException e){
                // cancelImport throws, so the import stops here.
                cancelImport();
            } catch (XbrlImportException e) {
                // A check that throws XbrlImportException ends the import before any data is
                // written; the package is returned with the error flag and its lazy collections
                // loaded.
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

        // Paired with restoreRoleConnection near the end of this method.
        unitsConfigurationService.clearRoleConnection();
        // Clears cached roles so the table linkbase build uses roles from the imported data.
        cacheManagementService.clearRoles();

        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Запрос данных отчета", 3, totalStages));

        XbrlReport xbrlReport = xbrlReportService.find(xbrlReportId);
        // Parses, stores and rewrites the report's XBRL file; data errors come back in the
        // statistics instead of as exceptions.
        XbrlParserStatistics statistics = importXml(
                xbrlReportId,
                xbrlFullPath,
                isOverwriteData,
                isCreateLog,
                isRepairTagselectors,
                eventLogType);

        // Despite the name, this holds the level: OK, Warning or Error.
        ImportErrorLevel hasErrors = statistics.getImportErrorLevel();

        XbrlPackage xbrlPackage = xbrlReport.getXbrlPackage();

        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Построение Table Linkbase", 4, totalStages));

        // Error stops the import before the table linkbase is built; the exception type follows
        // the source format.
        if (hasErrors == ImportErrorLevel.Error) {
            if (eventLogType.equals(EventLog.EventLogType.IMPORT_CSV)){
                throw new CsvDataNotValidRuntimeException();
            } else {
                throw new XbrlDataNotValidRuntimeException();
            }
        }

        try {
            // Builds the table linkbase for the report's package; a cancel during the build throws
            // through cancelImport.
            xbrlReportService.processXbrlFile(xbrlPackage);
        } catch (CancelledException e){
            cancelImport();
        }

        // Processes the axes of all stored contexts after the linkbase is built.
        axisService.processAllContexts();

        // запросим и вернем данные по пакету чтобы не делать запрос повторно
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Загрузка данных отчета", 5, totalStages));
        XbrlPackage processedPackage = xbrlPackageService.find(xbrlPackage.getId());
        processedPackage.initAllLazy();

        // Updates the enabled state of periods for the reloaded package's report.
        xbrlPackageService.processPeriodEnabled(processedPackage.getXbrlReport());

        // Restores what clearRoleConnection removed at stage 2.
        unitsConfigurationService.restoreRoleConnection();

        // Warning also sets the flag; for example, a passed check with level Warning still marks
        // the package XBRL_DATA_NOT_VALID.
        if (!checkResult || hasErrors != ImportErrorLevel.OK) {
            processedPackage.setError("XBRL_DATA_NOT_VALID");
        }
        // Saved and total fact counts let the client show how many facts were dropped.
        processedPackage.setLoadedFacts(statistics.getValuesSaved());
        processedPackage.setAllFacts(statistics.getValues());
        return processedPackage;
    }

    /**
     * Imports an XLSX workbook into the last package's report, then builds the table linkbase,
     * processes axes and returns the reloaded package together with the roles the parser did not
     * support. Invalid cells only set XLSX_DATA_NOT_VALID; the cells that passed are kept.
     */
    @Transactional("cacheTransactionManager")
    @Override
    public ImportXlsxResponse importXlsxAndRefreshView(Long xbrlReportId,
                                                       String xbrlFullPath,
                                                       Boolean isOverwriteData,
                                                       Boolean isCreateLog,
                                                       Boolean isAlternativeFormat) throws NotFoundException, XbrlImportException,
            XlsxDataNotValidRuntimeException, SchemaValidationException, UploadException, TaxonomyNotFoundException {

        // The report id handed to importXlsx comes from this package.
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        if (xbrlReportService.isLastActionCanceled()) {
            cancelImport();
        }
        XbrlParserStatistics statistics = new XbrlParserStatistics();
        List<String> unsupportedRoles = new ArrayList<>();
        boolean hasError = false;
        try {
            // Returns the roles the parser could not handle; they are passed back to the client in
            // the response.
            unsupportedRoles = importXlsx(xbrlPackage.getXbrlReport().getId(), xbrlFullPath, isOverwriteData, isCreateLog, isAlternativeFormat, statistics);
        } catch (XlsxDataNotValidRuntimeException e){
            // Invalid data does not stop the method, so the views below are still rebuilt from the
            // cells that were saved.
            hasError = true;
        }

        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Построение Table Linkbase"));

        try {
            // Builds the table linkbase; a cancel during the build throws through cancelImport.
            xbrlReportService.processXbrlFile(xbrlPackage);
        } catch (CancelledException e){
            cancelImport();
        }

        axisService.processAllContexts();

        // Reloaded so the response reflects the saved cells and the rebuilt views.
        XbrlPackage processedPackage = xbrlPackageService.find(xbrlPackage.getId());
        processedPackage.initAllLazy();
        if (hasError) {
            processedPackage.setError("XLSX_DATA_NOT_VALID");
        }

        processedPackage.setLoadedFacts(statistics.getValuesSaved());
        processedPackage.setAllFacts(statistics.getValues());
        // unsupportedRoles stays empty when importXlsx threw.
        return new ImportXlsxResponse(processedPackage, unsupportedRoles);
    }

    /**
     * Parses an XLSX file and saves its cells. The parser hands lists of cells to
     * validateAndSaveValues without a role, sharing one context-id cache and one error flag across
     * all lists. Parse failures become XbrlImportException; any cell error makes the method throw
     * XlsxDataNotValidRuntimeException after the valid cells were saved.
     */
    private List<String> importXlsx(Long xbrlReportId,
                                    String xlsxPath,
                                    Boolean isOverwriteData,
                                    Boolean isCreateLog,
                                    Boolean isAlternativeFormat,
                                    XbrlParserStatistics statistics) throws XbrlImportException, XlsxDataNotValidRuntimeException, SchemaValidationException {
        Date start = new Date();
        log.info("Import from XBRL XLSX started...");
        // Clears the XLSX log, so it holds only this run's cell errors.
        eventLogService.clearXlsx();

        // The package whose context period decides the save order in validateAndSaveValues.
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        AtomicLong saveDataDuration = new AtomicLong();

        // Context ids cached by ContextCacheKey, constructed with 5000, and shared by every list
        // of cells this parser hands over, so repeated aspect combinations reuse context ids.
        LruCache<ContextCacheKey, String> contextIdLruCache = new LruCache<>(5000);
        // Handed to saveCellsXls as null on every call.
        Map<String, String> cachedDimensionsDefault = null;

        if (xbrlReportService.isLastActionCanceled()) {
            cancelImport();
        }
        AtomicBoolean hasErrors = new AtomicBoolean(false);
        // Explicit dimensions are loaded once and given to the parser.
        List<XbrlDimension> explicitDimensions = xbrlDimensionService.findAll();
        List<String> unsupportedRoles = new ArrayList<>();
        // The callback lets the parser save cells as it goes; the aggregate time spent saving is
        // collected in saveDataDuration.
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
            // Alternative layouts go through parse(true); the default layout reads aspects as
            // columns.
            if (isAlternativeFormat) {
                xlsxParser.parse(isAlternativeFormat);
            } else {
                xlsxParser.parseAspectAsColumns();
            }
        } catch (IOException | NotFoundException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            // Only read or lookup failures become XbrlImportException; cell errors are reported
            // through the flag.
            throw new XbrlImportException();
        }

        log.info("Import from XBRL XLSX completed in " + (new Date().getTime() - start.getTime()) + " msec. Data saved in " + saveDataDuration.get() + " msec");
        logStat();
        // Thrown after logging the statistics; the cells that passed validation are already saved.
        if (hasErrors.get()) {
            throw new XlsxDataNotValidRuntimeException();
        }

        return unsupportedRoles;
    }

    /**
     * Screens one list of spreadsheet cells and saves those that pass. It reports role problems
     * recorded by the parser, counts every cell, rejects merged, non-editable or invalid cells,
     * checks and converts enumeration values and maps QName labels to members when a role is
     * given. It then saves the accepted cells, with cells of the package's context period last.
     */
    private void validateAndSaveValues(PresentationDefinitionRole role,
                                       Long xbrlReportId,
                                       Boolean isOverwriteData,
                                       XbrlPackage xbrlPackage,
                                       AtomicLong saveDataDuration,
                                       LruCache<ContextCacheKey, String> contexIdLruCache,
                                       Map<String, String> cachedDimensionsDefault,
                                       AtomicBoolean hasErrors,
                                       List<AspectCellData> aspectCellDataList,
                                       NotificationEvent notificationEvent,
                                       String warningTitle,
                                       XbrlParserStatistics statistics) {
        // The parser's progress event is forwarded to clients as received.
        notificationEventService.sendStompMessage(
                NotificationEventServiceImpl.StompDestination.IMPORT, notificationEvent);

//                                Проверка отмены
        if (xbrlReportService.isLastActionCanceled()) {
            cancelImport();
        }

//        Проверка ролей
        for (Integer line : XlsxParser.incorrectImportedAxisLines) {
            // Missing axis values recorded in the parser's static fields are logged under the
            // imported role title without a cell address.
            addError(xbrlReportId, hasErrors, null, warningTitle,
                    "В шаблоне роли пропущено значение оси в строке: " + line, XlsxParser.importedRoleTitle);
        }
        // Also read from the parser's static state; a missing X-axis value adds one error.
        if (!XlsxParser.isRoleWithCorrectXAxis) {
            addError(xbrlReportId, hasErrors, null, warningTitle,
                    "В столбце шаблона роли пропущено значение оси X", XlsxParser.importedRoleTitle);
        }

        // With no cells only the role checks above run.
        if (!CollectionUtils.isEmpty(aspectCellDataList)) {
            // Collects the cells that pass, in input order.
            List<AspectCellData> validatedCells = new ArrayList<>();
            aspectCellDataList.forEach((aspectCellData) -> {
//                                Проверка отмены
                if (xbrlReportService.isLastActionCanceled()) {
                    cancelImport();
                }

                // Counts every cell, rejected or not.
                statistics.incValues();
                // Checks run in order: merged, not editable, invalid; the first that applies logs
                // the error and skips the cell.
                if (aspectCellData.isMerged()) {
                    addError(xbrlReportId, hasErrors, aspectCellData, warningTitle,
                            "Лист содержит объединенные ячейки", null);
                } else if (cellEditableCheckerService.checkNotEditable(aspectCellData)) {
                    // The message carries the cell's raw value.
                    addError(xbrlReportId, hasErrors, aspectCellData, warningTitle,
                            "Нередактируемая ячейка: " + aspectCellData.getCellValue(), null);
                } else if (!aspectCellData.validate()) {
                    addError(xbrlReportId, hasErrors, aspectCellData, warningTitle,
                            "Неверные данные: " + aspectCellData.getCellValue(), null);
                } else {
                    // Set only by enumeration codes 1 and 2, which keep the cell from being saved.
                    boolean isError = false;
                    // Same code scheme as the CSV check: 1 and 2 reject, 3 to 5 report a
                    // correction.
                    int enumeratedItemValidCode = CellValidator.validateEnumerationsValues(
                            enumerationsService.getEnumerations(),
                            aspectCellData.getConcept().getAspectValue(),
                            aspectCellData.getCellValue(),
                            aspectCellData.getConcept().getConceptDataType());

                    // Replaces a label typed into the cell with the enumeration value it stands
                    // for, before the code is acted on, so the messages show the converted value.
                    String enumerateItem = XslxSheet.getEnumeratedFactValueByLabel(enumerationsService.getEnumerations(),
                            aspectCellData.getCellValue(), aspectCellData.getConcept());
                    // Overwrites the cell value even when the switch below rejects the cell.
                    aspectCellData.setCellValue(enumerateItem);
                    // Nonzero codes are reported through addError, which sets hasErrors for every
                    // code, including the corrected ones, so the import ends flagged even though a
                    // corrected cell is still saved.
                    if (enumeratedItemValidCode > 0) {
                        switch (enumeratedItemValidCode) {
                            case 1:
                                addError(xbrlReportId, hasErrors, aspectCellData, warningTitle,
                                        "Неверные данные: " + aspectCellData.getCellValue(), null);
                                isError = true;
                                break;
                            case 2:
                                addError(xbrlReportId, hasErrors, aspectCellData, warningTitle,
                                        "Неверные данные:  У значения типа \"Перечисление\" (enum2:enumerationItemType)" +
                                                " значение отсутствует в списке допустимых (enum2ie: InvalidEnumerationValue)", null);
                                isError = true;
                                break;
                            // Codes 3 to 5 log a correction and leave isError false; code 5 logs
                            // two messages.
                            case 3:
                                addError(xbrlReportId, hasErrors, aspectCellData, warningTitle,
                                        "Исправлнена ошибка в данных. У значения типа \"Перечисление\" (enum2:enumerationSetItemType)" +
                                                " значения должны быть уникальны (enum2ie:RepeatedEnumerationSetValue): "
                                                + aspectCellData.getCellValue(), null);
                                break;
                            case 4:
                                addError(xbrlReportId, hasErrors, aspectCellData, warningTitle,
                                        "Исправлнена ошибка в данных. У значения типа \"Перечисление\" (enum2:enumerationSetItemType)" +
                                                " URI в списке должны быть лексикографически упорядочены (enum2ie:InvalidEnumerationSetOrder): "
                                                + aspectCellData.getCellValue(), null);
                                break;
                            case 5:
                                addError(xbrlReportId, hasErrors, aspectCellData, warningTitle,
                                        "Исправлнена ошибка в данных. У значения типа \"Перечисление\" (enum2:enumerationSetItemType)" +
                                                " значения должны быть уникальны (enum2ie:RepeatedEnumerationSetValue): "
                                                + aspectCellData.getCellValue(), null);
                                addError(xbrlReportId, hasErrors, aspectCellData, warningTitle,
                                        "Исправлнена ошибка в данных. У значения типа \"Перечисление\" (enum2:enumerationSetItemType)" +
                                                " URI в списке должны быть лексикографически упорядочены (enum2ie:InvalidEnumerationSetOrder): "
                                                + aspectCellData.getCellValue(), null);
                                break;
                            default:
                        }
                        // Normalizes the enumeration value after any code, including the rejected
                        // ones.
                        aspectCellData.setCellValue(CellValidator.validateEnum2Value(enumerationsService.getEnumerations(),
                                aspectCellData.getConcept().getAspectValue(), aspectCellData.getCellValue()));
                    }

                    // Only cells without an enumeration rejection are prepared and kept.
                    if (!isError) {
                        // Prepares the cell before its aspects are read below.
                        aspectCellData.prepare();

                        AspectData aspectData = null;
                        // A tag label selects the concept through its tag selector; without one
                        // the cell's own concept is used.
                        AspectData tag = aspectCellData.getTagLabel();
                        if (tag != null) {
                            aspectData = aspectCellData.getConceptByTag(tag.getTagSelector());
                        } else {
                            aspectData = aspectCellData.getConcept();
                        }
                        // A concept without an XSD type is treated as a string.
                        if (aspectData.getXsdType() == null) {
                            aspectData.setXsdType("string");
                        }

                        // With a role, a QName cell's label is replaced by the member of the first
                        // enumeration item whose label equals it; without a match the value is
                        // left as it is.
                        if ((role != null) && (aspectData.getXsdType().equals("QName"))) {
                            List<EnumerateItem> list = role.getEnumerations().get(aspectData.getAspectValue());
                            if (list != null) {
                                // Compared by exact label, so case or spacing differences leave
                                // the value unchanged.
                                Optional<EnumerateItem> item = list.stream()
                                        .filter(x -> x.getLabel().equals(aspectCellData.getCellValue()))
                                        .findFirst();
                                if (item.isPresent()) {
                                    aspectCellData.setCellValue(item.get().getMember());
                                }
                            }
                        }

                        // Counted as saved here, before saveCellsXls runs.
                        validatedCells.add(aspectCellData);
                        statistics.incValuesSaved();
                    }
                }
            });
            // The package's context period, used below to choose the save order.
            ContextPeriod contextPeriod = xbrlPackage.getContextPeriod();
            // Formats the package's start and end dates as a duration so they can be compared with
            // a cell's PERIOD aspect text.
            String ctxPeriod = (PeriodDates.buildDuration(contextPeriod.getStartDate(), contextPeriod.getEndDate())).formatDate();

            // Cells whose PERIOD aspect equals the package duration, kept in input order.
            List<AspectCellData> ctxCells = new ArrayList<>();
            validatedCells.stream().forEachOrdered(validatedCell -> {
                Optional<AspectData> period = validatedCell.getAspectDataList().stream()
                        .filter(aspectData -> aspectData.getType().equals(AspectType.PERIOD))
                        .findFirst();
                if (period.isPresent() && period.get().getAspectValue().equals(ctxPeriod)) {
                    ctxCells.add(validatedCell);
                }
            });
            // Moves those cells to the end in their original order: cells [A with period p1, B
            // with the package period, C with period p2] become [A, C, B].
            validatedCells.removeAll(ctxCells);
            // Inserting at size appends, so the result is the same as addAll.
            validatedCells.addAll(validatedCells.size(), ctxCells);

            Date startSave = new Date();
            // Saves the ordered cells with the shared context cache and the overwrite choice; the
            // fourth argument is fixed to false.
            editXbrlService.saveCellsXls(xbrlPackage, validatedCells, contexIdLruCache, cachedDimensionsDefault, false, isOverwriteData);
            // Adds this call's save time to the total reported by the caller.
            saveDataDuration.addAndGet(new Date().getTime() - startSave.getTime());
        }
    }

    /**
     * Imports an XLSX file laid out by presentation definition into the last package, then returns
     * the reloaded package, flagged XLSX_DATA_NOT_VALID when any cell error was logged. The table
     * linkbase build that importXlsxAndRefreshView performs is not run here.
     */
    @Transactional("cacheTransactionManager")
    @Override
    public XbrlPackage importXlsxDefAndRefreshView(Long xbrlReportId,
                                                   String xbrlFullPath,
                                                   Boolean isOverwriteData,
                                                   Boolean isCreateLog)
            throws NotFoundException, XbrlImportException {
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();

//                                Проверка отмены
        if (xbrlReportService.isLastActionCanceled()) {
            cancelImport();
        }

        boolean hasError = false;
        try {
            // Cell errors surface as XlsxDataNotValidRuntimeException after the valid cells were
            // saved; other failures propagate.
            importXlsxDef(xbrlPackage, xbrlReportId, xbrlFullPath, isOverwriteData, isCreateLog);
        } catch (XlsxDataNotValidRuntimeException e) {
            hasError = true;
        }

        // Reloaded with lazy collections loaded inside the transaction.
        XbrlPackage processedPackage = xbrlPackageService.find(xbrlPackage.getId());
        processedPackage.initAllLazy();
        if (hasError) {
            processedPackage.setError("XLSX_DATA_NOT_VALID");
        }
        return processedPackage;
    }

    /**
     * Loads the presentation-definition roles named in the file, fills each role's dimension
     * domains, then builds a parser that hands each role's cells to validateAndSaveValues together
     * with the role, so QName labels can be mapped. Any cell error throws after the run is logged.
     */
    private void importXlsxDef(XbrlPackage xbrlPackage, Long xbrlReportId,
                               String xlsxPath, boolean isOverwriteData, boolean isCreateLog)
            throws XbrlImportException, XlsxDataNotValidRuntimeException {
        XbrlParserStatistics statistics = new XbrlParserStatistics();
        Date start = new Date();
        log.info("Import from XLSX for presentation definition started...");
        // Clears the XLSX log, as importXlsx does.
        eventLogService.clearXlsx();

        AtomicLong saveDataDuration = new AtomicLong();
        // Context-id cache, constructed with 5000, shared by every role in this file.
        final LruCache<ContextCacheKey, String> contexIdLruCache = new LruCache<>(5000);
        Map<String, String> cachedDimensionsDefault = null;

//                                Проверка отмены
        if (xbrlReportService.isLastActionCanceled()) {
            cancelImport();
        }

        // Shared by every call of validateAndSaveValues for this file.
        AtomicBoolean hasErrors = new AtomicBoolean(false);

//        Получение данных дефиниции
        List<PresentationDefinitionRole> roles = presentationDefinitionService.getPresentationDefinitionData().getRoles();
//        Роли, загруженные из файла дефиниции
        HashSet<String> rolesFromFile = XlsxPresentationDefinitionParser.getRolesFromFile(xlsxPath);
        // Full definitions of the roles present in the file, in the order of the service's role
        // list.
        List<PresentationDefinitionRole> newRoles = new ArrayList<>();
long d = System.currentTimeMillis();
        // Keeps only roles whose system id appears in the file, then loads each by its code.
        for (PresentationDefinitionRole role : roles) {
            if (rolesFromFile.contains(role.getSystemId())) {
                // Loads the full role definition by code.
                newRoles.add(presentationDefinitionService.getPresentationDefinitionRole(role.getCode()));
            }
        }
        long d1 = System.currentTimeMillis();
        // Fills a map from each dimension key to its domain on roles that have dimensions; roles
        // without dimensions are left unchanged.
        newRoles.forEach(newRole -> {
            Map<String, String> domains = new HashMap<>();
            // The domain lookup goes through the in-memory concept service, once per dimension.
            if ((newRole).getDimensions() != null) {
                newRole.getDimensions().forEach(dim -> {
                    domains.put(dim.getKey(), conceptInMemoryService.findDomainByDimension(dim.getKey()));
                });
                newRole.setDomains(domains);
            }
        });
        long d2 = System.currentTimeMillis();
        // Prints the role-loading time and the number of roles to standard output.
        System.out.println("s=" + (d1 - d) + " s2="+newRoles.size());

        // The parser instance is not kept, so its construction drives the cell callbacks.
        XlsxPresentationDefinitionParser xlsxParser = new XlsxPresentationDefinitionParser(xlsxPath,
                xbrlPackage,
                newRoles,
                conceptInMemoryService,
                eventLogService,
                (role, aspectCellDataList, notificationEvent) -> validateAndSaveValues(
                        role,
                        xbrlReportId,
                        isOverwriteData,
                        xbrlPackage,
                        saveDataDuration,
                        contexIdLruCache,
                        cachedDimensionsDefault,
                        hasErrors,
                        aspectCellDataList,
                        notificationEvent,
                        "Import XLSX presentation definition validation error",
                        statistics)
        );

        log.info("Import from XLSX for presentation definition completed in "
                + (new Date().getTime() - start.getTime()) + " msec. Data saved in " + saveDataDuration.get() + " msec");
        logStat();

        // Thrown after all roles were processed; their valid cells are already saved.
        if (hasErrors.get()) {
            throw new XlsxDataNotValidRuntimeException();
        }
    }

    /**
     * Writes one IMPORT_XLSX event log entry and sets hasErrors. Every call sets the flag,
     * including those reporting corrected enumeration values.
     */
    private void addError(Long xbrlReportId, AtomicBoolean hasErrors, AspectCellData aspectCellData,
                          String warningTitle, String message, String roleTitle) {
        EventLog eventLog = new EventLog();
        eventLog.setEventLogType(EventLog.EventLogType.IMPORT_XLSX);
        // Cell errors carry the cell address and role label; role-level errors have no cell, so
        // they get an empty address and the given role title.
        if (aspectCellData != null) {
            eventLog.setAddress(aspectCellData.getAddress());
            eventLog.setRole(aspectCellData.getRoleLabel());
        } else {
            eventLog.setAddress("");
            eventLog.setRole(roleTitle);
        }
        eventLog.setMessage(message);
        eventLog.setXbrlReportId(xbrlReportId);
        // The entry is written in its own transaction.
        eventLogService.createInNewTransaction(eventLog);
        log.warn("{}: {}", warningTitle, message);
        // The flag is only ever set, never cleared, within one import.
        hasErrors.set(true);
    }

    /**
     * Checks and completes one context, then stores it or reuses an equal one. When a substitution
     * map is given, an equal stored context, matched by its period-and-dimensions hash, is reused
     * without saving. A stored context with the same id but other content gets a new id. Stored
     * contexts always get the package's OGRN and a fixed scheme.
     */
    private void saveContext(XbrlContext xbrlContext, XbrlPackage xbrlPackage, List<XbrlPeriod> allPeriods, Map<String, String> contextIdSubstitutionMap, Map<String, String> existingContexts) throws TypedMemberDomainValueIsEmptyException, XbrlContextEmptyIdentifierException, XbrlContextEmptySchemeException, XbrlContextEmptyPeriodException {
        counterService.increment("saveContext");
        Date start = new Date();

        // The identifier and scheme must be present in the input even though both are replaced
        // before saving.
        if(StringUtils.isBlank(xbrlContext.getIdentifier())){
            throw new XbrlContextEmptyIdentifierException();
        }

        if(StringUtils.isBlank(xbrlContext.getScheme())){
            throw new XbrlContextEmptySchemeException();
        }

        // Only a context with none of instant, start or end date is rejected.
        if(xbrlContext.getInstantDate() == null && xbrlContext.getStartDate() == null && xbrlContext.getEndDate() == null){
            throw new XbrlContextEmptyPeriodException();
        }

        String scenario = xbrlContext.getScenario();
        // The scenario parser passes each dimension it finds to the callback; null dimensions are
        // ignored.
        new XbrlContextScenarioParser(scenario, dim -> {
            if (dim != null) {
                xbrlContext.getXbrlContextDimensions().add(dim);
            }
        });

        // A blank segment is left untouched.
        String segment = xbrlContext.getSegment();
        if(StringUtils.isNotBlank(segment)){
            // Counts dimensions found in the segment; the counter is atomic so the lambda can
            // update it.
            AtomicInteger segmentDimCount = new AtomicInteger(0);
            new XbrlContextScenarioParser(segment, dim -> {
                if (dim != null) {
                    xbrlContext.getXbrlContextDimensions().add(dim);
                    segmentDimCount.incrementAndGet();
                }
            });

            // A segment that yielded no dimensions is cleared.
            if(segmentDimCount.get() == 0){
                xbrlContext.setSegment(null);
            }
        }

        // Checked after both parsers ran, since they supply the dimensions being checked.
        if(xbrlContext.hasEmptyDomainMember()){
            throw new TypedMemberDomainValueIsEmptyException();
        }

        // Rebuilt before hashing so the hash reflects the rebuilt dimensions.
        xbrlContext.rebuildDimensions(conceptInMemoryService.getExplicitAspectNodeSet());

        // Computed before any renaming, so it describes the content and not the id.
        String periodAndDimensionsHash = xbrlContext.buildPeriodAndDimensionsHash();

        // A null map, as passed by the CSV parser route, skips both reuse and renaming.
        if (contextIdSubstitutionMap != null) {
            // Reuse is decided by content only; ids are not compared.
            boolean contextExists = existingContexts.containsKey(periodAndDimensionsHash);
            if (contextExists) {
                // The file's id is mapped to the stored context's id so processXbrlValue can
                // redirect facts.
                contextIdSubstitutionMap.put(xbrlContext.getXbrlContextId().getContextId(),
                        existingContexts.get(periodAndDimensionsHash));
                // Nothing is saved for a reused context: no new row, no period and no duration
                // gauge.
                return;
            } else {
                try {
                    // Looks for a stored context with the same id in this report;
                    // NotFoundException means the id is free.
                    XbrlContext xbrlContextExisting = xbrlContextCrudService.find(new XbrlContextId(
                            xbrlContext.getXbrlContextId().getContextId(), xbrlPackage.getXbrlReport().getId()));

                    //если контекст с таким id уже есть среди отчетов, но у него другой формат (другой период
                    //или другой формат списка измерений, то необходимо замапить старый contextid на новый

                    if(!xbrlContextExisting.getPeriodDates().equals(xbrlContext.getPeriodDates())
                            || !xbrlContextExisting.getDimensionsHash().equals(xbrlContext.getDimensionsHash())){
                        // A new id is generated when the stored context has other period dates or
                        // other dimensions, and the file's id is mapped to it so facts follow.
                        String newContextId = editXbrlService.generateContextId();
                        contextIdSubstitutionMap.put(xbrlContext.getXbrlContextId().getContextId(), newContextId);
                        xbrlContext.getXbrlContextId().setContextId(newContextId);
                    }
                } catch (NotFoundException e) {
                    //если контекст новый, то просто продолжаем обработку с ним
                }
            }
        }

        // Builds the aspect data before saving.
        xbrlContext.buildAspectData();
        // Ties the context to the package's report.
        xbrlContext.getXbrlContextId().setXbrlReportId(xbrlPackage.getXbrlReport().getId());

        //hardcode :(
        xbrlContext.setIdentifier(xbrlPackage.getOgrn());
        // The identifier and scheme from the input are not kept: every stored context gets the
        // package OGRN and this scheme.
        xbrlContext.setScheme("http://www.ixravik.ru");

        // Created under the final id, which may be the generated one.
        xbrlContextCrudService.create(xbrlContext);
        // Records the hash, so a later context in the same run with equal content maps to this
        // one.
        existingContexts.put(periodAndDimensionsHash,  xbrlContext.getXbrlContextIdContextId());

        // Makes sure a matching period row exists for duration contexts.
        saveContextPeriod(xbrlContext, xbrlPackage, allPeriods);

        Long duration = new Date().getTime() - start.getTime();
        // Submits elapsed milliseconds only for contexts that were actually created.
        gaugeService.submit("saveContextDuration", duration);
    }


    /**
     * Заполняет измерения всех контекстов с учетом открытых осей и их значений
     */
    @Override
    public void fillAxisMembers() {
        // Tells clients that open-axis preparation has started.
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT, new NotificationEvent("Подготовка открытых осей "));

        // Contexts, axes and axis members are loaded once, and every context is then processed
        // against the same lists.
        List<XbrlContext> collect = xbrlContextRepository.streamAll().collect(Collectors.toList());
        List<FilterOpenAxis> allAxises = xbrlFilterOpenAxisService.findAll();
        List<FilterOpenAxisValue> allMembers = xbrlFilterOpenAxisMemberService.findAll();

        for (XbrlContext xbrlContext : collect) {

            // Adds the dimensions parsed from each context's scenario before typed dimensions are
            // added for it.
            new XbrlContextScenarioParser(xbrlContext.getScenario(), dim -> {
                if (dim != null) {
                    xbrlContext.getXbrlContextDimensions().add(dim);
                }
            });

            // Adds typed dimensions from the open axes and their values to the context.
            xbrlReportServiceImpl.addTypedDimensions(xbrlContext, allAxises, allMembers);
        }
    }

    /**
     * Creates a period row for a duration context when none matches its start and end days.
     * Instant contexts create no period.
     */
    private void saveContextPeriod(XbrlContext xbrlContext, XbrlPackage xbrlPackage, List<XbrlPeriod> allPeriods) {
        PeriodDates periodDates = xbrlContext.getPeriodDates();

        // Only non-instant periods are looked up or created.
        if (periodDates.getPeriodType() != PeriodType.INSTANT) {
            //пытаемся найти существующий период
            XbrlPeriod existingPeriod = findPeriod(periodDates, allPeriods);

            // A missing match is saved and added to allPeriods, so later contexts in the same run
            // reuse it.
            if (existingPeriod == null) {
                XbrlPeriod newPeriod = new XbrlPeriod(xbrlPackage, periodDates);
                XbrlPeriod savedPeriod = xbrlPeriodService.save(newPeriod);
                // Adds to the caller's list; the list must accept additions.
                allPeriods.add(savedPeriod);
            }
        }
    }

    /**
     * Returns the first period that matches, or null. A period without an end matches the instant
     * date on the same day; a period with both ends matches when start and end fall on the same
     * days as the given dates. Times of day are ignored.
     */
    private XbrlPeriod findPeriod(PeriodDates periodDates, List<XbrlPeriod> allPeriods) {
        // The first match in list order wins.
        for (XbrlPeriod period : allPeriods) {
            //для мгновенного даты совпадают по start, у period доп проверка на то, что period.end == null
            if (period.getEnd() == null && isSameDaySafe(period.getStart(), periodDates.getInstantDate())
            ) {
                return period;
            }
            // Both stored ends must be set, and both must match.
            if (period.getStart() != null && period.getEnd() != null &&
                    isSameDaySafe(period.getStart(), periodDates.getStartDate()) &&
                    isSameDaySafe(period.getEnd(), periodDates.getEndDate())) {
                return period;
            }
        }
        // Null when nothing matched; the caller then creates a period.
        return null;
    }

    /**
     * Same-calendar-day comparison that treats a null date as no match.
     */
    private boolean isSameDaySafe(Date date1, Date date2) {
        // DateUtils.isSameDay throws IllegalArgumentException for null, so null returns false
        // first.
        if (date1 == null || date2 == null) {
            return false;
        }
        return DateUtils.isSameDay(date1, date2);
    }

    /**
     * Checks a unit's measure, renames the unit to its measure code, records the old id in
     * usedUnits and stores it unless the report already has a unit with the same measure. Returns
     * true when the unit is rejected and logged, false otherwise.
     */
    private boolean saveUnit(XbrlUnit xbrlUnit, XbrlReport xbrlReport, Map<String, String> usedUnits, EventLog.EventLogType eventLogType) {
        boolean hasErrors = false;
        counterService.increment("saveUnit");
        Date start = new Date();

        // The file's id, kept for the mapping that lets saveValue resolve facts.
        String oldUnitId = xbrlUnit.getXbrlUnitId().getUnitId();

        // единицы с префиксом iso4217 проверяются по списку доступных валют, с префиксом xbrli - на PURE и SHARE
        String measure = xbrlUnit.getMeasure();
        // A missing measure rejects the unit.
        if (measure == null) {
            eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки единицы измерения id = %s. Отсутсвует обязательный элемент measure. ",
                    xbrlUnit.getXbrlUnitId().getUnitId()), eventLogType, xbrlReport);
            return true;
        }

        // The measure must split on ":" into exactly two parts: "iso4217:RUB" passes, "RUB" and
        // "a:b:c" are rejected.
        String[] measureParts = xbrlUnit.getMeasure().split(":");
        // Covers values without a prefix and values with more than one colon.
        if (measureParts.length != 2) {
            eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки единицы измерения id = %s. Неверное значение measure: %s",
                    xbrlUnit.getXbrlUnitId().getUnitId(), xbrlUnit.getMeasure()), eventLogType, xbrlReport);
            return true;
        }

        // Upper-cased so "iso4217:rub" and "iso4217:RUB" give the same code "RUB".
        String measureCode = measureParts[1].toUpperCase();

        // iso4217 measures may not be PURE or SHARE and must be a code in AVAILABLE_CURRENCIES;
        // xbrli measures must be PURE or SHARE; other prefixes are accepted unchecked.
        if (StringUtils.startsWithIgnoreCase(xbrlUnit.getMeasure(), "iso4217:")) {

            if (measureCode.equalsIgnoreCase("PURE")) {
                eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки единицы измерения id = %s. Для PURE должен быть префикс xbrli.",
                        xbrlUnit.getXbrlUnitId().getUnitId()), eventLogType, xbrlReport);
                return true;
            }

            if (measureCode.equalsIgnoreCase("SHARE")) {
                eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки единицы измерения id = %s. Для SHARE должен быть префикс xbrli.",
                        xbrlUnit.getXbrlUnitId().getUnitId()), eventLogType, xbrlReport);
                return true;
            }

            // Unknown or excluded currency codes are rejected.
            if (!AVAILABLE_CURRENCIES.contains(measureCode)) {
                eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки единицы измерения id = %s. Неверное значение measure: %s",
                        xbrlUnit.getXbrlUnitId().getUnitId(), xbrlUnit.getMeasure()), eventLogType, xbrlReport);
                return true;
            }
        } else if (StringUtils.startsWithIgnoreCase(xbrlUnit.getMeasure(), "xbrli:")) {

            // Any xbrli code other than PURE or SHARE is rejected.
            if (!measureCode.equalsIgnoreCase("PURE") && !measureCode.equalsIgnoreCase("SHARE")) {
                eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки единицы измерения id = %s. Неверное значение measure: %s ",
                        xbrlUnit.getXbrlUnitId().getUnitId(), xbrlUnit.getMeasure()), eventLogType, xbrlReport);
                return true;
            }
        }

        // The stored unit id becomes the measure code, so a unit "u1" with measure "iso4217:RUB"
        // is stored as "RUB".
        xbrlUnit.getXbrlUnitId().setUnitId(measureCode);

        // Now the measure code.
        String newUnitId = xbrlUnit.getXbrlUnitId().getUnitId();
        // нужно обновить идентификатор новой единицы измерения в общей коллекции мапировнных единиц
        usedUnits.putIfAbsent(oldUnitId, newUnitId);

        // проверям наличие единицы измерения
        XbrlUnit existingUnit = xbrlUnitCrudService.findByMeasure(xbrlUnit.getMeasure(), xbrlReport.getId());
        // An existing unit with the same measure is reused without an error; several file units
        // with one measure all map to that stored unit.
        if (existingUnit != null) {
            // если найдена единица измерения которую мы хотим создать - то просто возвращаемся
            return hasErrors;
        }

        // Ties the new unit to the report before it is created.
        xbrlUnit.getXbrlUnitId().setXbrlReportId(xbrlReport.getId());
        xbrlUnitCrudService.create(xbrlUnit);

        Long duration = new Date().getTime() - start.getTime();
        gaugeService.submit("saveUnitDuration", duration);
        return hasErrors;
    }

    /**
     * Validates one imported fact and stores it in the report, merging with a stored fact that has
     * the same id. Returns true when the fact is rejected, with the reason logged, and false
     * after a successful save.
     */
    private boolean saveValue(String contextId, String unitId, XbrlValue value, XbrlReport xbrlReport, Boolean isOverwriteData, Map<String, String> usedUnits, Boolean isRepairTagselectors, EventLog.EventLogType eventLogType) throws NotFoundException {
        // Set only on the context-not-found and monetary-without-unit paths; the other rejections
        // return true directly.
        boolean hasErrors = false;
        counterService.increment("saveValue");
        Date start = new Date();
        // Sets the report id on the fact's key before the fact is looked up or stored.
        value.getXbrlValueId().setXbrlReportId(xbrlReport.getId());
        XbrlContext xbrlContext = null;
        try {
            // The context must already be stored under this id in this report, so contexts must be
            // saved before their facts.
            xbrlContext = xbrlContextCrudService.find(new XbrlContextId(contextId, xbrlReport.getId()));
        } catch (NotFoundException e) {
            eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки факта, контекст %s не найден (концепт %s)", contextId, value.getXbrlValueId().getElementLabel()), eventLogType, xbrlReport);
            hasErrors = true;
            return hasErrors;
        }
        // The context's aspect data is unpacked before buildAspectDataList reads it.
        xbrlContext.unpackAspectDataList();
        value.getXbrlValueId().setXbrlContextId(xbrlContext.getXbrlContextId().getContextId());
        // Stores the MD5 hex digest of the context id on the fact.
        value.setContextIdHash(DigestUtils.md5Hex(xbrlContext.getXbrlContextId().getContextId()));
        String conceptId = value.getXbrlValueId().getElementLabel();
        // Builds an aspect list of the concept plus each context dimension that has a type.
        AspectCellData aspectCellDataHypercube = new AspectCellData();
        List<AspectData> aspectDataList = new LinkedList<>();
        aspectDataList.add(AspectData.buildConcept(conceptId));
        List<XbrlContextDimension> list = XbrlContextDimension.dimensionsFromString(xbrlContext.getDimensions());
        list.stream().forEach(xbrlContextDimension -> {
            if (xbrlContextDimension.getDimensionType() != null)
                aspectDataList.add(xbrlContextDimension.toAspectData());
        });
        aspectCellDataHypercube.setAspectDataList(aspectDataList);


        // All three lookups use the element label as the concept id.
        String xsdType = conceptService.findXsdTypeByConcept(conceptId);
        String pattern = conceptService.findPatternByConcept(conceptId);
        DataType dataType = conceptService.findTypeByConcept(conceptId);

        String stringValue = value.getValue();
        // Blank values skip the type, pattern and enumeration checks.
        if (StringUtils.isNotBlank(stringValue)) {
            // The type check result decides both the decimal rewrite and the rejection below.
            boolean isXsdTypeValid = CellValidator.validateSafe(stringValue, xsdType);
            if (xsdType == null) System.out.println("ddd!!!!");
            if (stringValue == null) System.out.println("ddd");
            //если decimal и если значение начинается с точки, то ставим перед точкой ноль, например .33 становится 0.33
            if (isXsdTypeValid && "decimal".equals(xsdType) && (stringValue.startsWith(".") || stringValue.startsWith("-."))) {
                stringValue = value.getValue()
                        .replaceAll(",", ".")
                        .replace(".", "0.");
                value.setValue(stringValue);
            }

            // A value that fails its XSD type rejects the fact.
            if (!isXsdTypeValid) {
                eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки факта (контекст %s, концепт %s).  Значение %s не соответствует типу %s", value.getXbrlValueId().getXbrlContextId(), value.getXbrlValueId().getElementLabel(), stringValue, xsdType), eventLogType, xbrlReport);
                return true;
            }
            // ENUM2 values skip the pattern check; the enumeration check below covers them.
            if (dataType != DataType.ENUM2) {
                boolean isPatternValid = CellValidator.validatePattern(stringValue, pattern);
                if (!isPatternValid) {
                    eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки факта (контекст %s, концепт %s).  Значение %s не соответствует паттерну %s", value.getXbrlValueId().getXbrlContextId(), value.getXbrlValueId().getElementLabel(), stringValue, pattern), eventLogType, xbrlReport);
                    return true;
                }
            }
            // Codes as in the CSV check: 1 and 2 reject, 3 to 5 are logged as corrected and the
            // value is normalized.
            int enumeratedItemValidCode = CellValidator.validateEnumerations(
                    enumerationsService.getEnumerations(), conceptId, stringValue, dataType);
            // Only nonzero codes are logged and normalized.
            if (enumeratedItemValidCode > 0) {
                switch (enumeratedItemValidCode) {
                    case 1:
                        eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки факта (контекст %s, концепт %s).  Значение %s не соответствует ни одному из возможных для факта, подразумевающего выбор из списка %s", value.getXbrlValueId().getXbrlContextId(), value.getXbrlValueId().getElementLabel(), stringValue, pattern), eventLogType, xbrlReport);
                        return true;
                    case 2:
                        eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки факта (контекст %s, концепт %s). У значения типа \"Перечисление\" (enum2:enumerationItemType) значение отсутствует в списке допустимых (enum2ie: InvalidEnumerationValue)", value.getXbrlValueId().getXbrlContextId(), value.getXbrlValueId().getElementLabel()), eventLogType, xbrlReport);
                        return true;
                    case 3:
                        eventLogService.createEventLogMessageInNewTransaction(String.format("Исправлнена ошибка в исходном значении факта (контекст %s, концепт %s). У значения типа \"Перечисление\" (enum2:enumerationSetItemType) значения должны быть уникальны (enum2ie:RepeatedEnumerationSetValue)", value.getXbrlValueId().getXbrlContextId(), value.getXbrlValueId().getElementLabel()), eventLogType, xbrlReport);
                        break;
                    case 4:
                        eventLogService.createEventLogMessageInNewTransaction(String.format("Исправлнена ошибка в исходном значении факта (контекст %s, концепт %s). У значения типа \"Перечисление\" (enum2:enumerationSetItemType) URI в списке должны быть лексикографически упорядочены (enum2ie:InvalidEnumerationSetOrder)", value.getXbrlValueId().getXbrlContextId(), value.getXbrlValueId().getElementLabel()), eventLogType, xbrlReport);
                        break;
                    case 5:
                        eventLogService.createEventLogMessageInNewTransaction(String.format("Исправлнена ошибка в исходном значении факта (контекст %s, концепт %s). У значения типа \"Перечисление\" (enum2:enumerationSetItemType) URI в списке должны быть лексикографически упорядочены (enum2ie:InvalidEnumerationSetOrder)", value.getXbrlValueId().getXbrlContextId(), value.getXbrlValueId().getElementLabel()), eventLogType, xbrlReport);
                        eventLogService.createEventLogMessageInNewTransaction(String.format("Исправлнена ошибка в исходном значении факта (контекст %s, концепт %s). У значения типа \"Перечисление\" (enum2:enumerationSetItemType) значения должны быть уникальны (enum2ie:RepeatedEnumerationSetValue)", value.getXbrlValueId().getXbrlContextId(), value.getXbrlValueId().getElementLabel()), eventLogType, xbrlReport);
                        break;
                }
                // The normalized text reaches storage only through the overwrite branch below; a
                // newly created fact is stored with the value it already carries.
                stringValue = CellValidator.validateEnum2Value(enumerationsService.getEnumerations(), conceptId, stringValue);
            }
        }

        // A monetary fact must name a unit.
        if (dataType.equals(DataType.MONETARY) && StringUtils.isBlank(unitId)) {
            eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки факта (контекст %s, концепт %s).  Не указан unit для монетарного типа", value.getXbrlValueId().getXbrlContextId(), value.getXbrlValueId().getElementLabel()), eventLogType, xbrlReport);
            hasErrors = true;
            return hasErrors;
        }
        // Facts without a unit skip unit resolution and keep no unit reference.
        if (StringUtils.isNotBlank(unitId)) {
            // Looks up the unit id as stored, for example a measure code such as "RUB".
            XbrlUnit existingUnit = xbrlUnitCrudService.findSafe(new XbrlUnitId(unitId, xbrlReport.getId()));
            // Otherwise the file's id is translated through usedUnits: a fact with unitRef "u1"
            // finds the unit saveUnit stored as "RUB".
            if (existingUnit == null && usedUnits.containsKey(unitId)) {
                unitId = usedUnits.get(unitId);
                existingUnit = xbrlUnitCrudService.findSafe(new XbrlUnitId(unitId, xbrlReport.getId()));
            }
            if (existingUnit == null) {
                eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки факта (контекст %s, концепт %s). Не найден unit: %s", value.getXbrlValueId().getXbrlContextId(), value.getXbrlValueId().getElementLabel(), unitId), eventLogType, xbrlReport);
                return true;
            }
            // A DECIMALS fact may not use a currency unit.
            if (dataType.equals(DataType.DECIMALS)) {
                if (existingUnit.getMeasure().startsWith("iso4217")) {
                    eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки факта (контекст %s, концепт %s).  Для числового типа используется unit монетарного типа", value.getXbrlValueId().getXbrlContextId(), value.getXbrlValueId().getElementLabel()), eventLogType, xbrlReport);
                    return true;
                }
            }
            // The fact keeps the resolved stored unit id, not the id from the file.
            value.setXbrlUnit(unitId);
        }
        //теперь можно построить аспектДаталист
        value.buildGuid();
        // The data type is looked up again by label and set on the fact before its aspect data are
        // built.
        value.setDataType(conceptService.findTypeByConcept(value.getXbrlValueId().getElementLabel()));
        value.buildAspectDataList(xbrlContext);
        // Looks up a stored fact with the same key: report, context and element label as set
        // above.
        XbrlValue existingOrCreated = xbrlValueCrudService.find(value.getXbrlValueId());
        // New facts are optionally repaired and then created; repair messages go to the event log.
        if (existingOrCreated == null) {
            // Tag selectors are repaired only for new facts and only when the caller asks for it.
            if (isRepairTagselectors) {
                repairTagselectorsService.repairValue(xbrlContext, value, eventMessage -> {
                    eventLogService.createEventLogMessageInNewTransaction(eventMessage, eventLogType, xbrlReport);
                });
            }
            existingOrCreated = xbrlValueCrudService.create(value);
        } else if (isOverwriteData) {
            // With overwrite on, the existing fact takes the normalized value, decimals, precision
            // and unit; with overwrite off it stays as stored.
            existingOrCreated.setValue(stringValue);
            existingOrCreated.setDecimals(value.getDecimals());
            existingOrCreated.setPrecision(value.getPrecision());
            existingOrCreated.setXbrlUnit(value.getXbrlUnit());
        }
        // Ids of the stored fact and the imported fact, compared below to relink footnotes.
        String existingOrCreatedId = existingOrCreated.getId();
        String xbrlValueId = value.getId();
        //если найден и создан факты с разными ИД, надо запомнить факт (footnote referred)
        if ((!StringUtils.isBlank(existingOrCreatedId) && !StringUtils.isBlank(xbrlValueId) && !StringUtils.equals(existingOrCreatedId, xbrlValueId))) {
            // Lets saveFootnote relink footnotes that reference the imported id to the stored
            // fact.
            footnoteFactIdNewExistingMap.put(xbrlValueId, existingOrCreatedId);
        }

        //если у найденного факта нет ИД, переносим ИД импортируемого факта
        if (StringUtils.isBlank(existingOrCreatedId) && !StringUtils.isBlank(xbrlValueId)) {
            // A stored fact without an id takes the imported id and is updated, so footnotes can
            // reference it directly.
            existingOrCreated.setId(xbrlValueId);
            existingOrCreated = xbrlValueCrudService.update(existingOrCreated);
        }
        // Built from the new fact's aspect data, even when an existing fact was kept.
        AspectCellData aspectCellData = new AspectCellData();
        aspectCellData.setAspectDataList(value.getAspectDataList());
        // Updates the presentation-definition role data for the stored or created fact.
        presentationDefinitionService.savePresentationDefinitionRolesData(xbrlReport, existingOrCreated, aspectCellData);
        Long duration = new Date().getTime() - start.getTime();
        gaugeService.submit("saveValueDuration", duration.longValue());
        // False here: the fact was stored, merged or kept.
        return hasErrors;
    }

    /**
     * Links one footnote to its fact and stores it. The fact id is first translated through
     * footnoteFactIdNewExistingMap; exactly one matching fact is required. A fact without an id
     * gets a new one, and a footnote with the same content already linked to the fact is not
     * stored again.
     */
    private void saveFootnote (XbrlFootnote xbrlFootnote, XbrlReport xbrlReport, EventLog.EventLogType eventLogType) {
        // A null footnote or report is logged and skipped.
        if(xbrlFootnote == null || xbrlReport == null) {
            log.info("Saving empty footnote! Check data!");
            eventLogService.createEventLogMessageInNewTransaction(
                    "Пустой комментарий (id факта null)",
                    eventLogType, xbrlReport);
            return;
        }

        // A random UUID prefixed with "a", so the id always starts with a letter as XML ID values
        // require.
        xbrlFootnote.setId("a" + UUID.randomUUID().toString());

        // Trims the content, so the duplicate checks below compare trimmed text.
        xbrlFootnote.setContent(StringUtils.trim(xbrlFootnote.getContent()));
        xbrlFootnote.setXbrlReportId(xbrlReport.getId());

        String footnoteFactId = xbrlFootnote.getFootnoteFactId();

        // A footnote that names no fact cannot be linked and is skipped.
        if(StringUtils.isBlank(footnoteFactId)){
            eventLogService.createEventLogMessageInNewTransaction(
                    "Комментарий не имеет связи с фактом (внутренняя ошибка)",
                    eventLogType, xbrlReport);
            log.error("Сохранение комментариев при импорте. Комментарий не имеет footnoteFactId");
            return;
        }

        String existingFootnoteFactId = null;

        // An imported fact id that was merged into a stored fact is replaced by the stored fact's
        // id.
        existingFootnoteFactId = footnoteFactIdNewExistingMap.get(footnoteFactId);

        // Without a mapping the id from the file is used as is.
        if(!StringUtils.isBlank(existingFootnoteFactId)){
            footnoteFactId = existingFootnoteFactId;
            xbrlFootnote.setFootnoteFactId(footnoteFactId);
        }


        // All facts that match the id for footnote linking.
        List<XbrlValue> xbrlValueList = xbrlValueCrudService.findAllByIdForFootnote(footnoteFactId);
        // No matching fact: the footnote is logged and not stored.
        if (CollectionUtils.isEmpty(xbrlValueList)){
            eventLogService.createEventLogMessageInNewTransaction(String.format("Не найден факт для комментария %s (id факта %s)",
                    xbrlFootnote.getContent(), footnoteFactId), eventLogType, xbrlReport);
            return;
        }

        // Ambiguous links are not stored; the ambiguity is logged with label, context and report
        // of each candidate.
        if (xbrlValueList.size() > 1) {
            eventLogService.createEventLogMessageInNewTransaction(String.format("Существует несколько фактов для комментария %s (id факта %s)",
                    xbrlFootnote.getContent(), footnoteFactId), eventLogType, xbrlReport);
            log.warn("Существует несколько фактов, имеющих одинаковый набор полей для связи с комментариями");
            for (XbrlValue currentXbrlValue : xbrlValueList){
                XbrlValueId xbrlValueId = currentXbrlValue.getXbrlValueId();
                log.warn("Факт label - {}, contextId - {}, reportId - {}",
                        xbrlValueId.getElementLabel(), xbrlValueId.getXbrlContextId(), xbrlValueId.getXbrlReportId());
            }
            return;
        }

        // Exactly one candidate remains.
        XbrlValue xbrlValue = xbrlValueList.iterator().next();

        // This branch applies only when the single list element is null and the same content
        // already exists.
        if(xbrlValue == null && xbrlFootnoteCrudService.isFootnoteContentExists(xbrlFootnote.getContent())){
            return;
        }

        // A fact without an id gets a fresh "a"-prefixed UUID, which becomes both the fact's id
        // and the footnote's fact link.
        if(xbrlValue != null && StringUtils.isBlank(xbrlValue.getId())){
            String footnoteId = "a" + UUID.randomUUID().toString();
            xbrlFootnote.setFootnoteFactId(footnoteId);
            xbrlValue.setId(footnoteId);
            xbrlValueCrudService.update(xbrlValue);
        }else if(xbrlValue != null && !StringUtils.isBlank(xbrlValue.getId())
                && xbrlFootnoteCrudService.isFootnoteFactLinkExists(xbrlFootnote.getContent(), footnoteFactId)){
            // The same content already linked to this fact id is not stored twice.
            return;
        }

        // Fills the footnote from the fact before it is created.
        xbrlFootnoteCrudService.fillFootnoteByXbrlValue(xbrlFootnote, xbrlValue);
        xbrlFootnoteCrudService.create(xbrlFootnote);
    }

    /**
     * Logs each CRUD service's total count of contexts, values and units.
     */
    @Override
    public void logStat() {
        Long contextsCount = xbrlContextCrudService.count();
        Long valuesCount = xbrlValueCrudService.count();
        Long unitsCount = xbrlUnitCrudService.count();
        log.info(String.format("XbrlReport contents stat: C %d, V %d, U %d", contextsCount, valuesCount, unitsCount));
    }

    /**
     * Deletes the report's facts, then its contexts, then its units, after telling clients that
     * clearing has started.
     */
    @Override
    public void clearXbrlContent(XbrlReport xbrlReport) {
        notificationEventService.sendStompMessage(
                NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Очистка внутреннего представления"));
        // Facts go first, before the contexts and units they refer to.
        xbrlValueCrudService.deleteAllByXbrlReport(xbrlReport);
        xbrlContextCrudService.deleteAllByXbrlReport(xbrlReport);
        xbrlUnitCrudService.deleteAllByXbrlReport(xbrlReport);
    }

    /**
     * Rewrites the report's XBRL file at its stored path from the stored data, with overwriting
     * allowed. Both file exceptions are logged and become RefreshInternalXbrlException.
     */
    @Override
    public void refreshInternalXbrlXml(XbrlReport xbrlReport) throws NotFoundException, XbrlExportException, RefreshInternalXbrlException {
        log.info("Refreshing XBRL file in internal store");
        notificationEventService.sendStompMessage(
                NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Обновление XBRL файла во внутреннем хранилище"));

        // The report's own file path, which is overwritten in place.
        String xbrlFullPath = xbrlReport.getFilePath();
        boolean allowOverwriteFile = true;
        try {
            // Exports with the third argument TRUE and overwriting enabled.
            exportXbrlService.exportXbrlXml(xbrlReport.getId(), xbrlFullPath, Boolean.TRUE, allowOverwriteFile);
        } catch (FileAlreadyExistsException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new RefreshInternalXbrlException();
        } catch (WriteFileException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new RefreshInternalXbrlException();
        }
    }

    /**
     * Converts an inline XBRL file to XBRL XML with Arelle, using the taxonomy package of the last
     * package's taxonomy version, and returns the name of the result file. The conversion time is
     * logged and submitted as a gauge.
     */
    @Override
    public String convertIxbrlToXml(String localPath) throws CommandExecutionException, CancelledException, NotFoundException {
        Date start = new Date();
        notificationEventService.sendStompMessage(
                NotificationEventServiceImpl.StompDestination.IMPORT,
                new NotificationEvent("Преобразование IXBRL файла"));

        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        // The taxonomy is chosen by the last package's version, not by anything in the input file.
        Taxonomy taxonomy = taxonomyService.findByVersion(xbrlPackage.getTaxonomyVersion());
        String[] packages = {taxonomy.getFilePath()};
        // The taxonomy file is passed as the only package.
        String resultFileName = arelleService.convertIxbrlToXml(localPath, packages);

        Long duration = new Date().getTime() - start.getTime();
        // Elapsed milliseconds of the whole method, including the taxonomy lookup.
        gaugeService.submit("convertIxbrlToXmlDuration", duration);
        log.info("Convert IXBRL To XML completed in {} msec", duration);

        return resultFileName;
    }

    /**
     * Handles a user cancel: resets the flag, notifies clients and throws.
     */
    private void cancelImport() {
        log.info("Import xlsx cancelled by user");
        // Resets the flag so the next action does not start out cancelled.
        xbrlReportService.setLastActionCanceled(false);
        // An empty event on the CANCEL destination tells clients the cancel was handled.
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.CANCEL, new NotificationEvent());
        // Unchecked, so it can escape the parser callbacks; every catch in this class rethrows it
        // so the whole import unwinds.
        throw new ActionCancelledException();
    }

}
