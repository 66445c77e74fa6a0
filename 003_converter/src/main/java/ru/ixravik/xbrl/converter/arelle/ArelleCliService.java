/*
 * Runs the external Arelle command-line tool for XBRL work and turns its output files into data
 * for the rest of the converter. Each public operation fills a fresh ArelleCmdOptions with the
 * configured executable, the input file, the packages and the flags it needs. Most of them also
 * add formula parameters, taken from the latest package or else from the default period. The
 * options then go through execute, which rebuilds the command and retries when the executor throws
 * EngineAuthorizeException. Outputs are found afterwards by option key in getOutputFiles. read
 * loads them as text, convertIxbrlToXml and saveOutputFiles return paths, and checkXbrlFile and
 * validate parse the log file. checkXbrlFile also files located context, unit and value errors
 * into a ValidationLogInfo and writes event log records.
 */
package ru.ixravik.xbrl.converter.arelle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.converter.arelle.data.XbrlParsedData;
import ru.ixravik.xbrl.converter.arelle.executor.ArelleExecutor;
import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.exception.CancelledException;
import ru.ixravik.xbrl.converter.exception.CommandExecutionException;
import ru.ixravik.xbrl.converter.exception.EngineAuthorizeException;
import ru.ixravik.xbrl.converter.exception.XbrlImportException;
import ru.ixravik.xbrl.converter.model.XbrlParameter;
import ru.ixravik.xbrl.converter.model.XbrlPeriod;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.enums.XmlContentType;
import ru.ixravik.xbrl.converter.model.log.EventLog;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.validation.CsvLineInfo;
import ru.ixravik.xbrl.converter.model.validation.ValidationAspectInfo;
import ru.ixravik.xbrl.converter.model.validation.ValidationEvent;
import ru.ixravik.xbrl.converter.model.validation.ValidationItemRef;
import ru.ixravik.xbrl.converter.model.validation.ValidationItemRefContext;
import ru.ixravik.xbrl.converter.model.validation.ValidationLogEntry;
import ru.ixravik.xbrl.converter.model.validation.ValidationLogInfo;
import ru.ixravik.xbrl.converter.service.XbrlPackageService;
import ru.ixravik.xbrl.converter.service.XbrlPeriodService;
import ru.ixravik.xbrl.converter.service.import_export.CsvLineInfoService;
import ru.ixravik.xbrl.converter.service.import_export.PeriodDates;
import ru.ixravik.xbrl.converter.service.label_linkbase.LabelLinkbaseService;
import ru.ixravik.xbrl.converter.service.log.EventLogService;
import ru.ixravik.xbrl.converter.utils.FileUtils;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.CsvCommon;

/**
 * Реализация с помощью вызова утилиты командной строки API интерфейса Arelle.
 * Запускается отдельное приложение вызовом команды командной строки и получением ответа. При помощи ArelleOutputParser
 * обработка ответа декомпозируется на разные типы запросов к Arelle.
 */
@Service
public class ArelleCliService implements ArelleService {

    private static final Logger log = LoggerFactory.getLogger(ArelleCliService.class);

    /**
     * The two dimension error codes that processContextError turns into messages naming a
     * Context.csv line, but only during CSV import.
     */
    private static final String XBRLDIE_ILLEGAL_TYPED_DIMENSION_CONTENT_ERROR = "xbrldie:IllegalTypedDimensionContentError";
    private static final String XBRLDIE_PRIMARY_ITEM_DIMENSIONALLY_INVALID_ERROR = "xbrldie:PrimaryItemDimensionallyInvalidError";

    /**
     * processContextError rewrites the message of entries with this code and then returns false.
     * Because the code also starts with "xmlSchema:", the entry goes on through normal error
     * handling in checkXbrlFile, carrying the rewritten text.
     */
    public static final String XML_SCHEMA_SYNTAX = "xmlSchema:syntax";
    @Autowired
    private ConfigProperties configProperties;       //настройки/параметры

    @Autowired
    private ArelleExecutor arelleExecutor;      //сервис для работы с командной строкой

    @Autowired
    private XbrlPeriodService xbrlPeriodService;

    @Autowired
    private XbrlPackageService xbrlPackageService;

    private boolean isLastActionCancelled = false;

    @Autowired
    private EventLogService eventLogService;

    @Autowired
    private CsvLineInfoService csvLineInfoService;

    @Autowired
    private LabelLinkbaseService labelLinkbaseService;

