/*
 * Exposes HTTP POST endpoints under xbrl-import-export that bring report data in from CSV sets,
 * XML or inline XBRL HTML pages, and spreadsheets, and write it back out as CSV, XML or
 * spreadsheets. Each handler takes file-system paths and flags as request parameters, or a JSON
 * body for the spreadsheet exports, and hands the work to the import or export service. Several
 * handlers first reset the report service's last-action-cancelled flag before calling a service.
 * Import handlers return the resulting package, calling prepareForJson on its report only when one
 * is present. Exporters return nothing or the service's list, and every failure propagates as a
 * declared exception.
 */
package ru.ixravik.xbrl.converter.controller.import_export;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.xbrl.converter.arelle.ArelleOutputParser;
import ru.ixravik.xbrl.converter.exception.CancelledException;
import ru.ixravik.xbrl.converter.exception.CommandExecutionException;
import ru.ixravik.xbrl.converter.exception.ContextCsvDuplicateException;
import ru.ixravik.xbrl.converter.exception.CsvDataNotValidException;
import ru.ixravik.xbrl.converter.exception.CsvValidateHeaderIncorrectOrderException;
import ru.ixravik.xbrl.converter.exception.CsvValidateHeaderNotContainFieldsException;
import ru.ixravik.xbrl.converter.exception.CsvValidateHeadersException;
import ru.ixravik.xbrl.converter.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.converter.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.RewritableFileOpenException;
import ru.ixravik.xbrl.converter.exception.SchemaValidationException;
import ru.ixravik.xbrl.converter.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.converter.exception.UnitCsvDuplicateException;
import ru.ixravik.xbrl.converter.exception.UploadException;
import ru.ixravik.xbrl.converter.exception.WriteFileException;
import ru.ixravik.xbrl.converter.exception.XbrlDataNotValidException;
import ru.ixravik.xbrl.converter.exception.XbrlExportException;
import ru.ixravik.xbrl.converter.exception.XbrlImportException;
import ru.ixravik.xbrl.converter.exception.XlsxDataNotValidRuntimeException;
import ru.ixravik.xbrl.converter.model.log.EventLog;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.service.XbrlPackageService;
import ru.ixravik.xbrl.converter.service.XbrlReportService;
import ru.ixravik.xbrl.converter.service.import_export.ExportXbrlService;
import ru.ixravik.xbrl.converter.service.import_export.ImportXbrlService;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.CsvFileSet;

/**
 * Spring turns each returned object into the response body, and handlers declared void answer with
 * an empty body.
 */
@RestController
@RequestMapping("xbrl-import-export")
@Slf4j
public class ImportExportController {

    /**
     * Extensions are compared without the leading dot and ignoring case, so report.HTM and
     * page.html both trigger conversion before import.
     */
    public static final String HTM_EXTENSION = "htm";
    public static final String HTML_EXTENSION = "html";

    /**
     * Services are field-injected by Spring; the controller keeps no per-request state of its own.
     */
    @Autowired
    private ImportXbrlService importXbrlService;
    @Autowired
    private ExportXbrlService exportXbrlService;
    @Autowired
    private XbrlPackageService xbrlPackageService;
    @Autowired
    private XbrlReportService xbrlReportService;

    /**
     * Imports the four CSV files into the given report, optionally overwriting existing data and
     * writing an event log, and returns the refreshed package.
     */
    @PostMapping("/import-csv")
    public XbrlPackage importCsv(@RequestParam("xbrlReportId") Long xbrlReportId,
                                 @RequestParam("contextsCsvPath") String contextsCsvPath,
                                 @RequestParam("unitsCsvPath") String unitsCsvPath,
                                 @RequestParam("valuesCsvPath") String valuesCsvPath,
                                 @RequestParam("footnotesCsvPath") String footnotesCsvPath,
                                 @RequestParam("isOverwriteData") Boolean isOverwriteData,
                                 @RequestParam("isCreateLog") Boolean isCreateLog) throws XbrlImportException, IOException, NotFoundException, CancelledException, TaxonomyNotFoundException, XbrlExportException, UploadException, FileAlreadyExistsException, WriteFileException, IncompatibleSchemaRefException, XbrlDataNotValidException, CommandExecutionException, CsvDataNotValidException, ContextCsvDuplicateException, UnitCsvDuplicateException, CsvValidateHeaderNotContainFieldsException, CsvValidateHeadersException, CsvValidateHeaderIncorrectOrderException {
        // Both cancellation flags, the report service's and the static one on ArelleOutputParser,
        // are set to false before any import work runs.
        xbrlReportService.setLastActionCanceled(false);
        ArelleOutputParser.setIsLastActionCancelled(false);
        // Argument order must match the constructor: contexts, units, values, then footnotes, all
        // tagged FULL_FILE_NAMES.
        CsvFileSet csvFileSet = new CsvFileSet(contextsCsvPath, unitsCsvPath, valuesCsvPath, footnotesCsvPath, CsvFileSet.CsvFileSetDataType.FULL_FILE_NAMES);
        XbrlPackage xbrlPackage = importXbrlService.importCsvAndRefreshView(xbrlReportId, csvFileSet, isOverwriteData, isCreateLog);
        // A package without a report is returned as is instead of failing on a null.
        if (xbrlPackage.getXbrlReport() != null) {
            xbrlPackage.getXbrlReport().prepareForJson();
        }

        return xbrlPackage;
    }

