/*
 * Runs a batch check over the report files of one directory that are listed in its RepParams.xml.
 * In validation-only mode each report is validated by an external Arelle command and the
 * per-report results are merged into one dated workbook. Otherwise each report is created as an
 * empty package, imported and validated, while timings and periodic disk, CPU and RAM samples of
 * selected processes go to a metrics log that is then combined with the validation log.
 * formDifferenceProtocol checks two log workbooks and runs an external command that compares them.
 * Progress reaches the UI as STOMP messages built from static counters that once-per-second Timer
 * threads also update. A volatile cancel flag is polled between steps, and cancelPackageProcess
 * turns it into an ActionCancelledException.
 */
package ru.ixravik.xbrl.converter.service;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.math3.util.Precision;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import oshi.SystemInfo;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

import ru.ixravik.xbrl.converter.arelle.ArelleCmdOptions;
import ru.ixravik.xbrl.converter.arelle.ArelleOutputParser;
import ru.ixravik.xbrl.converter.arelle.ArelleService;
import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.controller.import_export.PerformanceCheckStruct;
import ru.ixravik.xbrl.converter.exception.ActionCancelledException;
import ru.ixravik.xbrl.converter.exception.CancelledException;
import ru.ixravik.xbrl.converter.exception.CommandExecutionException;
import ru.ixravik.xbrl.converter.exception.DifferenceProtocolWritingException;
import ru.ixravik.xbrl.converter.exception.EmptyCheckList;
import ru.ixravik.xbrl.converter.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.converter.exception.FilesStructuresAreEqualException;
import ru.ixravik.xbrl.converter.exception.IncompatibleReportsException;
import ru.ixravik.xbrl.converter.exception.IncorrectXlsxHeaderException;
import ru.ixravik.xbrl.converter.exception.IncorrectXlsxStructureException;
import ru.ixravik.xbrl.converter.exception.InputFilesAreEqualException;
import ru.ixravik.xbrl.converter.exception.LogsCalculationException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.RemoveFileException;
import ru.ixravik.xbrl.converter.exception.RepParamsEmptyException;
import ru.ixravik.xbrl.converter.exception.RepParamsNotFoundException;
import ru.ixravik.xbrl.converter.exception.ReportDataHasDuplicatesException;
import ru.ixravik.xbrl.converter.exception.ReportsIncompleteException;
import ru.ixravik.xbrl.converter.exception.ReportsNotFoundException;
import ru.ixravik.xbrl.converter.exception.RewritableFileOpenException;
import ru.ixravik.xbrl.converter.exception.ValidateModLogException;
import ru.ixravik.xbrl.converter.exception.WriteFileException;
import ru.ixravik.xbrl.converter.exception.XMLSyntaxException;
import ru.ixravik.xbrl.converter.exception.XwandLogException;
import ru.ixravik.xbrl.converter.model.ReportData;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.event.NotificationEvent;
import ru.ixravik.xbrl.converter.model.log.EventLog;
import ru.ixravik.xbrl.converter.model.pkg.ContextPeriod;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.validation.PositionInfo;
import ru.ixravik.xbrl.converter.model.validation.ValidationEvent;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.model_main.Taxonomy;
import ru.ixravik.xbrl.converter.model_main.TaxonomyEntryPoint;
import ru.ixravik.xbrl.converter.service.event.NotificationEventService;
import ru.ixravik.xbrl.converter.service.event.NotificationEventServiceImpl;
import ru.ixravik.xbrl.converter.service.import_export.ImportXbrlService;
import ru.ixravik.xbrl.converter.service.import_export.PeriodDates;
import ru.ixravik.xbrl.converter.utils.FileUtils;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.MetricType;
import ru.ixravik.xbrl.converter.xbrl.import_export.xls.XlsxPerformanceLogWriter;
import ru.ixravik.xbrl.converter.xbrl.import_export.xml.PerformanceMetricsWriter;
import ru.ixravik.xbrl.converter.xbrl.import_export.xml.RepParamsXmlParser;
import ru.ixravik.xbrl.converter.xbrl.import_export.xml.XbrlXmlParser;

/**
 * One bean serves both entry points; the counters below are static, so they are shared by every
 * instance.
 */
@Service
public class PerformanceCheckServiceImpl implements PerformanceCheckService {

    private static final Logger log = LoggerFactory.getLogger(PerformanceCheckServiceImpl.class);

    @Autowired
    private XbrlPackageService xbrlPackageService;

    @Autowired
    private ImportXbrlService importXbrlService;

    @Autowired
    private TaxonomyService taxonomyService;

    @Autowired
    private ConfigProperties configProperties;

    @Autowired
    private NotificationEventService notificationEventService;

    @Autowired
    private ArelleService arelleService;

    @Autowired
    private XbrlValidateService xbrlValidateService;

    @Autowired
    private CacheManagementService cacheManagementService;

    private static final String REP_PARAMS_FILENAME = "RepParams.xml";
    private static final String AR_LOG_FILENAME = "Log_AR";
    private static final String METRICS_LOG_FILENAME = "Log_Metric";
    private static final String DIFF_PROTOCOL_FILENAME = "DiffProtocol";
    private static final String PERFORMANCE_LOG_FILENAME = "Log_Performance";
    private static final String VALIDATION_RESULTS_DIR = "Validation_Results";
    private static final String timePattern = "HH:mm:ss";

    /**
     * Volatile so that a value written by setLastActionCanceled on another thread is seen by the
     * loops that poll it; cancelPackageProcess puts it back to false.
     */
    private volatile boolean isLastActionCanceled = false;

    // ui counters
    private static int processingReports;
    /**
     * Report counters pushed to the UI; clearModel zeroes them at the start of processData, and
     * initUi then seeds them with the number of listed reports that were filtered out.
     */
    private static int successfullyProcessedReports;
    private static int totalReports;
    private static int errorReports;
    /**
     * Seconds counters incremented by the Timer tasks; the validation-log one is reset only in
     * validation-only mode, the difference-log one at the start of each formDifferenceProtocol
     * call.
     */
    private static int prepareValidationLogSeconds;
    private static int buildDifferenceLogSeconds;
    // creating package counters
    private static int creatingPackagesSeconds;
    /**
     * Not reset between reports, so the per-step timers restarted for each report add up to totals
     * for the whole run.
     */
    private static int uploadPackagesSeconds;
    private static int validateReportsSeconds;
    // System info
    private static OperatingSystem OPERATING_SYSTEM;
    /**
     * OPERATING_SYSTEM and this count are filled once by initSystemInfo; OPERATING_SYSTEM stays
     * null until the first performance run, and getProcessesStream depends on it.
     */
    private static int LOGICAL_PROCESSOR_COUNT;

