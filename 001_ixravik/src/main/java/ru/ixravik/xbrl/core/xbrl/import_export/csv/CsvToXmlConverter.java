/*
 * Converts a set of CSV files (contexts, units, values, footnotes) into a single XBRL XML
 * document, written to a temp file, a named file or a caller's stream. The two outer overloads
 * only choose the output target and turn checked I/O and XML failures into XbrlExportException.
 * The stream overload prepares an XbrlXmlWriter and builds an anonymous XbrlCsvParser whose
 * callbacks check each parsed record. Each failed check is reported through importCsvEventConsumer
 * and the record is skipped. Accepted contexts and units are registered through
 * csvLineInfoConsumer, and values and footnotes look them up again through getCsvLineInfo before
 * anything is written.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.csv;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.xml.stream.XMLStreamException;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.xbrl.core.exception.ContextCsvDuplicateException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.UnitCsvDuplicateException;
import ru.ixravik.xbrl.core.exception.XbrlExportException;
import ru.ixravik.xbrl.core.exception.XbrlImportException;
import ru.ixravik.xbrl.core.model.validation.CsvLineInfo;
import ru.ixravik.xbrl.core.model.validation.PositionInfo;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.service.import_export.CellValidator;
import ru.ixravik.xbrl.core.utils.FileUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.XbrlWriter;
import ru.ixravik.xbrl.core.xbrl.import_export.scenario.XbrlContextScenarioParser;
import ru.ixravik.xbrl.core.xbrl.import_export.xml.XbrlXmlWriter;

/**
 * Static-only helper: nothing here keeps state between calls, and each conversion builds its own
 * writer, flags and footnote map.
 */
public class CsvToXmlConverter {
    private final static Logger log = LoggerFactory.getLogger(CsvToXmlConverter.class);

    /**
     *
     * @param csvInputFileSet - все csv файлы, которые поцессятся
     * @param pathToXsd - путь к xsd
     * @param namespaces - список неймспейсов
     * @param importCsvEventConsumer - эвент обработки
     * @param csvLineInfoConsumer - коллбэк. создание объекта
     * @param getCsvLineInfo - получение объекта
     * @param validateXbrlValue - функция валидации xbrl value
     * @param dirName - каталог для временного файла
     * @param getCurrentVersion - поставщик текущей версии
     * @return - путь к созданному временному файлу
     */
    public static String convertToTemp(
            CsvFileSet csvInputFileSet,
            String pathToXsd,
            List<PpedProperties.Xbrl.Namespace> namespaces,
            Consumer<ImportCsvEvent> importCsvEventConsumer,
            Consumer<CsvLineInfo> csvLineInfoConsumer,
            BiFunction<String, CsvCommon.CSV_SOURCE_FILES, CsvLineInfo> getCsvLineInfo,
            BiFunction<XbrlValue, Integer, Boolean> validateXbrlValue,
            String dirName,
            Supplier<String> getCurrentVersion
    ) throws XbrlImportException, XbrlExportException, ContextCsvDuplicateException, UnitCsvDuplicateException {
        // The temp name carries the ".importedfromcsv.xml" suffix and is placed in dirName; the
        // file itself is created by the conversion that follows.
        final String tempFileName = FileUtils.getTempFileName(".importedfromcsv.xml",dirName);
        convert(
                csvInputFileSet,
                tempFileName,
                pathToXsd,
                namespaces,
                importCsvEventConsumer,
                csvLineInfoConsumer,
                getCsvLineInfo,
                validateXbrlValue,
                getCurrentVersion
        );
        // The path is returned only after conversion finishes; any exception from convert
        // propagates instead, so callers get no path for a failed run.
        return tempFileName;
    }

