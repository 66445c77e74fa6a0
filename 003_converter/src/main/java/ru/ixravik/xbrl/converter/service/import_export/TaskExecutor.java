/*
 * Polls for queued import processes and turns each one into an exported XBRL XML file. runTask
 * starts a NEW process only when none is IN_PROGRESS, marks it IN_PROGRESS and hands it to a fresh
 * single-thread executor, so exportTask runs off the scheduler thread. exportTask reads the entry
 * point, reporting period and identifier from the top of the spreadsheet's first sheet and creates
 * and saves a package. It then imports the spreadsheet into that package, validates it and writes
 * the XML into a folder under the system temp directory, ending with SUCCESS and the output path,
 * or FAIL. Progress and errors are appended to the process through importProcessInfoService, and
 * the spreadsheet parse passes its results through instance fields shared by parseExcel and
 * analyzeCell.
 */
package ru.ixravik.xbrl.converter.service.import_export;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.XbrlExportException;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.interaction.ImportProcess;
import ru.ixravik.xbrl.converter.model.interaction.ImportProcessStatus;
import ru.ixravik.xbrl.converter.model.log.EventLog;
import ru.ixravik.xbrl.converter.model.pkg.ContextPeriod;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.validation.ValidationEvent;
import ru.ixravik.xbrl.converter.repository.ImportProcessRepository;
import ru.ixravik.xbrl.converter.service.XbrlPackageService;
import ru.ixravik.xbrl.converter.service.XbrlValidateService;
import ru.ixravik.xbrl.converter.service.log.EventLogService;

@Service
public class TaskExecutor {
    private static final Logger log = LoggerFactory.getLogger(TaskExecutor.class);

    private final ImportProcessRepository importProcessRepository;
    private final ImportProcessInfoService importProcessInfoService;
    private final XbrlPackageService xbrlPackageService;
    private final ImportXbrlService importXbrlService;
    private final ExportXbrlService exportXbrlService;
    private final EventLogService eventLogService;
    private final XbrlValidateService xbrlValidateService;
    private final TemporaryFileService temporaryFileService;
    /**
     * Column A labels of rows 1 to 7 are compared with these exactly after trimming, and the
     * matching value is taken from column B of the same row.
     */
    private final static String PERIOD_START = "Period Start";
    private final static String PERIOD_END = "Period End";
    private final static String IDENTIFIER = "Identifier";
    /**
     * Name of the subfolder under java.io.tmpdir that holds package files and the exported XML.
     */
    private final static String TEMP_FOLDER = "packages";
    /**
     * Gives a cell's text as the sheet displays it, so a date cell yields its formatted text,
     * which parseExcel must then be able to read as yyyy-MM-dd.
     */
    private DataFormatter formatter = new DataFormatter();
    /**
     * Written by analyzeCell while parseExcel walks the sheet and read back by parseExcel straight
     * afterwards; they carry values only between those two steps.
     */
    private String pointOfEntry;
    private String periodStart;
    private String periodEnd;
    private String ogrn;


    /**
     * Fires every 5000 ms and keeps at most one process IN_PROGRESS. With none running,
     * amountForRun is 1 - 0 = 1, clipped to the number of NEW processes, so only the first NEW
     * process in id order starts. With one or more running, nothing starts until a later tick
     * finds none.
     */
    @Scheduled(fixedRate = 5000)
    @Transactional("cacheTransactionManager")
    public void runTask() {
        List<ImportProcess> importProcessList;
        List<ImportProcess> inProgressProcesses = importProcessRepository.findByStatusOrderById(ImportProcessStatus.IN_PROGRESS);
        int tasksInProgress = inProgressProcesses.size();
        int amountForRun = 0;
        if (tasksInProgress < 1) {
            importProcessList = importProcessRepository.findByStatusOrderById(ImportProcessStatus.NEW);
            if (CollectionUtils.isNotEmpty(importProcessList)) {
                amountForRun = 1 - tasksInProgress;
                int newTasks = importProcessList.size();
                if (newTasks < amountForRun)
                    amountForRun = newTasks;
                for (int i = 0; i < amountForRun; i++) {
                    ImportProcess importProcess = importProcessList.get(i);
                    // The status is saved before the hand-off so that the next tick sees this
                    // process as IN_PROGRESS and does not start a second one.
                    importProcess.setStatus(ImportProcessStatus.IN_PROGRESS);
                    ImportProcess savedProcess = importProcessRepository.save(importProcess);
                    runImportTask(savedProcess);
                }

            }
        }
    }

