/*
 * Exports XBRL contexts, units, facts and footnotes as four cp1251 CSV files, one row per object.
 * The constructor checks the target paths and decides whether footnotes are written at all.
 * prepare then opens each file, wraps it in a CSV printer and writes its header row; after that
 * the write methods append rows, and clearWriter flushes and closes everything. Calls must follow
 * that order, because the write methods use the printers that prepare creates. An I/O failure in
 * prepare or in a write method closes all files through clearWriter before XbrlExportException is
 * thrown.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.csv;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.converter.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.converter.exception.RewritableFileOpenException;
import ru.ixravik.xbrl.converter.exception.WriteFileException;
import ru.ixravik.xbrl.converter.exception.XbrlExportException;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.utils.FileUtils;
import ru.ixravik.xbrl.converter.xbrl.import_export.XbrlWriter;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.enums.CsvContextColumns;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.enums.CsvFootnoteColumns;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.enums.CsvUnitColumns;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.enums.CsvValueColumns;

public class XbrlCsvWriter implements XbrlWriter {
    private final static Logger log = LoggerFactory.getLogger(XbrlCsvWriter.class);

    /**
     * Supplies the four target paths; a footnotes path that is blank or the text "null" turns
     * footnote export off.
     */
    private final CsvFileSet csvFileSet;

    /**
     * Header names come from the enum constants in declaration order, so each write method must
     * add its row values in that same order for the columns to line up.
     */
    private final static Object[] CONTEXT_HEADER =
            Arrays.stream(CsvContextColumns.values())
                    .map(c -> c.name)
                    .toArray(String[]::new);
    private final static Object[] UNIT_HEADER =
            Arrays.stream(CsvUnitColumns.values())
                    .map(c -> c.name)
                    .toArray(String[]::new);
    private final static Object[] VALUE_HEADER =
            Arrays.stream(CsvValueColumns.values())
                    .map(c -> c.name)
                    .toArray(String[]::new);
    private final static Object[] FOOTNOTES_HEADER =
            Arrays.stream(CsvFootnoteColumns.values())
                    .map(c -> c.name)
                    .toArray(String[]::new);

    /**
     * Each printer wraps the PrintStream of the same file declared below; the footnote pair stays
     * null when footnotes are skipped.
     */
    private CSVPrinter printerContext;
    private CSVPrinter printerUnit;
    private CSVPrinter printerValue;
    private CSVPrinter printerFootnotes;

    private PrintStream contextsOut;
    private PrintStream unitsOut;
    private PrintStream valuesOut;
    private PrintStream footnotesOut;

    /**
     * Есть или нет путь к файлу сносок
     */
    private boolean isFootnoteSkipping = false;


    /**
     * The footnotes path is checked only when footnotes will be written, and every writability
     * check runs here, before prepare creates or truncates any file.
     */
    public XbrlCsvWriter(CsvFileSet csvFileSet, Boolean allowOverwriteFile) throws XbrlExportException, FileAlreadyExistsException, WriteFileException {
        String footnotesPath = csvFileSet.getFootnotesPath();
        // Empty, whitespace-only, or the word "null" in any letter case (for example "NULL") all
        // count as no path.
        if (StringUtils.isBlank(footnotesPath) || StringUtils.equalsIgnoreCase(footnotesPath,"null")) {
            log.info("Путь к файлу для сохранения комментариев не указан. Выгрузка комментариев пропускается.");
            isFootnoteSkipping = true;
        } else {
            FileUtils.checkFileWritable(footnotesPath, allowOverwriteFile);
            isFootnoteSkipping = false;
        }

        FileUtils.checkFileWritable(csvFileSet.getContextsPath(), allowOverwriteFile);
        FileUtils.checkFileWritable(csvFileSet.getUnitsPath(),    allowOverwriteFile);
        FileUtils.checkFileWritable(csvFileSet.getValuesPath(),   allowOverwriteFile);

        this.csvFileSet = csvFileSet;
    }

    @Override
    public void prepare(Supplier<String> currentVersion) throws XbrlExportException {
        try {
            // A PrintStream records write errors instead of throwing them, so failures while
            // writing rows show up only through checkError in clearWriter.
            contextsOut = new PrintStream(csvFileSet.getContextsPath(), CsvCommon.ENCODING);
            printerContext = CsvCommon.CSV_FORMAT.print(contextsOut);
            // The header row is printed explicitly as the first record of each file.
            printerContext.printRecord(CONTEXT_HEADER);

            unitsOut = new PrintStream(csvFileSet.getUnitsPath(), CsvCommon.ENCODING);
            printerUnit = CsvCommon.CSV_FORMAT.print(unitsOut);
            printerUnit.printRecord(UNIT_HEADER);

            valuesOut = new PrintStream(csvFileSet.getValuesPath(), CsvCommon.ENCODING);
            printerValue = CsvCommon.CSV_FORMAT.print(valuesOut);
            printerValue.printRecord(VALUE_HEADER);

            // The footnote file is opened only when a footnotes path was given, matching the
            // decision made in the constructor.
            if (!isFootnoteSkipping) {
                footnotesOut = new PrintStream(csvFileSet.getFootnotesPath(), CsvCommon.ENCODING);
                printerFootnotes = CsvCommon.CSV_FORMAT.print(footnotesOut);
                printerFootnotes.printRecord(FOOTNOTES_HEADER);
            }
        } catch (IOException e) {
            // If prepare stopped before every stream was opened, clearWriter reaches a null field,
            // and its RewritableFileOpenException replaces the XbrlExportException below.
            log.error(ExceptionUtils.getStackTrace(e));
            clearWriter();
            throw new XbrlExportException();
        }
    }

    @Override
    public void writeXbrlContext(XbrlContext xbrlContext) throws XbrlExportException {
        // Six fields per context are written: id, period, identifier, scheme, segment and
        // scenario, in the order CONTEXT_HEADER expects.
        List<Object> row = new ArrayList<>();
        row.add(xbrlContext.getXbrlContextId().getContextId());
        row.add(xbrlContext.getPeriod());
        row.add(xbrlContext.getIdentifier());
        row.add(xbrlContext.getScheme());
        row.add(xbrlContext.getSegment());
        row.add(xbrlContext.getScenario());

        try {
            printerContext.printRecord(row);
        } catch (IOException e) {
            // A failed write closes every file, so the writer cannot be used for further rows
            // after this exception.
            clearWriter();
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    @Override
    public void writeXbrlUnit(XbrlUnit xbrlUnit) throws XbrlExportException {
        List<Object> row = new ArrayList<>();

        try {
            row.add(xbrlUnit.getXbrlUnitId().getUnitId());
            row.add(xbrlUnit.getContent());
            printerUnit.printRecord(row);
        } catch (IOException e) {
            clearWriter();
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    @Override
    public void writeXbrlValue(XbrlValue xbrlValue) throws XbrlExportException {
        List<Object> row = new ArrayList<>();
        try {
            // Both the label and the context id come from the value's id object, while the unit is
            // added as the whole unit object, so its printed field is the object's text form.
            row.add(xbrlValue.getXbrlValueId().getElementLabel());
            row.add(xbrlValue.getElementUri());
            row.add(xbrlValue.getElementName());
            row.add(xbrlValue.getValue());
            row.add(xbrlValue.getNil());
            row.add(xbrlValue.getXbrlValueId().getXbrlContextId());
            row.add(xbrlValue.getXbrlUnit());
            row.add(xbrlValue.getTuple());
            row.add(xbrlValue.getPrecision());
            row.add(xbrlValue.getDecimals());
            row.add(xbrlValue.getLang());

            printerValue.printRecord(row);
        } catch (IOException e) {
            clearWriter();
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    @Override
    public void writeXbrlFootnote(XbrlFootnote xbrlFootnote) throws XbrlExportException {
        // Without a footnotes path this returns at once, so footnote rows are dropped silently and
        // printerFootnotes, which is null in that case, is never touched.
        if (isFootnoteSkipping) return;

        List<Object> row = new ArrayList<>();
        try {
            row.add(xbrlFootnote.getFootnoteNo());
            row.add(xbrlFootnote.getContent());
            row.add(xbrlFootnote.getLanguage());

            String extendedLinkRole = xbrlFootnote.getExtendedLinkRole();
            // если роль расширенной ссылки не заполнена
            if (StringUtils.isBlank(extendedLinkRole)) {
                extendedLinkRole = "http://www.xbrl.org/2003/role/link";
            }
            row.add(extendedLinkRole);

            String locatorRole = xbrlFootnote.getLocatorRole();
            // если роль локатора не заполнена
            if (StringUtils.isBlank(locatorRole)) {
                locatorRole = "http://www.xbrl.org/2003/role/footnote";
            }
            row.add(locatorRole);
            row.add(xbrlFootnote.getElementUri());
            row.add(xbrlFootnote.getElementName());
            row.add(xbrlFootnote.getValue());
            row.add(xbrlFootnote.getContext());
            row.add(xbrlFootnote.getUnit());
            row.add(xbrlFootnote.getTuple());

            printerFootnotes.printRecord(row);
        } catch (IOException e) {
            clearWriter();
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    /**
     * XbrlWriter brackets footnotes with these two calls, but CSV footnote rows need no enclosing
     * element, so both calls do nothing and may be made in any order.
     */
    @Override
    public void writeFootnoteStartTag() throws XbrlExportException {
        // нет действий для задания тэга открытия footnoteLink
    }

    @Override
    public void writeFootnoteEndTag() throws XbrlExportException {
        // нет действий для задания тэга закрытия footnoteLink
    }

    /**
     * Flushes and closes every file. Called before prepare, or after a partial prepare, it reaches
     * a null field and throws RewritableFileOpenException. I/O errors thrown while closing are only
     * logged; an error recorded by any of the streams raises XbrlExportException.
     */
    @Override
    public void clearWriter() throws XbrlExportException {
        // Collects the error flags of all streams; |= keeps an earlier failure, so the later files
        // are still flushed and closed before the exception is raised.
        boolean writeFailed = false;
        try {
            // Each stream is flushed and then closed, and its printer is closed over the already
            // closed stream. checkError is read last, because the stream's error flag survives
            // closing.
            contextsOut.flush();
            contextsOut.close();
            printerContext.close();
            writeFailed |= contextsOut.checkError();

            unitsOut.flush();
            unitsOut.close();
            printerUnit.close();
            writeFailed |= unitsOut.checkError();

            valuesOut.flush();
            valuesOut.close();
            printerValue.close();
            writeFailed |= valuesOut.checkError();

            if (!isFootnoteSkipping) {
                footnotesOut.flush();
                footnotesOut.close();
                printerFootnotes.close();
                writeFailed |= footnotesOut.checkError();
            }
        } catch (NullPointerException e) {
            throw new RewritableFileOpenException();
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
        // For example, if only the values file failed to write, the contexts and units files are
        // still closed normally and this branch throws.
        if (writeFailed) {
            log.error("Ошибка записи в CSV файл.");
            throw new XbrlExportException();
        }
    }
}
