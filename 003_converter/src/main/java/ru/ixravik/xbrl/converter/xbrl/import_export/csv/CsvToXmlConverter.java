/*
 * Turns a set of CSV files holding contexts, units, values and footnotes into one XBRL XML
 * document, checking each record before it is written. Calls run from convertToTemp through the
 * file-based convert to the stream-based convert, which prepares an XbrlXmlWriter and then builds
 * an anonymous XbrlCsvParser whose four callbacks share that writer. Each callback checks its
 * record, reports every problem as an ImportCsvEvent, records accepted contexts and units through
 * csvLineInfoConsumer, and writes the record. Values and footnotes are cross-checked through
 * getCsvLineInfo, so a reference passes only if that lookup can see the context or unit. Footnotes
 * are also checked against a fact map shared with the parser.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.csv;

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
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.exception.ContextCsvDuplicateException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.UnitCsvDuplicateException;
import ru.ixravik.xbrl.converter.exception.XbrlExportException;
import ru.ixravik.xbrl.converter.exception.XbrlImportException;
import ru.ixravik.xbrl.converter.model.validation.CsvLineInfo;
import ru.ixravik.xbrl.converter.model.validation.PositionInfo;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.service.import_export.CellValidator;
import ru.ixravik.xbrl.converter.utils.FileUtils;
import ru.ixravik.xbrl.converter.xbrl.import_export.XbrlWriter;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.CsvCommon.CSV_SOURCE_FILES;
import ru.ixravik.xbrl.converter.xbrl.import_export.scenario.XbrlContextScenarioParser;
import ru.ixravik.xbrl.converter.xbrl.import_export.xml.XbrlXmlWriter;

/**
 * Класс содержит методы для работы с CSV файлами, в т.ч. перевод из CSV в XML наборе и проверка данных CSV
 */

@Slf4j
public class CsvToXmlConverter {


    /**
     * Метод позволяет преобразовать данные CSV файлов в XML файл
     * @param csvInputFileSet - набор CSV файлов для преобразования
     * @param pathToXsd
     * @param namespaces - список namespace
     * @param importCsvEventConsumer
     * @param csvLineInfoConsumer
     * @param getCsvLineInfo
     * @param validateXbrlValue
     * @param getCurrentVersion
     * @return имя выходного файла
     */

    public static String convertToTemp(CsvFileSet csvInputFileSet, String pathToXsd, List<ConfigProperties.Namespace> namespaces, Consumer<ImportCsvEvent> importCsvEventConsumer,
                                       Consumer<CsvLineInfo> csvLineInfoConsumer, BiFunction<String, CSV_SOURCE_FILES, CsvLineInfo> getCsvLineInfo,
                                       BiFunction<XbrlValue, Integer, Boolean> validateXbrlValue, Supplier<String> getCurrentVersion) throws XbrlImportException, XbrlExportException, ContextCsvDuplicateException, UnitCsvDuplicateException {
        // The generated name gets the given suffix and is returned, so the caller can find the XML
        // after this method has written it.
        var tempFileName = FileUtils.getTempFileName(".importedfromcsv.xml");
        convert(csvInputFileSet, tempFileName, pathToXsd, namespaces,importCsvEventConsumer, csvLineInfoConsumer, getCsvLineInfo, validateXbrlValue, getCurrentVersion);
        return tempFileName;
    }