    /**
     * Each call builds its own single-thread executor, submits exportTask and calls shutdown at
     * once. shutdown still lets the submitted task run to the end and then lets the thread finish,
     * so no executor outlives one process. The path, name and taxonomy version are read here on
     * the scheduler thread.
     */
    private void runImportTask(ImportProcess importProcess) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();

        File excel = new File(importProcess.getFilePath());
        String fileName = importProcess.getFileName();
        String versionTaxonomy = importProcess.getTaxonomyVersion();
        executorService.submit(() -> {
            exportTask(excel, fileName, versionTaxonomy, importProcess);
        });
        executorService.shutdown();
    }

    /**
     * The steps depend on each other in order: create assigns the id used by save, import and
     * close, and the report id used for validation comes from the package returned by the import.
     * Any exception at any step goes to the catch block, which marks the process FAIL.
     */
    @Transactional("cacheTransactionManager")
    public void exportTask(File excel, String fileName, String versionTaxonomy, ImportProcess importProcess) {
        XbrlPackage xbrlPackage = null;
        
        try {
            importProcessInfoService.addMappingProcessSuccess("Запущен процесс создания XBRL-пакета для шаблона: \"" + fileName + "\"", null, importProcess);
            xbrlPackage = parseExcel(excel);
            xbrlPackage.setTaxonomyVersion(versionTaxonomy);
            // A millisecond suffix goes before the last extension, e.g. "report.xlsx" with
            // currentTimeMillis 123 becomes "report_123.xlsx". A name with no dot makes
            // lastIndexOf return -1, and substring then throws into the catch block.
            String tempName = fileName.substring(0, fileName.lastIndexOf('.')) + "_" + System.currentTimeMillis() + fileName.substring(fileName.lastIndexOf('.'));
            xbrlPackage.setName(tempName);
            String localPath = getPathForPackage();
            xbrlPackage.setPathForPackage(localPath);

            // Each stage is timed separately from a fresh Date, and the elapsed milliseconds are
            // only logged.
            Date start = new Date();
            xbrlPackage = xbrlPackageService.create(xbrlPackage);
            importProcessInfoService.addMappingProcessSuccess("Создание XBRL-пакета на основе информации в отчете завершено для шаблона: \"" + fileName + "\"", null, importProcess);
            log.info("Create XBRL complete in " + (new Date().getTime() - start.getTime()) + " msec. ");

            start = new Date();
            xbrlPackageService.save(xbrlPackage.getId());
            log.info("Save XBRL complete in " + (new Date().getTime() - start.getTime()) + " msec. ");

            start = new Date();
            importProcessInfoService.addMappingProcessSuccess("Запущен процесс импорта из шаблона: \"" + fileName + "\"", null, importProcess);
            xbrlPackage = importXbrlService.importXlsxAndRefreshView(xbrlPackage.getId(), excel.getAbsolutePath(), true, true, true).getXbrlPackage();
            importProcessInfoService.addMappingProcessSuccess("Процесс импорта из шаблона: \"" + fileName + "\" завершен", null, importProcess);
            importProcessInfoService.addMappingProcessSuccess("Запущен процесс валидациии после импорта из шаблона: \"" + fileName + "\"", null, importProcess);
            log.info("Import Excel XBRL complete in " + (new Date().getTime() - start.getTime()) + " msec. ");

            // Validation findings do not stop the run; they are only recorded as a warning before
            // the export continues.
            List<ValidationEvent> events = xbrlValidateService.validate(xbrlPackage.getXbrlReport().getId());
            addValidationToConverterResponseData(events, importProcess);
            importProcessInfoService.addMappingProcessSuccess("Процесс валидациии после импорта из шаблона: \"" + fileName + "\" завершен", null, importProcess);

            importProcessInfoService.addMappingProcessSuccess("Запущен процесс экспорта XBRL для шаблона: \"" + fileName + "\"", null, importProcess);
            String fullPath = FilenameUtils.concat(localPath, xbrlPackage.generateXbrlZipName("XBRL", "xml"));
            exportXbrlXml(xbrlPackage, fullPath);

            // The ".ank" file named after the package and the uploaded spreadsheet are deleted,
            // while the exported XML at fullPath is kept and its absolute path stored for
            // download.
            File pack = new File(xbrlPackage.getPathForPackage() + File.separator +
                    xbrlPackage.getName() + '.' + "ank");
            File xbrl = new File(fullPath);
            temporaryFileService.deleteTemporaryFile(pack);
            temporaryFileService.deleteTemporaryFile(excel);
            xbrlPackageService.close(xbrlPackage.getId());
            importProcessInfoService.addMappingProcessFinished("Процесс экспорта XBRL для шаблона \"" + fileName + "\" завершен", null, importProcess);
            importProcess.setStatus(ImportProcessStatus.SUCCESS);
            importProcess.setXbrlPath(xbrl.getAbsolutePath());
            importProcessRepository.save(importProcess);
        } catch (Exception ex) {
            log.error("getXbrlFromExcel: ", ex);
            if (xbrlPackage != null) {
                try {
                    addLogsToConverterResponseData(importProcess, xbrlPackage, ex.getMessage());
                } catch (NotFoundException e) {
                    log.error("task executor", e);
                }
            } else {
                importProcessInfoService.addMappingProcessException("Произошло исключение в сервисе конвертации", ex.getMessage(), importProcess);
            }
            importProcess.setStatus(ImportProcessStatus.FAIL);
            importProcessRepository.save(importProcess);
        }
    }

    /**
     * Opens fullPath for writing and lets the export service write into the buffered stream;
     * try-with-resources closes the stream, which flushes the buffer. File, I/O and not-found
     * errors are logged with their stack trace and rethrown as XbrlExportException without the
     * cause.
     */
    private void exportXbrlXml(XbrlPackage pkg, String fullPath) throws XbrlExportException {
        try {
            try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(fullPath))) {
                exportXbrlService.exportXbrlXml(pkg, outputStream, true);
            }
        } catch (FileNotFoundException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        } catch (NotFoundException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    /**
     * Reads only the first sheet: rows 0 to 7, column A. Row 0 holds the entry point; other rows
     * hold a label in A and its value in B. The results go into instance fields, which are cleared
     * at the start of each call.
     */
    private XbrlPackage parseExcel(File excel) throws IOException, ParseException {
        pointOfEntry = null;
        periodStart = null;
        periodEnd = null;
        ogrn = null;
        try {
            try (FileInputStream excelFile = new FileInputStream(excel);
                 Workbook workbook = new XSSFWorkbook(excelFile)) {
                XbrlPackage xbrlPackage = new XbrlPackage();
                Sheet first = workbook.getSheetAt(0);
                if (first != null) {
                    Iterator<Row> rowIterator = first.rowIterator();
                    rowIterator.forEachRemaining((Row row) -> {
                        if (isIncludedRow(row))
                            analyzeRow(row);
                    });
                }
                // If a label row is missing, periodStart or periodEnd stays null and the parsing
                // below throws, which fails the whole task through exportTask's catch block.
                xbrlPackage.setOgrn(ogrn);
                xbrlPackage.setPathToXsd(pointOfEntry);
                ContextPeriod period = new ContextPeriod();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                // The title joins the start and end texts with " - " exactly as they were read
                // from the sheet.
                period.setTitle(periodStart + " - " + periodEnd);
                period.setStartDate(dateFormat.parse(periodStart));
                period.setEndDate(dateFormat.parse(periodEnd));
                period.setXbrlPackage(xbrlPackage);
                xbrlPackage.setContextPeriod(period);
                // The year is the text before the first '-' of periodStart, which is the
                // four-digit year for text in yyyy-MM-dd form; text without a dash makes indexOf
                // return -1 and substring throw.
                String strYear = periodStart.substring(0, periodStart.indexOf('-'));
                xbrlPackage.setYear(Integer.parseInt(strYear));
                return xbrlPackage;
            }
        } catch (IOException | ParseException ex) {
            log.error("parseExcel: ", ex);
            throw ex;
        }
    }

    /**
     * Uses the sheet's own row number, not the iteration position, so rows 0 to 7 count even when
     * blank rows are skipped by the iterator.
     */
    private boolean isIncludedRow(Row row) {
        int rowIndex = row.getRowNum();
        return rowIndex < 8;
    }

    /**
     * Only column A is read as a label or entry point; analyzeCell fetches column B itself from
     * the same row.
     */
    private boolean isIncludedCell(Cell cell) {
        return cell.getColumnIndex() == 0;
    }

    private void analyzeRow(Row row) {
        Iterator<Cell> cellIterator = row.cellIterator();
        cellIterator.forEachRemaining((Cell cell) -> {
            if (isIncludedCell(cell))
                analyzeCell(cell, row);
        });
    }

    /**
     * Row 0 gives the entry point from column A, trimmed. In other rows the trimmed label chooses
     * the field and the column B text is stored untrimmed. Unknown labels are ignored, a row with
     * no column B cell is skipped, and a repeated label overwrites the earlier value.
     */
    private void analyzeCell(Cell cell, Row row) {
        if (cell.getRowIndex() == 0) {
            pointOfEntry = formatter.formatCellValue(cell).trim();
        } else {
            String formattedValue = formatter.formatCellValue(cell).trim();
            Cell cellValue = row.getCell(cell.getColumnIndex() + 1);
            if (cellValue != null) {
                String value = "";
                value = formatter.formatCellValue(cellValue);
                switch (formattedValue) {
                    case PERIOD_START:
                        periodStart = value;
                        break;
                    case PERIOD_END:
                        periodEnd = value;
                        break;
                    case IDENTIFIER:
                        ogrn = value;
                        break;

                }
            }
        }
    }


    private String getPathForPackage() {
        // The folder is placed inside java.io.tmpdir, e.g. "/tmp" or "/tmp/" gives "/tmp/packages".
        String tempPath = new File(System.getProperty("java.io.tmpdir"), TEMP_FOLDER).getPath();
        File theDir = new File(tempPath);
        if (!theDir.exists()) {
            theDir.mkdir();
        }
        return tempPath;
    }

    /**
     * Builds one line per IMPORT_XLSX event of the package's report, giving its message, sheet
     * role and cell address, then a blank line and the exception message. A null report adds no
     * event lines, and a lookup error is logged while the text built so far is still recorded.
     */
    private void addLogsToConverterResponseData(ImportProcess importProcess, XbrlPackage xbrlPackage, String exception) throws NotFoundException {
        String logs = "";
        if (xbrlPackage != null)
            try {
                XbrlReport report = xbrlPackage.getXbrlReport();
                if (report != null) {
                    List<EventLog> events = eventLogService.findAll(report.getId(), EventLog.EventLogType.IMPORT_XLSX);
                    for (EventLog event : events) {
                        logs = logs + event.getMessage() + " на листе: " + '"' + event.getRole() + '"' + " в ячейке: " + '"' + event.getAddress()
                                + '"' + "\r\n";
                    }
                }
            } catch (Exception ex) {
                log.error("addLogsToConverter", ex);
            }
        if (exception != null) {
            logs += "\r\n" + exception;
        }
        importProcessInfoService.addMappingProcessException("Произошло исключение в сервисе конвертации", logs, importProcess);
    }

    private void addValidationToConverterResponseData(List<ValidationEvent> events, ImportProcess importProcess) {
        // Messages are joined with CRLF; an empty list gives "", so no warning entry is added.
        String warnings = events.stream().map(ValidationEvent::getMessage).collect(Collectors.joining("\r\n"));
        if (StringUtils.isNotEmpty(warnings)) {
            importProcessInfoService.addMappingProcessWarn("Имеются ошибки при валидации пакета после импорта", warnings, importProcess);
        }
    }

    public TaskExecutor(ImportProcessRepository importProcessRepository, ImportProcessInfoService importProcessInfoService,
                        XbrlPackageService xbrlPackageService, ImportXbrlService importXbrlService, ExportXbrlService exportXbrlService,
                        EventLogService eventLogService, XbrlValidateService xbrlValidateService, TemporaryFileService temporaryFileService) {
        this.importProcessRepository = importProcessRepository;
        this.importProcessInfoService = importProcessInfoService;
        this.xbrlPackageService = xbrlPackageService;
        this.importXbrlService = importXbrlService;
        this.exportXbrlService = exportXbrlService;
        this.eventLogService = eventLogService;
        this.xbrlValidateService = xbrlValidateService;
        this.temporaryFileService = temporaryFileService;
    }
}
