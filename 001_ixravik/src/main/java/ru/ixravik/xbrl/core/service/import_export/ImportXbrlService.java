/*
 * Declares the import side for XBRL reports: loading XML from a path or stream into a report, XLSX
 * and XLSX definition imports, inline XBRL conversion, and housekeeping on report content and
 * logs. The importXml overloads return an ImportErrorLevel. The methods ending in AndRefreshView
 * return the resulting XbrlPackage, or an ImportXlsxResponse for XLSX, and declare a wider set of
 * exceptions, including validation and command failures. A PeriodDates value can be passed with
 * several imports, and getPackageDates may return null. Most XML methods declare transactions on
 * cacheTransactionManager here; the MultipartFile and XLSX methods declare none.
 */
package ru.ixravik.xbrl.core.service.import_export;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;

import org.jetbrains.annotations.Nullable;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;
import org.xml.sax.SAXException;

import ru.ixravik.xbrl.core.controller.import_export.ImportXlsxResponse;
import ru.ixravik.xbrl.core.exception.CancelledException;
import ru.ixravik.xbrl.core.exception.CommandExecutionException;
import ru.ixravik.xbrl.core.exception.CsvDataNotValidException;
import ru.ixravik.xbrl.core.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.RefreshInternalXbrlException;
import ru.ixravik.xbrl.core.exception.SchemaValidationException;
import ru.ixravik.xbrl.core.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.exception.XbrlDataNotValidException;
import ru.ixravik.xbrl.core.exception.XbrlExportException;
import ru.ixravik.xbrl.core.exception.XbrlImportException;
import ru.ixravik.xbrl.core.exception.XlsxDataNotValidRuntimeException;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.log.EventLog;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;

public interface ImportXbrlService {
    /**
     * Path-based import that returns a severity rather than the package; unlike the stream
     * overload it also declares XbrlExportException.
     */
    @Transactional(transactionManager = "cacheTransactionManager")
    ImportErrorLevel importXml(final Long reportId, final String filePath, final Boolean isOverwriteData, final Boolean isCreateLog, final Boolean isRepairTagselectors, EventLog.EventLogType eventLogType, PeriodDates periodDates)
            throws IOException, XbrlImportException, NotFoundException, XbrlExportException, IncompatibleSchemaRefException;

    /**
     * Annotated Nullable, so callers must handle a null result before passing it on as
     * periodDates.
     */
    @Nullable
    PeriodDates getPackageDates(final Boolean datesFromFile);

    /**
     * REQUIRED joins a transaction already open on cacheTransactionManager or starts a new one;
     * this variant takes an EventLogType, which the REST variants do not.
     */
    @Transactional(propagation = Propagation.REQUIRED, transactionManager = "cacheTransactionManager")
    XbrlPackage importXmlAndRefreshView(final Long reportId, final String filePath, final Boolean isOverwriteData, final Boolean isCreateLog, final Boolean isRepairTagselectors,
                                        EventLog.EventLogType eventLogType, PeriodDates periodDates)
            throws IOException, XbrlImportException, NotFoundException, TaxonomyNotFoundException, XbrlExportException, UploadException,
            IncompatibleSchemaRefException, CommandExecutionException, XbrlDataNotValidException, CsvDataNotValidException;

    /**
     * Takes no report argument, so it is not scoped to one report.
     */
    @Transactional(transactionManager = "cacheTransactionManager")
    void clearValidationLogs();

    /**
     * Stream overload, with the source name passed separately as fileName; it declares neither
     * XbrlExportException nor the validation exceptions.
     */
    @Transactional(transactionManager = "cacheTransactionManager")
    ImportErrorLevel importXml(final Long reportId, final InputStream inputStream, final Boolean isOverwriteData, final Boolean isCreateLog, final Boolean isRepairTagselectors,
                               EventLog.EventLogType eventLogType, String fileName, PeriodDates periodDates)
            throws IOException, XbrlImportException, NotFoundException, IncompatibleSchemaRefException;

    /**
     * Same arguments as importXmlAndRefreshView except EventLogType, and it additionally declares
     * CancelledException.
     */
    @Transactional(propagation = Propagation.REQUIRED, transactionManager = "cacheTransactionManager")
    XbrlPackage importXmlAndRefreshViewViaRest(final Long reportId, final String filePath, final Boolean isOverwriteData, final Boolean isCreateLog, final Boolean isRepairTagselectors,
                                               PeriodDates periodDates)
            throws IOException, XbrlImportException, NotFoundException, CancelledException, TaxonomyNotFoundException, XbrlExportException, UploadException,
            IncompatibleSchemaRefException, CommandExecutionException, XbrlDataNotValidException, CsvDataNotValidException;

    /**
     * Runs in a read-only transaction and returns a String; its declared exceptions come from XML
     * parsing, transformation and I/O.
     */
    @Transactional(transactionManager = "cacheTransactionManager", readOnly = true)
    String ReplaceSchemaTo(String filePath, String reportSchemaTo)
            throws TransformerConfigurationException, ParserConfigurationException, IOException, SAXException, XbrlImportException;

    /**
     * MultipartFile overload that takes neither PeriodDates nor EventLogType and declares no
     * transaction here.
     */
    XbrlPackage importXmlAndRefreshViewViaRest(final Long reportId, final MultipartFile file, final Boolean isOverwriteData, final Boolean isCreateLog, final Boolean isRepairTagselectors)
            throws IOException, XbrlImportException, NotFoundException, CancelledException, TaxonomyNotFoundException, XbrlExportException, UploadException,
            IncompatibleSchemaRefException, CommandExecutionException, XbrlDataNotValidException, CsvDataNotValidException;

    /**
     * Declares only NotFoundException and XbrlImportException, far fewer than the XML imports, and
     * no transaction.
     */
    XbrlPackage importXlsxDefAndRefreshView(final Long reportId, final String filePath, final Boolean isOverwriteData, final Boolean isCreateLog)
            throws NotFoundException, XbrlImportException;

    /**
     * Returns an ImportXlsxResponse instead of a package, and adds isAlternativeFormat and
     * SchemaValidationException to the XML-style parameters.
     */
    ImportXlsxResponse importXlsxAndRefreshView(final Long reportId, final String filePath, final Boolean isOverwriteData, final Boolean isCreateLog, final Boolean isAlternativeFormat)
            throws IOException, XbrlImportException, NotFoundException, CancelledException, TaxonomyNotFoundException, XbrlExportException, UploadException,
            XlsxDataNotValidRuntimeException, SchemaValidationException;

    /**
     * Both methods take no arguments and return nothing, so any effect lies in state held by the
     * implementation.
     */
    void fillAxisMembers();
    void logStat();

    /**
     * Takes the report entity rather than an id and declares no checked exceptions.
     */
    void clearXbrlContent(final XbrlReport report);

    /**
     * Also takes the report entity, and can fail with NotFoundException, XbrlExportException or
     * RefreshInternalXbrlException.
     */
    void refreshInternalXbrlXml(final XbrlReport report) throws NotFoundException, XbrlExportException, RefreshInternalXbrlException;

    /**
     * Takes the path of an inline XBRL file and returns the path of the converted XML file.
     */
    String convertIxbrlToXml(String localPath) throws CommandExecutionException, CancelledException, NotFoundException;
}
