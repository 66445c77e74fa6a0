package ru.ixravik.xbrl.converter.service.import_export;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.exception.ActionCancelledException;
import ru.ixravik.xbrl.converter.exception.CommandExecutionException;
import ru.ixravik.xbrl.converter.exception.ContextCsvDuplicateException;
import ru.ixravik.xbrl.converter.exception.CsvDataNotValidException;
import ru.ixravik.xbrl.converter.exception.CsvDataNotValidRuntimeException;
import ru.ixravik.xbrl.converter.exception.CsvValidateHeaderIncorrectOrderException;
import ru.ixravik.xbrl.converter.exception.CsvValidateHeaderNotContainFieldsException;
import ru.ixravik.xbrl.converter.exception.CsvValidateHeadersException;
import ru.ixravik.xbrl.converter.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.converter.exception.UnitCsvDuplicateException;
import ru.ixravik.xbrl.converter.exception.UploadException;
import ru.ixravik.xbrl.converter.exception.XbrlDataNotValidException;
import ru.ixravik.xbrl.converter.exception.XbrlExportException;
import ru.ixravik.xbrl.converter.exception.XbrlImportException;
import ru.ixravik.xbrl.converter.model.DataType;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.event.NotificationEvent;
import ru.ixravik.xbrl.converter.model.log.EventLog;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.converter.model.validation.CsvLineInfo;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.service.ConceptService;
import ru.ixravik.xbrl.converter.service.EnumerationsService;
import ru.ixravik.xbrl.converter.service.NamespacesService;
import ru.ixravik.xbrl.converter.service.UpdateService;
import ru.ixravik.xbrl.converter.service.XbrlReportService;
import ru.ixravik.xbrl.converter.service.event.NotificationEventService;
import ru.ixravik.xbrl.converter.service.event.NotificationEventServiceImpl;
import ru.ixravik.xbrl.converter.service.log.EventLogService;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.CsvCommon;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.CsvFileSet;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.CsvToXmlConverter;

/**
 * Imports report data from a CSV file set by converting it into a temporary XBRL file and passing
 * that file to the XML import under the IMPORT_CSV log type.
 */
@Service
public class ImportXbrlServiceImpl implements ImportXbrlService {

    private final static Logger log = LoggerFactory.getLogger(ImportXbrlServiceImpl.class);

    @Autowired
    private XbrlReportService xbrlReportService;

    @Autowired
    private ConfigProperties configProperties;

    @Autowired
    private NotificationEventService notificationEventService;

    @Autowired
    private ConceptService conceptService;

    @Autowired
    private EventLogService eventLogService;

    @Autowired
    private PresentationDefinitionService presentationDefinitionService;

    @Autowired
    private UpdateService updateService;

    @Autowired
    private EnumerationsService enumerationsService;

    @Autowired
    private CsvLineInfoService csvLineInfoService;

    @Autowired
    private NamespacesService namespacesService;