    @Override
    public XbrlParsedData read(String xbrlFile, String[] packages) throws CommandExecutionException, CancelledException {
        // Validation is off and no enabled-output list is set. The map built after the run takes
        // its keys from ArelleCmdOptions.FILE_OUTPUT_OPTIONS instead.
        ArelleCmdOptions cmdOptions = new ArelleCmdOptions();
        cmdOptions.setArelleExecutable(configProperties.getArelleExecutable());
        cmdOptions.setFilePath(xbrlFile);
        cmdOptions.setValidation(Boolean.FALSE);
        cmdOptions.setPackages(packages);
        cmdOptions.setSaveFileOutput(Boolean.TRUE);
        // Parameters must be set before execute, because execute builds the command line from the
        // options at call time.
        setDateParameters(cmdOptions);

        execute(cmdOptions);

        // Each option key maps to the text of the file that getOutputFiles recorded for it.
        // Collectors.toMap rejects null values, so a read that yields null ends the call with a
        // NullPointerException.
        Map<String, String> dataMap = Arrays.stream(ArelleCmdOptions.FILE_OUTPUT_OPTIONS)
                .collect(Collectors.toMap(o -> o, o -> FileUtils.readTextFile(cmdOptions.getOutputFiles().get(o))));

        return new XbrlParsedData(dataMap);
    }

    @Override
    public String convertIxbrlToXml(String xbrlFile, String[] packages) throws CommandExecutionException, CancelledException {
        // The option names are also the keys of the output-file map after the run, so the same
        // string is used to enable the output and to look up its path.
        String iXbrlConvertFileOption = "iXbrlConvertFile";
        String logFile = "logFile";
        String[] fileOutputOptions = new String[]{iXbrlConvertFileOption, logFile};
        Date startProcessing = new Date();
        log.info("Getting output files using arelle started...");

        ArelleCmdOptions cmdOptions = new ArelleCmdOptions();
        cmdOptions.setArelleExecutable(configProperties.getArelleExecutable());
        cmdOptions.setFilePath(xbrlFile);
        cmdOptions.setIXbrlConvert(Boolean.TRUE);
        // Conversion is on and both validation flags are off. Unlike read and checkXbrlFile, no
        // date parameters are added before this run.
        cmdOptions.setVFlag(Boolean.FALSE);
        cmdOptions.setValidation(Boolean.FALSE);
        cmdOptions.setFormulaNone(true);
        cmdOptions.setPackages(packages);
        cmdOptions.setSaveFileOutput(Boolean.TRUE);
        cmdOptions.setEnabledFileOutputOptions(fileOutputOptions);
        execute(cmdOptions);
        // The elapsed time is the difference in milliseconds between the two Date instants taken
        // around the run.
        log.info("Getting output files using arelle started completed in " + (new Date().getTime() - startProcessing.getTime()) + " msec");
        // Returns the path recorded for the converted file, not its content.
        return cmdOptions.getOutputFiles().get(iXbrlConvertFileOption);
    }

