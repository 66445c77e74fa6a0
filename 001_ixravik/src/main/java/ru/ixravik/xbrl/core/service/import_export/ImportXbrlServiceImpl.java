/*
 * Imports report data into the stored report from XBRL XML instances, inline XBRL pages, zip
 * archives and two XLSX layouts. On the XML path an upload is saved to temp storage, converted or
 * extracted if needed, and rewritten by XSLT to point at the current package's schema.
 * importXmlAndRefreshView then validates it, clears role caches, streams it through an anonymous
 * XbrlXmlParser whose callbacks save contexts, units, facts and footnotes, and rebuilds the report
 * structure. Two service fields are shared by all calls: validationLogInfo, filled by the check
 * step and read by the callbacks to skip rejected items, and footnoteFactIdNewExistingMap, which
 * maps fact ids for footnotes. Long steps poll the report's cancel flag, and cancelImport ends the
 * action by throwing ActionCancelledException.
 */
package ru.ixravik.xbrl.core.service.import_export;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.pped.config.ApplicationProperties;
import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.delta.pped.service.logger.ActionStates;
import ru.ixravik.delta.pped.service.logger.LoggerAPIService;
import ru.ixravik.delta.pped.service.logger.PPEDActions;
import ru.ixravik.xbrl.core.arelle.ArelleService;
import ru.ixravik.xbrl.core.arelle.parse.HypercubeService;
import ru.ixravik.xbrl.core.controller.import_export.ImportXlsxResponse;
import ru.ixravik.xbrl.core.exception.ActionCancelledException;
import ru.ixravik.xbrl.core.exception.CancelledException;
import ru.ixravik.xbrl.core.exception.CommandExecutionException;
import ru.ixravik.xbrl.core.exception.CsvDataNotValidException;
import ru.ixravik.xbrl.core.exception.CsvDataNotValidRuntimeException;
import ru.ixravik.xbrl.core.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.core.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.RefreshInternalXbrlException;
import ru.ixravik.xbrl.core.exception.SchemaValidationException;
import ru.ixravik.xbrl.core.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.core.exception.TypedMemberDomainValueIsEmptyException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.exception.WriteFileException;
import ru.ixravik.xbrl.core.exception.XbrlContextEmptyIdentifierException;
import ru.ixravik.xbrl.core.exception.XbrlContextEmptyPeriodException;
import ru.ixravik.xbrl.core.exception.XbrlContextEmptySchemeException;
import ru.ixravik.xbrl.core.exception.XbrlDataNotValidException;
import ru.ixravik.xbrl.core.exception.XbrlDataNotValidRuntimeException;
import ru.ixravik.xbrl.core.exception.XbrlExportException;
import ru.ixravik.xbrl.core.exception.XbrlImportException;
import ru.ixravik.xbrl.core.exception.XlsxDataNotValidRuntimeException;
import ru.ixravik.xbrl.core.exception.ZipExtractFileException;
import ru.ixravik.xbrl.core.model.DataType;
import ru.ixravik.xbrl.core.model.XbrlDimension;
import ru.ixravik.xbrl.core.model.XbrlPeriod;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.enums.XmlContentType;
import ru.ixravik.xbrl.core.model.event.NotificationEvent;
import ru.ixravik.xbrl.core.model.log.EventLog;
import ru.ixravik.xbrl.core.model.pkg.ContextPeriod;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxisValue;
import ru.ixravik.xbrl.core.model.validation.PositionInfo;
import ru.ixravik.xbrl.core.model.validation.ValidationAspectInfo;
import ru.ixravik.xbrl.core.model.validation.ValidationLogInfo;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextId;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlUnitId;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValueId;
import ru.ixravik.xbrl.core.model_main.Taxonomy;
import ru.ixravik.xbrl.core.repository.XbrlContextRepository;
import ru.ixravik.xbrl.core.repository.XbrlValueRoleRepository;
import ru.ixravik.xbrl.core.service.AspectNodeService;
import ru.ixravik.xbrl.core.service.CacheManagementService;
import ru.ixravik.xbrl.core.service.CellEditableCheckerService;
import ru.ixravik.xbrl.core.service.ConceptInMemoryService;
import ru.ixravik.xbrl.core.service.ConceptService;
import ru.ixravik.xbrl.core.service.EnumerationsService;
import ru.ixravik.xbrl.core.service.NamespacesService;
import ru.ixravik.xbrl.core.service.NamespacesService.XbrlXmlNamespace;
import ru.ixravik.xbrl.core.service.TableLinkBaseDataService;
import ru.ixravik.xbrl.core.service.TaxonomyService;
import ru.ixravik.xbrl.core.service.UnitsConfigurationService;
import ru.ixravik.xbrl.core.service.UpdateService;
import ru.ixravik.xbrl.core.service.VisibilityControlsService;
import ru.ixravik.xbrl.core.service.XbrlDimensionService;
import ru.ixravik.xbrl.core.service.XbrlPackageService;
import ru.ixravik.xbrl.core.service.XbrlPeriodService;
import ru.ixravik.xbrl.core.service.XbrlReportService;
import ru.ixravik.xbrl.core.service.XbrlReportServiceImpl;
import ru.ixravik.xbrl.core.service.XbrlRoleService;
import ru.ixravik.xbrl.core.service.event.NotificationEventService;
import ru.ixravik.xbrl.core.service.event.NotificationEventServiceImpl.StompDestination;
import ru.ixravik.xbrl.core.service.internal.XbrlFilterOpenAxisMemberService;
import ru.ixravik.xbrl.core.service.internal.XbrlFilterOpenAxisService;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlContextCrudService;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlFootnoteCrudService;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlUnitCrudService;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlValueCrudService;
import ru.ixravik.xbrl.core.service.log.EventLogService;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionRole;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.core.service.repair_tagselectors.RepairTagselectorsService;
import ru.ixravik.xbrl.core.service.tablelinkbase.AxisService;
import ru.ixravik.xbrl.core.utils.FileUtils;
import ru.ixravik.xbrl.core.utils.LruCache;
import ru.ixravik.xbrl.core.utils.PeriodicallyExecutor;
import ru.ixravik.xbrl.core.utils.ZipUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.core.xbrl.import_export.scenario.XbrlContextScenarioParser;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.XlsxParser;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.presentation_definition.XlsxPresentationDefinitionParser;
import ru.ixravik.xbrl.core.xbrl.import_export.xml.XbrlXmlParser;

/**
 * Сервис импорта отчета в формате XBRL
 */
@Service
public class ImportXbrlServiceImpl implements ImportXbrlService {

  private static final Logger log = LoggerFactory.getLogger(ImportXbrlServiceImpl.class);
  public static final Charset ENCODING = Charset.forName("cp1251");

  private static final int UNITS_HEADER_SIZE = 2;
  private static final int CONTEXTS_HEADER_SIZE = 6;
  private static final int VALUES_HEADER_SIZE = 6;
  private static final int FOOTNOTES_HEADER_SIZE = 9;
  /**
   * Message prefixes for XLSX cell errors; validateAndSaveValues appends the offending cell value
   * to the last two, so an event log line reads like the prefix followed by the cell text.
   */
  public static final String MESSAGE_LIST_HAS_MERGED_CELL = "Лист содержит объединенные ячейки";
  public static final String MESSAGE_INCORRECT_DATA = "Неверные данные: ";
  public static final String NONEDITABLE_CELL = "Нередактируемая ячейка: ";

  /**
   * Currency codes removed from the accepted ISO 4217 set below, so a unit measured in one of
   * these codes is rejected even though the JDK knows it.
   */
  private static Set<String> EXCLUDED_CURRENCIES = new HashSet<>(Arrays.asList("RUR"));
  /**
   * Built once when the class loads, from every currency the JDK reports minus the excluded codes.
   * saveUnit checks the upper-cased part after "iso4217:" against this set, so "iso4217:usd"
   * passes as "USD" while "iso4217:RUR" is rejected.
   */
  private static Set<String> AVAILABLE_CURRENCIES = Currency.getAvailableCurrencies().stream().map(m -> m.getCurrencyCode()).filter(c -> !EXCLUDED_CURRENCIES.contains(c)).collect(Collectors.toSet());

  /**
   * Extensions compared without regard to case to send a file through the inline XBRL to XML
   * conversion before import.
   */
  public static final String HTM_EXTENSION = "htm";
  public static final String HTML_EXTENSION = "html";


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
  private XbrlPackageService xbrlPackageService;

  @Autowired
  private ExportXbrlService exportXbrlService;

  @Autowired
  private CacheManagementService cacheManagementService;

  @Autowired
  private XbrlPeriodService xbrlPeriodService;

  @Autowired
  private XbrlContextRepository xbrlContextRepository;

  @Autowired
  private XbrlValueRoleRepository xbrlValueRoleRepository;

  /**
   * Injected as the concrete class because fillAxisMembers calls addTypedDimensions on it
   * directly.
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
   * Maps a fact id as written in the imported file to the id of the stored fact it merged into,
   * when they differ. It is cleared at the start of each XML import, filled by saveValue and read
   * by saveFootnote. Because it lives on the service instance, every call that reaches those
   * methods shares it.
   */
  private Map<String, String> footnoteFactIdNewExistingMap = new HashMap<>();

  /**
   * Results of the XBRL check step. The map of rejected contexts, units and facts is read by the
   * parser callbacks to skip those items. It is cleared before each check and by
   * clearValidationLogs, and addContextError and processXbrlUnit add entries to it during parsing.
   */
  private ValidationLogInfo validationLogInfo = new ValidationLogInfo();

  /**
   * Set through the setter below rather than by field injection; it supplies the parser settings,
   * the temp storage path and the skip-check switch.
   */
  private PpedProperties ppedProperties;
  @Autowired
  private VisibilityControlsService visualControlsService;

  @Autowired
  private LoggerAPIService loggerApiService;

  @Autowired
  private ApplicationProperties applicationProperties;

  @Autowired
  public void setPpedProperties(PpedProperties ppedProperties) {
    this.ppedProperties = ppedProperties;
  }

  /**
   * Opens the file at the path, delegates to the stream overload, then regenerates the report's
   * stored XBRL file from the database. The regeneration runs whatever level the import returned,
   * so a Warning or Error result still rewrites the file. A failure there surfaces as
   * XbrlImportException, and the caller loses the error level.
   */
  @Override
  @Transactional(transactionManager = "cacheTransactionManager")
  public ImportErrorLevel importXml(
          Long xbrlReportId,
          String xbrlFullPath,
          Boolean isOverwriteData,
          Boolean isCreateLog,
          Boolean isRepairTagselectors,
          EventLog.EventLogType eventLogType,
          PeriodDates overrideDates)
          throws IOException, XbrlImportException, NotFoundException, XbrlExportException, IncompatibleSchemaRefException {
    ImportErrorLevel hasErrors = ImportErrorLevel.OK;
    try {
      // The buffered stream is closed by try-with-resources even when the delegate or the refresh
      // throws.
      try (InputStream inputStream = new BufferedInputStream(new FileInputStream(xbrlFullPath))) {
        hasErrors = importXml(xbrlReportId, inputStream, isOverwriteData, isCreateLog, isRepairTagselectors, eventLogType, xbrlFullPath, overrideDates);
        // A second cancel check after parsing: cancelImport throws, so the stored file is not
        // regenerated for a cancelled import.
        if (xbrlReportService.isLastActionCanceled()) {
          cancelImport();
        }
        XbrlReport xbrlReport = xbrlReportService.find(xbrlReportId);
        // The report is fetched again here rather than reused, so the export reads the state after
        // the facts were saved.
        refreshInternalXbrlXml(xbrlReport);
        return hasErrors;
      }
    } catch (RefreshInternalXbrlException e) {
      throw new XbrlImportException();
    }
  }