    /**
     * Imports an XML instance, or an .htm/.html page after converting it to XML, and logs the
     * total elapsed time. isRepairTagselectors is optional and reaches the service as null when
     * omitted.
     */
    @PostMapping("/import-xml")
    public XbrlPackage importXml(@RequestParam("xbrlReportId") Long xbrlReportId,
                                 @RequestParam("localPath") String localPath,
                                 @RequestParam("isOverwriteData") Boolean isOverwriteData,
                                 @RequestParam("isCreateLog") Boolean isCreateLog,
                                 @RequestParam(value = "isRepairTagselectors", required = false) Boolean isRepairTagselectors) throws XbrlImportException, IOException, NotFoundException, CancelledException, TaxonomyNotFoundException, XbrlExportException, UploadException, FileAlreadyExistsException, WriteFileException, IncompatibleSchemaRefException, CommandExecutionException, XbrlDataNotValidException, CsvDataNotValidException {
        long startTime = System.currentTimeMillis();
        // getExtension takes the text after the last dot, so C:/in/report.HTML yields HTML and
        // matches; any other extension is imported unchanged.
        String extension = FilenameUtils.getExtension(localPath);
        if (StringUtils.equalsIgnoreCase(extension, HTM_EXTENSION)
            || StringUtils.equalsIgnoreCase(extension, HTML_EXTENSION)) {
            // From here on localPath names the file returned by the conversion, not the uploaded
            // page.
            localPath = importXbrlService.convertIxbrlToXml(localPath);
        }

        xbrlPackageService.findLastPackage();
        // The event type stays IMPORT_XML even when the source was an HTML page.
        EventLog.EventLogType eventType = EventLog.EventLogType.IMPORT_XML;
        XbrlPackage xbrlPackage = importXbrlService.importXmlAndRefreshView(xbrlReportId,
            localPath, isOverwriteData, isCreateLog, isRepairTagselectors, eventType);
        if (xbrlPackage.getXbrlReport() != null) {
            xbrlPackage.getXbrlReport().prepareForJson();
        }
        // Elapsed time covers conversion, import and JSON preparation.
        long duration = (System.currentTimeMillis() - startTime);
        // Each unit is the remainder after the larger ones: for 3,725,000 ms, hours is 1, minutes
        // 62 − 60 = 2, seconds 3725 − 3720 = 5, giving 1 ч., 2 м., 5 с.; leftover milliseconds are
        // dropped.
        String time = String.format(
            "%d ч., %d м., %d с.",
            TimeUnit.MILLISECONDS.toHours(duration),
            TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
            TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        );
        log.info("Общее время загрузки xml отчета - {}", time);
        return xbrlPackage;
    }

    /**
     * Imports spreadsheet data into the report and returns the package together with the
     * unsupported-roles list produced by the service.
     */
    @PostMapping("/import-xlsx")
    public ImportXlsxResponse importXlsx(@RequestParam("xbrlReportId") Long xbrlReportId,
                                         @RequestParam("localPath") String localPath,
                                         @RequestParam("isOverwriteData") Boolean isOverwriteData,
                                         @RequestParam("isCreateLog") Boolean isCreateLog,
                                         @RequestParam("isAlternativeFormat") Boolean isAlternativeFormat) throws NotFoundException, UploadException, TaxonomyNotFoundException, IOException, CancelledException, XbrlImportException, XbrlExportException, XlsxDataNotValidRuntimeException, SchemaValidationException {
        // Only the report service's flag is reset here; ArelleOutputParser's flag, cleared by the
        // CSV import, is left untouched.
        xbrlReportService.setLastActionCanceled(false);
        ImportXlsxResponse xlsxResponse = importXbrlService.importXlsxAndRefreshView(xbrlReportId, localPath, isOverwriteData, isCreateLog, isAlternativeFormat);
        // The report is prepared inside the wrapped package, which is what the client receives.
        if (xlsxResponse.getXbrlPackage().getXbrlReport() != null) {
            xlsxResponse.getXbrlPackage().getXbrlReport().prepareForJson();
        }

        return xlsxResponse;
    }

