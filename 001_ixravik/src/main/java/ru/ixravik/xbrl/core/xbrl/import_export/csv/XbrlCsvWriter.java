/*
 * Exports XBRL contexts, units, values and, optionally, footnotes into separate CSV files, one
 * record per object. The constructor only checks that each target path may be written. prepare
 * must then open every file and write its header row. The write methods append rows while the
 * files are open, and finalize closes everything and reports any recorded write errors. An IO
 * failure in prepare or in any write method finalizes the whole set before throwing, so one
 * failure ends the export for every file.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.csv;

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

import ru.ixravik.xbrl.core.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.core.exception.RewritableFileOpenException;
import ru.ixravik.xbrl.core.exception.WriteFileException;
import ru.ixravik.xbrl.core.exception.XbrlExportException;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.utils.FileUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.XbrlWriter;
import ru.ixravik.xbrl.core.xbrl.import_export.csv.enums.CsvContextColumns;
import ru.ixravik.xbrl.core.xbrl.import_export.csv.enums.CsvFootnoteColumns;
import ru.ixravik.xbrl.core.xbrl.import_export.csv.enums.CsvUnitColumns;
import ru.ixravik.xbrl.core.xbrl.import_export.csv.enums.CsvValueColumns;

public class XbrlCsvWriter implements XbrlWriter {

    private static final Logger log = LoggerFactory.getLogger(XbrlCsvWriter.class);

    /**
     * Target paths, read when prepare opens the files.
     */
    private final CsvFileSet csvFileSet;

    /**
     * Header rows are built once from the declaration order of each column enum. The write methods
     * add cells in their own fixed order, so reordering enum constants without changing the
     * matching write method misaligns headers and data.
     */
    private static final Object[] CONTEXT_HEADER = Arrays.stream(CsvContextColumns.values())
            .map(c -> c.name).toArray(String[]::new);

    private static final Object[] UNIT_HEADER = Arrays.stream(CsvUnitColumns.values())
            .map(c -> c.name).toArray(String[]::new);

    private static final Object[] VALUE_HEADER = Arrays.stream(CsvValueColumns.values())
            .map(c -> c.name).toArray(String[]::new);

    private static final Object[] FOOTNOTES_HEADER = Arrays.stream(CsvFootnoteColumns.values())
            .map(c -> c.name).toArray(String[]::new);

    /**
     * Each printer wraps the PrintStream of the same topic declared below. Both are set only once
     * prepare reaches that file, and stay null otherwise.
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
     * Set at the very start of finalize, so every later call returns at once, including calls from
     * a write method's error path.
     */
    private volatile boolean finalized;

    /**
     * True when no footnote path was given; then the footnote stream and printer are never created
     * and footnote writes return immediately.
     */
    private boolean isFootnoteSkipping = false;

    /**
     * Validates paths but opens nothing. The footnote path counts as absent when blank or equal to
     * the text null in any case, e.g. NULL. Checks run for footnotes first, then contexts, units
     * and values, and a throw from any of them leaves no writer.
     */
    public XbrlCsvWriter(CsvFileSet csvFileSet, Boolean allowOverwriteFile) throws XbrlExportException, FileAlreadyExistsException, WriteFileException {
        String footnotesPath = csvFileSet.getFootnotesPath();
        if (StringUtils.isBlank(footnotesPath) || StringUtils.equalsIgnoreCase(footnotesPath, "null")) {
            log.info("Путь к файлу для сохранения комментариев не указан. Выгрузка комментариев пропускается.");
            isFootnoteSkipping = true;
        } else {
            FileUtils.checkFileWritable(footnotesPath, allowOverwriteFile);
            isFootnoteSkipping = false;
        }
        FileUtils.checkFileWritable(csvFileSet.getContextsPath(), allowOverwriteFile);
        FileUtils.checkFileWritable(csvFileSet.getUnitsPath(), allowOverwriteFile);
        FileUtils.checkFileWritable(csvFileSet.getValuesPath(), allowOverwriteFile);

        this.csvFileSet = csvFileSet;
    }

    @Override
    public void prepare(Supplier<String> currentVersion) throws XbrlExportException {
        try {
            // Files are written in the cp1251 charset. An unknown charset name or a path that
            // cannot be opened raises an IOException subclass, which is caught below.
            contextsOut = new PrintStream(csvFileSet.getContextsPath(), "cp1251");
            printerContext = CsvCommon.CSV_FORMAT.print(contextsOut);
            printerContext.printRecord(CONTEXT_HEADER);

            unitsOut = new PrintStream(csvFileSet.getUnitsPath(), "cp1251");
            printerUnit = CsvCommon.CSV_FORMAT.print(unitsOut);
            printerUnit.printRecord(UNIT_HEADER);

            valuesOut = new PrintStream(csvFileSet.getValuesPath(), "cp1251");
            printerValue = CsvCommon.CSV_FORMAT.print(valuesOut);
            printerValue.printRecord(VALUE_HEADER);

            if (!isFootnoteSkipping) {
                footnotesOut = new PrintStream(csvFileSet.getFootnotesPath(), "cp1251");
                printerFootnotes = CsvCommon.CSV_FORMAT.print(footnotesOut);
                printerFootnotes.printRecord(FOOTNOTES_HEADER);
            }
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            // Closes whatever was opened before the failure. When a later stream was never opened,
            // finalize throws RewritableFileOpenException, so the XbrlExportException below is not
            // reached.
            finalize();
            throw new XbrlExportException();
        }
    }

    @Override
    public void writeXbrlContext(XbrlContext xbrlContext) throws XbrlExportException {
        // Cells follow CsvContextColumns order: context id, period, identifier, scheme, segment,
        // scenario. This needs prepare to have opened the contexts file.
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
            // Finalizing here closes all files, not only the contexts file, so the export cannot
            // continue after this error.
            finalize();
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    @Override
    public void writeXbrlUnit(XbrlUnit xbrlUnit) throws XbrlExportException {
        // Two cells per unit, matching CsvUnitColumns: the unit id, then its content.
        List<Object> row = new ArrayList<>();
        try {
            row.add(xbrlUnit.getXbrlUnitId().getUnitId());
            row.add(xbrlUnit.getContent());
            printerUnit.printRecord(row);
        } catch (IOException e) {
            finalize();
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    @Override
    public void writeXbrlValue(XbrlValue xbrlValue) throws XbrlExportException {
        // Eleven cells in CsvValueColumns order. The Context cell takes the context id from the
        // value's own id, while the Unit cell holds whatever getXbrlUnit returns, converted to
        // text by the printer.
        List<Object> row = new ArrayList<>();
        try {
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
            finalize();
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    @Override
    public void writeXbrlFootnote(XbrlFootnote xbrlFootnote) throws XbrlExportException {
        // No footnote file was configured, so the footnote is dropped without error and callers
        // need no check of their own.
        if (isFootnoteSkipping) {
            return;
        }
        List<Object> row = new ArrayList<>();
        try {
            row.add(xbrlFootnote.getFootnoteNo());
            row.add(xbrlFootnote.getContent());
            row.add(xbrlFootnote.getLanguage());
            // Blank roles, null included, fall back to the XBRL 2.1 standard link and footnote
            // roles, so both role columns are never empty.
            String extendedLinkRole = xbrlFootnote.getExtendedLinkRole();
            row.add(StringUtils.isBlank(extendedLinkRole) ? "http://www.xbrl.org/2003/role/link" : extendedLinkRole);
            String locatorRole = xbrlFootnote.getLocatorRole();
            row.add(StringUtils.isBlank(locatorRole) ? "http://www.xbrl.org/2003/role/footnote" : locatorRole);
            row.add(xbrlFootnote.getElementUri());
            row.add(xbrlFootnote.getElementName());
            row.add(xbrlFootnote.getValue());
            row.add(xbrlFootnote.getContext());
            row.add(xbrlFootnote.getUnit());
            row.add(xbrlFootnote.getTuple());
            printerFootnotes.printRecord(row);
        } catch (IOException e) {
            finalize();
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    /**
     * CSV has no enclosing footnote element, so the start and end markers fulfil the XbrlWriter
     * contract without writing anything.
     */
    @Override
    public void writeFootnoteStartTag() throws XbrlExportException {
        /* nop */
    }

    @Override
    public void writeFootnoteEndTag() throws XbrlExportException {
        /* nop */
    }

    /**
     * Flushes and closes each stream, then its printer. Closing the printer closes the already
     * closed stream again, which PrintStream tolerates. Printer close errors are only logged; a
     * write or flush error recorded by any stream fails the caller once all are closed.
     */
    @Override
    public void finalize() throws XbrlExportException {
        // A repeat call returns without checking errors again, even if the first call threw.
        if (finalized) {
            return;
        }
        finalized = true;
        boolean writeFailed = false;
        try {
            contextsOut.flush();
            contextsOut.close();
            printerContext.close();
            unitsOut.flush();
            unitsOut.close();
            printerUnit.close();
            valuesOut.flush();
            valuesOut.close();
            printerValue.close();
            // Bitwise | instead of || makes checkError run on every stream, so each stream's error
            // state is read even after an earlier one reports a failure.
            writeFailed = contextsOut.checkError() | unitsOut.checkError() | valuesOut.checkError();
            if (!isFootnoteSkipping) {
                footnotesOut.flush();
                footnotesOut.close();
                printerFootnotes.close();
                writeFailed |= footnotesOut.checkError();
            }
        } catch (NullPointerException e) {
            // A null stream or printer means prepare never opened that file; this case is reported
            // as RewritableFileOpenException.
            throw new RewritableFileOpenException();
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
        if (writeFailed) {
            log.error("Ошибка записи CSV-файла.");
            throw new XbrlExportException();
        }
    }

}