    /**
     * Scans the directory, checks RepParams against the files found, drops or rejects reports
     * whose entry point the taxonomy does not know, then runs one of the two modes and sends the
     * end time and final status.
     */
    @Override
    public void processData(PerformanceCheckStruct performanceCheckStruct, boolean onlyValidationMode) throws Exception {

        // Counters are reset before any scanning, so a run that fails on its input still starts
        // the UI from zero next time.
        clearModel(onlyValidationMode);

        List<ReportData> reportDataList = null;
        List<File> checkableReports = new ArrayList<>();
        File baseDir = new File(performanceCheckStruct.getPath());

        // listFiles returns null when the path is not a readable directory; the empty array then
        // falls through to RepParamsNotFoundException.
        for (File nextFile: Optional.ofNullable(baseDir.listFiles()).orElse(new File[0])) {
            if (nextFile.getName().equals(REP_PARAMS_FILENAME)) {
                try {
                    // A RepParams list in which equal ReportData entries appear more than once is
                    // rejected, with the affected file names joined one per line in the message.
                    reportDataList = new RepParamsXmlParser().parseXml(nextFile, onlyValidationMode);
                    Set<ReportData> duplicates = findDuplicates(reportDataList);
                    if (duplicates.size() > 0) {
                        throw new ReportDataHasDuplicatesException(getDuplicatesString(duplicates));
                    }
                } catch (ReportDataHasDuplicatesException | XMLSyntaxException e) {
                    // These two are rethrown without a stack trace in the log; any other parsing
                    // failure is logged first.
                    throw  e;
                } catch (Exception e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                    throw e;
                }
            } else if (nextFile.getName().equals(getLogFilename(AR_LOG_FILENAME)) || nextFile.getName().equals(VALIDATION_RESULTS_DIR)) {
                checkAndDeleteFile(performanceCheckStruct.isAllowOverwriteFile(), nextFile);
            } else if ((nextFile.getName().equals(getLogFilename(PERFORMANCE_LOG_FILENAME)) || nextFile.getName().equals(getLogFilename(METRICS_LOG_FILENAME))) && !onlyValidationMode) {
                checkAndDeleteFile(performanceCheckStruct.isAllowOverwriteFile(), nextFile);
            } else if (nextFile.getName().contains(".xbrl") || nextFile.getName().contains(".xml")) {
                checkableReports.add(nextFile);
            }
        }
        // Checks run in this order: no RepParams file, a RepParams file with no entries, then no
        // candidate report files at all.
        if (reportDataList == null) {
            throw new RepParamsNotFoundException();
        } else if (reportDataList.size() == 0) {
            throw new RepParamsEmptyException();
        } else if (checkableReports.isEmpty()) {
            throw new ReportsNotFoundException();
        }
        List<File> filteredCheckableReports = getFilteredCheckableReports(reportDataList, checkableReports, performanceCheckStruct.isCheckReportListsDiff());

        Taxonomy taxonomy = taxonomyService.findByVersionSafe(performanceCheckStruct.getTaxonomyVersion());
        // Files whose entry point could not be read are missing from this map, so they are never
        // listed as incompatible below.
        Map<String, String> entrypointsByFilename = findEntrypoints(filteredCheckableReports);

        // A report is incompatible when the entry point found in it equals the pathToXsd of no
        // entry point in the chosen taxonomy.
        List<String> incompatibleReports = entrypointsByFilename.keySet().stream().filter(
                name -> taxonomy.getTaxonomyEntryPoints().stream().noneMatch(taxonomyEntryPoint ->
                        taxonomyEntryPoint.getPathToXsd().equals(entrypointsByFilename.get(name)))
        ).collect(Collectors.toList());
        
        if (incompatibleReports.size() > 0) {
            // Type 0 aborts the run, type -1 drops the incompatible files, and any other value
            // keeps them in the run.
            if (performanceCheckStruct.getIncompatibleReportsProcessType() == 0) {
                log.info("Directory contains incompatible reports");
                throw new IncompatibleReportsException();
            } else if (performanceCheckStruct.getIncompatibleReportsProcessType() == -1) {
                filteredCheckableReports = filteredCheckableReports.stream().filter(file ->
                        incompatibleReports.stream().noneMatch(
                                filename -> file.getName().equals(filename)
                        )).collect(Collectors.toList());
            }
        }

        // ReportData entries are kept only for files still in the run, in RepParams order; the
        // dropped ones appear only in initUi's counts.
        List<ReportData> filteredReportDataList = getFilteredReportDataList(reportDataList, filteredCheckableReports);
        // Начало тестирования
        initUi(reportDataList, filteredReportDataList);
        if (onlyValidationMode) {
            // The timer ticks the validation-log seconds counter and is cancelled in the finally
            // block even when validation throws, so its thread does not keep running.
            Timer logTimer = startTimer(initLogTimerTask());
            // Составление протокола валидации
            try {
                runPackageValidation(filteredCheckableReports, filteredReportDataList, taxonomy, performanceCheckStruct.getPath() + File.separator + getLogFilename(AR_LOG_FILENAME));
            } finally {
                pauseTimer(logTimer);
            }
        } else {
            runPerformanceCheck(filteredCheckableReports, filteredReportDataList, taxonomy, performanceCheckStruct, entrypointsByFilename);
        }
        // A cancel request made after the last poll inside the run still ends here with
        // ActionCancelledException, so the end messages are not sent.
        if (isLastActionCanceled) {
            // Отменить валидацию
            cancelPackageProcess();
        }
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_END, new NotificationEvent(LocalTime.now().format(DateTimeFormatter.ofPattern(timePattern))));
        // errorReports includes the listed reports that were filtered out before the run, so
        // dropping any report yields the error status.
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_PROCESSING_STATUS, new NotificationEvent(errorReports > 0 ? "Завершено с ошибками" : "Успешно завершено"));
    }

    //Формирование протокола различий
    @Override
    public void formDifferenceProtocol(String xWandPath, String arellePath, boolean isAllowOverwriteFile) throws IOException, CommandExecutionException, CancelledException, FileAlreadyExistsException, WriteFileException,
            RewritableFileOpenException, XwandLogException, ValidateModLogException, LogsCalculationException, DifferenceProtocolWritingException, InputFilesAreEqualException, FilesStructuresAreEqualException,
            IncorrectXlsxHeaderException, IncorrectXlsxStructureException {
        // The protocol goes next to the xWandPath file: getFullPath keeps the trailing separator
        // and the dated name ends in ".xlsx".
        File differentProtocolPath = new File(FilenameUtils.getFullPath(xWandPath) + getLogFilename(DIFF_PROTOCOL_FILENAME));
        if (differentProtocolPath.exists()) {
            checkAndDeleteFile(isAllowOverwriteFile, differentProtocolPath);
        }

        // Only this counter is reset here; the timer thread increments it once per second until
        // the finally block cancels it.
        buildDifferenceLogSeconds = 0;
        Timer timer = startTimer(initFormTimerTask());
        try {
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.FORM_FORM_START,new NotificationEvent(LocalTime.now().format(DateTimeFormatter.ofPattern(timePattern))));
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.FORM_STATUS, new NotificationEvent("Идет формирование"));
            try (FileInputStream xWand = new FileInputStream(xWandPath); FileInputStream arelle = new FileInputStream(arellePath)) {
                // Both workbooks are read only to report their row totals and to reject a bad
                // header or data beyond it; the streams are closed by try-with-resources, and any
                // failure is logged and rethrown before the external command runs.
                int arelleRowCount = countWorkbookRows(new XSSFWorkbook(arelle), false);
                notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.FORM_TOTAL_ARELLE, new NotificationEvent(Integer.valueOf(arelleRowCount)));

                int xWandRowCount = countWorkbookRows(new XSSFWorkbook(xWand), true);
                notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.FORM_TOTAL_XWAND, new NotificationEvent(Integer.valueOf(xWandRowCount)));

            } catch (Exception e) {
                log.error(ExceptionUtils.getStackTrace(e));
                throw e;
            }
            // The comparison itself is done by the configured difference-protocol executable,
            // which receives the two input paths and the output path as named parameters.
            ArelleCmdOptions cmdOptions = new ArelleCmdOptions();
            cmdOptions.setArelleExecutable(configProperties.getDifferenceProtocolExecutable());
            cmdOptions.getParameters().put("xWandLogPath", xWandPath);
            cmdOptions.getParameters().put("LogARPath ", arellePath);
            cmdOptions.getParameters().put("differenceProtocolPath", differentProtocolPath.getAbsolutePath());

            // The flag is polled just before the external command starts and again after it
            // returns.
            if (isLastActionCanceled) {
                // Отменить формирование
                cancelPackageProcess();
            }

            // Exit code 0 means a protocol was written and 1 that no differences were found; each
            // listed error code maps to its own exception, and any other code falls through to the
            // end message without a status update.
            switch (arelleService.execute(cmdOptions)) {
                case 0:
                    notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.FORM_STATUS, new NotificationEvent("Протокол различий сформирован"));
                    break;
                case 1:
                    notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.FORM_STATUS, new NotificationEvent("Различий не найдено"));
                    break;
                case 20:
                    throw new XwandLogException();
                case 25:
                    throw new ValidateModLogException();
                case 26:
                    throw new InputFilesAreEqualException();
                case 27:
                    throw new FilesStructuresAreEqualException();
                case 30:
                    throw new LogsCalculationException();
                case 40:
                    throw new DifferenceProtocolWritingException();
            }
            if (isLastActionCanceled) {
                // Отменить формирование
                cancelPackageProcess();
            }
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.FORM_FORM_END, new NotificationEvent(LocalTime.now().format(DateTimeFormatter.ofPattern(timePattern))));
        } finally {
            // On every exit path the external process is killed if still running and the seconds
            // timer is stopped.
            arelleService.killCurrentArelleProcess();
            pauseTimer(timer);
        }
    }

    @Override
    public void setLastActionCanceled(boolean lastActionCanceled) {
        isLastActionCanceled = lastActionCanceled;
    }

    /**
     * FileUtils.checkFileWritable runs first and may throw before anything is deleted. File.delete
     * fails on a non-empty directory, so such a directory goes to FileUtils.deleteDir; a regular
     * file that cannot be deleted, or a directory that deleteDir cannot remove, raises
     * RewritableFileOpenException. An empty directory is deleted by the first call, and nothing
     * further happens.
     */
    private void checkAndDeleteFile(boolean isAllowOverwriteFile, File file) throws FileAlreadyExistsException, WriteFileException, RewritableFileOpenException {
        FileUtils.checkFileWritable(file.getAbsolutePath(), isAllowOverwriteFile);
        if (!file.delete() && !file.isDirectory()) {
            throw new RewritableFileOpenException();
        } else {
            try {
                if (file.isDirectory()) {
                    FileUtils.deleteDir(file.getAbsolutePath());
                }
            } catch (IOException e) {
                throw new RewritableFileOpenException();
            }
        }
    }

    /**
     * Matches by plain file name and keeps reportDataList's order.
     */
    private List<ReportData> getFilteredReportDataList(List<ReportData> reportDataList, List<File> filteredCheckableReports) {
        Set<String> filenames = filteredCheckableReports.stream().map(File::getName).collect(Collectors.toSet());
        return reportDataList.stream().filter(x -> filenames.contains(x.getFilename())).collect(Collectors.toList());
    }

    /**
     * After removeAll, reportDataFilenames holds the names RepParams lists but the directory
     * lacks. With RepParams listing a, b and c: a directory holding only x leaves 3 of 3 missing,
     * giving ReportsNotFoundException; a directory holding a and b leaves c missing, giving
     * ReportsIncompleteException. Both apply only when the check is enabled. Otherwise the run
     * goes on with the files that are both present and listed.
     */
    private List<File> getFilteredCheckableReports(List<ReportData> reportDataList, List<File> checkableReports, boolean isCheckReportsListsDiff) throws ReportsNotFoundException, ReportsIncompleteException {
        Set<String> reportDataFilenames = reportDataList.stream().map(ReportData::getFilename).collect(Collectors.toSet());
        int uniqueReportDataFilenames = reportDataFilenames.size();
        Set<String> checkableReportsFilenames = checkableReports.stream().map(File::getName).collect(Collectors.toSet());
        reportDataFilenames.removeAll(checkableReportsFilenames);
        if (reportDataFilenames.size() == uniqueReportDataFilenames && isCheckReportsListsDiff) {
            throw new ReportsNotFoundException();
        } else if (reportDataFilenames.size() < uniqueReportDataFilenames && reportDataFilenames.size() > 0 && isCheckReportsListsDiff) {
            throw new ReportsIncompleteException();
        }

        // Rebuilt from the list because removeAll emptied the first set of every name that has a
        // file; the result keeps the directory listing order.
        Set<String> finalReportDataFilenames = reportDataList.stream().map(ReportData::getFilename).collect(Collectors.toSet());
        return checkableReports.stream().filter(x -> finalReportDataFilenames.contains(x.getName())).collect(Collectors.toList());
    }

    private String getLogFilename(String logPrefix) {
        // LocalDate.toString gives ISO yyyy-MM-dd, so Log_AR becomes Log_AR_yyyy-MM-dd.xlsx, while
        // the metrics log prefix falls to the ".xml" branch.
        String result = logPrefix + "_" + LocalDate.now().toString();
        if (logPrefix.equals(AR_LOG_FILENAME) || logPrefix.equals(PERFORMANCE_LOG_FILENAME) || logPrefix.equals(DIFF_PROTOCOL_FILENAME)) {
            result += ".xlsx";
        } else {
            result += ".xml";
        }

        return result;
    }

    // Package validation by Arelle command
    private void runPackageValidation(List<File> checkableReports, List<ReportData> reportDataList, Taxonomy taxonomy, String validationLog) throws EmptyCheckList, CommandExecutionException, CancelledException {
        // Validates each report in turn and writes its result into validationLog. A cache clear
        // precedes each report; an exit code of 0 counts as a success, and any other code,
        // including -1 when testValidation caught an exception, counts as an error. The per-report
        // parts are merged once the loop ends.
        if (CollectionUtils.isEmpty(reportDataList)) {
            throw new EmptyCheckList();
        }
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_TEST_NAME, new NotificationEvent("Валидация отчета"));
        for (ReportData reportData : reportDataList) {
            cacheManagementService.clearCache();
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_COUNT_PROCESSING_REPORT, new NotificationEvent(Integer.valueOf(++processingReports)));
            if (isLastActionCanceled) {
                // Отменить валидацию
                cancelPackageProcess();
            }
            // get() cannot fail here, because the ReportData list was filtered down to names of
            // files in this list.
            File file = checkableReports.stream().filter(report -> report.getName().equals(reportData.getFilename())).findFirst().get();
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_REPORT_NAME, new NotificationEvent(reportData.getFilename()));

            if (testValidation(validationLog, file, taxonomy, reportData.getRefPeriodEnd(), false) == 0) {
                notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_COUNT_SUCCESSFULLY_PROCESSED_REPORTS, new NotificationEvent(Integer.valueOf(++successfullyProcessedReports)));
            } else {
                notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_COUNT_ERROR_REPORTS, new NotificationEvent(Integer.valueOf(++errorReports)));
            }
            // Reports that failed stay in the remaining count, as countLeftReports subtracts only
            // successes.
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_COUNT_LEFT_REPORTS, new NotificationEvent(Integer.valueOf(countLeftReports())));
        }
        mergeXlsxResultsParts(validationLog);
    }

    // Preparing OS Info
    private static void initSystemInfo() {
        // Runs once per JVM; the logical processor count is what the CPU sampler divides by.
        if (OPERATING_SYSTEM == null) {
            OPERATING_SYSTEM = new SystemInfo().getOperatingSystem();
            LOGICAL_PROCESSOR_COUNT = new SystemInfo().getHardware().getProcessor().getLogicalProcessorCount();
        }
    }

    /**
     * A process is sampled when its own name occurs, ignoring case, inside one of these entries;
     * the test is not the other way round.
     */
    private static final List<String> PROCESS_NAMES = Arrays.asList(
            "Electron",
            "Anketa-Redaktor XBRL",
            "Анкета-Редактор XBRL",
            "ValidateModule",
            "socketServerExportExcel"
    );

    /**
     * The current JVM process is always first, followed by the matching processes in newest-first
     * order.
     */
    private Stream<OSProcess> getProcessesStream() {
        return Stream.concat(Stream.of(OPERATING_SYSTEM.getProcess(OPERATING_SYSTEM.getProcessId())),
                Arrays.stream(OPERATING_SYSTEM.getProcesses(0, OperatingSystem.ProcessSort.NEWEST)).filter(osProcess -> PROCESS_NAMES.stream().anyMatch(name -> StringUtils.containsIgnoreCase(name, osProcess.getName())))
        );
    }

    /**
     * For each listed report: poll cancel, create an empty package, import the report, validate
     * it, and write each step's wall time plus the enabled periodic samples to the metrics log. A
     * failure in one report is counted and logged and the loop moves on; only cancellation ends
     * the loop early. Afterwards the validation parts are merged and a combined performance log is
     * produced from the two logs.
     */
    private void runPerformanceCheck(List<File> checkableReports, List<ReportData> reportDataList, Taxonomy taxonomy, PerformanceCheckStruct performanceCheckStruct, Map<String, String> entrypointsByFilename) throws IOException, XMLStreamException, NotFoundException, RemoveFileException, EmptyCheckList, CommandExecutionException, CancelledException {

        initSystemInfo();
        if (CollectionUtils.isEmpty(reportDataList)) {
            throw new EmptyCheckList();
        }

        String validationLog = performanceCheckStruct.getPath() + File.separator + getLogFilename(AR_LOG_FILENAME);
        String metricsLog = performanceCheckStruct.getPath() + File.separator + getLogFilename(METRICS_LOG_FILENAME);
        // Every sampler task and the main loop write through this one PerformanceMetricsWriter; it
        // is closed explicitly before the merge, and the stream itself is closed when the try
        // block ends.
        try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(metricsLog))) {
            PerformanceMetricsWriter performanceMetricsWriter = new PerformanceMetricsWriter(bufferedOutputStream);
            for (ReportData reportData : reportDataList) {
                notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_COUNT_PROCESSING_REPORT, new NotificationEvent(Integer.valueOf(++processingReports)));
                File file = checkableReports.stream().filter(report -> report.getName().equals(reportData.getFilename())).findFirst().get();
                notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_REPORT_NAME, new NotificationEvent(reportData.getFilename()));

                // A fresh pool is made for each report, with one thread per metric kind, and torn
                // down before the next report starts.
                ScheduledExecutorService executor = Executors.newScheduledThreadPool(3);
                try {

                    if (isLastActionCanceled) {
                        // Отменить валидацию
                        cancelPackageProcess();
                    }
                    // Создание пустого пакета
                    notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_TEST_NAME, new NotificationEvent("Создание пустого пакета отчета"));

                    // Baseline counters taken before sampling begins: index 0 holds bytes read per
                    // PID and index 1 bytes written per PID, so the first HDD sample reports the
                    // change since this moment.
                    final List<Map<Integer, Long>> oldBytes = new ArrayList<Map<Integer, Long>>() {{
                        add(getProcessesStream().collect(Collectors.toMap(
                                OSProcess::getProcessID,
                                OSProcess::getBytesRead
                        )));
                        add(getProcessesStream().collect(Collectors.toMap(
                                OSProcess::getProcessID,
                                OSProcess::getBytesWritten
                        )));
                    }};

                    // The previous snapshot is copied and overwritten with the current values, so
                    // a process that has exited keeps its last count and cannot make the total
                    // shrink. The change in the summed counters goes out in MiB to three decimals:
                    // 10,485,760 before and 15,728,640 after gives 5,242,880 bytes, written as
                    // 5.0. Math.max makes 10 seconds the shortest interval, so a rate of 3 still
                    // samples every 10 seconds, and the zero initial delay takes the first sample
                    // at once.
                    if (reportData.getHddCheckRate() > 0) {
                        //HDD READ
                        executor.scheduleWithFixedDelay(() -> {

                            long oldBytesRead = oldBytes.get(0).values().stream().reduce(0L, Long::sum);
                            Map<Integer, Long> bytesReadByPid = new HashMap<>(oldBytes.get(0));
                            getProcessesStream().forEach(osProcess -> {
                                Long previousBytesRead = bytesReadByPid.put(osProcess.getProcessID(), osProcess.getBytesRead());
                            });
                            long bytesRead = bytesReadByPid.values().stream().reduce(0L, Long::sum);
                            // Only this task touches oldBytes, and runs with a fixed delay never
                            // overlap, so the snapshot needs no locking.
                            oldBytes.set(0, bytesReadByPid);
                            performanceMetricsWriter.writeMetricValue(reportData.getFilename(), MetricType.HDD_READ, Precision.round(((double) (bytesRead  - oldBytesRead)) / 1024 / 1024 , 3));

                            //HDD WRITE
                            long oldBytesWritten = oldBytes.get(1).values().stream().reduce(0L, Long::sum);
                            Map<Integer, Long> bytesWrittenByPid = new HashMap<>(oldBytes.get(1));
                            getProcessesStream().forEach(osProcess -> {
                                Long previousBytesWritten = bytesWrittenByPid.put(osProcess.getProcessID(), osProcess.getBytesWritten());
                            });
                            long bytesWritten = bytesWrittenByPid.values().stream().reduce(0L, Long::sum);
                            oldBytes.set(1, bytesWrittenByPid);
                            performanceMetricsWriter.writeMetricValue(reportData.getFilename(), MetricType.HDD_WRITE, Precision.round(((double) (bytesWritten  - oldBytesWritten)) / 1024 / 1024 , 3));
                        }, 0, Math.max(10, reportData.getHddCheckRate()), TimeUnit.SECONDS);

                    }

                    if (reportData.getCpuCheckRate() > 0) {
                        //CPU
                        executor.scheduleWithFixedDelay(() -> {
                            // The per-process values are summed and multiplied by 100, then
                            // divided by the logical processor count; with 8 processors and a sum
                            // of 2.0 the figure is 200 / 8 = 25.0. Anything above 100 times the
                            // processor count is recorded as 100.
                            double cpuUsage = getProcessesStream().mapToDouble(OSProcess::calculateCpuPercent).sum() * 100;
                            if (cpuUsage > LOGICAL_PROCESSOR_COUNT * 100) {
                                cpuUsage = 100;
                            } else {
                                cpuUsage /= LOGICAL_PROCESSOR_COUNT;
                            }
                            performanceMetricsWriter.writeMetricValue(reportData.getFilename(), MetricType.CPU, Precision.round(cpuUsage, 3));
                        }, 0, Math.max(10, reportData.getCpuCheckRate()), TimeUnit.SECONDS);
                    }

                    if (reportData.getRamCheckRate() > 0) {
                        //RAM
                        executor.scheduleWithFixedDelay(() -> {
                            // Resident set sizes are summed and divided with long arithmetic, so
                            // the MiB value is truncated: 1,610,612,736 bytes gives 1536.
                            long memoryUsage = getProcessesStream().mapToLong(OSProcess::getResidentSetSize).sum();
                            performanceMetricsWriter.writeMetricValue(reportData.getFilename(), MetricType.RAM, memoryUsage / 1024 / 1024);
                        }, 0, Math.max(10, reportData.getRamCheckRate()), TimeUnit.SECONDS);
                    }

                    // Wall-clock durations are written in seconds to three decimals, so 1234 ms
                    // becomes 1.234.
                    long moment = System.currentTimeMillis();

                    XbrlPackage xbrlPackage;
                    Timer createTimer = startTimer(initCreateTimerTask());
                    try {
                        // The entry point is looked up by the xsd path read from this file during
                        // the compatibility check.
                        xbrlPackage = testCreatePackage(performanceCheckStruct, reportData, taxonomy.getEntryPointByXsdPath(entrypointsByFilename.get(file.getName())));
                    } finally {
                        pauseTimer(createTimer);
                    }
                    // testCreatePackage returns null after logging its own failure; throwing here
                    // sends the report to the error branch below.
                    if (xbrlPackage == null) {
                        throw new IllegalStateException("Package was not created for " + reportData.getFilename());
                    }
                    performanceMetricsWriter.writeMetricValue(reportData.getFilename(), MetricType.TIME_CREATE, Precision.round(((double) (System.currentTimeMillis() - moment)) / 1000, 3));

                    if (isLastActionCanceled) {
                        // Отменить валидацию
                        cancelPackageProcess();
                    }
                    moment = System.currentTimeMillis();
                    // Загрузка данных в пакет
                    notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_TEST_NAME, new NotificationEvent("Загрузка пакета отчета"));
                    Timer uploadTimer = startTimer(initUploadTimerTask());
                    try {
                        // The returned package replaces the local one, and null again means the
                        // import failure was already logged.
                        xbrlPackage = testUploadReport(file.getAbsolutePath(), xbrlPackage);
                    } finally {
                        pauseTimer(uploadTimer);
                    }
                    if (xbrlPackage == null) {
                        throw new IllegalStateException("Report was not uploaded: " + reportData.getFilename());
                    }
                    performanceMetricsWriter.writeMetricValue(reportData.getFilename(), MetricType.TIME_UPLOAD, Precision.round(((double) (System.currentTimeMillis() - moment)) / 1000, 3));

                    if (isLastActionCanceled) {
                        // Отменить валидацию
                        cancelPackageProcess();
                    }
                    moment = System.currentTimeMillis();
                    //Валидация
                    notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_TEST_NAME, new NotificationEvent("Валидация отчета"));
                    Timer validateTimer = startTimer(initValidateTimerTask());
                    try {
                        // The return code is not checked in this mode; a report counts as a
                        // success once every step has returned without throwing.
                        testValidation(validationLog, file, taxonomy, reportData.getRefPeriodEnd(), true);
                    } finally {
                        pauseTimer(validateTimer);
                    }

                    // Validation time is taken before the executor wait, so that wait is not
                    // included. After shutdown no more periodic runs are started, and the loop
                    // waits at most 31 × 400 ms, about 12.4 s, for a sample already in progress.
                    double endValidationMoment = System.currentTimeMillis() - moment;
                    executor.shutdown(); // Disable new tasks from being submitted
                    for (int i = 0; i <= 30 && !executor.isTerminated(); i++) {
                        Thread.sleep(400);
                    }
                    performanceMetricsWriter.writeMetricValue(reportData.getFilename(), MetricType.TIME_VALIDATION, Precision.round(endValidationMoment / 1000, 3));

                    notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_COUNT_SUCCESSFULLY_PROCESSED_REPORTS, new NotificationEvent(Integer.valueOf(++successfullyProcessedReports)));
                    notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_COUNT_LEFT_REPORTS, new NotificationEvent(Integer.valueOf(countLeftReports())));
                } catch (ActionCancelledException cancelledException) {
                    performanceMetricsWriter.closeWriting();
                    throw cancelledException;
                } catch (Exception packageException) {
                    notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_COUNT_ERROR_REPORTS, new NotificationEvent(Integer.valueOf(++errorReports)));
                    notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_COUNT_LEFT_REPORTS, new NotificationEvent(Integer.valueOf(countLeftReports())));
                    log.error(ExceptionUtils.getStackTrace(packageException));
                } finally {
                    // The package is closed on every outcome, and shutdownNow interrupts any
                    // sampler still running after the wait.
                    closeLastPackage();
                    if (!executor.isTerminated()) {
                        executor.shutdownNow();
                    }
                }
            }
            // The writer is closed before the merge so that the combined log below reads a
            // complete metrics file.
            performanceMetricsWriter.closeWriting();
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.FORM_STATUS, new NotificationEvent("Формирование объединенного лога"));

            mergeXlsxResultsParts(validationLog);


            if (isLastActionCanceled) {
                // Отменить тестирование
                cancelPackageProcess();
            }

            // The combined performance log is produced by the constructor itself, from the merged
            // validation log and the metrics log, into the report directory; the instance is not
            // kept.
            new XlsxPerformanceLogWriter(validationLog, metricsLog, performanceCheckStruct.getPath());
        } catch (ActionCancelledException e) {
            throw e;
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw e;
        }
    }

    private void mergeXlsxResultsParts(String validationLog) throws CommandExecutionException, CancelledException {
        // The difference-protocol executable is run with only the merged-log option set; the
        // quotes keep a path with spaces as one argument, and the exit code is ignored.
        try {
            ArelleCmdOptions cmdOptions = new ArelleCmdOptions();
            cmdOptions.setArelleExecutable(configProperties.getDifferenceProtocolExecutable());
            cmdOptions.setMergedARXlsxLogPath("\"" + validationLog + "\"");
            arelleService.execute(cmdOptions);
        } finally {
            arelleService.killCurrentArelleProcess();
        }
    }

    private void closeLastPackage() throws NotFoundException, RemoveFileException {
        // findLastPackage is called once for the null test and again for the id.
        if (xbrlPackageService.findLastPackage() != null) {
            xbrlPackageService.close(xbrlPackageService.findLastPackage().getId());
        }
    }

    private void clearModel(boolean onlyValidationMode) {
        // Seconds counters are reset only for the mode that is about to run; the other mode's
        // totals are left as they were.
        successfullyProcessedReports = 0;
        processingReports = 0;
        totalReports = 0;
        errorReports = 0;

        if (onlyValidationMode) {
            prepareValidationLogSeconds = 0;
        } else {
            creatingPackagesSeconds = 0;
            uploadPackagesSeconds = 0;
            validateReportsSeconds = 0;
        }
    }

    private int countLeftReports() {
        // Example: 10 listed reports with 2 filtered out start the success count at 2, so 8 are
        // left; after 3 successes and 1 error the count is 10 - 5 = 5.
        return totalReports - successfullyProcessedReports;
    }

    /**
     * Each call starts a new Timer thread whose first tick comes after one second and then once a
     * second; callers cancel it in a finally block so the non-daemon thread does not linger.
     */
    private Timer startTimer(TimerTask task) {
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(task, 1000, 1000);
        return timer;
    }

    private void pauseTimer(Timer timer) {
        // A cancelled Timer cannot be restarted, so each step gets a new one, while the counter it
        // ticks keeps its value.
        timer.cancel();
    }

    /**
     * Always throws. The flag is cleared first so that the next run is not cancelled at its first
     * poll, and the CANCEL message is sent before the exception leaves.
     */
    private void cancelPackageProcess() {
        arelleService.killCurrentArelleProcess();
        log.info("Package processing cancelled by user");
        setLastActionCanceled(false);
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.CANCEL, new NotificationEvent());
        throw new ActionCancelledException();
    }

    private Map<String, String> findEntrypoints(List<File> checkableReports) {
        Map<String, String> entrypointsByFilename = new HashMap<>();
        for (File checkableReport : checkableReports) {
            try {
                XbrlXmlParser parser = new XbrlXmlParser(configProperties.getXbrl(), checkableReport.getAbsolutePath()) {
                    //Because it requires to override abstract methods
                    @Override
                    public void processXbrlContext(XbrlContext xbrlContext, String fileName, Integer rowNumber) {
                    }

                    @Override
                    public void processXbrlValue(String contextId, String unitId, XbrlValue xbrlValue, String fileName, PositionInfo positionInfo) {
                    }

                    @Override
                    public void processXbrlUnit(XbrlUnit xbrlUnit, String fileName, Integer rowNumber) {
                    }

                    @Override
                    public void processXbrlFootnote(XbrlFootnote xbrlFootnote, String fileName, Integer rowNumber) {
                    }
                };
                entrypointsByFilename.put(checkableReport.getName(), parser.getEntryPoint().replace("http:/", ".."));
            } catch (Exception e) {
                log.error(ExceptionUtils.getStackTrace(e));
            }
        }
        return entrypointsByFilename;
    }

    /**
     * Validates one file against the taxonomy package, writing results to validationLog and
     * passing refPeriodEnd as a formula parameter. In timed mode socket logging is set up as well.
     * When socket logging is off, the configured port is raised by one, a change kept in the
     * shared ConfigProperties, and the log output file is parsed so that each event is enriched
     * and sent for the last package's report. The result is Arelle's exit code, or -1 after any
     * exception.
     */
    private int testValidation(String validationLog, File file, Taxonomy taxonomy, Date refPeriodEnd, boolean includeTiming) {
        try {
            String logFile = "logFile";
            ArelleCmdOptions cmdOptions = new ArelleCmdOptions();
            cmdOptions.setArelleExecutable(configProperties.getArelleExecutable());
            cmdOptions.setFilePath(file.getAbsolutePath());
            cmdOptions.setValidation(Boolean.TRUE);
            cmdOptions.setSaveFileOutput(Boolean.TRUE);
            cmdOptions.setPackages(new String[]{taxonomy.getFilePath()});
            cmdOptions.setXlsxLogPath(validationLog);
            cmdOptions.getParameters().put("{http://parameters}refPeriodEnd", PeriodDates.formatDate(refPeriodEnd));
            cmdOptions.setIncludeTiming(includeTiming);
            if (includeTiming) {
                cmdOptions.setLogOverSocket(configProperties.getProcessLogOverSocket());
                cmdOptions.setSocketLogPort(configProperties.getLogSocketPort());
            }
            cmdOptions.setEnabledFileOutputOptions(new String[]{logFile});

            int errCode = arelleService.execute(cmdOptions);

            // Need to send validation events to caller
            if (includeTiming && !configProperties.getProcessLogOverSocket()) {
                configProperties.setLogSocketPort(configProperties.getLogSocketPort() + 1);

                XbrlReport xbrlReport = xbrlPackageService.findLastPackage().getXbrlReport();
                List<ValidationEvent> validationEvents = ArelleOutputParser.parseXmlValidation(cmdOptions.getOutputFiles().get(logFile), xbrlReport);
                for (ValidationEvent validationEvent : validationEvents) {
                    xbrlValidateService.fillAspectData(xbrlReport.getXbrlPackage().getContextPeriod(), validationEvent);
                    xbrlValidateService.sendValidationEvent(xbrlReport, validationEvent);
                }
            }
            return errCode;
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            return -1;
        }
    }

    private XbrlPackage testCreatePackage(PerformanceCheckStruct performanceCheckStruct, ReportData reportData, TaxonomyEntryPoint entryPoint) {
        // Name and ogrn are left empty; the package lives in the report directory and uses the
        // entry point's xsd path. On failure the error is logged and null is returned for the
        // caller to handle.
        XbrlPackage xbrlPackage = new XbrlPackage();
        xbrlPackage.setName("");
        xbrlPackage.setOgrn("");
        xbrlPackage.setTaxonomyVersion(performanceCheckStruct.getTaxonomyVersion());
        xbrlPackage.setPathForPackage(performanceCheckStruct.getPath());
        ContextPeriod contextPeriod = buildContextPeriod(reportData, entryPoint);
        contextPeriod.setXbrlPackage(xbrlPackage);
        xbrlPackage.setContextPeriod(contextPeriod);
        xbrlPackage.setPathToXsd(entryPoint.getPathToXsd());
        xbrlPackage.setUploadTime(new Date(System.currentTimeMillis()));
        try {
            return xbrlPackageService.create(xbrlPackage);
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
        return null;
    }

    private ContextPeriod buildContextPeriod(ReportData reportData, TaxonomyEntryPoint entryPoint) {

        // The report date becomes the period end, and the start is that date moved back one period
        // and taken at local midnight: three months for "q", one year for both "y" and "r". A
        // period type not in the switch leaves the start at the report date's own midnight.
        Date reportDate = reportData.getReportDate();
        LocalDate localReportDate = Instant.ofEpochMilli(reportDate.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        String periodType = entryPoint.getReportPeriodType();

        ContextPeriod contextPeriod = new ContextPeriod();

        contextPeriod.setReportPeriodType(periodType);
        contextPeriod.setYear(localReportDate.getYear());

        switch (periodType) {
            case "y":     // Года
            case "r":     // Произвольный
                localReportDate = localReportDate.minusYears(1);
                break;
            case "q":
                localReportDate = localReportDate.minusMonths(3);
                break;
            case "m":
                localReportDate = localReportDate.minusMonths(1);
                break;
            case "w":
                localReportDate = localReportDate.minusWeeks(1);
                break;
            case "d":
                localReportDate = localReportDate.minusDays(1);
                break;
        }
        contextPeriod.setStartDate(Date.from(localReportDate.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        contextPeriod.setEndDate(reportDate);
        // The title joins the two Date.toString values, not a formatted date.
        contextPeriod.setTitle(contextPeriod.getStartDate() + " - " + contextPeriod.getEndDate());

        return contextPeriod;
    }

    private XbrlPackage testUploadReport(String localPath, XbrlPackage xbrlPackage) {
        try {
            // The extension test is case-sensitive, so only lowercase htm or html is converted to
            // XML before import.
            String extension = FilenameUtils.getExtension(localPath);
            if (StringUtils.equals(extension, "htm") || StringUtils.equals(extension, "html")) {
                localPath = importXbrlService.convertIxbrlToXml(localPath);
            }
            XbrlPackage result = importXbrlService.importXmlAndRefreshView(xbrlPackage.getXbrlReport().getId(), localPath, true, true, false, EventLog.EventLogType.IMPORT_XML);
            // prepareForJson runs only when the imported package carries a report; null is
            // returned after any exception, already logged.
            if (result.getXbrlReport() != null) {
                result.getXbrlReport().prepareForJson();
            }
            return result;
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            return null;
        }
    }

    /**
     * Each of these tasks raises its own static counter by one per tick and sends the new value to
     * its STOMP destination.
     */
    private TimerTask initLogTimerTask() {
        return new TimerTask() {
            public void run() {
                notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_LOG_TIME, new NotificationEvent(Integer.valueOf(++prepareValidationLogSeconds)));
            }
        };
    }

    private TimerTask initValidateTimerTask() {
        return new TimerTask() {
            public void run() {
                notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_VALIDATE_TIME, new NotificationEvent(Integer.valueOf(++validateReportsSeconds)));
            }
        };
    }

    private TimerTask initCreateTimerTask() {
        return new TimerTask() {
            public void run() {
                notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_CREATING_TIME, new NotificationEvent(Integer.valueOf(++creatingPackagesSeconds)));
            }
        };
    }

    private TimerTask initUploadTimerTask() {
        return new TimerTask() {
            public void run() {
                notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_UPLOAD_TIME, new NotificationEvent(Integer.valueOf(++uploadPackagesSeconds)));
            }
        };
    }

    /**
     * Ticks the difference-protocol seconds counter that formDifferenceProtocol resets before
     * starting this timer.
     */
    private TimerTask initFormTimerTask() {
        return new TimerTask() {
            public void run() {
                notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.FORM_SECONDS, new NotificationEvent(Integer.valueOf(++buildDifferenceLogSeconds)));
            }
        };
    }

    private String getAbsoluteDiffProtocolDirectoryPath() throws IOException {
        // mkdirs also returns false when the directory already exists, so the isDirectory test,
        // not the mkdirs result, decides between success and IOException.
        String absoluteDiffProtocolDirectoryPath = FileUtils.relativePathToAbsolute(configProperties.getDiffProtocolStorePath());
        File diffProtocolDir = new File(absoluteDiffProtocolDirectoryPath);
        diffProtocolDir.mkdirs();
        if (!diffProtocolDir.isDirectory()) {
            throw new IOException("Не удалось получить доступ к директории для формирования протокола различий");
        } else {
            return absoluteDiffProtocolDirectoryPath;
        }
    }

    /**
     * The loop removes from the copied list one occurrence for each distinct value, so only extra
     * occurrences remain. For [A, B, A, C, A] the distinct values are A, B and C; after removal
     * the list is [A, A], returned as {A}. Equality is whatever ReportData.equals and hashCode
     * define, and the caller's list is not modified.
     */
    private Set<ReportData> findDuplicates(List<ReportData> reportDataList) {
        List<ReportData> originalReportDataList = new ArrayList<>(reportDataList);
        Set<ReportData> reportDataSet = new HashSet<>(originalReportDataList);
        ArrayList<ReportData> uniqueOriginalReportDataList = new ArrayList<>(reportDataSet);
        Iterator<ReportData> originalListIterator = originalReportDataList.iterator();

        while (originalListIterator.hasNext()) {
            ReportData originalData = originalListIterator.next();
            Iterator<ReportData> uniqueListIterator = uniqueOriginalReportDataList.iterator();
            while (uniqueListIterator.hasNext()) {
                if (originalData.equals(uniqueListIterator.next())) {
                    originalListIterator.remove();
                    uniqueListIterator.remove();
                    break;
                }
            }
        }
        return new HashSet<>(originalReportDataList);
    }

    private String getDuplicatesString(Set<ReportData> duplicates) {
        return duplicates.stream()
                .map(ReportData::getFilename)
                .collect(Collectors.joining("\n"));
    }

    private void initUi(List<ReportData> reportDataList, List<ReportData> filteredReportDataList) {
        // Listed reports dropped by filtering count as errors and also seed the success and
        // processing counters, so countLeftReports covers only reports still to run. The
        // processing display shows at least 1.
        totalReports = reportDataList.size();
        errorReports = totalReports - filteredReportDataList.size();
        successfullyProcessedReports = errorReports;
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_PROCESSING_STATUS, new NotificationEvent("Идет тестирование"));
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_START, new NotificationEvent(LocalTime.now().format(DateTimeFormatter.ofPattern(timePattern))));
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_TOTAL_REPORTS, new NotificationEvent(Integer.valueOf(totalReports)));
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_COUNT_SUCCESSFULLY_PROCESSED_REPORTS, new NotificationEvent(Integer.valueOf(successfullyProcessedReports)));
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_COUNT_ERROR_REPORTS, new NotificationEvent(Integer.valueOf(errorReports)));
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_SHOW_PROGRESS_DIALOG, new NotificationEvent());
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_COUNT_SUITABLE_REPORTS, new NotificationEvent(Integer.valueOf(totalReports)));
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_COUNT_LEFT_REPORTS, new NotificationEvent(Integer.valueOf(countLeftReports())));
        processingReports = errorReports;
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.TESTING_COUNT_PROCESSING_REPORT, new NotificationEvent(Integer.valueOf(errorReports > 0 ? errorReports : 1)));
    }

    /**
     * Reads the first row of the first sheet. Every header cell must be non-empty, except that the
     * xWand workbook must have exactly one empty cell: five filled cells pass with getLastCellNum
     * 5 for the other log and with 6 for xWand. getLastCellNum, one past the last cell index, is
     * returned as the width limit for every row on every sheet.
     */
    private int getSheetHeaderLength(XSSFWorkbook wb, boolean isXWandWorkbook) throws IncorrectXlsxHeaderException {
        XSSFRow headerRow = wb.getSheetAt(0).getRow(0);
        int result = 0;
        for (Cell cell : headerRow) {
            if (isNotCellEmpty(cell)) {
                result++;
            }
        }
        if ((isXWandWorkbook && result != headerRow.getLastCellNum() - 1) || (!isXWandWorkbook && result != headerRow.getLastCellNum())) {
            throw new IncorrectXlsxHeaderException(isXWandWorkbook ?
                    "Некорректный заголовок таблицы в логе XWand" :
                    "Некорректный заголовок таблицы в логе Анкеты-редактора");
        }
        return headerRow.getLastCellNum();
    }

    private boolean isNotCellEmpty(Cell cell) {
        // Numeric, formula, boolean and other non-blank cells count as filled; a string cell
        // counts only if its text is not empty.
        if (cell == null || cell.getCellType() == CellType.BLANK) {
            return false;
        } else
            return cell.getCellType() != CellType.STRING || !cell.getStringCellValue().isEmpty();
    }

    private boolean isNotBlankRow(Row row, int sheetHeaderLength, boolean isXWandWorkbook) throws IncorrectXlsxStructureException {
        // A row reaching past the header width is rejected before the emptiness check, even if the
        // extra cells are blank.
        if (row.getLastCellNum() > sheetHeaderLength) {
            throw new IncorrectXlsxStructureException(isXWandWorkbook ?
                    "В логе XWand за пределами заголовка присутствуют данные" :
                    "В логе Анкеты-редактора за пределами заголовка присутствуют данные");
        }
        for (Cell next : row) {
            if (isNotCellEmpty(next)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts across all sheets, with each sheet's first row included, so the header row is counted
     * too: a header, three data rows and one blank row give 4.
     */
    private int countWorkbookRows(XSSFWorkbook wb, boolean isXWandWorkbook) throws IncorrectXlsxHeaderException, IncorrectXlsxStructureException {
        int result = 0;
        int headerLength = getSheetHeaderLength(wb, isXWandWorkbook);

        for (Sheet sheet : wb) {
            for (Row row : sheet) {
                if (isNotBlankRow(row, headerLength, isXWandWorkbook)) {
                    result++;
                }
            }
        }
        return result;
    }
}