    /**
     * Imports a definition spreadsheet and answers in the same ImportXlsxResponse shape as the
     * plain spreadsheet import.
     */
    @PostMapping("/import-definitionxlsx")
    public ImportXlsxResponse importDefinitionXlsx(@RequestParam("xbrlReportId") Long xbrlReportId,
                                                   @RequestParam("localPath") String localPath,
                                                   @RequestParam("isOverwriteData") Boolean isOverwriteData,
                                                   @RequestParam("isCreateLog") Boolean isCreateLog) throws NotFoundException, XbrlImportException {
        xbrlReportService.setLastActionCanceled(false);
        XbrlPackage xbrlPackage = importXbrlService.importXlsxDefAndRefreshView(xbrlReportId, localPath, isOverwriteData, isCreateLog);
        if (xbrlPackage.getXbrlReport() != null) {
            xbrlPackage.getXbrlReport().prepareForJson();
        }

        // The service returns only a package, so the unsupported-roles list is always empty here.
        return new ImportXlsxResponse(xbrlPackage, Collections.emptyList());
    }

    /**
     * The JSON body is bound to ExportXlsxStruct and passed through; the returned strings come
     * straight from the service.
     */
    @PostMapping("/export-xlsx")
    public List<String> exportXlsx(@RequestBody ExportXlsxStruct exportXlsxStruct) throws IOException, NotFoundException, XbrlExportException, FileAlreadyExistsException, WriteFileException {
        return exportXbrlService.exportXslx(exportXlsxStruct);
    }


    /**
     * Writes the report to the four CSV paths; the overwrite and template flags are forwarded
     * unchanged.
     */
    @PostMapping("/export-csv")
    public void exportCsv(@RequestParam("xbrlReportId") Long xbrlReportId,
                          @RequestParam("contextsCsvPath") String contextsCsvPath,
                          @RequestParam("unitsCsvPath") String unitsCsvPath,
                          @RequestParam("valuesCsvPath") String valuesCsvPath,
                          @RequestParam("footnotesCsvPath") String footnotesCsvPath,
                          @RequestParam("isIncludeDataToTemplate") Boolean isIncludeDataToTemplate,
                          @RequestParam("allowOverwriteFile") Boolean allowOverwriteFile) throws XbrlExportException, FileAlreadyExistsException, WriteFileException {
        xbrlReportService.setLastActionCanceled(false);
        // Same positional order and FULL_FILE_NAMES tag as in importCsv.
        CsvFileSet csvFileSet = new CsvFileSet(contextsCsvPath, unitsCsvPath, valuesCsvPath, footnotesCsvPath, CsvFileSet.CsvFileSetDataType.FULL_FILE_NAMES);
        exportXbrlService.exportCsv(xbrlReportId, csvFileSet, isIncludeDataToTemplate, allowOverwriteFile);
    }

    /**
     * Writes the report as XML into the directory localPath, under a file name generated from the
     * latest package.
     */
    @PostMapping("/export-xml")
    public void exportXml(@RequestParam("xbrlReportId") Long xbrlReportId,
                          @RequestParam("localPath") String localPath,
                          @RequestParam("isIncludeDataToTemplate") Boolean isIncludeDataToTemplate,
                          @RequestParam("allowOverwriteFile") Boolean allowOverwriteFile) throws XbrlExportException, NotFoundException, FileAlreadyExistsException, WriteFileException {
        // fails with NotFoundException when the report does not exist
        xbrlReportService.find(xbrlReportId);
        // The name comes from the most recent package, looked up without reference to
        // xbrlReportId.
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        // FilenameUtils.concat joins the directory and generated name with the platform separator
        // and normalizes the result.
        String fullPath = FilenameUtils.concat(localPath, xbrlPackage.generateXbrlZipName("XBRL", "xml"));
        exportXbrlService.exportXbrlXml(xbrlReportId, fullPath, isIncludeDataToTemplate, allowOverwriteFile);
    }

    /**
     * Forwards the body to the presentation/definition export, which additionally declares
     * RewritableFileOpenException.
     */
    @PostMapping("/export-definition-xlsx")
    public void exportDefinitionXlsx(@RequestBody ExportXlsxStruct exportXlsxStruct) throws IOException, NotFoundException, FileAlreadyExistsException, WriteFileException, RewritableFileOpenException {
        exportXbrlService.exportPresentationDefinitionXlsx(exportXlsxStruct);
    }
}