  /**
   * Drops every rejection recorded by the last check, so a later import skips nothing on account
   * of an earlier file.
   */
  @Override
  @Transactional(transactionManager = "cacheTransactionManager")
  public void clearValidationLogs() {
    validationLogInfo.clear();
  }

  /**
   * Streams the instance into the store. Problems are collected in flags, not thrown. The result
   * is Error if any error was flagged, else Warning if any warning, else OK. Only cancellation
   * leaves the method; any other exception is logged and counts as an error.
   */
  @Override
  @Transactional(transactionManager = "cacheTransactionManager")
  public ImportErrorLevel importXml(
          Long xbrlReportId,
          InputStream inputStream,
          Boolean isOverwriteData,
          Boolean isCreateLog,
          Boolean isRepairTagselectors,
          EventLog.EventLogType eventLogType,
          String xbrlFullPath,
          PeriodDates overrideDates)
          throws IOException, XbrlImportException, NotFoundException, IncompatibleSchemaRefException {
    // Atomic holders are used because the anonymous parser subclass below can only capture
    // effectively final locals; they act as mutable flags, not for thread safety.
    AtomicBoolean hasErrors = new AtomicBoolean(false);
    AtomicBoolean hasWarnings = new AtomicBoolean(false);

    Date start = new Date();
    log.info("Import from XBRL XML started...");
    XbrlReport xbrlReport = xbrlReportService.find(xbrlReportId);
    XbrlPackage xbrlPackage = xbrlReport.getXbrlPackage();

    // Loaded once per import. saveContextPeriod appends each newly saved period to this list, so a
    // later context with the same dates finds it instead of creating a duplicate.
    List<XbrlPeriod> allPeriods = xbrlPeriodService.findAll();

    // Counters updated by the callbacks; the periodic task below prints them to the client as
    // progress.
    XbrlParserStatistics xbrlParserStatistics = new XbrlParserStatistics();

    PeriodicallyExecutor periodicallyExecutor = null;
    // Maps a unit id as written in the file to the id stored after normalisation, for example "u1"
    // to "USD". saveValue falls back to it when a fact's unitRef is not found under its original
    // id.
    Map<String, String> usedUnits = new HashMap<>();
    // Collects the element namespace URI of every fact for which saveValue reported no error;
    // after parsing, namespaces found here are marked used.
    Set<String> valueUserNamespaceSet = new HashSet<>();
    if (xbrlReportService.isLastActionCanceled()) cancelImport();
    try {

      // Sends the current statistics text on the IMPORT destination on a fixed schedule until it
      // is stopped in the finally block.
      periodicallyExecutor = new PeriodicallyExecutor(1,
              () -> this.notificationEventService.sendStompMessage(StompDestination.IMPORT,
                      new NotificationEvent(xbrlParserStatistics.printState())));

      // The schema reference the parser is told to expect, taken from the report's package.
      String expectedSchema = xbrlPackage.getPathToXsd();

      // Label maps used only to give a readable concept name in the event log when a fact has a
      // blank unitRef.
      Map<String, String> conceptLabelMap = presentationDefinitionService.getConceptLabels();
      Map<String, String> conceptNameLabelMap = presentationDefinitionService.getConceptNameLabelMap();

      // Reset so fact id mappings from a previous import cannot redirect footnotes of this file.
      footnoteFactIdNewExistingMap.clear();
      // Maps a context id from the file to the id actually stored. For example, file context "c5"
      // becomes "c1" when a stored context "c1" has the same period and dimensions, or becomes a
      // newly generated id when "c5" is already taken by a different context.
      Map<String, String> contextMap = new HashMap<>();

      // Index of every stored context by its period-and-dimensions hash. Collectors.toMap throws
      // IllegalStateException if two stored contexts share a hash, and the outer catch then turns
      // that into an Error result without parsing anything.
      Map<String, String> existingContexts = xbrlContextCrudService.streamAll()
              .collect(Collectors.toMap(XbrlContext::buildPeriodAndDimensionsHash, XbrlContext::getXbrlContextIdContextId));

      // No method is called on the parser after it is built, so the parsing it does runs during
      // construction and drives the overridden callbacks below in document order.
      new XbrlXmlParser(
              ppedProperties.getXbrl(),
              inputStream,
              namespacesService.getDefaultPrefixes(),
              expectedSchema,
              eventMessage -> eventLogService.createEventLogMessageInNewTransaction(eventMessage, eventLogType, xbrlReport), xbrlFullPath) {

        // Parser-reported errors and warnings are written to the event log and only set flags, so
        // parsing continues and the final level is decided at the end.
        @Override
        public void addError(String message) {
          eventLogService.createEventLogMessageInNewTransaction(message, eventLogType, xbrlReport);
          hasErrors.set(true);
        }

        @Override
        public void addWarning(String message) {
          eventLogService.createEventLogMessageInNewTransaction(message, eventLogType, xbrlReport);
          hasWarnings.set(true);
        }

        // Records the context as rejected so its later processXbrlContext and processXbrlValue
        // calls skip it, but reports only a warning, so the import can still end as Warning rather
        // than Error.
        @Override
        public void addContextError(String key, String message) {
          ValidationAspectInfo info = new ValidationAspectInfo();
          info.setContentType(XmlContentType.CONTEXT);
          validationLogInfo.getErrorContextMap().put(key, info);
          addWarning(message);
        }

        // Saves one context unless the check rejected it. Missing identifier, scheme, period or
        // typed member value is logged and flags an error, but the context is not stored, so facts
        // that refer to it are later logged as missing context by saveValue.
        @Override
        public void processXbrlContext(XbrlContext xbrlContext, String fileName, Integer rowNumber) {

          if (xbrlReportService.isLastActionCanceled()) {
            cancelImport();
          }

          // The id as written in the file; validation results are keyed by this id, before any
          // substitution by saveContext.
          String contextId = xbrlContext.getXbrlContextId().getContextId();

          Map<String, ValidationAspectInfo> errorContextMap = validationLogInfo.getErrorContextMap();
          if (errorContextMap != null && errorContextMap.keySet().contains(contextId)) {
            log.info("Загрузка отчета. Для контекста {} определена ошибка при валидации, пропускается.", contextId);
            return;
          }

          // Statistics count only contexts that saveContext accepted, including ones merged into
          // an existing context.
          try {
            saveContext(xbrlContext, xbrlPackage, allPeriods, contextMap, existingContexts, overrideDates);
            xbrlParserStatistics.incContexts();
          } catch (TypedMemberDomainValueIsEmptyException e) {
            String message = "Не указано значение domainValue для контекста " + contextId;

            eventLogService.createEventLogMessageInNewTransaction(message, eventLogType, xbrlReport);
            hasErrors.set(true);
          } catch (XbrlContextEmptyIdentifierException e) {
            String message = "Не указано значение Identifier для контекста " + contextId;
            eventLogService.createEventLogMessageInNewTransaction(message, eventLogType, xbrlReport);
            hasErrors.set(true);
          } catch (XbrlContextEmptySchemeException e) {
            String message = "Не указано значение Scheme для контекста " + contextId;
            eventLogService.createEventLogMessageInNewTransaction(message, eventLogType, xbrlReport);
            hasErrors.set(true);
          } catch (XbrlContextEmptyPeriodException e) {
            String message = "Не указано значение периода для контекста " + contextId;
            eventLogService.createEventLogMessageInNewTransaction(message, eventLogType, xbrlReport);
            hasErrors.set(true);
          }
        }

        // Saves one fact after a chain of skip rules. Facts skipped by validation return early
        // without raising the error flag and are not counted in the statistics.
        @Override
        public void processXbrlValue(String contextId, String unitId, XbrlValue xbrlValue, String fileName, PositionInfo positionInfo) throws NotFoundException {
          if (xbrlReportService.isLastActionCanceled()) {
            cancelImport();
          }
          // A null fact is only written to the application log and is not counted.
          if (xbrlValue == null) {
            log.error("Импорт xml. XbrlValue пустой. Контекст {}", contextId);
            return;
          }
          // Facts of a rejected context are skipped with a user-visible message; the context's own
          // rejection already flagged the problem.
          Map<String, ValidationAspectInfo> errorContextMap = validationLogInfo.getErrorContextMap();
          if (errorContextMap != null && errorContextMap.keySet().contains(contextId)) {
            log.info("Загрузка отчета. Для контекста {} определена ошибка при валидации, факт {} пропускается.", contextId, xbrlValue.getXbrlValueId().getElementLabel());
            eventLogService.createEventLogMessageInNewTransaction("Загрузка отчета. Для контекста " + contextId + " определена ошибка при валидации, факт " + xbrlValue.getXbrlValueId().getElementLabel() + " пропускается.", eventLogType, xbrlReport);
            return;
          }
          // Units rejected by the check or by saveUnit also reject every fact that refers to them.
          if (StringUtils.isNotBlank(unitId)) {
            Map<String, ValidationAspectInfo> errorUnitMap = validationLogInfo.getErrorUnitMap();
            if (errorUnitMap != null && errorUnitMap.keySet().contains(unitId)) {
              log.info("Загрузка отчета. Для единицы измерения {} определена ошибка при валидации, факт {} пропускается.", unitId, xbrlValue.getXbrlValueId().getElementLabel());
              eventLogService.createEventLogMessageInNewTransaction(String.format("Загрузка отчета. " +
                      "Для единицы измерения %s определена ошибка при валидации, факт %s пропускается.", unitId, xbrlValue.getXbrlValueId().getElementLabel()), eventLogType, xbrlReport);
              return;
            }
          }
          // A fact with its own id is skipped only when the check reported exactly one problem for
          // that id and that problem has no element position (xmlIndex -1); with two or more
          // entries the fact goes on to the position check below.
          if (StringUtils.isNotBlank(xbrlValue.getId())) {
            Map<String, List<ValidationAspectInfo>> errorValueMap = validationLogInfo.getErrorValueMap();
            if (errorValueMap != null) {
              List<ValidationAspectInfo> validationAspectInfoList = errorValueMap.get(xbrlValue.getId());
              if (!CollectionUtils.isEmpty(validationAspectInfoList) && validationAspectInfoList.size() == 1) {
                ValidationAspectInfo validationAspectInfo = validationAspectInfoList.get(0);
                if (validationAspectInfo != null && validationAspectInfo.getXmlIndex() == -1) {
                  log.info("Загрузка отчета. Для факта {} id {} контекст {} определена ошибка при валидации, пропускается.", xbrlValue.getXbrlValueId().getElementLabel(), xbrlValue.getId(), contextId);
                  return;
                }
              }
            }
          }

          // Position-based rejection: an entry keyed by the concept label matches when its
          // xmlIndex equals the parser's element number for this fact. Only the
          // "PrimaryItemIsNotDefinedForEntryPoint" case gets an extra event log message; every
          // match is skipped.
          Map<String, List<ValidationAspectInfo>> errorValueMap = validationLogInfo.getErrorValueMap();

          if (errorValueMap != null && positionInfo.getElementNumber() != null) {
            List<ValidationAspectInfo> validationAspectInfoList = errorValueMap.get(xbrlValue.getXbrlValueId().getElementLabel());
            if (!CollectionUtils.isEmpty(validationAspectInfoList)) {
              for (ValidationAspectInfo validationAspectInfo : validationAspectInfoList) {
                if (validationAspectInfo.getXmlIndex() != null && validationAspectInfo.getXmlIndex().equals(positionInfo.getElementNumber())) {
                  if (StringUtils.startsWith(validationAspectInfo.getMessage(), "xbrldie:PrimaryItemIsNotDefinedForEntryPoint")) {
                    eventLogService.createEventLogMessageInNewTransaction(String.format("Точка данных отсутствует в модели данных: Факт %s контекст %s значение %s",
                            xbrlValue.getXbrlValueId().getElementLabel(),
                            contextId,
                            xbrlValue.getValue()
                    ), eventLogType, xbrlReport);
                  }
                  log.info("Загрузка отчета. Для факта {} ({}) контекст {} определена ошибка при валидации, пропускается.",
                          xbrlValue.getXbrlValueId().getElementLabel(),
                          "/1/" + positionInfo.getElementNumber(),
                          contextId);
                  return;
                }
              }
            }
          }


          // True when unitRef is absent or non-blank. Only a present but blank unitRef, such as an
          // empty attribute, takes the else branch and is logged as a fact without unit value.
          if ((unitId != null && !StringUtils.isBlank(unitId)) || unitId == null) {

            // Applies the substitution from saveContext so the fact attaches to the context that
            // was actually stored.
            if (contextMap.containsKey(contextId)) {
              contextId = contextMap.get(contextId);
            }
            // saveValue returns true only for a monetary fact without a unit. Its other rejections
            // are logged but return false, so those facts do not flag an error and their namespace
            // still counts as used.
            boolean valueHasErrors = saveValue(contextId, unitId, xbrlValue, xbrlReport,
                    isOverwriteData, usedUnits, isRepairTagselectors, eventLogType);
            if (valueHasErrors) {
              hasErrors.set(true);
            } else {
              valueUserNamespaceSet.add(xbrlValue.getElementUri());
            }
          } else {
            // The event log entry names the concept by its presentation label, then by its name
            // label, and falls back to the raw element label when neither map has it.
            EventLog eventLog = new EventLog();
            eventLog.setEventLogType(eventLogType);
            final String elementLabel = xbrlValue.getXbrlValueId().getElementLabel();
            String concept = conceptLabelMap.get(elementLabel);
            if (StringUtils.isBlank(concept)) {
              concept = conceptNameLabelMap.get(elementLabel);
            }
            if (StringUtils.isBlank(concept)) {
              concept = elementLabel;
            }
            eventLog.setConcept(concept);
            eventLog.setMessage("Описание факта не имеет значения в ссылке unitRef. Контекст " + contextId);
            eventLog.setXbrlReportId(xbrlReport.getId());
            eventLogService.create(eventLog);
            hasErrors.set(true);
          }
          // Counted for every fact that got this far, including ones saveValue rejected and ones
          // with a blank unitRef.
          xbrlParserStatistics.incValues();
        }

        // Saves one unit unless it was rejected. A unit that saveUnit rejects is added to the unit
        // error map, so every fact referring to it is skipped afterwards.
        @Override
        public void processXbrlUnit(XbrlUnit xbrlUnit, String fileName, Integer rowNumber) {
          if (xbrlReportService.isLastActionCanceled()) {
            cancelImport();
          }
          // Read before saveUnit, which replaces the id with the measure code; rejections are
          // keyed by the id as written in the file.
          String unitId = xbrlUnit.getXbrlUnitId().getUnitId();
          Map<String, ValidationAspectInfo> errorUnitMap = validationLogInfo.getErrorUnitMap();
          if (errorUnitMap != null && errorUnitMap.keySet().contains(unitId)) {
            log.info("Загрузка отчета. Для единицы измерения {} определена ошибка при валидации, загрузка пропускается.", unitId);
            eventLogService.createEventLogMessageInNewTransaction(String.format("Для единицы измерения id = %s определена ошибка при валидации: %s ",
                    unitId,
                    errorUnitMap.get(unitId).getMessage()), eventLogType, xbrlReport);
            return;
          }
          // The statistics count a unit when saveUnit succeeds, and also when it fails for a unit
          // that is already in the error map.
          boolean unitHasErrors = saveUnit(xbrlUnit, xbrlReport, usedUnits, eventLogType);
          if (unitHasErrors && !errorUnitMap.keySet().contains(unitId)) {
            ValidationAspectInfo vai = new ValidationAspectInfo();
            vai.setId(unitId);
            vai.setContentType(XmlContentType.UNIT);
            errorUnitMap.put(unitId, vai);
          } else {
            xbrlParserStatistics.incUnits();
          }
        }

        // Footnotes are saved through saveFootnote, which relies on the fact id map filled while
        // earlier facts were saved; a footnote met before its fact cannot be linked.
        @Override
        public void processXbrlFootnote(XbrlFootnote xbrlFootnote, String fileName, Integer rowNumber) {
          if (xbrlReportService.isLastActionCanceled()) {
            cancelImport();
          }
          saveFootnote(xbrlFootnote, xbrlReport, eventLogType);
          xbrlParserStatistics.incFootnotes();
        }
      };

      // Runs only when parsing finished normally; after an exception the namespace flags are left
      // as they were.
      processValueUsedNamespace(valueUserNamespaceSet);

    } catch (ActionCancelledException e) {
      // Cancellation is the only failure that leaves this method; it is rethrown as a new
      // exception of the same type.
      throw new ActionCancelledException();
    } catch (Exception e) {
      // Any other exception is logged and counted as an error, so the caller receives Error
      // instead of an exception.
      log.error(ExceptionUtils.getStackTrace(e));
      hasErrors.set(true);
    } finally {
      // Stops the progress task whether parsing succeeded, failed or was cancelled.
      periodicallyExecutor.stop();
    }

    log.info("Import from XBRL XML completed in " + (new Date().getTime() - start.getTime()) + " msec");
    logStat();

    // Errors outrank warnings: a file with both yields Error.
    if (hasErrors.get()) {
      return ImportErrorLevel.Error;
    } else if (hasWarnings.get()) {
      return ImportErrorLevel.Warning;
    } else {
      return ImportErrorLevel.OK;
    }
  }