    /**
     * Runs in the "cacheTransactionManager" transaction. Order: clear earlier CSV diagnostics,
     * load the report, validate the CSV set, collect namespaces, convert, then import the
     * generated XBRL. Inside the try block every failure ends as CsvDataNotValidRuntimeException,
     * except cancellation, which is rethrown as ActionCancelledException. Diagnostics are written
     * through the ...InNewTransaction log methods. By Spring's default, the unchecked exception
     * rolls back this transaction.
     */
    @Override
    @Transactional(transactionManager = "cacheTransactionManager")
    public XbrlPackage importCsvAndRefreshView(Long xbrlReportId, CsvFileSet csvFileSet, Boolean isOverwriteData,
            Boolean isCreateLog)
            throws NotFoundException, XbrlExportException, XbrlImportException, CommandExecutionException,
            IncompatibleSchemaRefException, UploadException, TaxonomyNotFoundException, IOException,
            XbrlDataNotValidException, CsvDataNotValidException {

        // Clearing happens before the try block, so messages and line info from an earlier import
        // do not mix with this one. A failure here is not converted by the catch blocks below.
        eventLogService.clearCsv();
        csvLineInfoService.clearAll();
        // Stays null if find fails, so the catch blocks can log against a null report.
        XbrlReport xbrlReport = null;
        try {
            xbrlReport = xbrlReportService.find(xbrlReportId);

            XbrlPackage xbrlPackage = xbrlReport.getXbrlPackage();

            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.IMPORT, new
                    NotificationEvent(
                            "Чтение данных CSV"));

            // This RuntimeException is caught by the catch-all below, so the caller sees
            // CsvDataNotValidRuntimeException, not this message.
            if (xbrlPackage.getPathToXsd() == null) {
                throw new RuntimeException("Empty pathToXsd");
            }

            String pathToXsd = xbrlPackage.getPathToXsd().replace("../", "http://");

            // Runs before namespace collection and conversion, so a bad file set fails before
            // anything is generated.
            validateCsv(csvFileSet);

            // Namespaces from the service come first, each built with true as its third argument.
            // The validator below only uses namespaces whose getFacts() is Boolean.TRUE. A HashSet
            // keeps one entry per equal Namespace.
            Set<ConfigProperties.Namespace> namespaceSet = new HashSet<>();

            List<NamespacesService.XbrlXmlNamespace> namespaces = namespacesService.getNamespaces();
            if (!CollectionUtils.isEmpty(namespaces)) {
                for (NamespacesService.XbrlXmlNamespace xbrlXmlNamespace : namespaces) {
                    namespaceSet
                            .add(new ConfigProperties.Namespace(xbrlXmlNamespace.getPrefix(), xbrlXmlNamespace.getValue(), true));
                }
            }

            // Configured namespaces are merged into the same set, so entries equal to a service
            // namespace are not added twice.
            List<ConfigProperties.Namespace> namespaceList = configProperties.getXbrl().getNamespace();
            if (!CollectionUtils.isEmpty(namespaceList)) {
                for (ConfigProperties.Namespace namespace : namespaceList) {
                    namespaceSet.add(namespace);
                }
            }

            // xbrlReport is reassigned above, so lambdas need this effectively final copy.
            final XbrlReport finalXbrlReport = xbrlReport;
            // Returns the first stored line info for the id and source file, or null when there is
            // none.
            BiFunction<String, CsvCommon.CSV_SOURCE_FILES, CsvLineInfo> getCsvLineInfoByIdAndType = (csvId, csvSourceFile) -> {
                List<CsvLineInfo> csvLineInfoList
                        = csvLineInfoService.findByCsvIdAndType(csvId, csvSourceFile);
                if (CollectionUtils.isEmpty(csvLineInfoList)) {
                    return null;
                }
                return csvLineInfoList.iterator().next();
            };

            // Returns false after logging exactly one reason message for the row, and true when
            // the value is accepted. Check order: namespace prefix, concept presence, enumeration
            // code, XSD type, pattern. It may rewrite the fact's value as a side effect, adding a
            // leading zero to decimals.
            BiFunction<XbrlValue, Integer, Boolean> validateXbrlValue = (xbrlValue, rowNumber) -> {

                String prefix = null;
                String elementUri = xbrlValue.getElementUri();
                // There is no break, so if several fact namespaces share the URI, the last one in
                // HashSet iteration order supplies the prefix, and that order is unspecified.
                for (ConfigProperties.Namespace namespace : namespaceSet) {
                    if (namespace.getFacts() != null
                            && namespace.getFacts()
                            && StringUtils.equals(namespace.getUri(), elementUri)) {
                        prefix = namespace.getPrefix();
                    }
                }
                // An element whose namespace URI matches no fact namespace is rejected before any
                // concept lookup.
                if (StringUtils.isBlank(prefix)) {
                    eventLogService.createCsvEventLogMessageInNewTransaction(String
                            .format(" \u042d\u043b\u0435\u043c\u0435\u043d\u0442 \u043f\u043e \u0441\u0442\u0440\u043e\u043a\u0435 %s \u0432 \u0444\u0430\u0439\u043b\u0435 %s \u0441 \u0442\u0430\u043a\u0438\u043c\u0438 \u043d\u0430\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u0435\u043c \u0438 \u043f\u0440\u043e\u0441\u0442\u0440\u0430\u043d\u0441\u0442\u0432\u043e\u043c \u0438\u043c\u0435\u043d \u043d\u0435 \u043e\u043f\u0438\u0441\u0430\u043d \u0432 \u0442\u0430\u043a\u0441\u043e\u043d\u043e\u043c\u0438\u0438.",
                                    rowNumber, FilenameUtils.getName(csvFileSet.getValuesPath())),
                            CsvCommon.CSV_SOURCE_FILES.VALUES.name(), Integer.toString(rowNumber), finalXbrlReport);
                    return false;
                }
                // For example, prefix "ab" with element name "Cash" gives "ab:Cash".
                String conceptId = prefix + ":" + xbrlValue.getElementName();
                // The concept must both exist and have a label in the presentation definitions.
                // Otherwise the row is logged as a missing data point and rejected.
                if (conceptService.exists(conceptId) &&
                        presentationDefinitionService.getConceptLabels().containsKey(conceptId)
                ) {
                    DataType dataType = conceptService.findTypeByConcept(conceptId);
                    Map<String, List<EnumerateItem>> enumerationsMap = enumerationsService.getEnumerations();
                    String value = xbrlValue.getValue();
                    int enumeratedItemValidCode = CellValidator
                            .validateEnumerations(enumerationsMap, conceptId, value, dataType);
                    // Zero or a negative code means no enumeration finding. Codes 1 and 2 reject
                    // the row. Codes 3 to 5 only log and continue, and any other positive code
                    // continues silently.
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
                        // This is reached only for codes other than 1 and 2. The returned value
                        // replaces the local copy used by the type and pattern checks below, but
                        // it is not written back to xbrlValue here.
                        value = CellValidator.validateEnum2Value(enumerationsService.getEnumerations(), conceptId, value);
                    }
                    // A blank value skips the type and pattern checks and is accepted.
                    if (StringUtils.isNotBlank(value)) {
                        String xsdType = conceptService.findXsdTypeByConcept(conceptId);
                        String pattern = conceptService.findPatternByConcept(conceptId);
                        // The pattern check below runs only on values that pass this type check.
                        boolean isXsdTypeValid = CellValidator.validateSafe(value, xsdType);
                        if (isXsdTypeValid && "decimal".equals(xsdType)) {
                            // Only values that passed the decimal check get here, so "-.5" becomes
                            // "-0.5" and ".5" becomes "0.5". The rewrite starts again from
                            // xbrlValue.getValue(), not from the local value.
                            if (value.startsWith(".") || value.startsWith("-.")) {
                                // Add a leading zero to fractions such as ".5" or "-.5"
                                value = xbrlValue.getValue().replaceAll(",", ".").replace(".", "0.");
                                xbrlValue.setValue(value);
                            }
                        }
                        // The message reports the value after any leading-zero rewrite.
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
                    eventLogService.createCsvEventLogMessageInNewTransaction(
                            String.format("\u0422\u043e\u0447\u043a\u0430 \u0434\u0430\u043d\u043d\u044b\u0445 \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0432 \u043c\u043e\u0434\u0435\u043b\u0438 \u0434\u0430\u043d\u043d\u044b\u0445: \u042d\u043b\u0435\u043c\u0435\u043d\u0442 \u043f\u043e \u0441\u0442\u0440\u043e\u043a\u0435 %s \u0432 \u0444\u0430\u0439\u043b\u0435 %s", rowNumber,
                                    FilenameUtils.getName(csvFileSet.getValuesPath())),
                            CsvCommon.CSV_SOURCE_FILES.VALUES.name(), Integer.toString(rowNumber), finalXbrlReport);
                    return false;
                }
                return true;
            };

            // The converter receives callbacks instead of services. Conversion events are logged
            // as CSV messages with their row number, line infos are saved and looked up through
            // csvLineInfoService, every fact goes through validateXbrlValue, and the current
            // version is read lazily. The namespace set is passed as a list copy.
            String xbrlFileName = CsvToXmlConverter.convertToTemp(
                    csvFileSet, pathToXsd, new ArrayList<>(namespaceSet),
                    importCsvEvent -> eventLogService.createCsvEventLogMessageInNewTransaction(importCsvEvent.getMessage(),
                            importCsvEvent.getConceptDimensionUnit(),
                            Integer.toString(importCsvEvent.getRowNumber()), finalXbrlReport),
                    csvLineInfo -> csvLineInfoService.save(csvLineInfo),
                    getCsvLineInfoByIdAndType, validateXbrlValue, () -> updateService.getCurrentVersion()
            );
            log.info("Generated temporary XBRL: {}", xbrlFileName);

            EventLog.EventLogType eventLogType = EventLog.EventLogType.IMPORT_CSV;
            // Tag selectors are never repaired for a CSV import.
            Boolean isRepairTagselectors = Boolean.FALSE;

            // The generated temporary file is imported like an uploaded XBRL file, with the same
            // overwrite and log flags the caller passed in.
            return importXmlAndRefreshView(xbrlReportId, xbrlFileName, isOverwriteData, isCreateLog, isRepairTagselectors,
                eventLogType);
        } catch (CsvValidateHeaderNotContainFieldsException e) {
            eventLogService.createEventLogMessageInNewTransaction(
                    String.format("\u0412 \u0448\u0430\u0431\u043b\u043e\u043d\u0435 \u00ab%s\u00bb \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0437\u0430\u0433\u043e\u043b\u043e\u0432\u043e\u043a \u043f\u043e\u043b\u044f \u00ab%s\u00bb",
                            e.getFilePath(), e.getField()),
                    EventLog.EventLogType.IMPORT_CSV, xbrlReport);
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
            // One CSV message is written per duplicated unit id, and its row numbers are joined
            // with "; ", so rows 4 and 9 read "4; 9".
            final XbrlReport finalXbrlReport = xbrlReport;
            e.getDuplicates().forEach((unitId, rowNumbers) -> {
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
            // Same handling as duplicated units, keyed by context id.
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
            // This comes before the catch-all, so a cancellation reaches the caller as a
            // cancellation and not as invalid CSV.
            throw new ActionCancelledException();
        } catch (Exception e) {
            // Every other failure from the try block ends here, including the checked exceptions
            // in the throws clause. Only the stack trace is kept in the application log.
            log.error(ExceptionUtils.getStackTrace(e));
            throw new CsvDataNotValidRuntimeException();
        }
    }

}