    /**
     *
     * @param csvInputFileSet - все csv файлы, которые поцессятся
     * @param xbrlOutputFileName - путь к файлу куда писать инфо
     * @param pathToXsd - путь к xsd
     * @param namespaces - список неймспейсов
     * @param importCsvEventConsumer - эвент обработки
     * @param csvLineInfoConsumer - коллбэк. создание объекта
     * @param getCsvLineInfo - получение объекта
     * @param validateXbrlValue - функция валидации xbrl value
     * @throws XbrlExportException when io exception
     */
    public static void convert(
            CsvFileSet csvInputFileSet,
            String xbrlOutputFileName,
            String pathToXsd,
            List<PpedProperties.Xbrl.Namespace> namespaces,
            Consumer<ImportCsvEvent> importCsvEventConsumer,
            Consumer<CsvLineInfo> csvLineInfoConsumer,
            BiFunction<String, CsvCommon.CSV_SOURCE_FILES, CsvLineInfo> getCsvLineInfo,
            BiFunction<XbrlValue, Integer, Boolean> validateXbrlValue,
            Supplier<String> getCurrentVersion) throws XbrlImportException, XbrlExportException, ContextCsvDuplicateException, UnitCsvDuplicateException {

        // Try-with-resources closes the buffered stream after the stream overload returns or
        // throws, which flushes whatever BufferedOutputStream still holds into the file.
        try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(xbrlOutputFileName))) {
            convert(
                    csvInputFileSet,
                    outputStream,
                    pathToXsd,
                    namespaces,
                    importCsvEventConsumer,
                    csvLineInfoConsumer,
                    getCsvLineInfo,
                    validateXbrlValue,
                    getCurrentVersion
            );
        } catch (FileNotFoundException e) {
            // Each checked failure is logged with its full stack trace and replaced by a
            // no-argument XbrlExportException, so the original exception survives only in the log.
            // IllegalStateException thrown from the parser callbacks is not caught here and passes
            // through unchanged.
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        } catch (NotFoundException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        } catch (XMLStreamException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    /**
     *
     * @param csvFileSet - все csv файлы, которые поцессятся
     * @param outputStream - поток куда писать инфо
     * @param pathToXsd - путь к xsd
     * @param namespaces - список неймспейсов
     * @param importCsvEventConsumer - эвент обработки
     * @param csvLineInfoConsumer - коллбэк. создание объекта
     * @param getCsvLineInfo - получение объекта
     * @param validateXbrlValue - функция валидации xbrl value
     */
    public static void convert(CsvFileSet csvFileSet,
                               OutputStream outputStream,
                               String pathToXsd,
                               List<PpedProperties.Xbrl.Namespace> namespaces,
                               Consumer<ImportCsvEvent> importCsvEventConsumer,
                               Consumer<CsvLineInfo> csvLineInfoConsumer,
                               BiFunction<String, CsvCommon.CSV_SOURCE_FILES, CsvLineInfo> getCsvLineInfo,
                               BiFunction<XbrlValue, Integer, Boolean> validateXbrlValue,
                               Supplier<String> getCurrentVersion) throws XbrlImportException, NotFoundException, IOException, XMLStreamException, XbrlExportException, ContextCsvDuplicateException, UnitCsvDuplicateException {

        // Start time for the duration logged once finalize has run.
        final Date start = new Date();
        final XbrlWriter xbrlXmlWriter = new XbrlXmlWriter(outputStream, namespaces, pathToXsd);
        // The writer must be prepared before the parser is created, because the callbacks below
        // start writing contexts, units and values as soon as parsing runs.
        xbrlXmlWriter.prepare(getCurrentVersion);
        // Set once the opening footnote tag has been written; it decides both whether the first
        // accepted footnote writes that tag and whether the closing tag is written after parsing.
        final AtomicBoolean isFirstFootnoteProcessed = new AtomicBoolean(false);
        // This method only reads the map, in the footnote callback, using the key "a" plus the
        // SHA-1 hex of the joined fact fields. Its entries come from the parser it is handed to.
        final HashMap<String, AtomicBoolean> existingFootnoteFactMap = new HashMap<>();
        // No method is called on the parser after construction, so all parsing and every callback
        // below runs inside this constructor call. Flags read after the block therefore already
        // reflect the whole input.
        new XbrlCsvParser(csvFileSet, existingFootnoteFactMap) {
            @Override
            public void processXbrlContext(XbrlContext xbrlContext, final String fileName, final Integer rowNumber) {
                // Validation
                try {
                // The id is read before any check because the error labels use it, so
                // getXbrlContextId() must not return null for any parsed context.
                final String contextId = xbrlContext.getXbrlContextId().getContextId();
                // Checks run in a fixed order and stop at the first failure. A context rejected
                // here is never registered, so later values and footnotes that cite it fail their
                // context lookup.
                if (StringUtils.isBlank(xbrlContext.getIdentifier())) {
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "Контекст: " + contextId, buildErrorMessage(fileName, "Identifier")));
                    return;
                }
                if (StringUtils.isBlank(xbrlContext.getScheme())) {
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "Контекст: " + contextId, buildErrorMessage(fileName, "Scheme")));
                    return;
                }
                final String period = xbrlContext.getPeriod();
                if (StringUtils.isBlank(period)) {
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "Контекст: " + contextId, buildErrorMessage(fileName, "Period")));
                    return;
                }
                if (StringUtils.isNotBlank(xbrlContext.getScenario())) {
                      // The scenario parser reports each dimension through the callback. The count
                      // is read right after construction, so only callbacks made during that
                      // construction are counted. A non-blank scenario with zero dimensions is
                      // treated as missing.
                      final AtomicInteger dimensionsCount = new AtomicInteger(0);
                      new XbrlContextScenarioParser(xbrlContext.getScenario(), xbrlContextDimension -> {
                          dimensionsCount.incrementAndGet();
                      });
                      if (dimensionsCount.get() == 0) {
                         importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "Контекст: " + contextId, buildErrorMessage(fileName, "Scenario")));
                         return;
                      }
                }
                boolean wrongDate = false;
                // A period containing a comma must split into exactly two date tokens. For
                // example, "2020-01-01,2020-12-31" gives two tokens, each checked as a date.
                // "2020-01-01," gives one token, because StringUtils.split drops empty tokens, so
                // it is rejected. "a,b,c" gives three tokens and is rejected.
                if (StringUtils.contains(period, ",")) {
                    final String[] split = StringUtils.split(period, ",");
                    if (split == null || split.length != 2) {
                        wrongDate = true;
                    }
                    if (!wrongDate) {
                        if (!CellValidator.validateSafe(split[0], "date")) {
                            wrongDate = true;
                        }
                        if (!CellValidator.validateSafe(split[1], "date")) {
                            wrongDate = true;
                        }
                    }
                } else {
                    // Without a comma the whole period must pass as a single date.
                    if (!CellValidator.validateSafe(period, "date")) {
                        wrongDate = true;
                    }
                }
                // Date failures are reported with the CONTEXTS type name as the label, not the
                // "Контекст:" prefix used by the missing-field checks.
                if (wrongDate) {
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, CsvCommon.CSV_SOURCE_FILES.CONTEXTS.name(), String.format("Нарушен формат атрибута Period в файле %s по строке %s", fileName, rowNumber)));
                    return;
                }
                // The id must start with a letter: "ctx1" passes, "1ctx" and an empty id are
                // rejected. The isEmpty test comes first so charAt(0) is never reached on an empty
                // string.
                if (StringUtils.isEmpty(contextId) || !Character.isLetter(contextId.charAt(0))) {
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, CsvCommon.CSV_SOURCE_FILES.CONTEXTS.name(), String.format("Нарушен формат атрибута ID в файле %s по строке %s", fileName, rowNumber)));
                    return;
                }
                // Register Context ID
                csvLineInfoConsumer.accept(buildCsvLineInfo(CsvCommon.CSV_SOURCE_FILES.CONTEXTS, rowNumber, xbrlContext.getXbrlContextId().getContextId(), null));
                // Write context
                xbrlXmlWriter.writeXbrlContext(xbrlContext);
                } catch (XbrlExportException e) {
                    // XbrlExportException is checked and the overridden callbacks do not declare
                    // it, so it is wrapped in IllegalStateException. This stops parsing and leaves
                    // convert without passing through its catch blocks.
                    log.error(ExceptionUtils.getStackTrace(e));
                    throw new IllegalStateException(e);
                }
            }

            // Values are checked for required fields with early returns, then linked to their
            // context and unit. Only a value that passes every check, including the caller's
            // validateXbrlValue, is written.
            @Override
            public void processXbrlValue(String contextId, String unitId, XbrlValue xbrlValue, String fullName, PositionInfo positionInfo) throws NotFoundException {
                // Validation
                final String fileName = FilenameUtils.getName(fullName);
                // Unlike the early returns above, the lookup and validator checks below all run
                // and only set this flag, so a single value can produce several events before it
                // is skipped.
                boolean hasError = false;
                try {
                final String elementLabel = xbrlValue.getXbrlValueId().getElementLabel();
                // The label read above is used in these messages before its own blank check runs
                // further down. That is why the Element Label failure is reported with an empty
                // label.
                if (StringUtils.isBlank(contextId)) {
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, positionInfo.getRowNumber(), "Концепт: " + elementLabel, buildErrorMessage(fileName, "Context")));
                    return;
                }
                if (StringUtils.isBlank(xbrlValue.getValue())) {
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, positionInfo.getRowNumber(), "Концепт: " + elementLabel, buildErrorMessage(fileName, "Value")));
                    return;
                }
                if (StringUtils.isBlank(xbrlValue.getElementUri())) {
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, positionInfo.getRowNumber(), "Концепт: " + elementLabel, buildErrorMessage(fileName, "Element URI")));
                    return;
                }
                if (StringUtils.isBlank(xbrlValue.getElementName())) {
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, positionInfo.getRowNumber(), "Концепт: " + elementLabel, buildErrorMessage(fileName, "Element Name")));
                    return;
                }
                if (StringUtils.isBlank(xbrlValue.getXbrlValueId().getElementLabel())) {
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, positionInfo.getRowNumber(), "", buildErrorMessage(fileName, "Element Label")));
                    return;
                }
                // The value is bound to its context, and to its unit when one is given, before the
                // lookups run. A value rejected afterwards is still left changed.
                xbrlValue.getXbrlValueId().setXbrlContextId(contextId);
                if (StringUtils.isNotBlank(unitId)) {
                    xbrlValue.setXbrlUnit(unitId);
                }
                // A null result means no registered context row matches this id. The message
                // embeds positionInfo as text rather than only its row number.
                final CsvLineInfo contextCsvLineInfo = getCsvLineInfo.apply(contextId, CsvCommon.CSV_SOURCE_FILES.CONTEXTS);
                if (contextCsvLineInfo == null) {
                    hasError = true;
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, positionInfo.getRowNumber(), CsvCommon.CSV_SOURCE_FILES.VALUES.name(), "Соответствующий contextID: " + contextId + " в файле Context.csv по строке " + positionInfo + " в файле " + fileName + " не найден."));
                }
                // The unit lookup runs even for a blank unitId, but its result counts only when a
                // unit was actually named. Values without a unit are allowed.
                final CsvLineInfo unitCsvLineInfo = getCsvLineInfo.apply(unitId, CsvCommon.CSV_SOURCE_FILES.UNITS);
                if (StringUtils.isNotBlank(unitId) && unitCsvLineInfo == null) {
                    hasError = true;
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, positionInfo.getRowNumber(), CsvCommon.CSV_SOURCE_FILES.VALUES.name(), "Соответствующий unitID " + unitId + " в файле Unit.csv по строке " + positionInfo + " в файле " + fileName + " не найден."));
                }
                // Валидация xbrlValue
                if (!validateXbrlValue.apply(xbrlValue, positionInfo.getRowNumber())) {
                    hasError = true;
                }
                if (!hasError) {
                    xbrlXmlWriter.writeXbrlValue(xbrlValue);
                }
                } catch (XbrlExportException e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                    throw new IllegalStateException(e);
                }
            }

            // Units need a non-blank id and content, an id starting with a letter, and content
            // accepted by CellValidator.validateUnitContent. Only then is the unit registered and
            // written.
            @Override
            public void processXbrlUnit(XbrlUnit xbrlUnit, String fileName, Integer rowNumber) {
                // Validation
                try {
                final String unitId = xbrlUnit.getXbrlUnitId().getUnitId();
                if (StringUtils.isBlank(unitId)) {
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "", buildErrorMessage(fileName, "Unit ID")));
                    return;
                }
                if (StringUtils.isBlank(xbrlUnit.getRawContent())) {
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "Unit: " + unitId, buildErrorMessage(fileName, "Content")));
                    return;
                }
                // charAt(0) is reached only for a non-blank id. An id with a leading space, such
                // as " u1", is not blank but fails here because a space is not a letter.
                if (!Character.isLetter(unitId.charAt(0))) {
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, CsvCommon.CSV_SOURCE_FILES.UNITS.name(), String.format("Нарушен формат атрибута Unit ID %s в файле %s по строке %s", unitId, fileName, rowNumber)));
                    return;
                }
                if (!CellValidator.validateUnitContent(xbrlUnit.getRawContent())) {
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, CsvCommon.CSV_SOURCE_FILES.UNITS.name(), String.format("Нарушен формат атрибута Content %s в файле %s по строке %s", xbrlUnit.getRawContent(), fileName, rowNumber)));
                    return;
                }
                // The unit is registered before it is written, so values parsed later can find it
                // through getCsvLineInfo.
                csvLineInfoConsumer.accept(buildCsvLineInfo(CsvCommon.CSV_SOURCE_FILES.UNITS, rowNumber, unitId, null));
                xbrlXmlWriter.writeXbrlUnit(xbrlUnit);
                } catch (XbrlExportException e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                    throw new IllegalStateException(e);
                }
            }

            // Footnotes go through required-field checks with early returns, then context, unit
            // and fact lookups that all run before the combined verdict. Accepted footnotes are
            // written inside one footnote section opened on first use.
            @Override
            public void processXbrlFootnote(XbrlFootnote xbrlFootnote, String fileName, Integer rowNumber) {
                // Validation
                try {

                if (StringUtils.isBlank(xbrlFootnote.getContent())) {
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "", buildErrorMessage(fileName, "Content")));
                    return;
                }
                if (StringUtils.isBlank(xbrlFootnote.getLanguage())) {
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "", buildErrorMessage(fileName, "Language")));
                    return;
                }
                final String extendedLinkRole = xbrlFootnote.getExtendedLinkRole();
                if (StringUtils.isBlank(extendedLinkRole)) {
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "", buildErrorMessage(fileName, "ExtendedLinkRole")));
                    return;
                }
                // The role is compared after trimming against the one fixed role URI, so
                // surrounding spaces are tolerated but any other role is rejected with a
                // taxonomy-mismatch message.
                if (!StringUtils.equals(extendedLinkRole.trim(), "http://www.xbrl.org/2003/role/link")) {
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, CsvCommon.CSV_SOURCE_FILES.FOOTNOTES.name(), "Указанное значение ExtendedLinkRole " + extendedLinkRole.trim() + " по строке " + rowNumber + " в файле " + FilenameUtils.getName(fileName) + " не соответствует указанному в таксономии."));
                    return;
                }
                if (StringUtils.isBlank(xbrlFootnote.getLocatorRole())) {
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "", buildErrorMessage(fileName, "LocatorRole")));
                    return;
                }
                String elementUri = xbrlFootnote.getElementUri();
                if (StringUtils.isBlank(elementUri)) {
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "", buildErrorMessage(fileName, "Element URI")));
                    return;
                }
                String elementName = xbrlFootnote.getElementName();
                if (StringUtils.isBlank(elementName)) {
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "", buildErrorMessage(fileName, "Element Name")));
                    return;
                }
                String context = xbrlFootnote.getContext();
                if (StringUtils.isBlank(context)) {
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "", buildErrorMessage(fileName, "Context")));
                    return;
                }
                // Ищем контекст
                final String contextId = xbrlFootnote.getContext();
                final CsvLineInfo contextCsvLineInfo = getCsvLineInfo.apply(contextId, CsvCommon.CSV_SOURCE_FILES.CONTEXTS);
                // From here on failures only set the flag, so a footnote can report a missing
                // context, a missing unit and an unmatched fact in one pass.
                boolean hasError = false;
                if (contextCsvLineInfo == null) {
                    hasError = true;
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, CsvCommon.CSV_SOURCE_FILES.FOOTNOTES.name(), "Соответствующий contextID: " + contextId + " в файле Context.csv по строке " + rowNumber + " в файле " + fileName + " не найден."));
                }
                // Ищем unit
                final String unitId = xbrlFootnote.getUnit();
                final CsvLineInfo unitCsvLineInfo = getCsvLineInfo.apply(unitId, CsvCommon.CSV_SOURCE_FILES.UNITS);
                if (StringUtils.isNotBlank(unitId) && unitCsvLineInfo == null) {
                    hasError = true;
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, CsvCommon.CSV_SOURCE_FILES.FOOTNOTES.name(), "Соответствующий unitID " + unitId + " в файле Unit.csv по строке " + rowNumber + " в файле " + fileName + " не найден."));
                }
                // Ищем комбинацию Element name, Element URI, Context ID, Unit ID среди фактов
                final String key = StringUtils.join(Arrays.asList(elementName, elementUri, context, xbrlFootnote.getUnit()), "|");
                // The key joins element name, element URI, context and unit with "|". For example
                // "Revenue|urn:x|c1|u1", or "Revenue|urn:x|c1|" when the unit is null, since join
                // writes null elements as empty. The lookup key is "a" followed by the
                // 40-character SHA-1 hex of that string.
                final AtomicBoolean isValueMatch = existingFootnoteFactMap.getOrDefault("a" + DigestUtils.sha1Hex(key), null);
                // The footnote passes only when an entry exists and its flag is true. A missing
                // entry and an entry holding false give the same error.
                if (isValueMatch == null || !isValueMatch.get()) {
                    hasError = true;
                    importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, CsvCommon.CSV_SOURCE_FILES.FOOTNOTES.name(), "Комбинация Element Name, Element URI, Context и Unit не определена в Values.csv по строке " + rowNumber + " в файле " + fileName + "."));
                }
                if (hasError) {
                    return;
                }
                // The opening tag is written once, by the first footnote that passes every check,
                // so no footnote section appears when every footnote row is rejected.
                if (!isFirstFootnoteProcessed.get()) {
                    xbrlXmlWriter.writeFootnoteStartTag();
                    isFirstFootnoteProcessed.set(true);
                }
                // A footnote without a fact id still opens the section if it is first, but writes
                // no element of its own.
                if (StringUtils.isBlank(xbrlFootnote.getFootnoteFactId())) {
                    return;
                }
                xbrlXmlWriter.writeXbrlFootnote(xbrlFootnote);
                } catch (XbrlExportException e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                    throw new IllegalStateException(e);
                }
            }

        };

        // The closing tag is written only if an opening tag was, which keeps the footnote section
        // balanced.
        if (isFirstFootnoteProcessed.get()) {
            xbrlXmlWriter.writeFootnoteEndTag();
        }

        // Completes the document after all callbacks have run; the elapsed time is measured from
        // the start timestamp.
        xbrlXmlWriter.finalize();
        log.info("CSV converted to xbrl in {} msec", new Date().getTime() - start.getTime());
    }

    private static void checkBlank(Object value, String content) {
    }

    /**
     * Only the base name goes into the message: "/tmp/Context.csv" and field "Period" give "В
     * шаблоне Context.csv отсутствует поле Period".
     */
    private static String buildErrorMessage(String fullFileName, String field) {
        String fileName = FilenameUtils.getName(fullFileName);
        String template = "В шаблоне %s отсутствует поле %s";
        return String.format(template, fileName, field);
    }

    /**
     * Builds the record registered for a context or unit row, with its type, id and line number.
     * The contextId argument is stored only for VALUES rows; every call here passes null with
     * CONTEXTS or UNITS.
     */
    private static CsvLineInfo buildCsvLineInfo(CsvCommon.CSV_SOURCE_FILES sourceFile, final Integer lineNumber, final String csvId, final String contextId) {
        final CsvLineInfo csvLineInfo = new CsvLineInfo();
        csvLineInfo.setCsvType(sourceFile);
        csvLineInfo.setCsvId(csvId);
        csvLineInfo.setLineNumber(lineNumber);
        if (sourceFile.equals(CsvCommon.CSV_SOURCE_FILES.VALUES)) {
            csvLineInfo.setContextId(contextId);
        }
        final CsvLineInfoId csvLineInfoId = new CsvLineInfoId();
        csvLineInfoId.setCsvId(csvId);
        csvLineInfoId.setSourceFile(sourceFile);
        return csvLineInfo;
    }

    /**
     * Lombok generates accessors, equals, hashCode, toString and a constructor taking the four
     * fields in declaration order. Every call here passes the file name first and the row number
     * second.
     */
    @Data
    @AllArgsConstructor
    public static class ImportCsvEvent {
        private String sourceFile;
        private Integer rowNumber;
        /**
         * Holds the label shown with the error: "Контекст: id", "Концепт: label" or "Unit: id", a
         * CSV source type name, or an empty string.
         */
        private String conceptDimensionUnit;
        private String message;
    }

    @Data
    private static class CsvLineInfoId {
        private String csvId;
        private CsvCommon.CSV_SOURCE_FILES sourceFile;
    }

    /**
     * Private constructor so the class cannot be instantiated; all entry points are static.
     */
    private CsvToXmlConverter() {
    }

}