  /**
   * Marks as used every configured namespace whose value matches an element URI of a saved fact,
   * then saves the whole list. Flags are only ever set, never cleared, and nothing is saved when
   * no namespaces are configured.
   */
  private void processValueUsedNamespace(Set<String> valueUserNamespaceSet) {
    List<XbrlXmlNamespace> namespaces = this.namespacesService.getNamespaces();
    if (CollectionUtils.isEmpty(namespaces)) {
      return;
    }

    // CollectionUtils.contains walks the iterator and compares with equals, so URIs must match
    // exactly.
    for (XbrlXmlNamespace namespace : namespaces) {
      if (CollectionUtils.contains(valueUserNamespaceSet.iterator(), namespace.getValue())) {
        namespace.setUsed(true);
      }
    }

    // Saves every namespace, including ones whose flag did not change.
    this.namespacesService.save(namespaces);
  }

  /**
   * Stores the uploaded file in temp storage under its bare file name and runs the path-based REST
   * import on it, with the file's period dates replaced by the package's configured period.
   */
  @Override
  @Transactional(transactionManager = "cacheTransactionManager", propagation = Propagation.REQUIRED)
  public XbrlPackage importXmlAndRefreshViewViaRest(
          Long xbrlReportId,
          MultipartFile file,
          Boolean isOverwriteData,
          Boolean isCreateLog,
          Boolean isRepairTagselectors)
          throws IOException, XbrlImportException, NotFoundException, CancelledException, TaxonomyNotFoundException, XbrlExportException, UploadException, IncompatibleSchemaRefException, CommandExecutionException, XbrlDataNotValidException, CsvDataNotValidException {
    // only the file name part of the uploaded name is used, so the file stays in the temp storage
    String filePathInternal = FileUtils.relativePathToAbsolute(Paths.get(ppedProperties.getStorage().getTempStorage(), FilenameUtils.getName(file.getOriginalFilename())).toString());

    // Files.newOutputStream with no options creates or truncates, so a previous upload with the
    // same name is overwritten. Any write failure is reported as UploadException.
    try (OutputStream os = Files.newOutputStream(Paths.get(filePathInternal))) {
      os.write(file.getBytes());
    } catch (IOException e) {
      throw new UploadException();
    }
    // False means the dates are not taken from the file: every context gets the package's context
    // period.
    PeriodDates overrideDates = getPackageDates(false);
    return importXmlAndRefreshViewViaRest(xbrlReportId, filePathInternal, isOverwriteData, isCreateLog, isRepairTagselectors, overrideDates);
  }