    /**
     * Метод позволяет преобразовать данные CSV файлов в XML файл
     * @param csvInputFileSet - набор CSV файлов для преобразования
     * @param xbrlOutputFileName - имя выходного файла
     * @param pathToXsd
     * @param namespaces - список namespace
     * @param importCsvEventConsumer
     * @param csvLineInfoConsumer
     * @param getCsvLineInfo
     * @param validateXbrlValue
     * @param getCurrentVersion
     */
    public static void convert(CsvFileSet csvInputFileSet, String xbrlOutputFileName, String pathToXsd, List<ConfigProperties.Namespace> namespaces, Consumer<ImportCsvEvent> importCsvEventConsumer,
                               Consumer<CsvLineInfo> csvLineInfoConsumer, BiFunction<String, CSV_SOURCE_FILES, CsvLineInfo> getCsvLineInfo,
                               BiFunction<XbrlValue, Integer, Boolean> validateXbrlValue, Supplier<String> getCurrentVersion) throws XbrlImportException, XbrlExportException, ContextCsvDuplicateException, UnitCsvDuplicateException {
        // Try-with-resources closes the buffered stream, flushing it, whether conversion ends
        // normally or throws. An IllegalStateException raised inside a callback is not caught here
        // and propagates unchanged.
        try (final var outputStream = new BufferedOutputStream(new FileOutputStream(xbrlOutputFileName))) {
            convert(csvInputFileSet, outputStream, pathToXsd, namespaces, importCsvEventConsumer, csvLineInfoConsumer, getCsvLineInfo, validateXbrlValue, getCurrentVersion);
        }catch (FileNotFoundException e){
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
        catch (IOException e){
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
        catch (NotFoundException e){
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
        catch (XMLStreamException e){
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }


    /**
     * Метод позволяет преобразовать данные CSV файлов в XML файл
     * @param csvFileSet - набор CSV файлов для преобразования
     * @param outputStream - поток для сохранения выходных данных
     * @param pathToXsd
     * @param namespaces - список namespace
     * @param importCsvEventConsumer
     * @param csvLineInfoConsumer
     * @param getCsvLineInfo
     * @param validateXbrlValue
     * @param getCurrentVersion
     */
    public static void convert(CsvFileSet csvFileSet, OutputStream outputStream, String pathToXsd, List<ConfigProperties.Namespace> namespaces, Consumer<ImportCsvEvent> importCsvEventConsumer, Consumer<CsvLineInfo> csvLineInfoConsumer,
                               BiFunction<String, CSV_SOURCE_FILES, CsvLineInfo> getCsvLineInfo, BiFunction<XbrlValue, Integer, Boolean> validateXbrlValue, Supplier<String> getCurrentVersion) throws XbrlImportException, NotFoundException, IOException, XMLStreamException, XbrlExportException, ContextCsvDuplicateException, UnitCsvDuplicateException {
        // Start time for the duration logged once conversion ends.
        var start = new Date();

        // The writer wraps the caller's stream, which is not closed here. prepare is called with
        // the version supplier before any context, unit, value or footnote is written.
        XbrlWriter xbrlXmlWriter = new XbrlXmlWriter(outputStream, namespaces, pathToXsd);
        xbrlXmlWriter.prepare(getCurrentVersion);
        // Mutable holder that the anonymous class can change. It records whether the footnote
        // section's opening tag has been written, so the closing tag is written only to match it.
        final var isFirstFootnoteProcessed = new AtomicBoolean(false);
        // Handed to the parser and only read in this class, in processXbrlFootnote. A footnote is
        // accepted only when the map holds a true flag under its hashed fact key.
        final var existingFootnoteFactMap = new HashMap<String, AtomicBoolean>();
        // The parser object is not kept. The footnote end-tag check right after this block relies
        // on every callback having run by the time the constructor returns.
        new XbrlCsvParser(csvFileSet, existingFootnoteFactMap) {
            @Override
            public void processXbrlContext(XbrlContext xbrlContext, String fileName, Integer rowNumber) {
                try {
                    // The checks run in a fixed order. The first one that fails reports a single
                    // event and returns, so the context is neither recorded through
                    // csvLineInfoConsumer nor written.
                    var contextId = xbrlContext.getXbrlContextId().getContextId();
                    if (StringUtils.isBlank(xbrlContext.getIdentifier())) {
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "Контекст: " + contextId, CsvToXmlConverter.buildErrorMessage(fileName, "Identifier")));
                        return;
                    }
                    if (StringUtils.isBlank(xbrlContext.getScheme())) {
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "Контекст: " + contextId, CsvToXmlConverter.buildErrorMessage(fileName, "Scheme")));
                        return;
                    }
                    var period = xbrlContext.getPeriod();
                    if (StringUtils.isBlank(period)) {
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "Контекст: " + contextId, CsvToXmlConverter.buildErrorMessage(fileName, "Period")));
                        return;
                    }
                    // A scenario is optional. When one is given, it must produce at least one
                    // dimension through XbrlContextScenarioParser, otherwise it is reported as
                    // missing.
                    if (StringUtils.isNotBlank(xbrlContext.getScenario())) {
                        var dimensionsCount = new AtomicInteger(0);
                        new XbrlContextScenarioParser(xbrlContext.getScenario(), (xbrlContextDimension) -> {
                            dimensionsCount.incrementAndGet();
                        });
                        if (dimensionsCount.get() == 0) {
                            importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "Контекст: " + contextId, CsvToXmlConverter.buildErrorMessage(fileName, "Scenario")));
                            return;
                        }
                    }
                    // The period is either one date or two dates separated by a comma, and every
                    // part must pass the date check. "A,B" is split into two parts, and each is
                    // checked. "A,B,C" gives three parts and "A," gives one part, because
                    // StringUtils.split drops empty tokens. Both are rejected without any date
                    // check.
                    boolean wrongDate = false;
                    if (StringUtils.contains(period, ",")) {
                        var split = StringUtils.split(period, ",");
                        // split cannot return null here because period is non-blank, but the
                        // length test is what rejects any count other than two.
                        if (split == null || split.length != 2) {
                            wrongDate = true;
                        }
                        if (!wrongDate) {
                            // Both halves are always checked, and either failure marks the period
                            // wrong.
                            if (!CellValidator.validateSafe(split[0], "date")) {
                                wrongDate = true;
                            }
                            if (!CellValidator.validateSafe(split[1], "date")) {
                                wrongDate = true;
                            }
                        }
                    } else if (!CellValidator.validateSafe(period, "date")) {
                        wrongDate = true;
                    }
                    if (wrongDate) {
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, CSV_SOURCE_FILES.CONTEXTS.name(), String.format("Нарушен формат атрибута Period в файле %s по строке %s", fileName, rowNumber)));
                        return;
                    }
                    // The isEmpty test guards charAt, since the context id has not been checked
                    // for blankness before this point. An id such as "1ctx" is rejected because it
                    // does not start with a letter.
                    if (StringUtils.isEmpty(contextId) || !Character.isLetter(contextId.charAt(0))) {
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, CSV_SOURCE_FILES.CONTEXTS.name(), String.format("Нарушен формат атрибута ID в файле %s по строке %s", fileName, rowNumber)));
                        return;
                    }
                    // The context is recorded before it is written, so a lookup done for a later
                    // value or footnote can find it. The null contextId is ignored for CONTEXTS
                    // records.
                    csvLineInfoConsumer.accept(CsvToXmlConverter.buildCsvLineInfo(CSV_SOURCE_FILES.CONTEXTS, rowNumber, xbrlContext.getXbrlContextId().getContextId(), null));
                    xbrlXmlWriter.writeXbrlContext(xbrlContext);
                } catch (XbrlExportException e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void processXbrlValue(String contextId, String unitId, XbrlValue xbrlValue, String fullName, PositionInfo positionInfo) throws NotFoundException {
                // Messages show only the bare file name, with directories stripped.
                var fileName = FilenameUtils.getName(fullName);
                var hasError = false;
                try {
                    // The label is read first so messages about other fields can name the concept.
                    // A blank label is caught by the last required-field check, which reports an
                    // empty concept field.
                    var elementLabel = xbrlValue.getXbrlValueId().getElementLabel();
                    if (StringUtils.isBlank(contextId)) {
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, positionInfo.getRowNumber(), "Концепт: " + elementLabel, CsvToXmlConverter.buildErrorMessage(fileName, "Context")));
                        return;
                    }
                    if (StringUtils.isBlank(xbrlValue.getValue())) {
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, positionInfo.getRowNumber(), "Концепт: " + elementLabel, CsvToXmlConverter.buildErrorMessage(fileName, "Value")));
                        return;
                    }
                    if (StringUtils.isBlank(xbrlValue.getElementUri())) {
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, positionInfo.getRowNumber(), "Концепт: " + elementLabel, CsvToXmlConverter.buildErrorMessage(fileName, "Element URI")));
                        return;
                    }
                    if (StringUtils.isBlank(xbrlValue.getElementName())) {
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, positionInfo.getRowNumber(), "Концепт: " + elementLabel, CsvToXmlConverter.buildErrorMessage(fileName, "Element Name")));
                        return;
                    }
                    if (StringUtils.isBlank(xbrlValue.getXbrlValueId().getElementLabel())) {
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, positionInfo.getRowNumber(), "", CsvToXmlConverter.buildErrorMessage(fileName, "Element Label")));
                        return;
                    }

                    // The value object is given its context and unit before the cross-checks run,
                    // so it carries them even if it is later rejected.
                    xbrlValue.getXbrlValueId().setXbrlContextId(contextId);
                    if (StringUtils.isNotBlank(unitId)) {
                        xbrlValue.setXbrlUnit(unitId);
                    }
                    // Unlike the required-field checks, the cross-checks do not return early. A
                    // missing context, an unknown unit and a failed validation each set hasError,
                    // so one row can produce several events and is still not written. For example,
                    // a row whose context and unit are both unknown yields two events and no
                    // output.
                    var contextCsvLineInfo = getCsvLineInfo.apply(contextId, CSV_SOURCE_FILES.CONTEXTS);
                    if (contextCsvLineInfo == null) {
                        hasError = true;
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, positionInfo.getRowNumber(), CSV_SOURCE_FILES.VALUES.name(), "Соответствующий contextID: " + contextId + " в файле Context.csv по строке " + positionInfo + " в файле " + fileName + " не найден."));
                    }

                    // The lookup is made even for a blank unit id, but its result counts only when
                    // an id was given, because units are optional for values.
                    var unitCsvLineInfo = getCsvLineInfo.apply(unitId, CSV_SOURCE_FILES.UNITS);
                    if (StringUtils.isNotBlank(unitId) && unitCsvLineInfo == null) {
                        hasError = true;
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, positionInfo.getRowNumber(), CSV_SOURCE_FILES.VALUES.name(), "Соответствующий unitID " + unitId + " в файле Unit.csv по строке " + positionInfo + " в файле " + fileName + " не найден."));
                    }

                    // Only the result is used here: a false return blocks the write, and this code
                    // emits no event for it. The row number is passed so the function can refer to
                    // the row.
                    if(!validateXbrlValue.apply(xbrlValue, positionInfo.getRowNumber())){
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

            @Override
            public void processXbrlUnit(XbrlUnit xbrlUnit, String fileName, Integer rowNumber) {
                try {
                    // Unit checks follow the same pattern as context checks: the first failure
                    // reports one event and returns without recording or writing the unit.
                    var unitId = xbrlUnit.getXbrlUnitId().getUnitId();
                    if (StringUtils.isBlank(unitId)) {
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "", CsvToXmlConverter.buildErrorMessage(fileName, "Unit ID")));
                        return;
                    }
                    if (StringUtils.isBlank(xbrlUnit.getRawContent())) {
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "Unit: " + unitId, CsvToXmlConverter.buildErrorMessage(fileName, "Content")));
                        return;
                    }
                    // charAt is safe here because a blank id has already returned.
                    if (!Character.isLetter(unitId.charAt(0))) {
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, CSV_SOURCE_FILES.UNITS.name(), String.format("Нарушен формат атрибута Unit ID %s в файле %s по строке %s", unitId, fileName, rowNumber)));
                        return;
                    }
                    if (!CellValidator.validateUnitContent(xbrlUnit.getRawContent())) {
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, CSV_SOURCE_FILES.UNITS.name(), String.format("Нарушен формат атрибута Content %s в файле %s по строке %s", xbrlUnit.getRawContent(), fileName, rowNumber)));
                    }
                    // The unit is recorded before it is written, so a later lookup for a value or
                    // footnote with this unit id can succeed.
                    csvLineInfoConsumer.accept(CsvToXmlConverter.buildCsvLineInfo(CSV_SOURCE_FILES.UNITS, rowNumber, unitId, null));
                    xbrlXmlWriter.writeXbrlUnit(xbrlUnit);
                } catch (XbrlExportException e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void processXbrlFootnote(XbrlFootnote xbrlFootnote, String fileName, Integer rowNumber) {
                try {
                    // The required footnote fields are checked in order, and the first one that is
                    // blank ends processing with one event.
                    if (StringUtils.isBlank(xbrlFootnote.getContent())) {
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "", CsvToXmlConverter.buildErrorMessage(fileName, "Content")));
                        return;
                    }
                    if (StringUtils.isBlank(xbrlFootnote.getLanguage())) {
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "", CsvToXmlConverter.buildErrorMessage(fileName, "Language")));
                        return;
                    }
                    var extendedLinkRole = xbrlFootnote.getExtendedLinkRole();
                    if (StringUtils.isBlank(extendedLinkRole)) {
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "", CsvToXmlConverter.buildErrorMessage(fileName, "ExtendedLinkRole")));
                        return;
                    }
                    // After trimming, the extended link role must equal the standard XBRL link
                    // role exactly. Any other role is rejected with its own message.
                    if (!StringUtils.equals(extendedLinkRole.trim(), "http://www.xbrl.org/2003/role/link")) {
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, CSV_SOURCE_FILES.FOOTNOTES.name(), "Указанное значение ExtendedLinkRole " + extendedLinkRole.trim() + " по строке " + rowNumber + " в файле " + FilenameUtils.getName(fileName) +
                                " не соответствует указанному в таксономии."));
                        return;
                    }
                    if (StringUtils.isBlank(xbrlFootnote.getLocatorRole())) {
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "", CsvToXmlConverter.buildErrorMessage(fileName, "LocatorRole")));
                        return;
                    }
                    var elementUri = xbrlFootnote.getElementUri();
                    if (StringUtils.isBlank(elementUri)) {
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "", CsvToXmlConverter.buildErrorMessage(fileName, "Element URI")));
                        return;
                    }
                    var elementName = xbrlFootnote.getElementName();
                    if (StringUtils.isBlank(elementName)) {
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "", CsvToXmlConverter.buildErrorMessage(fileName, "Element Name")));
                        return;
                    }
                    var context = xbrlFootnote.getContext();
                    if (StringUtils.isBlank(context)) {
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, "", CsvToXmlConverter.buildErrorMessage(fileName, "Context")));
                        return;
                    }

                    var contextId = xbrlFootnote.getContext();
                    // The context must already be visible through the lookup. Failures from this
                    // point on set hasError instead of returning, so the context, unit and
                    // fact-key problems are all reported together.
                    var contextCsvLineInfo = getCsvLineInfo.apply(contextId, CSV_SOURCE_FILES.CONTEXTS);
                    var hasError = false;
                    if (contextCsvLineInfo == null) {
                        hasError = true;
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, CSV_SOURCE_FILES.FOOTNOTES.name(), "Соответствующий contextID: " + contextId + " в файле Context.csv по строке " + rowNumber + " в файле " + fileName + " не найден."));
                    }

                    var unitId = xbrlFootnote.getUnit();
                    // As for values, a unit is optional. The lookup result matters only when the
                    // footnote names a unit.
                    var unitCsvLineInfo = getCsvLineInfo.apply(unitId, CSV_SOURCE_FILES.UNITS);
                    if (StringUtils.isNotBlank(unitId) && unitCsvLineInfo == null) {
                        hasError = true;
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, CSV_SOURCE_FILES.FOOTNOTES.name(), "Соответствующий unitID " + unitId + " в файле Unit.csv по строке " + rowNumber + " в файле " + fileName + " не найден."));
                    }

                    // The fact key joins element name, URI, context and unit with "|".
                    // StringUtils.join renders a null unit as empty, so name "n", URI "u", context
                    // "c" and no unit give "n|u|c|". The SHA-1 hex of that key, prefixed with "a",
                    // must map to a true flag.
                    var key = StringUtils.join(Arrays.asList(elementName, elementUri, context, xbrlFootnote.getUnit()), "|");
                    var isValueMatch = existingFootnoteFactMap.get("a" + DigestUtils.sha1Hex(key));
                    if (isValueMatch == null || !isValueMatch.get()) {
                        hasError = true;
                        importCsvEventConsumer.accept(new ImportCsvEvent(fileName, rowNumber, CSV_SOURCE_FILES.FOOTNOTES.name(), "Комбинация Element Name, Element URI, Context и Unit не определена в Values.csv по строке " + rowNumber + " в файле " + fileName + "."));
                    }


                    // Any failed cross-check stops here, before the footnote section can be
                    // opened.
                    if (hasError) {
                        return;
                    }
                    // The section's opening tag is written once, on the first footnote that passes
                    // every check, even if that footnote then writes nothing because it has no
                    // fact id.
                    if (!isFirstFootnoteProcessed.get()) {
                        xbrlXmlWriter.writeFootnoteStartTag();
                        isFirstFootnoteProcessed.set(true);
                    }
                    // A footnote without a fact id is skipped silently, with no event, after the
                    // opening tag may already have been written.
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
        // The closing tag is written only if an opening tag was, so the footnote section stays
        // balanced and is left out completely when no footnote passed the checks.
        if (isFirstFootnoteProcessed.get()) {
            xbrlXmlWriter.writeFootnoteEndTag();
        }
        // This is the last call on the writer and comes after the footnote section has been
        // closed.
        xbrlXmlWriter.clearWriter();
        // Elapsed wall-clock time in milliseconds between the start of the stream conversion and
        // this point.
        log.info("CSV converted to xbrl in {} msec", new Date().getTime() - start.getTime());
    }

    private static void checkBlank(Object getContent, String content) {
    }

    /**
     * The message names the template by its bare file name and the field that is missing, such as
     * "Period" or "Unit ID".
     */
    private static String buildErrorMessage(String fullFileName, String field) {
        var fileName = FilenameUtils.getName(fullFileName);
        String template = "В шаблоне %s отсутствует поле %s";
        return String.format(template, fileName, field);
    }

    /**
     * Builds the record passed to csvLineInfoConsumer. A context id is stored only for VALUES
     * records, and this file calls it only for CONTEXTS and UNITS, with null.
     */
    private static CsvLineInfo buildCsvLineInfo(CSV_SOURCE_FILES sourceFile, Integer lineNumber, String csvId, String contextId) {
        var csvLineInfo = new CsvLineInfo();
        csvLineInfo.setCsvType(sourceFile);
        csvLineInfo.setCsvId(csvId);
        csvLineInfo.setLineNumber(lineNumber);
        if (sourceFile.equals(CSV_SOURCE_FILES.VALUES)) {
            csvLineInfo.setContextId(contextId);
        }
        var csvLineInfoId = new CsvLineInfoId();
        csvLineInfoId.setCsvId(csvId);
        csvLineInfoId.setSourceFile(sourceFile);
        return csvLineInfo;
    }
    /**
     * Only the static methods are meant to be used, so no instance can be created.
     */
    private CsvToXmlConverter() {

    }

    /**
     * Lombok generates accessors, equals, hashCode, toString and a constructor taking the four
     * fields in declaration order, which is the order used by every call above.
     */
    @Data
    @AllArgsConstructor
    public static class ImportCsvEvent {
        /**
         * The name of the file passed to the callback. Context, unit and footnote callbacks pass
         * it unchanged, while the value callback passes it without directories.
         */
        private String sourceFile;
        private Integer rowNumber;
        /**
         * Holds "Контекст: " plus the context id, "Концепт: " plus the element label, "Unit: "
         * plus the unit id, the name of a CSV_SOURCE_FILES constant, or an empty string, depending
         * on the check that failed.
         */
        private String conceptDimensionUnit;
        private String message;
    }

    @Data
    private static class CsvLineInfoId {
        private String csvId;
        private CSV_SOURCE_FILES sourceFile;
    }
}