    /**
     * Проверка файла на соответствие таксономии
     *
     * @param xbrlFile       путь к файлу на проверку
     * @param eventLogType   тип записей, создаваемых в журнале событий
     * @param validationLogInfo сюда попадает информация обо всех контекстах/юнитах/фактах, в которых возникли ошибки при проверке
     * @return true если проверка прошла успешно
     * @throws XbrlImportException если найдена ошибка, прерывающая загрузку
     */
    @Override
    public boolean checkXbrlFile(String xbrlFile, String[] packages,
                                 EventLog.EventLogType eventLogType, ValidationLogInfo validationLogInfo) throws CommandExecutionException, CancelledException, XbrlImportException {

        // Only the log output is enabled. The separate logFile key below must hold the same
        // string, or the lookup after the run finds no path.
        String[] fileOutputOptions = new String[]{"logFile"};
        Date startProcessing = new Date();
        log.info("Getting output files using arelle started...");

        String logFile = "logFile";
        ArelleCmdOptions cmdOptions = new ArelleCmdOptions();
        cmdOptions.setArelleExecutable(configProperties.getArelleExecutable());
        cmdOptions.setFilePath(xbrlFile);
        cmdOptions.setValidation(Boolean.FALSE);
        // Validation is false and VFlag is true. No other method in this class uses that
        // combination.
        cmdOptions.setVFlag(Boolean.TRUE);
        cmdOptions.setPackages(packages);
        cmdOptions.setSaveFileOutput(Boolean.TRUE);
        cmdOptions.setEnabledFileOutputOptions(fileOutputOptions);
        cmdOptions.setFormulaNone(true);
        setDateParameters(cmdOptions);

        // The check comes before execute, so a cancelled action throws CancelledException without
        // starting a process. validate returns null in the same case instead of throwing.
        if (ArelleOutputParser.getIsLastActionCancelled()) {
            log.info("LastActionCancelled CancelledException");
            throw new CancelledException();
        }

        execute(cmdOptions);

        // The log written during the run is found by its option key and parsed below.
        String logFilePath = cmdOptions.getOutputFiles().get(logFile);

        //В процессе запуска arelle могут записаться логи ошибок в logFilePath

        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        Long xbrlReportId = xbrlPackage.getXbrlReport().getId();
        // The callback must change the outcome, but captured locals have to be effectively final,
        // so atomic holders are used. valid starts true and can only become false; terminateImport
        // starts false and can only become true.
        AtomicBoolean valid = new AtomicBoolean(Boolean.TRUE);
        AtomicBoolean terminateImport = new AtomicBoolean(Boolean.FALSE);
        ArelleOutputParser.parseXmlFileValidation(logFilePath, new XbrlReport(), Boolean.FALSE, validationLogEntry -> {
            String level = validationLogEntry.getLevel();
            String code = validationLogEntry.getCode();

            // The two ignore filters run first, so matching entries never reach the error branches
            // below, whatever their level.
            if (StringUtils.equals(code, "xmlSchema:valueError")
                && StringUtils.startsWith(validationLogEntry.getMessage(), "xmlSchema:valueError Element Sector attribute id type ID value error")){
                // игнорирование проверки ID в Sector

                return;
            }

            if (StringUtils.equals(code, "xmlSchema:valueError")
                && StringUtils.contains(validationLogEntry.getMessage(), "invalid literal for int() with base 10")){
                // игнорирование ошибок разбора целочисленных значений

                return;
            }

            // An error-level entry with a code starting xbrl.3.5.1.2 marks the file invalid,
            // writes its message to the event log and sets terminateImport. Parsing still
            // continues over the remaining entries, and the exception is thrown only after the
            // whole log has been read.
            if (level != null && level.toLowerCase().equals("error")
                    && code.startsWith("xbrl.3.5.1.2")) {
                valid.set(Boolean.FALSE);

                EventLog eventLog = new EventLog();
                eventLog.setEventLogType(eventLogType);
                eventLog.setMessage(validationLogEntry.getMessage());
                eventLog.setXbrlReportId(xbrlReportId);
                eventLogService.createInNewTransaction(eventLog);

                terminateImport.set(true);
            }

            // This branch takes error-level entries whose code starts with one of the listed
            // prefixes. EBA.2.16 is also accepted at any level, because its equality test sits
            // outside the level condition. Example: a warning with code EBA.2.16 enters, while a
            // warning with code xbrldie:X does not.
            if (level != null && level.toLowerCase().equals("error")
                    && (code.startsWith("xbrl.4.6.1") || code.startsWith("xbrl.4.6.2:numericUnit") || code.startsWith("xbrldie:")
                        || code.startsWith("xmlSchema:") || code.startsWith("xml.3.3.1:idMustBeUnique") || code.startsWith("enumie:InvalidFactValue")
                        || code.startsWith("xbrl.4.6.3:missingPrecisionDecimals") || code.startsWith("xbrl.4.7.2") || code.startsWith("xbrl.4.8.2:monetaryFactUnit-notMonetaryMeasure")
                        || code.startsWith("EFM.6.05.07")  || code.startsWith("EFM.6.05.12")  || code.startsWith("EFM.6.05.11") || code.startsWith("Custom") || code.startsWith("EIOPA.2.22"))
                    || StringUtils.equals(code, "EBA.2.16")) {
                // When processContextError returns true, it has already written its own CSV event
                // record. The entry then neither changes valid nor reaches validationLogInfo. For
                // xmlSchema:syntax it returns false after rewriting the message, so the event log
                // below stores the readable text.
                if (processContextError(validationLogEntry, xbrlPackage.getXbrlReport(), eventLogType)) {

                    return;
                }

                // Every entry that reaches this point is recorded for location, including EBA.2.16
                // and PrimaryItemIsNotDefinedForEntryPoint, before the code-specific exclusions
                // below decide validity and logging.
                processValidationError(validationLogEntry, validationLogInfo);
                String errorMsg = validationLogEntry.getMessage();

                // код EBA.2.16 не делает файл невалидным и не попадает в журнал
                if (!StringUtils.equals(code, "EBA.2.16")) {

                    valid.set(Boolean.FALSE);

                    // для xbrldie:PrimaryItemIsNotDefinedForEntryPoint запись в журнал не создаётся
                    if (!StringUtils.equals(code, "xbrldie:PrimaryItemIsNotDefinedForEntryPoint")) {
                        EventLog eventLog = new EventLog();
                        eventLog.setEventLogType(eventLogType);
                        eventLog.setMessage(validationLogEntry.getMessage());
                        eventLog.setXbrlReportId(xbrlReportId);
                        eventLogService.createInNewTransaction(eventLog);
                    }
                }
            }
        });

        log.info("Getting output files using arelle started completed in " + (new Date().getTime() - startProcessing.getTime()) + " msec");

        if (terminateImport.get()) {
            log.info("В процессе проверки загружаемого файла выявлена ошибка, прерывающая дальнейшую загрузку.");
            throw new XbrlImportException();
        }
        // Returns false once any counted error was seen. Returns true when the log held only
        // ignored, handled or non-matching entries.
        return valid.get();
    }