  /**
   * Brackets the import with begin and end records in the action logger and prepares the file by
   * format before the common import. Inline XBRL (htm or html) goes through Arelle. A "zip"
   * archive, matched case-sensitively unlike htm, has its first .xml entry extracted next to it.
   * Every path then gets its schema reference rewritten.
   */
  @Override
  @Transactional(transactionManager = "cacheTransactionManager", propagation = Propagation.REQUIRED)
  public XbrlPackage importXmlAndRefreshViewViaRest(Long xbrlReportId,
          String xbrlFullPath,
          Boolean isOverwriteData,
          Boolean isCreateLog,
          Boolean isRepairTagselectors,
          PeriodDates overrideDates)
          throws CsvDataNotValidException, UploadException, XbrlExportException, XbrlImportException,
          CommandExecutionException, CancelledException, TaxonomyNotFoundException, NotFoundException, XbrlDataNotValidException, IncompatibleSchemaRefException, IOException {
    // The operation id returned here is needed for the matching logActionEnd call in each outcome
    // branch.
    long operId = this.loggerApiService.logActionBegin(PPEDActions.PPED_REPORT_IMPORT, PPEDActions.getExtName(), this.applicationProperties.getVersion());
    try {
      long startTime = System.currentTimeMillis();
      // Each preparation step writes a new file and the path variable follows it, for example
      // "r.zip" becomes "r.xml" after extraction and "r_t.xml" after the schema rewrite.
      String extension = FilenameUtils.getExtension(xbrlFullPath);
      // The check ignores case: htm, html, HTM and HTML match.
      if (StringUtils.equalsIgnoreCase(extension, HTM_EXTENSION) || StringUtils.equalsIgnoreCase(extension, HTML_EXTENSION)) {
        // The converted file's path replaces the original, so the later steps read Arelle's
        // output.
        xbrlFullPath = convertIxbrlToXml(xbrlFullPath);
      } else if (StringUtils.equals(extension, "zip")) {
        // из архива импортируется первый xml-файл
        String xmlFullPath = FilenameUtils.removeExtension(xbrlFullPath) + ".xml";
        // A missing .xml entry or an extraction failure ends the import as XbrlImportException.
        try {
          ZipUtils.extractFile(xbrlFullPath, ZipUtils.findEntryByExtension(xbrlFullPath, ".xml"), xmlFullPath);
        } catch (ZipExtractFileException e) {
          throw new XbrlImportException();
        }
        xbrlFullPath = xmlFullPath;
      }
      String currentXsd = xbrlPackageService.currentPackage().getPathToXsd().replace("../", "http://"); // Точка входа к которой надо привести
      // The transformed copy, not the uploaded file, is what gets checked and imported.
      xbrlFullPath = ReplaceSchemaTo(xbrlFullPath, currentXsd); // Замена
      // Event log entries of this path are always typed as XML import, whatever the original
      // format was.
      XbrlPackage xbrlPackage = importXmlAndRefreshView(xbrlReportId, xbrlFullPath, isOverwriteData, isCreateLog, isRepairTagselectors, EventLog.EventLogType.IMPORT_XML, overrideDates);

      long duration = System.currentTimeMillis() - startTime;
      // Splits the duration into whole hours, remaining minutes and remaining seconds: 3,725,000
      // ms gives 1 h, 2 min, 5 s (62 minutes minus 60, and 3725 seconds minus 3720).
      log.info("Общее время загрузки xml отчета - {}", String.format("%d ч., %d м., %d с.",
              TimeUnit.MILLISECONDS.toHours(duration),
              TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
              TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
      this.loggerApiService.logActionEnd(operId, "Отчет успешно импортирован. ", ActionStates.EXECUTED.Id());
      return xbrlPackage;
    } catch (CsvDataNotValidException | CancelledException | XbrlImportException | NotFoundException |
             XbrlDataNotValidException | IncompatibleSchemaRefException | TaxonomyNotFoundException | UploadException |
             XbrlExportException | CommandExecutionException e) {
      // Checked failures are recorded as an error action with their message and rethrown
      // unchanged. Unchecked exceptions, including the ones thrown when the import finds errors,
      // are not caught here and propagate without an end record.
      this.loggerApiService.logActionEnd(operId, "Отчет не импортирован. " + e.getLocalizedMessage(), ActionStates.ACTION_ERROR.Id());
      throw e;

    } catch (IOException e) {
      // I/O failures get a fixed read/write message instead of the exception text.
      this.loggerApiService.logActionEnd(operId, "Отчет не импортирован. Ошибка чтения/записи. ", ActionStates.ACTION_ERROR.Id());
      throw e;
    }
  }

  /**
   * Writes a copy of the file with its schema reference replaced, using the classpath stylesheet
   * "xslt/changeXbrlSchema.xsl" with the target passed as parameter "entryPoint". The copy sits
   * next to the input with "_t" before the extension, so "/tmp/r.xml" becomes "/tmp/r_t.xml",
   * overwriting any earlier copy.
   */
  @Override
  @Transactional(transactionManager = "cacheTransactionManager", readOnly = true)
  public String ReplaceSchemaTo(String xbrlFullPath, String overwriteWithXsd) throws XbrlImportException {
    String extension = FilenameUtils.getExtension(xbrlFullPath);
    String newFile = FilenameUtils.removeExtension(xbrlFullPath) + "_t." + extension;
    try {
      // If the stylesheet resource is missing the stream is null, and the resulting failure to
      // build the transformer is a TransformerException, handled by the catch below.
      StreamSource xslFile = new StreamSource(this.getClass().getClassLoader().getResourceAsStream("xslt/changeXbrlSchema.xsl"));
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      // external DTDs and entities of the imported file are not loaded
      try {
        // Not every TransformerFactory implementation recognises this attribute, and JAXP lets
        // those throw IllegalArgumentException, which is ignored so the transform still runs.
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      } catch (IllegalArgumentException ignored) {
      }
      Transformer transformer = transformerFactory.newTransformer(xslFile);
      transformer.setParameter("entryPoint", overwriteWithXsd);
      File xbrlFile = new File(xbrlFullPath);
      StreamSource xbrl = new StreamSource(xbrlFile);
      StreamResult xbrlTransformed = new StreamResult(new File(newFile));
      // Both files are opened and closed by the transformer itself through the File-based source
      // and result.
      transformer.transform(xbrl, xbrlTransformed);

    } catch (TransformerException e) {
      // Every transformation failure, including a malformed input file, becomes
      // XbrlImportException with the cause written only to the log.
      log.error("Импорт файла " + xbrlFullPath + " прерван" + e.getMessage());
      throw new XbrlImportException();
    }
    return newFile;
  }

  /**
   * Returns the package's stored context period as override dates, or null when dates should come
   * from the file; saveContext treats null as no override.
   */
  @Override
  @Nullable
  public PeriodDates getPackageDates(Boolean datesFromFile) {
    PeriodDates overrideDates = null;
    if (!datesFromFile) {
      overrideDates = PeriodDates.from(xbrlPeriodService.getContextPeriod());
    }
    return overrideDates;
  }

  /**
   * Runs the full XML import in six stages reported to the client: check the file, clear role
   * caches, load facts, rebuild the structure, reload the package and clear excess values. A file
   * rejected by the check returns the package with error code XBRL_DATA_NOT_VALID and nothing
   * imported. An import with errors throws an unchecked exception, and one with only warnings
   * completes but carries the same code.
   */
  @Override
  @Transactional(transactionManager = "cacheTransactionManager", propagation = Propagation.REQUIRED)
  public XbrlPackage importXmlAndRefreshView(Long xbrlReportId,
          String xbrlFullPath,
          Boolean isOverwriteData,
          Boolean isCreateLog,
          Boolean isRepairTagselectors,
          EventLog.EventLogType eventLogType,
          PeriodDates overrideDates
  ) throws IOException, XbrlImportException, NotFoundException, TaxonomyNotFoundException, XbrlExportException, UploadException, IncompatibleSchemaRefException, CommandExecutionException, XbrlDataNotValidException, CsvDataNotValidException {
    // Cleared first so role mappings of an earlier import do not leak into this one.
    xbrlRoleService.clearContextRoleMap();

    // The stage number and this total are sent with each progress message so the client can show a
    // fraction.
    int totalStages = 6;
    this.notificationEventService.sendStompMessage(StompDestination.IMPORT, new NotificationEvent("Проверка загружаемых данных", 1, totalStages));

    final XbrlReport checkedReport = xbrlReportService.find(xbrlReportId);

    // The XML event log is cleared for every import type except CSV, whose messages are kept.
    if (!eventLogType.equals(EventLog.EventLogType.IMPORT_CSV)) {
      eventLogService.clearXml();
    }

    if (xbrlReportService.isLastActionCanceled()) {
      cancelImport();
    }

    boolean checkResult = true;

    // Cleared before the check so rejections from a previous file cannot cause facts of this file
    // to be skipped.
    validationLogInfo.clear();
    // When the check is skipped the rejection maps stay empty, so every context, unit and fact
    // reaches the save methods.
    if (BooleanUtils.isTrue(ppedProperties.isXbrlCheckSkipped())) {
      log.info("Skip check xbrl file");
    } else {
      log.info("Check xbrl file...");
      Date startCheck = new Date();
      // The check fills validationLogInfo with the contexts, units and facts that the parser
      // callbacks must skip.
      try {
        xbrlReportService.checkXbrlFile(checkedReport, xbrlFullPath, eventLogType, validationLogInfo);
      } catch (CancelledException e) {
        cancelImport();
      } catch (XbrlImportException e) {
        // A file that fails the check as a whole is not imported at all; the package is returned
        // with an error code instead of an exception.
        XbrlReport xbrlReport = xbrlReportService.find(xbrlReportId);
        XbrlPackage processedPackage = xbrlPackageService.find(xbrlReport.getXbrlPackage().getId());
        processedPackage.initAllLazy();
        processedPackage.setError("XBRL_DATA_NOT_VALID");
        return processedPackage;
      }
      log.info("Check xbrl file complete in {} msec", new Date().getTime() - startCheck.getTime());
    }

    this.notificationEventService.sendStompMessage(StompDestination.IMPORT, new NotificationEvent("Очистка внутреннего кэша", 2, totalStages));

    // Role connections are cleared before the import and restored after the structure is rebuilt.
    unitsConfigurationService.clearRoleConnection();
    cacheManagementService.clearRoles();

    this.notificationEventService.sendStompMessage(StompDestination.IMPORT, new NotificationEvent("Запрос данных документа", 3, totalStages));

    // Fetched before the import; the package reference read from it below is reloaded by id later,
    // after processing.
    XbrlReport xbrlReport = xbrlReportService.find(xbrlReportId);

    // The error level decides below between aborting and marking the result.
    ImportErrorLevel hasErrors = importXml(xbrlReportId, xbrlFullPath, isOverwriteData, isCreateLog, isRepairTagselectors, eventLogType, overrideDates);

    XbrlPackage xbrlPackage = xbrlReport.getXbrlPackage();

    this.notificationEventService.sendStompMessage(StompDestination.IMPORT, new NotificationEvent("Формирование структуры документа", 4, totalStages));

    // An Error result throws an unchecked exception, chosen by import type. By Spring's default
    // rules that marks the surrounding transaction for rollback, while event log messages written
    // in their own transactions remain.
    if (hasErrors == ImportErrorLevel.Error) {
      if (eventLogType.equals(EventLog.EventLogType.IMPORT_CSV)) {
        throw new CsvDataNotValidRuntimeException();
      } else {
        throw new XbrlDataNotValidRuntimeException();
      }

    } else {
      // Structure rebuilding and axis processing run only for OK or Warning results.
      xbrlReportService.processXbrlFile(xbrlPackage);
      axisService.processAllContexts();
    }
    this.notificationEventService.sendStompMessage(StompDestination.IMPORT, new NotificationEvent("Загрузка данных документа", 5, totalStages));

    // Reloaded by id and its lazy collections initialised so the returned package holds the data
    // saved during this import.
    XbrlPackage processedPackage = xbrlPackageService.find(xbrlPackage.getId());
    processedPackage.initAllLazy();
    // Recomputes which periods are enabled for the report now that new contexts may have added
    // periods.
    xbrlPackageService.processPeriodEnabled(processedPackage.getXbrlReport());

    // Pairs with clearRoleConnection at the start of the import.
    unitsConfigurationService.restoreRoleConnection();

    this.notificationEventService.sendStompMessage(StompDestination.IMPORT, new NotificationEvent("Очистка временных данных", 6, totalStages));
    // Removes values made excess by the visibility controls from the freshly imported report.
    visualControlsService.eraseAllExcessValues(processedPackage.getXbrlReport());

    // Only Warning can reach here with a non-OK level, since Error already threw.
    if (hasErrors != ImportErrorLevel.OK) {
      processedPackage.setError("XBRL_DATA_NOT_VALID");
    }

    return processedPackage;
  }

  /**
   * Imports an XLSX sheet into the latest package, then rebuilds the structure and reloads the
   * package. Cell errors do not abort: valid cells are still saved, the structure is still
   * rebuilt, and the result carries error code XLSX_DATA_NOT_VALID.
   */
  @Override
  @Transactional(transactionManager = "cacheTransactionManager")
  public ImportXlsxResponse importXlsxAndRefreshView(Long xbrlReportId, String xbrlFullPath, Boolean isOverwriteData, Boolean isCreateLog, Boolean isAlternativeFormat)
          throws NotFoundException, XbrlImportException, XlsxDataNotValidRuntimeException, SchemaValidationException,
          UploadException, TaxonomyNotFoundException {
    // The package is the latest one, not looked up from xbrlReportId; importXlsx receives that
    // package's report id as well.
    XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();

    if (xbrlReportService.isLastActionCanceled()) {
      cancelImport();
    }

    // Разбирает xlsx и импортирует данные
    List<String> unsupportedRoles = new ArrayList<>();
    boolean hasError = false;
    // When importXlsx reports errors by throwing, its list of unsupported roles is lost and the
    // response carries an empty list.
    try {
      unsupportedRoles = importXlsx(xbrlPackage.getXbrlReport().getId(), xbrlFullPath, isOverwriteData, isCreateLog, isAlternativeFormat);
    } catch (XlsxDataNotValidRuntimeException e) {
      hasError = true;
    }

    // This progress message has no stage numbers, unlike the XML path.
    this.notificationEventService.sendStompMessage(StompDestination.IMPORT, new NotificationEvent("Формирование структуры документа"));

    // Rebuilt even when some cells failed, since the valid ones were saved.
    xbrlReportService.processXbrlFile(xbrlPackage);

    axisService.processAllContexts();

    XbrlPackage processedPackage = xbrlPackageService.find(xbrlPackage.getId());
    processedPackage.initAllLazy();

    if (hasError) {
      processedPackage.setError("XLSX_DATA_NOT_VALID");
    }

    // Bundles the reloaded package with the roles the parser could not handle.
    return new ImportXlsxResponse(processedPackage, unsupportedRoles);
  }

  /**
   * Parses the workbook and saves cells in batches through validateAndSaveValues, then throws
   * XlsxDataNotValidRuntimeException if any cell failed. By then every valid cell of every batch
   * has been saved.
   */
  private List<String> importXlsx(Long xbrlReportId, String xlsxPath, Boolean isOverwriteData, Boolean isCreateLog, Boolean isAlternativeFormat)
          throws XbrlImportException, XlsxDataNotValidRuntimeException, SchemaValidationException {
    Date start = new Date();
    log.info("Import from XBRL XLSX started...");
    eventLogService.clearXlsx();

    XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();

    AtomicLong saveDataDuration = new AtomicLong();
    // Context ids are cached by key across all batches, up to 5000 entries, so repeated aspect
    // combinations reuse one context.
    LruCache<ContextCacheKey, String> contextIdLruCache = new LruCache<>(5000);
    // Passed as null to every save; the cache is not built in this method.
    Map<String, String> cachedDimensionsDefault = null;

    if (xbrlReportService.isLastActionCanceled()) {
      cancelImport();
    }
    AtomicBoolean hasErrors = new AtomicBoolean(false);

    // Explicit dimensions loaded once and handed to the parser.
    List<XbrlDimension> explicitDimensions = xbrlDimensionService.findAll();
    List<String> unsupportedRoles = new ArrayList<>();
    // The callback receives one batch of cells plus a progress event; the role is null because
    // plain XLSX layouts carry no presentation definition role.
    XlsxParser xlsxParser = new XlsxParser(xlsxPath,
            xbrlPackage,
            eventLogService,
            aspectNodeService,
            explicitDimensions,
            tableLinkBaseDataService.getTableLinkBaseUIFromFunction(),
            (aspectCellDataList, notificationEvent) -> validateAndSaveValues(null, xbrlReportId, isOverwriteData, xbrlPackage, saveDataDuration, contextIdLruCache, cachedDimensionsDefault,
                    hasErrors, aspectCellDataList, notificationEvent, "Import XLSX validation error"),
            unsupportedRoles,
            xlsAspectColumnService,
            xbrlReportService,
            xbrlDimensionService);

    try {

      // The flag selects the parser mode: parse(true) for the alternative layout, otherwise
      // aspects read as columns.
      if (isAlternativeFormat) {
        xlsxParser.parse(isAlternativeFormat);
      } else {
        xlsxParser.parseAspectAsColumns();
      }

    } catch (IOException | NotFoundException e) {
      // Read and lookup failures abort the whole import as XbrlImportException; batches already
      // saved are left to the surrounding transaction.
      log.error(ExceptionUtils.getStackTrace(e));
      throw new XbrlImportException();
    }

    log.info("Import from XBRL XLSX completed in " + (new Date().getTime() - start.getTime()) + " msec. " +
            "Data saved in " + saveDataDuration.get() + " msec");

    logStat();

    // Thrown only after every batch was processed, so callers can tell that some cells failed
    // while the valid ones stayed saved.
    if (hasErrors.get()) {
      throw new XlsxDataNotValidRuntimeException();
    }
    return unsupportedRoles;


  }

  /**
   * Validates one batch of cells, saves the valid ones through EditXbrlService and times the save.
   * Each rejected cell is logged through addError, which also sets the shared error flag. Role
   * axis problems recorded by the XLSX parser are reported on every batch.
   */
  private void validateAndSaveValues(PresentationDefinitionRole role, Long xbrlReportId, Boolean isOverwriteData, XbrlPackage xbrlPackage, AtomicLong saveDataDuration,
          LruCache<ContextCacheKey, String> contexIdLruCache, Map<String, String> cachedDimensionsDefault, AtomicBoolean hasErrors,
          List<AspectCellData> aspectCellDataList, NotificationEvent notificationEvent, String warningTitle) {

    this.notificationEventService.sendStompMessage(StompDestination.IMPORT, notificationEvent);

    if (xbrlReportService.isLastActionCanceled()) {
      cancelImport();
    }
    // These role-level problems come from static fields of XlsxParser, so they reflect whatever
    // the parser last recorded and are logged again for each batch.
    for (Integer line : XlsxParser.incorrectImportedAxisLines) {
      addError(xbrlReportId, hasErrors, null, warningTitle, "В шаблоне роли пропущено значение оси в строке: " +
              line, XlsxParser.importedRoleTitle);
    }

    if (!XlsxParser.isRoleWithCorrectXAxis) {
      addError(xbrlReportId, hasErrors, null, warningTitle, "В столбце шаблона роли пропущено значение оси X", XlsxParser.importedRoleTitle);
    }

    // An empty or null batch only sends progress and the role-level checks; nothing is saved.
    if (!CollectionUtils.isEmpty(aspectCellDataList)) {
      List<AspectCellData> validatedCells = new ArrayList<>();

      // Checks run in a fixed order and the first failure rejects the cell: merged, not editable,
      // failing its own validation, then outside the concept's enumeration.
      aspectCellDataList.forEach(aspectCellData -> {

        if (xbrlReportService.isLastActionCanceled()) {
          cancelImport();
        }

        // Merged cells are rejected without inspecting their value.
        if (aspectCellData.isMerged()) {
          addError(xbrlReportId, hasErrors, aspectCellData, warningTitle, MESSAGE_LIST_HAS_MERGED_CELL, null);

        } else if (cellEditableCheckerService.checkNotEditable(aspectCellData)) {
          addError(xbrlReportId, hasErrors, aspectCellData, warningTitle, NONEDITABLE_CELL + aspectCellData.getCellValue(), null);

        } else if (!aspectCellData.validate()) {
          addError(xbrlReportId, hasErrors, aspectCellData, warningTitle, MESSAGE_INCORRECT_DATA + aspectCellData.getCellValue(), null);

        } else if (!CellValidator.validateEnumerations(enumerationsService.getEnumerations(), aspectCellData.getConcept().getAspectValue(), aspectCellData.getCellValue())) {
          // The enumeration check uses the concept's aspect value before prepare() runs, so it
          // tests the cell as read from the sheet.
          addError(xbrlReportId, hasErrors, aspectCellData, warningTitle, MESSAGE_INCORRECT_DATA + aspectCellData.getCellValue(), null);

        } else {
          // Called only on cells that passed every check, before the concept and type are read.
          aspectCellData.prepare();

          AspectData aspectData = null;
          // With a tag label, the concept is the one found by its tag selector; otherwise it is
          // the cell's own concept aspect.
          AspectData tag = aspectCellData.getTagLabel();
          if (tag != null) {
            aspectData = aspectCellData.getConceptByTag(tag.getTagSelector());
          } else {
            aspectData = aspectCellData.getConcept();
          }

          // A concept without a type is saved as string.
          if (aspectData.getXsdType() == null) {
            aspectData.setXsdType("string");
          }
          // Only for presentation definition roles: a QName cell holding an item label is replaced
          // by that item's member, so a cell reading "Yes" becomes the member whose enumerate item
          // label is "Yes". Labels with no match are left as they are.
          if (role != null && aspectData.getXsdType().equals("QName")) {
            List<EnumerateItem> list = role.getEnumerations().get(aspectData.getAspectValue());
            if (list != null) {
              Optional<EnumerateItem> item = list.stream().filter(x -> x.getLabel().equals(aspectCellData.getCellValue())).findFirst();
              if (item.isPresent()) {
                aspectCellData.setCellValue(item.get().getMember());
              }
            }
          }

          validatedCells.add(aspectCellData);
        }
      });

      // The package's context period rendered as a duration string; cells whose period aspect
      // equals it exactly are moved to the end of the batch, keeping their relative order.
      ContextPeriod contextPeriod = xbrlPackage.getContextPeriod();
      String ctxPeriod = PeriodDates.buildDuration(contextPeriod.getStartDate(), contextPeriod.getEndDate()).formatDate();
      List<AspectCellData> ctxCells = new ArrayList<>();
      // A cell without a period aspect stays in its place.
      validatedCells.stream().forEachOrdered(validatedCell -> {
        Optional<AspectData> period = validatedCell.getAspectDataList()
                .stream()
                .filter(aspectData -> aspectData.getType().equals(AspectType.PERIOD))
                .findFirst();

        if (period.isPresent() && period.get().getAspectValue().equals(ctxPeriod)) {
          ctxCells.add(validatedCell);
        }
      });

      // Ячейки с периодом отчетной даты сохраняются после остальных: убираем их из исходной подборки
      validatedCells.removeAll(ctxCells);
      // И добавляем в конец списка
      validatedCells.addAll(validatedCells.size(), ctxCells);

      // Only the save call is timed; the total is reported after the import.
      Date startSave = new Date();
      editXbrlService.saveCellsXls(xbrlPackage, validatedCells, contexIdLruCache, cachedDimensionsDefault, false, isOverwriteData);
      saveDataDuration.addAndGet(new Date().getTime() - startSave.getTime());
    }
  }

  /**
   * Imports a presentation definition XLSX into the latest package and reloads it. Cell errors set
   * error code XLSX_DATA_NOT_VALID instead of propagating, and unlike the plain XLSX import the
   * structure is not rebuilt here.
   */
  @Override
  @Transactional(transactionManager = "cacheTransactionManager")
  public XbrlPackage importXlsxDefAndRefreshView(Long xbrlReportId, String xbrlFullPath, Boolean isOverwriteData, Boolean isCreateLog) throws NotFoundException, XbrlImportException {
    // The package comes from findLastPackage; xbrlReportId is passed through only for event log
    // entries and saving.
    XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();

    if (xbrlReportService.isLastActionCanceled()) {
      cancelImport();
    }
    boolean hasError = false;
    try {
      importXlsxDef(xbrlPackage, xbrlReportId, xbrlFullPath, isOverwriteData, isCreateLog);
    } catch (XlsxDataNotValidRuntimeException e) {
      hasError = true;
    }

    // Reloaded by id with lazy data initialised so the caller gets the post-import state.
    XbrlPackage processedPackage = xbrlPackageService.find(xbrlPackage.getId());
    processedPackage.initAllLazy();

    if (hasError) {
      processedPackage.setError("XLSX_DATA_NOT_VALID");
    }

    return processedPackage;
  }

  /**
   * Imports the sheets of a presentation definition workbook: picks the roles present in the file,
   * gives each one a dimension-to-domain map, and lets the definition parser pass batches with
   * their role to validateAndSaveValues. Throws XlsxDataNotValidRuntimeException at the end if any
   * cell failed.
   */
  private void importXlsxDef(
          XbrlPackage xbrlPackage,
          Long xbrlReportId,
          String xlsxPath,
          boolean isOverwriteData,
          boolean isCreateLog
  ) throws XbrlImportException, XlsxDataNotValidRuntimeException {
    Date start = new Date();
    log.info("Import from XLSX for presentation definition started...");
    eventLogService.clearXlsx();

    AtomicLong saveDataDuration = new AtomicLong();
    LruCache<ContextCacheKey, String> contexIdLruCache = new LruCache<>(5000);
    Map<String, String> cachedDimensionsDefault = null;

    if (xbrlReportService.isLastActionCanceled()) {
      cancelImport();
    }
    AtomicBoolean hasErrors = new AtomicBoolean(false);

    // All roles of the presentation definition; only those whose system id appears in the file are
    // loaded in full below.
    List<PresentationDefinitionRole> roles = presentationDefinitionService.getPresentationDefinitionData().getRoles();

    // Download only right roles
    HashSet<String> rolesFromFile = XlsxPresentationDefinitionParser.getRolesFromFile(xlsxPath);

    List<PresentationDefinitionRole> newRoles = new ArrayList<>();
    long rolesStart = System.currentTimeMillis();
    // Roles are matched by system id but loaded by code; roles not in the file are never loaded.
    for (PresentationDefinitionRole role : roles) {
      if (rolesFromFile.contains(role.getSystemId())) {
        newRoles.add(presentationDefinitionService.getPresentationDefinitionRole(role.getCode())
        );
      }
    }

    long rolesEnd = System.currentTimeMillis();
    // For each dimension key the domain is looked up in memory. A role without dimensions gets no
    // domain map at all, not an empty one.
    newRoles.forEach(newRole -> {
      Map<String, String> domains = new HashMap<>();
      if (newRole.getDimensions() != null) {
        newRole.getDimensions().forEach(dim -> {
          domains.put(dim.getKey(), conceptInMemoryService.findDomainByDimension(dim.getKey()));
        });
      newRole.setDomains(domains);

      }
    });
    System.currentTimeMillis();
    System.out.println("s="+(rolesEnd-rolesStart) +" s2="+newRoles.size());

    // No method is called on this parser after construction, so its reading runs inside the
    // constructor and calls back with each role's batch; the role is needed for the QName
    // label-to-member mapping.
    XlsxPresentationDefinitionParser xlsxPresentationDefinitionParser = new XlsxPresentationDefinitionParser(
            xlsxPath,
            xbrlPackage,
            newRoles,
            conceptInMemoryService,
            eventLogService,
            (role, aspectCellDataList, notificationEvent) -> validateAndSaveValues(
                    role, xbrlReportId, isOverwriteData, xbrlPackage, saveDataDuration, contexIdLruCache, cachedDimensionsDefault,
                    hasErrors, aspectCellDataList, notificationEvent, "Import XLSX presentation definition validation error")
    );

    log.info("Import from XLSX for presentation definition completed in " + (new Date().getTime() - start.getTime()) + " msec. " +
            "Data saved in " + saveDataDuration.get() + " msec");

    logStat();

    // Raised after all batches, so valid cells from every sheet remain saved.
    if (hasErrors.get()) {
      throw new XlsxDataNotValidRuntimeException();
    }
  }

  /**
   * Writes one XLSX import error to the event log and sets the shared flag. A cell gives the
   * address and role; without one the address is empty and the role title passed in is used. The
   * entry is written through createInNewTransaction and also logged as a warning under the batch's
   * title.
   */
  private void addError(Long xbrlReportId, AtomicBoolean hasErrors, AspectCellData aspectCellData, String warningTitle, String message,
          String roleTitle) {
    EventLog eventLog = new EventLog();
    eventLog.setEventLogType(EventLog.EventLogType.IMPORT_XLSX);

    // Role-level problems pass a null cell, so they fall into the branch without an address.
    if (aspectCellData != null) {
      eventLog.setAddress(aspectCellData.getAddress());
      eventLog.setRole(aspectCellData.getRoleLabel());
    } else {
      eventLog.setAddress("");
      eventLog.setRole(roleTitle);
    }

    eventLog.setMessage(message);
    eventLog.setXbrlReportId(xbrlReportId);
    eventLogService.createInNewTransaction(eventLog);
    log.warn("{}: {}", warningTitle, message);

    hasErrors.set(true);
  }

  /**
   * Normalises an imported context and stores it unless an equivalent one already exists.
   * Identifier, scheme and at least one period date are required. When override dates are given
   * they replace the file's dates by period type. Dimensions are then read from scenario and
   * segment, and the context is matched by period-and-dimensions hash: a match maps the file id to
   * the existing id and stores nothing, and an id clash with different content generates a new id.
   */
  private void saveContext(
          XbrlContext xbrlContext,
          XbrlPackage xbrlPackage,
          List<XbrlPeriod> allPeriods,
          Map<String, String> contextIdSubstitutionMap,
          Map<String, String> existingContexts
          , PeriodDates overrideDates)
          throws TypedMemberDomainValueIsEmptyException, XbrlContextEmptyIdentifierException, XbrlContextEmptySchemeException, XbrlContextEmptyPeriodException {

    Date start = new Date();

    // Checked in this order and thrown as distinct exceptions, so the caller can name exactly
    // which part is missing.
    if (StringUtils.isBlank(xbrlContext.getIdentifier())) throw new XbrlContextEmptyIdentifierException();
    if (StringUtils.isBlank(xbrlContext.getScheme())) throw new XbrlContextEmptySchemeException();
    if (xbrlContext.getInstantDate() == null && xbrlContext.getStartDate() == null && xbrlContext.getEndDate() == null) throw new XbrlContextEmptyPeriodException();

    // With overrides, instant contexts get the override's instant date and duration contexts get
    // its start and end, so every context of the file lands on the package's period.
    if (overrideDates != null) {
      if (xbrlContext.getPeriodType().equals(PeriodType.INSTANT)) {
        xbrlContext.setInstantDate(overrideDates.toInstant().getInstantDate());
      }
      if (xbrlContext.getPeriodType().equals(PeriodType.DURATION)) {
        xbrlContext.setStartDate(overrideDates.getStartDate());
        xbrlContext.setEndDate(overrideDates.getEndDate());
      }
    }

    String scenario = xbrlContext.getScenario();
    // The parser adds each non-null dimension it finds to the context through the callback,
    // apparently while it is being constructed, since nothing else is called on it.
    XbrlContextScenarioParser xbrlContextScenarioParser = new XbrlContextScenarioParser(scenario, dim -> {
      if (dim != null) {
        xbrlContext.getXbrlContextDimensions().add(dim);
      }
    });

    String segment = xbrlContext.getSegment();

    // A segment is parsed the same way; one that yields no dimensions is cleared so that it does
    // not take part in the context's hashing or output.
    if (StringUtils.isNotBlank(segment)) {

      AtomicInteger segmentDimCount = new AtomicInteger(0);
      XbrlContextScenarioParser xbrlContextSegmentParser = new XbrlContextScenarioParser(segment, dim -> {
        if (dim != null) {
          xbrlContext.getXbrlContextDimensions().add(dim);
          segmentDimCount.incrementAndGet();
        }
      });

      if (segmentDimCount.get() == 0) {
        xbrlContext.setSegment(null);
      }
    }

    // Typed members without a domain value are rejected only after both scenario and segment have
    // been read.
    if (xbrlContext.hasEmptyDomainMember()) {
      throw new TypedMemberDomainValueIsEmptyException();
    }

    // Dimensions are rebuilt against the explicit aspect nodes before hashing, so the hash
    // compares normalised dimensions.
    xbrlContext.rebuildDimensions(conceptInMemoryService.getExplicitAspectNodeSet());

    // Computed before identifier and scheme are overwritten, so it covers only period and
    // dimensions, as the existing-context index does.
    String periodAndDimensionsHash = xbrlContext.buildPeriodAndDimensionsHash();

    // The only caller in this file always passes a map, so this block always runs there.
    if (contextIdSubstitutionMap != null) {
      // For example, a file context "c5" whose period and dimensions match a stored context "c1"
      // is mapped to "c1" and nothing new is created.
      boolean contextExists = existingContexts.containsKey(periodAndDimensionsHash);
      if (contextExists) {
        contextIdSubstitutionMap.put(xbrlContext.getXbrlContextId().getContextId(), existingContexts.get(periodAndDimensionsHash));
        return;
      }

      // checks if context_id exists.
      try {
        // A stored context with the same id and report is looked up; NotFoundException means the
        // id is free and is ignored.
        XbrlContext xbrlContextExisting = xbrlContextCrudService.find(new XbrlContextId(xbrlContext.getXbrlContextId().getContextId(), xbrlPackage.getXbrlReport().getId()));
        // The id is replaced only when period dates or the dimensions hash differ; the file id is
        // then mapped to the generated one.
        if (!xbrlContextExisting.getPeriodDates().equals(xbrlContext.getPeriodDates()) || !xbrlContextExisting.getDimensionsHash().equals(xbrlContext.getDimensionsHash())) {
          String newContextId = editXbrlService.generateContextId();
          contextIdSubstitutionMap.put(xbrlContext.getXbrlContextId().getContextId(), newContextId);
          xbrlContext.getXbrlContextId().setContextId(newContextId);
        }
      } catch (NotFoundException ignored) {
      }
    }

    // Aspect data is built after dimensions and id are final.
    xbrlContext.buildAspectData();

    xbrlContext.getXbrlContextId().setXbrlReportId(xbrlPackage.getXbrlReport().getId());
    // Identifier and scheme from the file are replaced with the package's own identifier and a
    // fixed scheme, so every stored context shares them.
    xbrlContext.setIdentifier(xbrlPackage.getUserDefinedIdForFileName());
    xbrlContext.setScheme("http://www.regulator.example");
    // The report id is set just above so the composite key is complete before creation.
    xbrlContextCrudService.create(xbrlContext);

    // Indexed under the hash so later contexts of the same file with the same content are merged
    // into this one.
    existingContexts.put(periodAndDimensionsHash, xbrlContext.getXbrlContextIdContextId());
    // Saved last, after the context itself, so a new period is only stored for a context that was
    // created.
    saveContextPeriod(xbrlContext, xbrlPackage, allPeriods);

    Long.valueOf((new Date().getTime() - start.getTime()));
  }

  /**
   * For every stored context, parses the scenario into dimensions and adds typed dimensions from
   * the open axes and their members. Axes and members are loaded once and shared across all
   * contexts.
   */
  @Override
  public void fillAxisMembers() {
    this.notificationEventService.sendStompMessage(StompDestination.IMPORT, new NotificationEvent("Подготовка открытых осей "));

    List<XbrlContext> allContexts = xbrlContextRepository.streamAll().collect(Collectors.toList());
    List<FilterOpenAxis> allAxises = xbrlFilterOpenAxisService.findAll();
    List<FilterOpenAxisValue> allMembers = xbrlFilterOpenAxisMemberService.findAll();
    for (XbrlContext xbrlContext : allContexts) {
      // Each non-null dimension found in the scenario is appended to the context's dimension list
      // through the callback.
      XbrlContextScenarioParser xbrlContextScenarioParser = new XbrlContextScenarioParser(xbrlContext.getScenario(), dim -> {
        if (dim != null) {
          xbrlContext.getXbrlContextDimensions().add(dim);
        }
      });
      xbrlReportServiceImpl.addTypedDimensions(xbrlContext, allAxises, allMembers);
    }
  }

  /**
   * Registers the duration period of a context once; instant contexts never create a period. Found
   * or new, the list passed in ends up containing it, so repeated dates reuse one period.
   */
  private void saveContextPeriod(XbrlContext xbrlContext, XbrlPackage xbrlPackage, List<XbrlPeriod> allPeriods) {
    PeriodDates periodDates = xbrlContext.getPeriodDates();
    if (periodDates.getPeriodType() != PeriodType.INSTANT) {
      XbrlPeriod existingPeriod = findPeriod(periodDates, allPeriods);
      if (existingPeriod == null) {
        XbrlPeriod newPeriod = new XbrlPeriod(xbrlPackage, periodDates);
        XbrlPeriod savedPeriod = xbrlPeriodService.save(newPeriod);
        allPeriods.add(savedPeriod);
      }
    }
  }

  /**
   * Returns the first period matching by calendar day. A period without an end matches on its
   * start against the instant date; one with both ends matches when start and end both fall on the
   * same days. Returns null when none match.
   */
  private XbrlPeriod findPeriod(PeriodDates periodDates, List<XbrlPeriod> allPeriods) {
    for (XbrlPeriod period : allPeriods) {
      if (period.getEnd() == null && isSameDaySafe(period.getStart(), periodDates.getInstantDate())) {
        return period;
      }
      if (period.getStart() != null && period.getEnd() != null
              && isSameDaySafe(period.getStart(), periodDates.getStartDate())
              && isSameDaySafe(period.getEnd(), periodDates.getEndDate())) {
        return period;
      }
    }
    return null;
  }

  /**
   * Treats a null date on either side as no match; otherwise compares calendar day only, ignoring
   * time of day, in the default time zone.
   */
  private boolean isSameDaySafe(Date date1, Date date2) {
    if (date1 == null || date2 == null) {
      return false;
    }
    return DateUtils.isSameDay(date1, date2);
  }

  /**
   * Validates a unit's measure, renames the unit to its upper-cased measure code and stores it
   * unless a unit with the same measure is already stored for the report. Returns true only when
   * the measure is rejected; the caller then marks the unit so its facts are skipped.
   */
  private boolean saveUnit(
          XbrlUnit xbrlUnit,
          XbrlReport xbrlReport,
          Map<String, String> usedUnits,
          EventLog.EventLogType eventLogType) {
    boolean hasErrors = false;
    Date start = new Date();

    String oldUnitId = xbrlUnit.getXbrlUnitId().getUnitId();

    // A missing measure is rejected before splitting.
    String measure = xbrlUnit.getMeasure();
    if (measure == null) {
      eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки единицы измерения id = %s. " +
              "Отсутсвует обязательный элемент measure. ", xbrlUnit.getXbrlUnitId().getUnitId()), eventLogType, xbrlReport);
      return true;
    }

    // The measure must have exactly one colon: "iso4217:USD" passes, while "USD" or "a:b:c" is
    // rejected.
    String[] measureParts = xbrlUnit.getMeasure().split(":");
    if (measureParts.length != 2) {
      eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки единицы измерения id = %s. " +
              "Неверное значение measure: %s", xbrlUnit.getXbrlUnitId().getUnitId(), xbrlUnit.getMeasure()), eventLogType, xbrlReport);
      return true;
    }

    // The code is upper-cased before the checks below, so "iso4217:usd" is tested as "USD".
    String measureCode = measureParts[1].toUpperCase();
    // The prefix is matched ignoring case. Under iso4217, PURE and SHARE are rejected with a hint
    // to use xbrli, and any other code must be in the accepted currency set.
    if (StringUtils.startsWithIgnoreCase(xbrlUnit.getMeasure(), "iso4217:")) {
      if (measureCode.equalsIgnoreCase("PURE")) {
        eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки единицы измерения id = %s. " +
                "Для PURE должен быть префикс xbrli.", xbrlUnit.getXbrlUnitId().getUnitId()), eventLogType, xbrlReport);
        return true;
      } else if (measureCode.equalsIgnoreCase("SHARE")) {
        eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки единицы измерения id = %s. " +
                "Для SHARE должен быть префикс xbrli.", xbrlUnit.getXbrlUnitId().getUnitId()), eventLogType, xbrlReport);
        return true;
      } else if (!AVAILABLE_CURRENCIES.contains(measureCode)) {
        eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки единицы измерения id = %s. " +
                "Неверное значение measure: %s", xbrlUnit.getXbrlUnitId().getUnitId(), xbrlUnit.getMeasure()), eventLogType, xbrlReport);
        return true;
      }
    } else if (StringUtils.startsWithIgnoreCase(xbrlUnit.getMeasure(), "xbrli:")) {
      // Under xbrli only PURE and SHARE are accepted. Measures with any other prefix get no check
      // and keep their upper-cased code, so "custom:kg" becomes "KG".
      if (!measureCode.equalsIgnoreCase("PURE") && !measureCode.equalsIgnoreCase("SHARE")) {
        eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки единицы измерения id = %s. " +
                "Неверное значение measure: %s ", xbrlUnit.getXbrlUnitId().getUnitId(), xbrlUnit.getMeasure()), eventLogType, xbrlReport);
        return true;
      }
    }

    // The unit id becomes the measure code, so every unit with the same code gets the same id; for
    // example both "u1" and "u2" with "iso4217:USD" become "USD".
    xbrlUnit.getXbrlUnitId().setUnitId(measureCode);

    String newUnitId = xbrlUnit.getXbrlUnitId().getUnitId();
    // putIfAbsent keeps the first mapping if the same original id appears twice.
    usedUnits.putIfAbsent(oldUnitId, newUnitId);

    // A unit with the same measure already stored for this report is reused and nothing is added.
    // The report id is set only on new units.
    XbrlUnit existingUnit = xbrlUnitCrudService.findByMeasure(xbrlUnit.getMeasure(), xbrlReport.getId());

    // No error is reported for a reused unit; its facts find it through usedUnits.
    if (existingUnit != null) {
      return hasErrors;
    }

    // The report id is set only for new units, just before they are created.
    xbrlUnit.getXbrlUnitId().setXbrlReportId(xbrlReport.getId());

    xbrlUnitCrudService.create(xbrlUnit);

    Long.valueOf((new Date().getTime() - start.getTime()));

    return hasErrors;
  }

  /**
   * Validates a fact, attaches it to its context and unit, then creates or updates it and records
   * its role data. Returns true only for a monetary fact without a unit. Every other rejection is
   * logged and returns false, so the caller treats it as no error.
   */
  private boolean saveValue(
          String contextId,
          String unitId,
          XbrlValue xbrlValue,
          XbrlReport xbrlReport,
          Boolean isOverwriteData,
          Map<String, String> usedUnits,
          Boolean isRepairTagselectors,
          EventLog.EventLogType eventLogType) throws NotFoundException {
    Date start = new Date();
    // Part of the fact's composite key, set before lookup and creation.
    xbrlValue.getXbrlValueId().setXbrlReportId(xbrlReport.getId());

    XbrlContext xbrlContext = null;
    // The id given here is the one after context substitution; a missing context is logged and
    // returns false.
    try {
      xbrlContext = xbrlContextCrudService.find(new XbrlContextId(contextId, xbrlReport.getId()));
    } catch (NotFoundException e) {
      eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки факта, контекст %s не найден (концепт %s)",
              contextId, xbrlValue.getXbrlValueId().getElementLabel()), eventLogType, xbrlReport);
      return false;
    }

    xbrlContext.unpackAspectDataList();
    xbrlValue.getXbrlValueId().setXbrlContextId(xbrlContext.getXbrlContextId().getContextId());
    // The context id is stored both as is and as an MD5 hex hash.
    xbrlValue.setContextIdHash(DigestUtils.md5Hex(xbrlContext.getXbrlContextId().getContextId()));

    String conceptId = xbrlValue.getXbrlValueId().getElementLabel();
    AspectCellData aspectCellDataHypercube = new AspectCellData();
    List<AspectData> aspectDataList = new LinkedList<>();
    aspectDataList.add(AspectData.buildConcept(conceptId));
    List<XbrlContextDimension> list = XbrlContextDimension.dimensionsFromString(xbrlContext.getDimensions());
    list.stream().forEach(xbrlContextDimension -> {
      if (xbrlContextDimension.getDimensionType() != null) {
        aspectDataList.add(xbrlContextDimension.toAspectData());
      }
    });
    aspectCellDataHypercube.setAspectDataList(aspectDataList);

    String xsdType = conceptService.findXsdTypeByConcept(conceptId);
    String pattern = conceptService.findPatternByConcept(conceptId);
    String value = xbrlValue.getValue();
    // Blank values skip type, pattern and enumeration checks and are saved as they are.
    if (StringUtils.isNotBlank(value)) {
      // Type is checked first; the decimal fix below is applied only when the value already passed
      // it.
      boolean isXsdTypeValid = CellValidator.validateSafe(value, xsdType);
      if (xsdType == null) System.out.println("ddd!!!!");
      if (value == null) System.out.println("ddd");
      // A decimal with no leading digit gets one: ".5" becomes "0.5" and "-.5" becomes "-0.5",
      // commas being turned into dots first.
      if (isXsdTypeValid && "decimal".equals(xsdType) && (value.startsWith(".") || value.startsWith("-."))) {
        value = xbrlValue.getValue().replaceAll(",", ".")
                .replace(".", "0.");
        xbrlValue.setValue(value);
      }
      // Checks run in order type, pattern, enumeration, and the first failure logs and returns
      // false without saving.
      if (!isXsdTypeValid) {
        eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки факта (контекст %s, концепт %s).  Значение %s не соответствует типу %s",
                xbrlValue.getXbrlValueId().getXbrlContextId(), xbrlValue.getXbrlValueId().getElementLabel(), value, xsdType), eventLogType, xbrlReport);
        return false;
      }
      // The pattern comes from the concept definition.
      boolean isPatternValid = CellValidator.validatePattern(value, pattern);
      if (!isPatternValid) {
        eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки факта (контекст %s, концепт %s).  Значение %s не соответствует паттерну %s",
                xbrlValue.getXbrlValueId().getXbrlContextId(), xbrlValue.getXbrlValueId().getElementLabel(), value, pattern), eventLogType, xbrlReport);
        return false;
      }
      // Values outside the concept's enumerated items are rejected.
      boolean isEnumeratedItemValid = CellValidator.validateEnumerations(enumerationsService.getEnumerations(), conceptId, value);
      if (!isEnumeratedItemValid) {
        eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки факта (контекст %s, концепт %s).  Значение %s не соответствует ни одному из возможных для факта, подразумевающего выбор из списка %s",
                xbrlValue.getXbrlValueId().getXbrlContextId(), xbrlValue.getXbrlValueId().getElementLabel(), value, pattern), eventLogType, xbrlReport);
        return false;
      }
    }

    // The data type is looked up even for blank values, since the monetary-unit rule applies to
    // them too.
    DataType dataType = conceptService.findTypeByConcept(conceptId);

    // The only rejection that returns true and so flags an error for the whole import.
    if (dataType.equals(DataType.MONETARY) && StringUtils.isBlank(unitId)) {
      eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки факта (контекст %s, концепт %s).  Не указан unit для монетарного типа",
              xbrlValue.getXbrlValueId().getXbrlContextId(), xbrlValue.getXbrlValueId().getElementLabel()), eventLogType, xbrlReport);
      return true;
    }

    // A unit is looked up under the fact's unitRef first, then under the id saveUnit assigned, for
    // example "u1" then "USD".
    if (StringUtils.isNotBlank(unitId)) {

      // findSafe returns an Optional, so a missing unit gives null here rather than an exception.
      XbrlUnit existingUnit = xbrlUnitCrudService.findSafe(new XbrlUnitId(unitId, xbrlReport.getId())).orElse(null);

      // Needed because saveUnit renamed units to their measure codes.
      if (existingUnit == null && usedUnits.containsKey(unitId)) {
        unitId = usedUnits.get(unitId);
        existingUnit = xbrlUnitCrudService.findSafe(new XbrlUnitId(unitId, xbrlReport.getId())).orElse(null);
      }

      if (existingUnit == null) {
        eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки факта (контекст %s, концепт %s). " +
                "Не найден unit: %s", xbrlValue.getXbrlValueId().getXbrlContextId(), xbrlValue.getXbrlValueId().getElementLabel(), unitId), eventLogType, xbrlReport);
        return false;
      }
      // A plain numeric concept may not use a currency unit.
      if (dataType.equals(DataType.DECIMALS) && existingUnit.getMeasure().startsWith("iso4217")) {
        eventLogService.createEventLogMessageInNewTransaction(String.format("Ошибка обработки факта (контекст %s, концепт %s).  " +
                "Для числового типа используется unit монетарного типа", xbrlValue.getXbrlValueId().getXbrlContextId(), xbrlValue.getXbrlValueId().getElementLabel()), eventLogType, xbrlReport);
        return false;
      }

      // The fact stores the resolved unit id, not the one from the file.
      xbrlValue.setXbrlUnit(unitId);
    }

    // Derived fields are filled before the existence lookup.
    xbrlValue.buildGuid();

    xbrlValue.setDataType(conceptService.findTypeByConcept(xbrlValue.getXbrlValueId().getElementLabel()));

    xbrlValue.buildAspectDataList(xbrlContext);

    // Looked up by the composite value id (concept, context, report).
    XbrlValue existingOrCreated = xbrlValueCrudService.find(xbrlValue.getXbrlValueId());

    // A new fact is created, first passing through tag selector repair when requested. An existing
    // fact is updated only when overwriting is on, copying value, decimals, precision and unit;
    // otherwise the stored fact is left untouched.
    if (existingOrCreated == null) {
      // BooleanUtils.isTrue treats null as false.
      if (BooleanUtils.isTrue(isRepairTagselectors)) {
        repairTagselectorsService.repairValue(
                xbrlContext,
                xbrlValue,
                eventMessage -> eventLogService.createEventLogMessageInNewTransaction(eventMessage, eventLogType, xbrlReport));
      }
      existingOrCreated = xbrlValueCrudService.create(xbrlValue);
    } else if (isOverwriteData) {
      // The local value is used, so a normalised decimal such as "0.5" replaces the stored one.
      existingOrCreated.setValue(value);
      existingOrCreated.setDecimals(xbrlValue.getDecimals());
      existingOrCreated.setPrecision(xbrlValue.getPrecision());
      existingOrCreated.setXbrlUnit(xbrlValue.getXbrlUnit());
    }

    // When the file's fact id differs from the stored fact's id, footnotes that name the file id
    // are redirected to the stored fact through the shared map.
    String existingOrCreatedId = existingOrCreated.getId();
    String xbrlValueId = xbrlValue.getId();
    if (!StringUtils.isBlank(existingOrCreatedId) && !StringUtils.isBlank(xbrlValueId) && !StringUtils.equals(existingOrCreatedId, xbrlValueId)) {
      footnoteFactIdNewExistingMap.put(xbrlValueId, existingOrCreatedId);
    }

    // A stored fact without its own id takes the file's id so footnotes can reference it.
    if (StringUtils.isBlank(existingOrCreatedId) && !StringUtils.isBlank(xbrlValueId)) {
      existingOrCreated.setId(xbrlValueId);
      existingOrCreated = xbrlValueCrudService.update(existingOrCreated);
    }

    // Role data is saved for both new and existing facts, using the aspect list of the imported
    // fact.
    AspectCellData aspectCellData = new AspectCellData();
    aspectCellData.setAspectDataList(xbrlValue.getAspectDataList());
    presentationDefinitionService.savePresentationDefinitionRolesData(xbrlReport, existingOrCreated, aspectCellData);

    Long.valueOf((new Date().getTime() - start.getTime()));

    return false;
  }

  /**
   * Stores a footnote linked to exactly one fact. The fact is found by the footnote's fact id,
   * after redirection through the shared map. No fact, several facts, or an existing link with the
   * same content all log a message or return without storing.
   */
  private void saveFootnote(XbrlFootnote xbrlFootnote, XbrlReport xbrlReport, EventLog.EventLogType eventLogType) {
    if (xbrlFootnote == null || xbrlReport == null) {
      log.info("Saving empty footnote! Check data!");
      eventLogService.createEventLogMessageInNewTransaction("Пустой комментарий (id факта null)", eventLogType, xbrlReport);
      return;
    }

    // Every stored footnote gets a fresh id: "a" followed by a random UUID.
    xbrlFootnote.setId("a" + UUID.randomUUID().toString());
    String content = xbrlFootnote.getContent();
    // Content is trimmed before it is saved and before the duplicate checks.
    content = StringUtils.trim(content);
    xbrlFootnote.setContent(content);

    xbrlFootnote.setXbrlReportId(xbrlReport.getId());
    String footnoteFactId = xbrlFootnote.getFootnoteFactId();

    if (StringUtils.isBlank(footnoteFactId)) {
      eventLogService.createEventLogMessageInNewTransaction("Комментарий не имеет связи с фактом (внутренняя ошибка)", eventLogType, xbrlReport);
      log.error("Сохранение комментариев при импорте. Комментарий не имеет footnoteFactId");
      return;
    }

    // Applies the file-to-stored fact id mapping recorded by saveValue.
    String existingFootnoteFactId = footnoteFactIdNewExistingMap.get(footnoteFactId);
    if (!StringUtils.isBlank(existingFootnoteFactId)) {
      footnoteFactId = existingFootnoteFactId;
      xbrlFootnote.setFootnoteFactId(footnoteFactId);
    }

    // This lookup can return several facts, each of which is logged, and in that case the footnote
    // is dropped.
    List<XbrlValue> xbrlValueList = xbrlValueCrudService.findAllByIdForFootnote(footnoteFactId);

    if (CollectionUtils.isEmpty(xbrlValueList)) {
      eventLogService.createEventLogMessageInNewTransaction(String.format("Не найден факт для комментария %s (id факта %s)", xbrlFootnote.getContent(), footnoteFactId), eventLogType, xbrlReport);
      return;
    }
    // Ambiguous links are not guessed; the footnote is skipped after logging every candidate fact.
    if (xbrlValueList.size() > 1) {
      eventLogService.createEventLogMessageInNewTransaction(String.format("Существует несколько фактов для комментария %s (id факта %s)", xbrlFootnote.getContent(), footnoteFactId), eventLogType, xbrlReport);
      log.warn("Существует несколько фактов, имеющих одинаковый набор полей для связи с комментариями");
      for (XbrlValue currentXbrlValue : xbrlValueList) {
        XbrlValueId xbrlValueId = currentXbrlValue.getXbrlValueId();
        log.warn("Факт label - {}, contextId - {}, reportId - {}", xbrlValueId.getElementLabel(), xbrlValueId.getXbrlContextId(), xbrlValueId.getXbrlReportId());
      }
      return;
    }

    // The single fact found is the one the footnote is attached to.
    XbrlValue xbrlValue = xbrlValueList.iterator().next();
    if (xbrlValue == null && xbrlFootnoteCrudService.isFootnoteContentExists(xbrlFootnote.getContent())) {
      return;
    }

    // A fact without an id gets a new "a" plus UUID id shared with the footnote, and the fact is
    // updated. A fact that already has an id skips the footnote when the same content is already
    // linked to that fact id.
    if (xbrlValue != null && StringUtils.isBlank(xbrlValue.getId())) {
      String footnoteId = "a" + UUID.randomUUID().toString();
      xbrlFootnote.setFootnoteFactId(footnoteId);
      xbrlValue.setId(footnoteId);
      xbrlValueCrudService.update(xbrlValue);
    } else if (xbrlValue != null && !StringUtils.isBlank(xbrlValue.getId()) && xbrlFootnoteCrudService.isFootnoteFactLinkExists(xbrlFootnote.getContent(), footnoteFactId)) {
      return;
    }
    // The footnote is filled from the fact before it is created.
    xbrlFootnoteCrudService.fillFootnoteByXbrlValue(xbrlFootnote, xbrlValue);
    xbrlFootnoteCrudService.create(xbrlFootnote);
  }


  /**
   * Writes stored context, fact and unit counts to the log; the counts come from the CRUD
   * services, not from this import's statistics.
   */
  @Override
  public void logStat() {
    Long contextsCount = xbrlContextCrudService.count();
    Long valuesCount = xbrlValueCrudService.count();
    Long unitsCount = xbrlUnitCrudService.count();

    log.info(String.format("XbrlReport contents stat: C %d, V %d, U %d", contextsCount, valuesCount, unitsCount));
  }

  /**
   * Deletes the report's stored content in dependency order: role links first, then facts, then
   * the contexts and units that facts refer to by id.
   */
  @Override
  public void clearXbrlContent(XbrlReport xbrlReport) {
    this.notificationEventService.sendStompMessage(StompDestination.IMPORT, new NotificationEvent("Очистка внутреннего представления"));
    xbrlValueRoleRepository.deleteAllByXbrlValue_XbrlValueId_XbrlReportId(xbrlReport.getId());
    // the bulk delete of the facts below does not flush these removals first
    xbrlValueRoleRepository.flush();
    // Facts go before contexts and units because each fact holds its context id and unit id.
    xbrlValueCrudService.deleteAllByXbrlReport(xbrlReport);
    xbrlContextCrudService.deleteAllByXbrlReport(xbrlReport);
    xbrlUnitCrudService.deleteAllByXbrlReport(xbrlReport);
  }

  /**
   * Exports the report from the database to its own file path, overwriting the file there. Both
   * file failures are logged with their stack trace and wrapped in RefreshInternalXbrlException.
   */
  @Override
  public void refreshInternalXbrlXml(XbrlReport xbrlReport) throws NotFoundException, XbrlExportException, RefreshInternalXbrlException {
    log.info("Refreshing XBRL file in internal store");
    this.notificationEventService.sendStompMessage(StompDestination.IMPORT, new NotificationEvent("Обновление XBRL файла во внутреннем хранилище"));

    String xbrlFullPath = xbrlReport.getFilePath();
    // Overwriting is required because this path is the report's existing file.
    boolean allowOverwriteFile = true;

    try {
      exportXbrlService.exportXbrlXml(xbrlReport.getId(), xbrlFullPath, true, allowOverwriteFile);
    } catch (FileAlreadyExistsException e) {
      log.error(ExceptionUtils.getStackTrace(e));
      throw new RefreshInternalXbrlException();
    } catch (WriteFileException e) {
      log.error(ExceptionUtils.getStackTrace(e));
      throw new RefreshInternalXbrlException();
    }
  }

  /**
   * Converts an inline XBRL file to an XML instance with Arelle, using the taxonomy package of the
   * latest XBRL package's version. Returns the path of the converted file, which the REST import
   * then continues with.
   */
  @Override
  public String convertIxbrlToXml(String localPath) throws CommandExecutionException, CancelledException, NotFoundException {
    Date start = new Date();
    this.notificationEventService.sendStompMessage(StompDestination.IMPORT, new NotificationEvent("Преобразование IXBRL файла"));
    XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();

    // The taxonomy is found by the version recorded on the latest package.
    Taxonomy taxonomy = taxonomyService.findByVersion(xbrlPackage.getTaxonomyVersion());
    String[] packages = new String[]{taxonomy.getFilePath()};
    // The taxonomy file is passed as the only package Arelle loads.
    String resultFileName = arelleService.convertIxbrlToXml(localPath, packages);

    Long duration = (new Date().getTime() - start.getTime());
    log.info("Convert IXBRL To XML completed in {} msec", duration);
    return resultFileName;
  }

  /**
   * Ends the current import because the user cancelled it: clears the cancel flag, tells the
   * client on the CANCEL destination and throws ActionCancelledException. It always throws, so
   * nothing after a call to it runs.
   */
  private void cancelImport() {
    log.info("Import xlsx cancelled by user");
    // Cleared before throwing so the next action does not see a stale cancel request.
    xbrlReportService.setLastActionCanceled(false);
    this.notificationEventService.sendStompMessage(StompDestination.CANCEL, new NotificationEvent());
    // Unchecked, so it passes through the parser callbacks and is rethrown by importXml's catch
    // for ActionCancelledException.
    throw new ActionCancelledException();
  }
}
