/*
 * Drives the Arelle command-line tool for XBRL work: parsing a report into output texts,
 * converting inline XBRL to XML, pre-checking a file, saving requested output files and running
 * full formula validation. Each operation fills a fresh ArelleCmdOptions with the executable path,
 * input file, taxonomy packages and switches. Most operations also add date parameters taken from
 * the last stored package or the default period, and every operation hands the options to execute,
 * which builds the command line and retries it through ArelleExecutor on authorization failures.
 * Results come back as output file paths in the options object, and checkXbrlFile and validate
 * then parse Arelle's XML log through ArelleOutputParser. During the pre-check, selected log
 * entries become event log records, CSV line messages, and per-context, per-unit and per-fact
 * error entries collected in the caller's ValidationLogInfo.
 */
package ru.ixravik.xbrl.core.arelle;

import java.io.IOException;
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

import ru.ixravik.delta.pped.config.ArelleProperties;
import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.xbrl.core.arelle.data.XbrlParsedData;
import ru.ixravik.xbrl.core.arelle.executor.ArelleExecutor;
import ru.ixravik.xbrl.core.exception.CancelledException;
import ru.ixravik.xbrl.core.exception.CommandExecutionException;
import ru.ixravik.xbrl.core.exception.EngineAuthorizeException;
import ru.ixravik.xbrl.core.exception.XbrlImportException;
import ru.ixravik.xbrl.core.model.XbrlParameter;
import ru.ixravik.xbrl.core.model.XbrlPeriod;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.enums.XmlContentType;
import ru.ixravik.xbrl.core.model.log.EventLog;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.validation.CsvLineInfo;
import ru.ixravik.xbrl.core.model.validation.ValidationAspectInfo;
import ru.ixravik.xbrl.core.model.validation.ValidationEvent;
import ru.ixravik.xbrl.core.model.validation.ValidationItemRef;
import ru.ixravik.xbrl.core.model.validation.ValidationItemRefContext;
import ru.ixravik.xbrl.core.model.validation.ValidationLogEntry;
import ru.ixravik.xbrl.core.model.validation.ValidationLogInfo;
import ru.ixravik.xbrl.core.service.XbrlPackageService;
import ru.ixravik.xbrl.core.service.XbrlPeriodService;
import ru.ixravik.xbrl.core.service.import_export.CsvLineInfoService;
import ru.ixravik.xbrl.core.service.import_export.PeriodDates;
import ru.ixravik.xbrl.core.service.label_linkbase.LabelLinkbaseService;
import ru.ixravik.xbrl.core.service.log.EventLogService;
import ru.ixravik.xbrl.core.utils.FileUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.csv.CsvCommon;

/**
 * One instance of this Spring service serves all callers; each public method builds its own
 * ArelleCmdOptions, so command settings are not carried from one call to the next.
 */
@Service
public class ArelleCliService implements ArelleService {
	
	private static final Logger log = LoggerFactory.getLogger(ArelleCliService.class);

	/**
	 * Arelle message code for XML schema syntax errors; processContextError rewrites entries with
	 * this code into a message naming the file, line, column and error text.
	 */
	public static final String XML_SCHEMA_SYNTAX = "xmlSchema:syntax";

	/**
	 * Supplies the Arelle executable path used by every run and the log-over-socket settings read
	 * by validate.
	 */
	private ArelleProperties arelleProperties;

	@Autowired
	public void setArelleProperties(ArelleProperties arelleProperties) {
		this.arelleProperties = arelleProperties;
	}

	/**
	 * Supplies the temporary storage directory passed to buildCommand on every execute attempt.
	 */
	private PpedProperties ppedProperties;
	@Autowired
	public void setPpedProperties(PpedProperties ppedProperties) {
		this.ppedProperties = ppedProperties;
	}

	@Autowired
	private ArelleExecutor arelleExecutor;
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

