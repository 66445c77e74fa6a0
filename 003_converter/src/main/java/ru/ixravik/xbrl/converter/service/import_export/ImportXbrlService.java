/*
 * Declares the import operations for an XBRL package: CSV file sets, XBRL XML given as a path or
 * as a stream with its file name, XLSX data, and XLSX definitions from a taxonomy path. Most
 * methods take a package id. Variants named AndRefreshView return the updated XbrlPackage, or an
 * ImportXlsxResponse for XLSX data, while plain imports return nothing or XbrlParserStatistics.
 * Flags such as replace and validateEnabled are wrapper Boolean objects, so null can be passed and
 * its handling is left to the implementation.
 */
package ru.ixravik.xbrl.converter.service.import_export;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import ru.ixravik.xbrl.converter.controller.import_export.ImportXlsxResponse;
import ru.ixravik.xbrl.converter.exception.CancelledException;
import ru.ixravik.xbrl.converter.exception.CommandExecutionException;
import ru.ixravik.xbrl.converter.exception.ContextCsvDuplicateException;
import ru.ixravik.xbrl.converter.exception.CsvDataNotValidException;
import ru.ixravik.xbrl.converter.exception.CsvValidateHeaderIncorrectOrderException;
import ru.ixravik.xbrl.converter.exception.CsvValidateHeaderNotContainFieldsException;
import ru.ixravik.xbrl.converter.exception.CsvValidateHeadersException;
import ru.ixravik.xbrl.converter.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.RefreshInternalXbrlException;
import ru.ixravik.xbrl.converter.exception.SchemaValidationException;
import ru.ixravik.xbrl.converter.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.converter.exception.UnitCsvDuplicateException;
import ru.ixravik.xbrl.converter.exception.UploadException;
import ru.ixravik.xbrl.converter.exception.XbrlDataNotValidException;
import ru.ixravik.xbrl.converter.exception.XbrlExportException;
import ru.ixravik.xbrl.converter.exception.XbrlImportException;
import ru.ixravik.xbrl.converter.exception.XlsxDataNotValidRuntimeException;
import ru.ixravik.xbrl.converter.model.XbrlPeriod;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.log.EventLog;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.CsvFileSet;

public interface ImportXbrlService {
    /**
     * Returns nothing, unlike importCsvAndRefreshView, which also declares the header, duplicate
     * and data validation exceptions that this method does not.
     */
    void importCsv(Long packageId, CsvFileSet fileset, Boolean replace, Boolean validateEnabled) throws IOException, XbrlImportException, NotFoundException, XbrlExportException;

    /**
     * Takes an already loaded package, report and period list instead of an id, and declares no
     * checked exceptions, so any failure must surface as an unchecked exception.
     */
    void importCsv(XbrlPackage xbrlPackage, XbrlReport report, CsvFileSet importFileset,
                   List<XbrlPeriod> periodList, Boolean validateEnabled);

    XbrlPackage importCsvAndRefreshView(Long packageId, CsvFileSet fileset, Boolean replace, Boolean validateEnabled) throws IOException, XbrlImportException, NotFoundException, CancelledException, TaxonomyNotFoundException, XbrlExportException, UploadException, CommandExecutionException, IncompatibleSchemaRefException, XbrlDataNotValidException, CsvDataNotValidException, ContextCsvDuplicateException, UnitCsvDuplicateException, CsvValidateHeaderNotContainFieldsException, CsvValidateHeadersException, CsvValidateHeaderIncorrectOrderException;

    /**
     * Returns counters of the contexts, units, values and footnotes processed. Unlike the stream
     * overload, this path variant also declares XbrlExportException.
     */
    XbrlParserStatistics importXml(Long packageId, String xbrlPath, Boolean replace, Boolean validateEnabled, Boolean ignoreTaxonomy, EventLog.EventLogType logType) throws IOException, XbrlImportException, NotFoundException, XbrlExportException, IncompatibleSchemaRefException;

    boolean checkEntryPoint(String pathName, final String pattern);

    /**
     * The file name is passed separately because the stream itself carries none.
     */
    XbrlParserStatistics importXml(Long packageId, InputStream inputStream, Boolean replace, Boolean validate, Boolean ignoreTaxonomy, EventLog.EventLogType eventLogType, String filename) throws IOException, XbrlImportException, NotFoundException, IncompatibleSchemaRefException;

    XbrlPackage importXmlAndRefreshView(Long packageId, String xbrlPath, Boolean replace,
                                        Boolean validateEnabled, Boolean ignoreTaxonomy, EventLog.EventLogType eventLogType) throws IOException, XbrlImportException, NotFoundException, CancelledException, TaxonomyNotFoundException, XbrlExportException, UploadException, IncompatibleSchemaRefException, CommandExecutionException, XbrlDataNotValidException, CsvDataNotValidException;

    /**
     * Declares only NotFoundException and XbrlImportException, far fewer than the other refresh
     * variants.
     */
    XbrlPackage importXlsxDefAndRefreshView(Long packageId, String taxonomyPath, Boolean isHandmadeTaxonomy, Boolean isTaxonomy) throws NotFoundException, XbrlImportException;

    /**
     * Returns an ImportXlsxResponse rather than the package, and declares the XLSX and schema
     * validation exceptions.
     */
    ImportXlsxResponse importXlsxAndRefreshView(Long packageId, String xbrlPath, Boolean isHandmadeTaxonomy, Boolean replace, Boolean saveToDb) throws IOException, XbrlImportException, NotFoundException, CancelledException, TaxonomyNotFoundException, XbrlExportException, UploadException, XlsxDataNotValidRuntimeException, SchemaValidationException;

    void fillAxisMembers();

    void logStat();

    void clearXbrlContent(XbrlReport report);

    /**
     * Declares its own RefreshInternalXbrlException besides the lookup and export failures.
     */
    void refreshInternalXbrlXml(XbrlReport xbrlReport) throws NotFoundException, XbrlExportException, RefreshInternalXbrlException;

    String convertIxbrlToXml(String content) throws CommandExecutionException, CancelledException, NotFoundException;
}