    /**
     * Converts one log entry into a ValidationAspectInfo carrying a content type, an id, an
     * optional context reference and an optional XML index, then files it into the error maps of
     * validationLogInfo. An entry without message attributes is dropped before anything is stored.
     * Example: element "xbrli:context" with attribute "id" and value "c1" becomes type CONTEXT
     * with id c1, stored under c1 in the error context map.
     */
    private void processValidationError(ValidationLogEntry validationLogEntry, ValidationLogInfo validationLogInfo) {
        ValidationAspectInfo validationAspectInfo = new ValidationAspectInfo();
        Map<String, String> messageAttributeMap = validationLogEntry.getMessageAttributeMap();
        List<String> unitIds = new ArrayList<>();

        if (messageAttributeMap == null) {
            return;
        }
        // The empty defaults let the StringUtils tests below treat missing attributes as blank.
        // Attribute keys not listed in the switch are ignored.
        String typeName = "", attribute = "", value = "", element = "", parentElement = "";
        String fact = "", contextId = "", unusedUnitIds = "";
        String message = validationLogEntry.getMessage();

        validationAspectInfo.setMessage(message);

        //парсим содержимое между тегами message
        for (Map.Entry<String, String> messageAttribute : messageAttributeMap.entrySet()) {
            switch (messageAttribute.getKey()) {
                case "typeName":
                    typeName = messageAttribute.getValue();
                    break;
                case "attribute":
                    attribute = messageAttribute.getValue();
                    break;
                case "value":
                    value = messageAttribute.getValue();
                    break;
                case "element":
                    element = messageAttribute.getValue();
                    break;
                case "parentElement":
                    parentElement = messageAttribute.getValue();
                    break;
                case "fact":
                    fact = messageAttribute.getValue();
                    break;
                case "contextID":
                    contextId = messageAttribute.getValue();
                    break;
                case "unusedUnitIDs":
                    unusedUnitIds = messageAttribute.getValue();
                    break;
                case "message":
                    message = messageAttribute.getValue();
                    break;
            }
        }

        //определяем тип и id элемента, в котором возникла ошибка
        if ((StringUtils.endsWith(element, "divide") || StringUtils.endsWith(element, "measure")) && parentElement.endsWith("unit")) {
            element = parentElement;
        }
        // The location is chosen by priority. A named element comes first. Otherwise fact plus
        // contextID gives a value with its context, then contextID alone gives a context, then
        // fact alone gives a value, then unusedUnitIDs gives a unit. If none is present, no
        // content type is set.
        if (StringUtils.isNotBlank(element)) {

            if (StringUtils.endsWith(element, "context")) {
                validationAspectInfo.setContentType(XmlContentType.CONTEXT);
            } else if (StringUtils.endsWith(element, "unit")) {
                validationAspectInfo.setContentType(XmlContentType.UNIT);
            } else {                           //все элементы не контекст и не юнит
                validationAspectInfo.setContentType(XmlContentType.VALUE);
                validationAspectInfo.setId(element);
            }

            // An id attribute replaces the id for every element type. Example: element
            // "xbrli:unit", attribute "id", value "u1" gives UNIT with id u1.
            if (StringUtils.equals(attribute, "id")) {        //если в ошибке был id
                validationAspectInfo.setId(value);
            }
            if (StringUtils.equals(attribute, "contextRef")) {
                validationAspectInfo.setContextRef(value);
            }
        } else if (StringUtils.isNotBlank(fact) && StringUtils.isNotBlank(contextId)) {
            validationAspectInfo.setId(fact);
            validationAspectInfo.setContextRef(contextId);
            validationAspectInfo.setContentType(XmlContentType.VALUE);
        } else if (StringUtils.isNotBlank(contextId)) {
            validationAspectInfo.setId(contextId);
            validationAspectInfo.setContentType(XmlContentType.CONTEXT);
        } else if (StringUtils.isNotBlank(fact)) {
            validationAspectInfo.setId(fact);
            validationAspectInfo.setContentType(XmlContentType.VALUE);
        } else if (StringUtils.isNotBlank(unusedUnitIds)) {
            validationAspectInfo.setId(unusedUnitIds);
            validationAspectInfo.setContentType(XmlContentType.UNIT);
        }

        //берем координаты расположения элемента:
        List<ValidationItemRef> validationItemRefList = validationLogEntry.getValidationItemRefList();
        if (!CollectionUtils.isEmpty(validationItemRefList)) {
            ValidationItemRef validationItemRef = validationItemRefList.get(0);
            String href = validationItemRef.getHref();
            if (StringUtils.isNotBlank(href)) {
                String hrefLink = StringUtils.substringAfterLast(href, "#");
                if (StringUtils.isNotBlank(hrefLink)) {
                    if (hrefLink.startsWith("element(")) {
                        // For units, the fragment has the form element(id/index). "element(u1/3)"
                        // gives "u1/3", so the id is u1 and the index is 3. Without a slash the id
                        // is the whole text, and the empty index fails parsing and is only logged.
                        if (validationAspectInfo.getContentType() == XmlContentType.UNIT) {
                            // element(id/индекс)
                            String elementIdIndex  = StringUtils.substringBetween(hrefLink, "(", ")");
                            String elementId = StringUtils.substringBefore(elementIdIndex, "/");
                            String elementIndex = StringUtils.substringAfter(elementIdIndex, "/");
                            validationAspectInfo.setId(elementId);
                            try {
                                validationAspectInfo.setXmlIndex(Integer.valueOf(elementIndex));
                            } catch (NumberFormatException e){
                                log.warn("Парсинг лога предварительной валидации. Значение индекса в ссылке на элемент не является числом, ссылка: {}", hrefLink);
                            }
                        } else {
                            // индекс берётся после "/1/"
                            String elementIndex  = StringUtils.substringBetween(hrefLink, "(", ")");
                            elementIndex = StringUtils.substringAfter(elementIndex, "/1/");
                            try {
                                validationAspectInfo.setXmlIndex(Integer.valueOf(elementIndex));
                            } catch (NumberFormatException e){
                                log.warn("Парсинг лога предварительной валидации. Значение индекса в ссылке на элемент не является числом, ссылка: {}", hrefLink);
                            }
                        }
                    } else {
                        // A fragment that does not start with element( is taken as a bare id for
                        // values and stored with index -1. For contexts and units it is ignored.
                        if (validationAspectInfo.getContentType() == XmlContentType.VALUE) {
                            validationAspectInfo.setId(hrefLink);
                            validationAspectInfo.setXmlIndex(-1);
                        }
                    }
                }
            }
        }
        // Entries that matched none of the attribute patterns have no content type and are not
        // recorded.
        if (validationAspectInfo.getContentType() == null) {
            return;
        }
        switch (validationAspectInfo.getContentType()) {
            case CONTEXT:
                // Context errors are keyed by id, so a later error for the same context replaces
                // the earlier one in the map.
                validationLogInfo.getErrorContextMap().put(validationAspectInfo.getId(), validationAspectInfo);
                break;
            case UNIT:
                String unitId = validationAspectInfo.getId();
                // StringUtils.split treats both the comma and the space as separators. "u1, u2"
                // yields u1 and u2, and each is stored as its own copy carrying a single id. A
                // single id is stored unchanged, and a later error for the same unit replaces the
                // earlier one.
                String split[] = StringUtils.split(unitId, ", ");
                if (split != null && split.length > 1 ) {
                    for (String id : split) {
                        ValidationAspectInfo currentValidationAspectInfo = new ValidationAspectInfo(validationAspectInfo);
                        currentValidationAspectInfo.setId(id);
                        validationLogInfo.getErrorUnitMap().put(id, currentValidationAspectInfo);
                    }
                } else {
                    validationLogInfo.getErrorUnitMap().put(unitId, validationAspectInfo);
                }
                break;
            case VALUE:
                // Value errors accumulate in a list per id, so several errors for the same fact
                // are all kept. The list is created on first use.
                String mainId = validationAspectInfo.getId();
                List<ValidationAspectInfo> validationAspectInfoList = validationLogInfo.getErrorValueMap().get(mainId);
                if (validationAspectInfoList == null) {
                    validationAspectInfoList = new ArrayList<>();
                    validationLogInfo.getErrorValueMap().put(validationAspectInfo.getId(), validationAspectInfoList);
                }
                validationAspectInfoList.add(validationAspectInfo);

                // For EBA.2.16, every item reference after the first names another fact. Its id
                // comes from the QName property, its context from the reference's context name,
                // and its index from the href, parsed as above. A fragment without element(
                // replaces the QName id and sets index -1.
                if (validationLogEntry.getCode().equals("EBA.2.16") && validationItemRefList.size() > 1) {
                    // дополнительные ссылки на факты
                    for (int i = 1; i < validationItemRefList.size(); i++) {
                        ValidationItemRef validationItemRef = validationItemRefList.get(i);
                        ValidationAspectInfo validationAspectInfoAdditional = new ValidationAspectInfo();
                        validationAspectInfoAdditional.setContentType(XmlContentType.VALUE);
                        Map<String, String> propertyMap = validationItemRef.getPropertyMap();
                        if (propertyMap != null) {
                            validationAspectInfoAdditional.setId(propertyMap.get("QName"));
                        }
                        ValidationItemRefContext contextRef = validationItemRef.getContextRef();
                        if (contextRef != null) {
                            validationAspectInfoAdditional.setContextRef(contextRef.getName());
                        }

                        String href = validationItemRef.getHref();
                        if (StringUtils.isNotBlank(href)) {
                            String hrefLink = StringUtils.substringAfterLast(href, "#");
                            if (StringUtils.isNotBlank(hrefLink)) {
                                if (hrefLink.startsWith("element(")) {
                                    String elementIndex = StringUtils.substringBetween(hrefLink, "(", ")");
                                    elementIndex = StringUtils.substringAfter(elementIndex, "/1/");
                                    try {
                                        validationAspectInfoAdditional.setXmlIndex(Integer.valueOf(elementIndex));
                                    } catch (NumberFormatException e) {
                                        log.warn("Парсинг лога предварительной валидации. Значение индекса в ссылке на элемент не является числом, ссылка: {}", hrefLink);
                                    }


                                } else {
                                    validationAspectInfoAdditional.setId(hrefLink);
                                    validationAspectInfoAdditional.setXmlIndex(-1);
                                }
                            }
                        }
                        // An additional fact with the main id joins the main list. Any other fact
                        // goes under its own id, with the list created on first use.
                        if (StringUtils.equals(mainId, validationAspectInfoAdditional.getId())) {
                            validationAspectInfoList.add(validationAspectInfoAdditional);
                        } else {
                            List<ValidationAspectInfo> validationAspectInfoListAdditional = validationLogInfo.getErrorValueMap().get(validationAspectInfoAdditional.getId());
                            if (validationAspectInfoListAdditional == null) {
                                validationAspectInfoListAdditional = new ArrayList<>();
                                validationLogInfo.getErrorValueMap().put(validationAspectInfoAdditional.getId(), validationAspectInfoListAdditional);
                            }
                            validationAspectInfoListAdditional.add(validationAspectInfoAdditional);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Builds a fresh command from the options on every attempt and returns the executor's result.
     * Only EngineAuthorizeException causes a retry. Attempts 1 to 4 log and go again, and the
     * fifth failure is rethrown, so there are at most five runs. Any other exception propagates at
     * once.
     */
    @Override
    public int execute(ArelleCmdOptions cmdOptions) throws CommandExecutionException, CancelledException {
        int attempt = 1;
        while (attempt < 6) {
            CommandLine command = cmdOptions.buildCommand();
            try {
                return arelleExecutor.commandExecute(command);
            } catch (EngineAuthorizeException e) {
                if (attempt >= 5) {
                    throw e;
                }
                // The counter is incremented before the message is built, so the log shows the
                // number of the attempt about to run, 2 through 5.
                log.warn("Не удалось оправить запрос на обработку XBRL. Попытка " + (++attempt));
            }
        }
        return -1;
    }

    /**
     * Обработка ошибок, связанных с контекстом
     *
     * @return true, если ошибка обработана и не требует дальнейшей обработки. false если ошибка не обработана и требует дальнейшей обработки.
     */
    private Boolean processContextError(ValidationLogEntry validationLogEntry, XbrlReport xbrlReport, EventLog.EventLogType eventLogType) {
        if (validationLogEntry == null) return false;
        String code = validationLogEntry.getCode();
        if (StringUtils.isBlank(code)) return false;
        switch (code) {
            case XBRLDIE_ILLEGAL_TYPED_DIMENSION_CONTENT_ERROR: {
                if (eventLogType == EventLog.EventLogType.IMPORT_CSV) {
                    Map<String, String> messageAttributeMap = validationLogEntry.getMessageAttributeMap();
                    if (CollectionUtils.isEmpty(messageAttributeMap)) {
                        log.warn("Обработка ошибок загрузки CSV. Ошибка описания контекста не содержит информации в атрибутах message");
                        return false;
                    }
                    String contextID = messageAttributeMap.get("contextID");
                    if (StringUtils.isBlank(contextID)) {
                        log.warn("Обработка ошибок загрузки CSV. Ошибка описания контекста не содержит значения для атрибута contextID или атрибут отсутствует. \r\n" + messageAttributeMap.toString());
                        return false;
                    }
                    List<CsvLineInfo> csvLineInfoList = csvLineInfoService.findByCsvIdAndType(contextID, CsvCommon.CSV_SOURCE_FILES.CONTEXTS);
                    if (CollectionUtils.isEmpty(csvLineInfoList)) {
                        log.warn("Обработка ошибок загрузки CSV. По указанному в логах валидации contextID {} не удалось найти контекст в списке контекстов из CSV.", contextID);
                        return false;
                    }
                    // When several CSV lines share the contextID, only the first one returned by
                    // the lookup is reported.
                    CsvLineInfo csvLineInfo = csvLineInfoList.iterator().next();
                    if (csvLineInfo == null) return false;
                    Integer lineNumber = csvLineInfo.getLineNumber();
                    String message = String.format("Использован некорректный тег контекста для описания многомерных аналитических разрезов по строке %s в файле Context.csv",
                            lineNumber);
                    eventLogService.createCsvEventLogMessageInNewTransaction(message, CsvCommon.CSV_SOURCE_FILES.CONTEXTS.name(), Integer.toString(lineNumber), xbrlReport);
                    return true;
                }
                break;
            }
            case XBRLDIE_PRIMARY_ITEM_DIMENSIONALLY_INVALID_ERROR: {
                if (eventLogType == EventLog.EventLogType.IMPORT_CSV) {
                    Map<String, String> messageAttributeMap = validationLogEntry.getMessageAttributeMap();
                    if (CollectionUtils.isEmpty(messageAttributeMap)) {
                        log.warn("Обработка ошибок загрузки CSV. Ошибка описания контекста не содержит информации в атрибутах message");
                        return false;
                    }
                    String contextID = messageAttributeMap.get("contextID");
                    // The fact attribute is not required. If it is absent, String.format prints
                    // "null" where the concept name would go.
                    String conceptId = messageAttributeMap.get("fact");
                    if (StringUtils.isBlank(contextID)) {
                        log.warn("Обработка ошибок загрузки CSV. Ошибка описания контекста не содержит значения для атрибута contextID или атрибут отсутствует. \r\n" + messageAttributeMap.toString());
                        return false;
                    }
                    List<CsvLineInfo> csvLineInfoList = csvLineInfoService.findByCsvIdAndType(contextID, CsvCommon.CSV_SOURCE_FILES.CONTEXTS);
                    if (CollectionUtils.isEmpty(csvLineInfoList)) {
                        log.warn("Обработка ошибок загрузки CSV. По указанному в логах валидации contextID {} не удалось найти контекст в списке контекстов из CSV.", contextID);
                        return false;
                    }
                    CsvLineInfo csvLineInfo = csvLineInfoList.iterator().next();
                    if (csvLineInfo == null) return false;
                    Integer lineNumber = csvLineInfo.getLineNumber();
                    String message = String.format("Аналитический разрез по строке %s в файле «Context.csv» не определен в таксономии для соответствующего концепта %s.",
                            lineNumber, conceptId);
                    eventLogService.createCsvEventLogMessageInNewTransaction(message, CsvCommon.CSV_SOURCE_FILES.CONTEXTS.name(), Integer.toString(lineNumber), xbrlReport);
                    return true;
                }
                break;
            }
            case XML_SCHEMA_SYNTAX: {
                // сообщение переписывается в читаемый вид, дальнейшая обработка продолжается
                String fileName = validationLogEntry.getMessageAttributeMap().get("fileName");
                String line = validationLogEntry.getMessageAttributeMap().get("line");
                String column = validationLogEntry.getMessageAttributeMap().get("column");
                String description =  validationLogEntry.getMessageAttributeMap().get("error");
                validationLogEntry.setMessage(String.format("Ошибка синтаксиса в файле \"%s\". Строка: %s, позиция: %s. Описание: %s", fileName, line, column, description));
                return false;
            }
        }
        return false;
    }

    @Override
    public Map<String, String> saveOutputFiles(String xbrlFile, String[] packages, String[] fileOutputOptions) throws CommandExecutionException, CancelledException {
        Date startProcessing = new Date();
        log.info("Getting output files using arelle started...");

        ArelleCmdOptions cmdOptions = new ArelleCmdOptions();
        cmdOptions.setArelleExecutable(configProperties.getArelleExecutable());
        cmdOptions.setFilePath(xbrlFile);
        cmdOptions.setVFlag(Boolean.FALSE);
        cmdOptions.setValidation(Boolean.FALSE);
        cmdOptions.setFormulaNone(true);
        cmdOptions.setPackages(packages);
        cmdOptions.setSaveFileOutput(Boolean.TRUE);
        cmdOptions.setEnabledFileOutputOptions(fileOutputOptions);
        // The active label role is added to the options only when it is not blank. Otherwise the
        // options keep whatever label role they have by default.
        String activeLabelRole = labelLinkbaseService.getActiveLabelRole();
        if (StringUtils.isNotBlank(activeLabelRole)) {
            cmdOptions.setLabelRole(activeLabelRole);
        }
        setDateParameters(cmdOptions);

        execute(cmdOptions);
        log.info("Getting output files using arelle started completed in " + (new Date().getTime() - startProcessing.getTime()) + " msec");
        return cmdOptions.getOutputFiles();
    }

    @Override
    public List<ValidationEvent> validate(XbrlReport xbrlReport, String[] packages, List<String> formulaRunIDs)
            throws CommandExecutionException, CancelledException {
        // Delegates with the report's own file path. The formula run IDs, when given, are written
        // joined by "|" to a temporary file, which is passed as the formula run IDs file.
        String formulaRunIDsFile = null;
        if (!CollectionUtils.isEmpty(formulaRunIDs)) {
            try {
                // The temporary file gets the "formula" prefix and the default suffix.
                // deleteOnExit removes it when the JVM exits, not after the run, so the file still
                // exists while Arelle reads it. getBytes uses the platform default charset.
                File file = File.createTempFile("formula", null);
                file.deleteOnExit();
                Files.write(file.toPath(), String.join("|", formulaRunIDs).getBytes());
                formulaRunIDsFile = file.getAbsolutePath();
            } catch (IOException e) {
                log.error("Can't write formula run IDs file", e);
                throw new CommandExecutionException();
            }
        }
        return validate(xbrlReport, xbrlReport.getFilePath(), packages, formulaRunIDsFile);
    }

    /**
     * Runs full validation on the given path. When getProcessLogOverSocket is true, the log goes
     * to the configured socket port, the log file is not parsed and an empty list is returned. A
     * cancelled action returns null before any process starts, so callers see null for
     * cancellation and an empty list for socket logging.
     */
    @Override
    public List<ValidationEvent> validate(XbrlReport xbrlReport, String xbrlFilePath, String[] packages,
                                          String formulaRunIDsFile)
            throws CommandExecutionException, CancelledException {
        String logFile = "logFile";

        ArelleCmdOptions cmdOptions = new ArelleCmdOptions();
        cmdOptions.setArelleExecutable(configProperties.getArelleExecutable());
        cmdOptions.setLogOverSocket(configProperties.getProcessLogOverSocket());
        cmdOptions.setSocketLogPort(configProperties.getLogSocketPort());
        cmdOptions.setFilePath(xbrlFilePath);
        cmdOptions.setValidation(Boolean.TRUE);
        cmdOptions.setSaveFileOutput(Boolean.TRUE);
        String[] options = {logFile};
        cmdOptions.setEnabledFileOutputOptions(options);
        cmdOptions.setPackages(packages);
        // A null file name is passed through unchanged when no formula run IDs were given.
        cmdOptions.setFormulaRunIDsFile(formulaRunIDsFile);
        setDateParameters(cmdOptions);

        log.info("Validation started...");

        Date validationStartDate = new Date();
        if (ArelleOutputParser.getIsLastActionCancelled()) {
            return null;
        }
        execute(cmdOptions);
        log.info("Validation completed in " + (new Date().getTime() - validationStartDate.getTime()) + " msec");

        String logFilePath = cmdOptions.getOutputFiles().get(logFile);
        Date validationParsingStartDate = new Date();
        List<ValidationEvent> validationEventList = new ArrayList<>();
        if (!configProperties.getProcessLogOverSocket()) {
            // Events are parsed from the log file against the given report only when logging is
            // file-based.
            validationEventList = ArelleOutputParser.parseXmlValidation(logFilePath, xbrlReport);    //parsing
        }
        log.info("Validation parsing completed in " + (new Date().getTime() - validationParsingStartDate.getTime()) + " msec");
        return validationEventList;
    }

    @Override
    public void killCurrentArelleProcess() {
        // Delegates to the executor, which holds the running process.
        arelleExecutor.killCurrentArelleProcess();
    }

    //Передаёт в Arelle параметры последнего пакета, иначе дату окончания периода по умолчанию ({http://parameters}refPeriodEnd)
    private void setDateParameters(ArelleCmdOptions cmdOptions) {
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        // Package parameters are used only when the latest package exists and has at least one
        // parameter. Otherwise only the default period end is sent as refPeriodEnd.
        if (xbrlPackage != null && !xbrlPackage.getXbrlParameters().isEmpty()) {
                HashMap<String, String> periodsParam = new HashMap<>();

                    List<XbrlParameter> parameters = xbrlPackage.getXbrlParameters();
                    parameters.forEach(xbrlParameter -> {
                        String[] splitted = xbrlParameter.getQName().split(":");
                        String par = xbrlParameter.getQName();
                        String key = par;
                        if (splitted.length == 2) {
                            par = splitted[1];
                            key = "{http://parameters}" + par;
                        } else {
                            key = "{http://parameters}" + xbrlParameter.getQName();
                        }
                        // A string value takes precedence over the date value, and a date is
                        // formatted with PeriodDates.formatDate. Two QNames that differ only in
                        // prefix, such as "a:x" and "b:x", share one key, and the later parameter
                        // in the list wins.
                        if (xbrlParameter.getStringValue() != null){
                            periodsParam.put(key, xbrlParameter.getStringValue());
                        } else {
                            periodsParam.put(key, PeriodDates.formatDate(xbrlParameter.getValue()));
                        }
                    });

                cmdOptions.setParameters(periodsParam);
        } else {
            XbrlPeriod defaultPeriod = xbrlPeriodService.getDefaultPeriod();
            // With neither package parameters nor a default period, no parameters are set and the
            // caller's run proceeds without them.
            if ( defaultPeriod == null ) {
                log.warn("Not found default period!!");
                return;
            }
            HashMap<String, String> periodsParam = new HashMap<>();
            periodsParam.put("{http://parameters}refPeriodEnd", PeriodDates.formatDate(defaultPeriod.getEnd()));
            cmdOptions.setParameters(periodsParam);
        }
    }

    /**
     * Stores the flag in this instance's field. The cancellation checks in checkXbrlFile and
     * validate read ArelleOutputParser.getIsLastActionCancelled().
     */
    public void setLastActionCancelled(boolean isLastActionCancelled) {
        this.isLastActionCancelled = isLastActionCancelled;
    }

}