	/**
	 * Codes that processContextError turns into CSV line messages during CSV import; entries with
	 * other codes pass through it unchanged apart from the schema syntax case.
	 */
	private static final String XBRLDIE_ILLEGAL_TYPED_DIMENSION_CONTENT_ERROR = "xbrldie:IllegalTypedDimensionContentError";
	private static final String XBRLDIE_PRIMARY_ITEM_DIMENSIONALLY_INVALID_ERROR = "xbrldie:PrimaryItemDimensionallyInvalidError";

	/**
	 * Разбор ЭД Банка с помощью arelle
	 *
	 * @param xbrlFile
	 * @param packages
	 * @return Результат для заполнеия параметров, измерений таблиц
	 */
	@Override
	public XbrlParsedData read(String xbrlFile, String[] packages) throws CommandExecutionException, CancelledException {

		// Parsing run with validation off, output saving on and date parameters added; unlike the
		// other methods, it does not set any enabled output options here.
		ArelleCmdOptions cmdOptions = new ArelleCmdOptions();
		cmdOptions.setArelleExecutable(arelleProperties.getArelleExePath());
		cmdOptions.setFilePath(xbrlFile);
		cmdOptions.setValidation(Boolean.FALSE);
		cmdOptions.setPackages(packages);
		cmdOptions.setSaveFileOutput(Boolean.TRUE);
		setDateParameters(cmdOptions);


		// The return code is ignored; failures reach the caller only as exceptions thrown from
		// execute.
		execute(cmdOptions);


		//Прочитаем результат
		Map<String, String> dataMap = Arrays.stream(ArelleCmdOptions.FILE_OUTPUT_OPTIONS)
				.collect(Collectors.toMap(o -> o, o -> FileUtils.readTextFile(cmdOptions.getOutputFiles().get(o))));

		// Keys are the names in ArelleCmdOptions.FILE_OUTPUT_OPTIONS and values are the full text
		// of each output file; Collectors.toMap throws if a name repeats or a file text is null.
		return new XbrlParsedData(dataMap);
	}

	/**
	 * Runs Arelle with inline XBRL conversion on and both validation and formulas off, then
	 * returns the path of the converted XML file rather than its content.
	 */
	@Override
	public String convertIxbrlToXml(String xbrlFile, String[] packages) throws CommandExecutionException, CancelledException {
		// The option name also serves as the key under which the output map holds the converted
		// file path.
		final String iXbrlConvertFileOption = "iXbrlConvertFile";
		final String logFile = "logFile";

		final String[] fileOutputOptions = new String[]{iXbrlConvertFileOption, logFile};

		Date startProcessing = new Date();
		log.info("Getting output files using arelle started...");
		ArelleCmdOptions cmdOptions = new ArelleCmdOptions();
		cmdOptions.setArelleExecutable(arelleProperties.getArelleExePath());
		cmdOptions.setFilePath(xbrlFile);
		cmdOptions.setIXbrlConvert(Boolean.TRUE);
		cmdOptions.setVFlag(Boolean.FALSE);
		cmdOptions.setValidation(Boolean.FALSE);
		cmdOptions.setFormulaNone(true);
		cmdOptions.setPackages(packages);
		cmdOptions.setSaveFileOutput(Boolean.TRUE);
		cmdOptions.setEnabledFileOutputOptions(fileOutputOptions);
		// The output map is read only after execute has run the command built from these options.
		execute(cmdOptions);
		log.info("Getting output files using arelle started completed in " + (new Date().getTime() - startProcessing.getTime()) + " msec");

		return cmdOptions.getOutputFiles().get(iXbrlConvertFileOption);
	}

	/**
	 * Проверка файла на соответствие требованиям xbrl
	 *
	 * @param xbrlFile
	 * @param packages
	 * @return Признак корректности файла
	 */
	@Override
	public boolean checkXbrlFile(String xbrlFile, String[] packages, EventLog.EventLogType eventLogType, ValidationLogInfo validationLogInfo)
            throws CommandExecutionException, CancelledException, XbrlImportException {
        // Only the log file is requested: the pre-check runs with validation off, VFlag on and
        // formulas off, then reads Arelle's XML log back from the returned path.
        final String[] fileOutputOptions = new String[]{"logFile"};

        Date startProcessing = new Date();
		log.info("Getting output files using arelle started...");
        String logFile = "logFile";

        ArelleCmdOptions cmdOptions = new ArelleCmdOptions();
        cmdOptions.setArelleExecutable(arelleProperties.getArelleExePath());
        cmdOptions.setFilePath(xbrlFile);
        cmdOptions.setValidation(Boolean.FALSE);
        cmdOptions.setVFlag(Boolean.TRUE);
        cmdOptions.setPackages(packages);
        cmdOptions.setSaveFileOutput(Boolean.TRUE);
        cmdOptions.setEnabledFileOutputOptions(fileOutputOptions);
        cmdOptions.setFormulaNone(true);
        setDateParameters(cmdOptions);

        execute(cmdOptions);

        String logFilePath = cmdOptions.getOutputFiles().get(logFile);

		//Прочитаем результат
		XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
		// findLastPackage must return a package with a report here; that report id tags every
		// event log record written by the callback below.
		Long xbrlReportId = xbrlPackage.getXbrlReport().getId();
		// AtomicBoolean holders let the lambda change the results, since captured locals must be
		// effectively final; valid starts true and can only be set to false.
		AtomicBoolean valid = new AtomicBoolean(Boolean.TRUE.booleanValue());

		// Set by a blocking error and checked only once after the whole log is parsed, so every
		// later entry is still processed first.
		AtomicBoolean terminateImport = new AtomicBoolean(Boolean.FALSE.booleanValue());

		// The callback receives one ValidationLogEntry at a time from the log at logFilePath and
		// updates valid, terminateImport, the event log and validationLogInfo.
		ArelleOutputParser.parseXmlFileValidation(logFilePath,
				new XbrlReport(),
				Boolean.FALSE,
				validationLogEntry -> {
					String level = validationLogEntry.getLevel();
					String code = validationLogEntry.getCode();

					// An error-level entry whose code starts with xbrl.3.5.1.2 marks the file
					// invalid, is logged as an event and later aborts the import; the level test
					// ignores case, so ERROR and Error match as well.
					if (level != null && level.toLowerCase().equals("error") &&
							code.startsWith("xbrl.3.5.1.2")) {
						valid.set(Boolean.FALSE.booleanValue());
						EventLog eventLog = new EventLog();
						eventLog.setEventLogType(eventLogType);
						eventLog.setMessage(validationLogEntry.getMessage());
						eventLog.setXbrlReportId(xbrlReportId);
						eventLogService.createInNewTransaction(eventLog);
						terminateImport.set(true);
					}

					// EBA.2.16 обрабатывается при любом уровне сообщения
                    if ((level != null && level.toLowerCase().equals("error") &&
							(
									code.startsWith("xbrl.4.6.1")
											|| code.startsWith("xbrl.4.6.2:numericUnit")
											|| code.startsWith("xbrldie:")
											|| code.startsWith("xmlSchema:")
											|| code.startsWith("xml.3.3.1:idMustBeUnique")
											|| code.startsWith("enumie:InvalidFactValue")
											|| code.startsWith("xbrl.4.6.3:missingPrecisionDecimals")
											|| code.startsWith("xbrl.4.7.2")
											|| code.startsWith("xbrl.4.8.2:monetaryFactUnit-notMonetaryMeasure")
											|| code.startsWith("EFM.6.05.07")
											|| code.startsWith("EFM.6.05.12")
											|| code.startsWith("EFM.6.05.11")
											|| code.startsWith("Custom")
											|| code.startsWith("EIOPA.2.22")
							))
							|| StringUtils.equals(code, "EBA.2.16")) {
                        // processContextError must run first because for xmlSchema:syntax it
                        // rewrites the message used below; when it returns true the entry was
                        // already reported as a CSV line, so it is neither collected nor logged
                        // and does not affect validity.
                        if (processContextError(validationLogEntry, xbrlPackage.getXbrlReport(), eventLogType)) {
                            return;
                        }

                        // Every matching entry that reaches this point, EBA.2.16 included, is
                        // recorded in validationLogInfo whether or not it affects the validity
                        // result.
                        processValidationError(validationLogEntry, validationLogInfo);

                        String message = validationLogEntry.getMessage();

                        //EBA.2.16 не прерываем импорт
                        if (!StringUtils.equals(code, "EBA.2.16")) {
                            // Example: an error coded xbrldie:PrimaryItemIsNotDefinedForEntryPoint
                            // matches the xbrldie: prefix, so it is collected and sets valid to
                            // false, yet gets no event log record.
                            valid.set(Boolean.FALSE.booleanValue());

                            //xbrldie:PrimaryItemIsNotDefinedForEntryPoint не логируем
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

		// A blocking error throws XbrlImportException instead of returning, so callers never
		// receive a plain false result for that case.
		if (terminateImport.get()) {
			log.info("В процессе проверки загружаемого файла выявлена ошибка, прерывающая дальнейшую загрузку.");
			throw new XbrlImportException();
		}

		// True only if no counted error was seen; EBA.2.16 entries and entries already reported as
		// CSV line messages leave it unchanged.
		return valid.get();
	}

    /**
     * Turns one log entry into a ValidationAspectInfo classified as CONTEXT, UNIT or VALUE and
     * files it in the matching map of validationLogInfo. The message attributes decide the type
     * and id first, and the first item reference then refines the id and XML index; entries that
     * end with no type are dropped.
     */
    private void processValidationError(ValidationLogEntry validationLogEntry, ValidationLogInfo validationLogInfo) {
		ValidationAspectInfo validationAspectInfo = new ValidationAspectInfo();
		Map<String, String> messageAttributeMap = validationLogEntry.getMessageAttributeMap();

		List<String> xsdNames = new ArrayList<>();
		// Without attributes the content type stays null, so the entry is dropped at the null
		// check below even when it carries an href.
		if (messageAttributeMap != null) {
			// Empty defaults let the StringUtils tests below treat an attribute that is not
			// present as blank.
			String value = "";
			String typeName = "";
			String attribute = "";
			String element = "";
			String fact = "";
			String contextId = "";
			String unusedUnitIds = "";
			String parentElement = "";

			String message = validationLogEntry.getMessage();
			validationAspectInfo.setMessage(message);

			for (Map.Entry<String, String> messageAttribute : messageAttributeMap.entrySet()) {
				String key = messageAttribute.getKey();
				switch (key) {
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

			// Example: an element ending in measure whose parentElement ends in unit is replaced
			// by the parent, so the entry is classified as UNIT rather than VALUE.
			if ((StringUtils.endsWith(element, "divide") || StringUtils.endsWith(element, "measure")) && parentElement.endsWith("unit"))
				element = parentElement;

			//Определим значения id, contextRef, contentType
			if (StringUtils.isNotBlank(element)) {
				// The element name suffix decides the type: context, unit, or otherwise VALUE with
				// the element name taken as the fact id.
				if (StringUtils.endsWith(element, "context")) {
					validationAspectInfo.setContentType(XmlContentType.CONTEXT);
				} else if (StringUtils.endsWith(element, "unit")) {
					validationAspectInfo.setContentType(XmlContentType.UNIT);
				} else {
					validationAspectInfo.setContentType(XmlContentType.VALUE);
					validationAspectInfo.setId(element);
				}
				// An id attribute overrides the id chosen above, including the element name set
				// for VALUE entries.
				if (StringUtils.equals(attribute, "id")) {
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
		}

		//Уточним записи по первой ссылке на элемент
        List<ValidationItemRef> validationItemRefList = validationLogEntry.getValidationItemRefList();
        if (!CollectionUtils.isEmpty(validationItemRefList)) {
			ValidationItemRef validationItemRef = validationItemRefList.get(0);
			String href = validationItemRef.getHref();
			if (StringUtils.isNotBlank(href)) {
				// Only the text after the last # is used; for example, an href ending in
				// #element(/1/5) gives element(/1/5).
				String hrefLink = StringUtils.substringAfterLast(href, "#");
				if (StringUtils.isNotBlank(hrefLink)) {
					if (hrefLink.startsWith("element(")) { //уточняем, т.к. на самом деле мы ссылаемся не на элемент, а на часть его в виде указания индекса
						// For units the pointer holds an id and an index: element(u1/3) gives id
						// u1 and index 3, replacing the id found from the attributes.
						if (validationAspectInfo.getContentType() == XmlContentType.UNIT) {
							String elementIdIndex =  StringUtils.substringBetween(hrefLink, "(", ")");
							String elementId = StringUtils.substringBefore(elementIdIndex, "/");
							String elementIndex = StringUtils.substringAfter(elementIdIndex, "/");
							validationAspectInfo.setId(elementId);
							try {
								validationAspectInfo.setXmlIndex(Integer.valueOf(elementIndex));
							} catch (NumberFormatException e) {
								log.warn("Парсинг лога предварительной валидации. Значение индекса в ссылке на элемент не является числом, ссылка: {}", hrefLink);
							}
						} else {
							// For other types only the part after /1/ is kept: element(/1/5) gives
							// index 5; a pointer without /1/ yields an empty string,
							// Integer.valueOf throws, and only a warning is logged, leaving the
							// index unset.
							String elementIndex =  StringUtils.substringBetween(hrefLink, "(", ")");
							elementIndex = StringUtils.substringAfter(elementIndex, "/1/");
							try {
								validationAspectInfo.setXmlIndex(Integer.valueOf(elementIndex));
							} catch (NumberFormatException e) {
								log.warn("Парсинг лога предварительной валидации. Значение индекса в ссылке на элемент не является числом, ссылка: {}", hrefLink);
							}
						}
					} else {
						// A plain fragment names the fact directly: for a VALUE entry, #f12 sets
						// id f12 and index -1, while CONTEXT and UNIT entries keep their ids.
						if (validationAspectInfo.getContentType() == XmlContentType.VALUE) {
							validationAspectInfo.setId(hrefLink);
							validationAspectInfo.setXmlIndex(-1);
						}
					}
				}
			}
		}

		// Entries that could not be classified are not recorded anywhere.
		if (validationAspectInfo.getContentType() == null)
			return;

		List<ValidationAspectInfo> validationAspectInfoList;

		switch (validationAspectInfo.getContentType()) {
			case CONTEXT:
				// Context errors are keyed by id, so a later entry for the same context replaces
				// the earlier one.
				validationLogInfo.getErrorContextMap().put(validationAspectInfo.getId(), validationAspectInfo);
				break;
			case UNIT:
				String unitId = validationAspectInfo.getId();
				// StringUtils.split treats both the comma and the space as separators and drops
				// empty parts: "u1, u2" gives u1 and u2, each filed under its own id with its own
				// copy of the aspect info.
				String[] split = StringUtils.split(unitId, ", ");
                if (split != null && split.length > 1) {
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
				// A fact can have several errors, so VALUE entries append to a list per id,
				// created on first use.
				String mainId = validationAspectInfo.getId();
				validationAspectInfoList = validationLogInfo.getErrorValueMap().get(mainId);
				if (validationAspectInfoList == null) {
					validationAspectInfoList = new ArrayList<>();
					validationLogInfo.getErrorValueMap().put(validationAspectInfo.getId(), validationAspectInfoList);
				}
				validationAspectInfoList.add(validationAspectInfo);

				//для EBA.2.16 в записи может быть несколько ссылок на факты
				if (validationLogEntry.getCode().equals("EBA.2.16") && validationItemRefList.size() > 1) {
					ValidationAspectInfo validationAspectInfoAdditional;
					List<ValidationAspectInfo> validationAspectInfoListAdditional;
					for (int i = 1; i < validationItemRefList.size(); i ++) {
						validationAspectInfoAdditional = new ValidationAspectInfo();
						ValidationItemRef validationItemRef = validationItemRefList.get(i);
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
									String elementIndex =  StringUtils.substringBetween(hrefLink, "(", ")");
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
						// An extra reference to the same fact joins the main list; others go to
						// the list for their own id, which stays null if neither the QName
						// property nor a plain href set one.
						if (StringUtils.equals(mainId, validationAspectInfoAdditional.getId())) {
							validationAspectInfoList.add(validationAspectInfoAdditional);
						} else {
							validationAspectInfoListAdditional = validationLogInfo.getErrorValueMap().get(validationAspectInfoAdditional.getId());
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
	 * Tries the command up to five times: an EngineAuthorizeException on attempts one to four logs
	 * a warning and retries, and on the fifth it is rethrown; an IOException is wrapped in a
	 * RuntimeException with no retry.
	 */
	@Override
    public int execute(ArelleCmdOptions cmdOptions) throws CommandExecutionException, CancelledException {
		int attempt = 1;

		while (attempt < 6) {
			// The command line is rebuilt on each attempt from the same options and the configured
			// temporary storage directory.
			CommandLine command = cmdOptions.buildCommand(ppedProperties.getStorage().getTempStorage());

			try {
				return arelleExecutor.commandExecute(command);
			} catch (EngineAuthorizeException e) {
				if (attempt >= 5)
					throw e;
				else {
					// attempt is incremented inside the message, so the warning shows the number
					// of the next attempt; after the first failure it logs 2.
					log.warn("Не удалось оправить запрос на обработку XBRL. Попытка " + ++attempt);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		return -1;
	}

	/**
	 * Returns true only when the entry was fully reported as a CSV line message, telling the
	 * caller to skip it; every other path returns false, some after logging why the CSV mapping
	 * failed.
	 */
	private Boolean processContextError(ValidationLogEntry validationLogEntry, XbrlReport xbrlReport, EventLog.EventLogType eventLogType) {
		if (validationLogEntry == null)
			return false;

		String code = validationLogEntry.getCode();

		if (StringUtils.isBlank(code))
			return false;


		switch (code) {
			case XBRLDIE_ILLEGAL_TYPED_DIMENSION_CONTENT_ERROR:
				//Если идет импорт CSV, то сообщения из логов валидации не выводим, а сообщения по строкам CSV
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

					// The context id from the log is looked up among contexts read from the CSV,
					// and only the first match supplies the line number.
					List<CsvLineInfo> csvLineInfoList = csvLineInfoService.findByCsvIdAndType(contextID, CsvCommon.CSV_SOURCE_FILES.CONTEXTS);
					if (CollectionUtils.isEmpty(csvLineInfoList)) {
						log.warn("Обработка ошибок загрузки CSV. По указанному в логах валидации contextID {} не удалось найти контекст в списке контекстов из CSV.", contextID);
						return false;
					}

					CsvLineInfo csvLineInfo = csvLineInfoList.iterator().next();
					if (csvLineInfo == null) {
						return false;
					}

					Integer lineNumber = csvLineInfo.getLineNumber();
					// The message is recorded through eventLogService together with the CSV source
					// name and the line number as text.
					eventLogService.createCsvEventLogMessageInNewTransaction(
							String.format("Использован некорректный тег контекста для описания многомерных аналитических разрезов по строке %s в файле Context.csv", lineNumber),
							CsvCommon.CSV_SOURCE_FILES.CONTEXTS.name(),
							Integer.toString(lineNumber),
							xbrlReport);

					return true;
				}
				return false;

			case XBRLDIE_PRIMARY_ITEM_DIMENSIONALLY_INVALID_ERROR:
				//Если идет импорт CSV, то сообщения из логов валидации не выводим, а сообщения по строкам CSV
				if (eventLogType == EventLog.EventLogType.IMPORT_CSV) {
					Map<String, String> messageAttributeMap = validationLogEntry.getMessageAttributeMap();
					if (CollectionUtils.isEmpty(messageAttributeMap)) {
						log.warn("Обработка ошибок загрузки CSV. Ошибка описания контекста не содержит информации в атрибутах message");
						return false;
					}

					String contextID = messageAttributeMap.get("contextID");
					// The fact attribute may be absent; it only fills the message text, where
					// String.format prints it as null.
					String fact = messageAttributeMap.get("fact");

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
					if (csvLineInfo == null) {
						return false;
					}

					Integer lineNumber = csvLineInfo.getLineNumber();
					eventLogService.createCsvEventLogMessageInNewTransaction(
							String.format("Аналитический разрез по строке %s в файле «Context.csv» не определен в таксономии для соответствующего концепта %s.", lineNumber, fact),
							CsvCommon.CSV_SOURCE_FILES.CONTEXTS.name(),
							Integer.toString(lineNumber),
							xbrlReport);

					return true;
				}
				return false;

			case XML_SCHEMA_SYNTAX:
				// Rewrites the message in place and still returns false, so the caller goes on to
				// collect and log the entry with this text; this branch runs for any event log
				// type and expects the attribute map to be present.
				String fileName = validationLogEntry.getMessageAttributeMap().get("fileName");
				String lineNumber = validationLogEntry.getMessageAttributeMap().get("line");
				String columnNumber = validationLogEntry.getMessageAttributeMap().get("column");
				String errorMessage = validationLogEntry.getMessageAttributeMap().get("error");
				validationLogEntry.setMessage(String.format("Ошибка синтаксиса в файле \"%s\". Строка: %s, позиция: %s. Описание: %s", fileName, lineNumber, columnNumber, errorMessage));

				return false;
			default:
				return false;
		}
	}

	/**
	 *  Получение и сохранение результирующих файло на диск
	 *
	 * @param xbrlFile
	 * @param packages
	 * @return Пути к сохраненным фалам
	 * @throws CommandExecutionException
	 */
	@Override
	public Map<String, String> saveOutputFiles(String xbrlFile, String[] packages, String[] fileOutputOptions) throws CommandExecutionException, CancelledException {
		// Same switches as the conversion run, but with the caller's output options and date
		// parameters; returns the whole output map, keyed by option name, after execute.
		Date startProcessing = new Date();
		log.info("Getting output files using arelle started...");
		ArelleCmdOptions cmdOptions = new ArelleCmdOptions();
		cmdOptions.setArelleExecutable(arelleProperties.getArelleExePath());
		cmdOptions.setFilePath(xbrlFile);
		cmdOptions.setVFlag(Boolean.FALSE);
		cmdOptions.setValidation(Boolean.FALSE);
		cmdOptions.setFormulaNone(true);
		cmdOptions.setPackages(packages);
		cmdOptions.setSaveFileOutput(Boolean.TRUE);
		cmdOptions.setEnabledFileOutputOptions(fileOutputOptions);

		// The active label role is set only when it is not blank; otherwise the options keep
		// whatever label role they hold by default.
		String activeLabelRole = labelLinkbaseService.getActiveLabelRole();
		if(StringUtils.isNotBlank(activeLabelRole)) {
			cmdOptions.setLabelRole(activeLabelRole);
		}

		setDateParameters(cmdOptions);
		execute(cmdOptions);

        log.info("Getting output files using arelle started completed in " + (new Date().getTime() - startProcessing.getTime()) + " msec");
		return cmdOptions.getOutputFiles();
	}

	/**
	 * Валидация отчетного пакета.
	 * Проверка корректности данных на соответсвиые формулам.
	 *
	 * @param xbrlReport
	 * @param xbrlFilePath
	 * @param packages
	 * @param formulaRunIDsFile
	 * @return
	 * @throws CommandExecutionException
	 */
	@Override
	public List<ValidationEvent> validate(XbrlReport xbrlReport, String xbrlFilePath, String[] packages, String formulaRunIDsFile) throws CommandExecutionException, CancelledException {
		String logFile = "logFile";

		ArelleCmdOptions cmdOptions = new ArelleCmdOptions();
		cmdOptions.setArelleExecutable(arelleProperties.getArelleExePath());
		// When logging over a socket is enabled, log messages go to the configured port and the
		// log file is not parsed below, so an empty list is returned.
		cmdOptions.setLogOverSocket(arelleProperties.getLogs().isOverSocket());
		cmdOptions.setSocketLogPort(arelleProperties.getLogs().getSocketPort());
		cmdOptions.setFilePath(xbrlFilePath);
		cmdOptions.setValidation(Boolean.TRUE);
		cmdOptions.setSaveFileOutput(Boolean.TRUE);
		String[] options = {logFile};
		cmdOptions.setEnabledFileOutputOptions(options);
		cmdOptions.setPackages(packages);
		cmdOptions.setFormulaRunIDsFile(formulaRunIDsFile);
		setDateParameters(cmdOptions);

		log.info("Validation started...");
		Date validationStartDate = new Date();
		// If ArelleOutputParser reports the last action as cancelled, null is returned without
		// running Arelle, so callers must tell null apart from an empty list.
		if (ArelleOutputParser.getIsLastActionCancelled())
			return null;
		// execRes is only logged and has no effect on the result.
		int execRes = execute(cmdOptions);
		log.info("Validation complete. Result=" + execRes);
		log.info("Validation completed in " + (new Date().getTime() - validationStartDate.getTime()) + " msec");
		String logFilePath = cmdOptions.getOutputFiles().get(logFile);
		Date validationParsingStartDate = new Date();
		List<ValidationEvent> validationEventList = new ArrayList<>();
		if (!arelleProperties.getLogs().isOverSocket())
			validationEventList = ArelleOutputParser.parseXmlValidation(logFilePath, xbrlReport);
		log.info("Validation parsing completed in " + (new Date().getTime() - validationParsingStartDate.getTime()) + " msec");

		return validationEventList;
	}

	/**
	 * Delegates to the executor to stop the Arelle process it is currently running.
	 */
	@Override
	public void killCurrentArelleProcess() {
		arelleExecutor.killCurrentArelleProcess();
	}

	public void setLastActionCancelled(boolean lastActionCancelled) {
		isLastActionCancelled = lastActionCancelled;
	}

	/**
	 * Builds the date parameters for the next run from the last stored package, or from the
	 * default period when no package or no parameters exist; with no default period either, a
	 * warning is logged and no parameters are set.
	 */
	private void setDateParameters(ArelleCmdOptions cmdOptions) {
		XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
		if (xbrlPackage != null && !xbrlPackage.getXbrlParameters().isEmpty()) {
			HashMap<String, String> periodsParam = new HashMap<>();
			List<XbrlParameter> parameters = xbrlPackage.getXbrlParameters();
			parameters.forEach(xbrlParameter -> {
				// Only parameters whose as value ends with date, ignoring case, are passed; a
				// string value wins over the formatted date value.
				if (xbrlParameter.getAs().toLowerCase().endsWith("date")) {
					// Requires a colon in the QName; the second colon-separated part becomes the
					// local name, so p:refPeriodEnd gives refPeriodEnd under the fixed namespace
					// key.
					String[] splitted = xbrlParameter.getQName().split(":");
					String par = splitted[1];
					String key = "{http://parameters}" + par;
					if (xbrlParameter.getStringValue() != null) {
						periodsParam.put(key, xbrlParameter.getStringValue());
					} else {
						periodsParam.put(key, PeriodDates.formatDate(xbrlParameter.getValue()));
					}
				}
			});
			cmdOptions.setParameters(periodsParam);
		} else {
			XbrlPeriod defaultPeriod = xbrlPeriodService.getDefaultPeriod();
			if (defaultPeriod == null) {
				log.warn("Not found default period!!");
				return;
			}
			HashMap<String, String> periodsParam = new HashMap<>();
			// The fallback supplies only refPeriodEnd, formatted from the end of the default
			// period.
			periodsParam.put("{http://parameters}refPeriodEnd", PeriodDates.formatDate(defaultPeriod.getEnd()));
			cmdOptions.setParameters(periodsParam);
		}
	}
}
