/*
 * Polls for queued import processes and, when none is IN_PROGRESS, marks the lowest-id NEW one
 * IN_PROGRESS and runs it on its own thread once that transaction commits. A run reads the entry
 * point, reporting period and identifier from the top of the Excel template's first sheet. From
 * these it builds and saves an XBRL package, imports the workbook into it and validates it, then
 * writes the XBRL XML into a packages folder under the system temp directory. The row and cell
 * helpers hand parsed values back through four instance fields that parseExcel clears first and
 * reads afterwards. Progress, validation warnings and errors go to the import process info
 * service, and the process ends as SUCCESS with the XML path, or as FAIL.
 */
package ru.ixravik.xbrl.core.service.import_export;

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
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.XbrlExportException;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.interaction.ImportProcess;
import ru.ixravik.xbrl.core.model.interaction.ImportProcessStatus;
import ru.ixravik.xbrl.core.model.log.EventLog;
import ru.ixravik.xbrl.core.model.pkg.ContextPeriod;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.validation.ValidationEvent;
import ru.ixravik.xbrl.core.repository.ImportProcessRepository;
import ru.ixravik.xbrl.core.service.XbrlPackageService;
import ru.ixravik.xbrl.core.service.XbrlValidateService;
import ru.ixravik.xbrl.core.service.log.EventLogService;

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
     * Labels are matched exactly and case-sensitively against the trimmed text in column A of the
     * first sheet; the value is taken from column B of the same row.
     */
    private static final String PERIOD_START = "Period Start";
    private static final String PERIOD_END = "Period End";
    private static final String IDENTIFIER = "Identifier";
    /**
     * Subfolder of java.io.tmpdir that receives the package files and the exported XML.
     */
    private static final String TEMP_FOLDER = "packages";

    /**
     * DataFormatter returns a cell as its displayed text, so a date cell yields whatever its
     * format shows; parseExcel then requires that text to be yyyy-MM-dd.
     */
    private DataFormatter formatter = new DataFormatter();
    /**
     * These fields are instance state of a singleton bean. They are overwritten only when a
     * matching row is found and are cleared at the start of each parse.
     */
    private String pointOfEntry;
    private String periodStart;
    private String periodEnd;
    private String ogrn;

    /**
     * Each poll only flips a status and registers a callback; the package work runs later on a
     * separate thread.
     */
    @Scheduled(fixedRate = 5000)
    @Transactional("cacheTransactionManager")
    public void runTask() {
        List<ImportProcess> inProgressProcesses = importProcessRepository.findByStatusOrderById(ImportProcessStatus.IN_PROGRESS);
        int tasksInProgress = inProgressProcesses.size();

        // New work starts only when no process is IN_PROGRESS, so at most one import runs at a
        // time.
        if (tasksInProgress < 1) {
            List<ImportProcess> importProcessList = importProcessRepository.findByStatusOrderById(ImportProcessStatus.NEW);
            if (CollectionUtils.isNotEmpty(importProcessList)) {
                // Reached only with tasksInProgress at 0, so amountForRun starts at 1; with three
                // NEW rows, min(1, 3) keeps 1, and only the first row in id order is started.
                int amountForRun = 1 - tasksInProgress;
                int newTasks = importProcessList.size();
                if (newTasks < amountForRun) {
                    amountForRun = newTasks;
                }

                for (int i = 0; i < amountForRun; i++) {
                    ImportProcess importProcess = importProcessList.get(i);
                    importProcess.setStatus(ImportProcessStatus.IN_PROGRESS);

                    // The saved entity is what the after-commit callback hands to the worker
                    // thread.
                    ImportProcess savedProcess = importProcessRepository.save(importProcess);

                    // The hand-off waits for the commit: otherwise this transaction can write
                    // IN_PROGRESS over the final status a fast task has already saved.
                    TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                        @Override
                        public void afterCommit() {
                            runImportTask(savedProcess);
                        }
                    });
                }
            }
        }
    }

    /**
     * Gives each task a new single-thread executor so the committing thread returns at once; the
     * file path, name and taxonomy version are read here, before the hand-off.
     */
    private void runImportTask(final ImportProcess importProcess) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        File excel = new File(importProcess.getFilePath());
        String fileName = importProcess.getFileName();
        String versionTaxonomy = importProcess.getTaxonomyVersion();

        executorService.submit(() -> {
            exportTask(excel, fileName, versionTaxonomy, importProcess);
        });
        // Поток исполнителя завершится после выполнения задачи
        executorService.shutdown();
    }


    @Transactional("cacheTransactionManager")
    public void exportTask(File excel, String fileName, String versionTaxonomy, ImportProcess importProcess) {
        // Stays null until parseExcel returns, which tells the catch block whether the report's
        // event logs can be looked up.
        XbrlPackage xbrlPackage = null;
        try {
            // Разбор excel шаблона
            importProcessInfoService.addMappingProcessSuccess("Запущен процесс создания XBRL-пакета для шаблона: \"" + fileName + "\"", null, importProcess);
            xbrlPackage = parseExcel(excel);

            // Установка версии таксономии, вычисление названия и пути до пакета
            xbrlPackage.setTaxonomyVersion(versionTaxonomy);
            // Inserts the current millis before the extension, e.g. "report.xlsx" at 12345 ms
            // becomes "report_12345.xlsx"; a name without a dot makes lastIndexOf return -1,
            // substring throws, and the process ends as FAIL.
            String tempName = fileName.substring(0, fileName.lastIndexOf('.')) + '_' + System.currentTimeMillis() + fileName.substring(fileName.lastIndexOf('.'));
            xbrlPackage.setName(tempName);

            String localPath = getPathForPackage();
            xbrlPackage.setPathForPackage(localPath);

            // Создание xbrl отчета
            Date start = new Date();
            // Reassigned because the returned package carries the id that all later calls use.
            xbrlPackage = xbrlPackageService.create(xbrlPackage, false);
            importProcessInfoService.addMappingProcessSuccess("Создание XBRL-пакета на основе информации в отчете завершено для шаблона: \"" + fileName + "\"", null, importProcess);
            log.info("Create XBRL complete in " + (new Date().getTime() - start.getTime()) + " msec. ");

            // Сохранение xbrl отчета
            start = new Date();
            xbrlPackageService.save(xbrlPackage.getId());
            log.info("Save XBRL complete in " + (new Date().getTime() - start.getTime()) + " msec. ");

            // Импорт из excel шаблона
            start = new Date();
            importProcessInfoService.addMappingProcessSuccess("Запущен процесс импорта из шаблона: \"" + fileName + "\"", null, importProcess);
            // The package is replaced by the one the import returns, so validation and export read
            // its report.
            xbrlPackage = importXbrlService.importXlsxAndRefreshView(xbrlPackage.getId(), excel.getAbsolutePath(), true, true, true).getXbrlPackage();
            importProcessInfoService.addMappingProcessSuccess("Процесс импорта из шаблона: \"" + fileName + "\" завершен", null, importProcess);

            importProcessInfoService.addMappingProcessSuccess("Запущен процесс валидациии после импорта из шаблона: \"" + fileName + "\"", null, importProcess);
            log.info("Import Excel XBRL complete in " + (new Date().getTime() - start.getTime()) + " msec. ");

            // Валидация XBRL пакета после импорта из excel шаблона
            List<ValidationEvent> events = xbrlValidateService.validate(xbrlPackage.getXbrlReport().getId());
            // Validation messages only become a warning entry; they never fail the process.
            addValidationToConverterResponseData(events, importProcess);
            importProcessInfoService.addMappingProcessSuccess("Процесс валидациии после импорта из шаблона: \"" + fileName + "\" завершен", null, importProcess);

            // Экспорт XBRL пакета
            importProcessInfoService.addMappingProcessSuccess("Запущен процесс экспорта XBRL для шаблона: \"" + fileName + "\"", null, importProcess);
            String fullPath = FilenameUtils.concat(localPath, xbrlPackage.generateXbrlZipName("XBRL", "xml"));
            exportXbrlXml(xbrlPackage, fullPath);

            // The ".ank" file sits in the package folder under the generated name; if either
            // delete throws, the catch marks the process FAIL even though the XML was already
            // written.
            File pack = new File(xbrlPackage.getPathForPackage() + File.separator + xbrlPackage.getName() + ".ank");
            File xbrl = new File(fullPath);

            // Удаление временных файлов
            temporaryFileService.deleteTemporaryFile(pack);
            temporaryFileService.deleteTemporaryFile(excel);

            // Закрытие пакета
            xbrlPackageService.close(xbrlPackage.getId());
            importProcessInfoService.addMappingProcessFinished("Процесс экспорта XBRL для шаблона \"" + fileName + "\" завершен", null, importProcess);

            // SUCCESS and the XML path are stored only after close has returned.
            importProcess.setStatus(ImportProcessStatus.SUCCESS);
            importProcess.setXbrlPath(xbrl.getAbsolutePath());
            importProcessRepository.save(importProcess);
        } catch (Exception ex) {
            log.error("getXbrlFromExcel: ", ex);
            // With a package, the error text also includes the import event logs of its report;
            // without one, only the exception message is recorded.
            if (xbrlPackage != null) {
                try {
                    addLogsToConverterResponseData(importProcess, xbrlPackage, ex.getMessage());
                } catch (NotFoundException e) {
                    log.error("task executor", e);
                }
            } else {
                importProcessInfoService.addMappingProcessException("Произошло исключение в сервисе конвертации", ex.getMessage(), importProcess);
            }
            // Every failure, whatever step threw it, leaves the process as FAIL.
            importProcess.setStatus(ImportProcessStatus.FAIL);
            importProcessRepository.save(importProcess);
        }
    }

    // Экспорт XBRL xml
    private void exportXbrlXml(XbrlPackage xbrlPackage, String fullPath) throws XbrlExportException {
        // try-with-resources flushes and closes the buffered stream before returning, so the file
        // is complete once this method ends; each caught exception is logged and rethrown as
        // XbrlExportException.
        try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(fullPath))) {
            exportXbrlService.exportXbrlXml(xbrlPackage, outputStream, true);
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

    // Разбор excel шаблона
    private XbrlPackage parseExcel(File excel) throws IOException, ParseException {
        XbrlPackage xbrlPackage;

        try (FileInputStream excelFile = new FileInputStream(excel);
             Workbook workbook = new XSSFWorkbook(excelFile)) {
            xbrlPackage = new XbrlPackage();
            // Cleared so that values left by an earlier template cannot fill gaps in this one.
            pointOfEntry = null;
            periodStart = null;
            periodEnd = null;
            ogrn = null;
            Sheet first = workbook.getSheetAt(0);
            if (first != null) {
                Iterator<Row> rowIterator = first.rowIterator();
                // The iterator yields only rows that exist in the sheet, so blank rows are
                // skipped.
                rowIterator.forEachRemaining(row -> {
                    if (isIncludedRow(row)) {
                        analyzeRow(row);
                    }
                });
            }
            xbrlPackage.setOgrn(ogrn);
            xbrlPackage.setPathToXsd(pointOfEntry);

            ContextPeriod period = new ContextPeriod();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            period.setTitle(periodStart + " - " + periodEnd);
            period.setStartDate(dateFormat.parse(periodStart));
            period.setEndDate(dateFormat.parse(periodEnd));
            period.setXbrlPackage(xbrlPackage);
            xbrlPackage.setContextPeriod(period);

            // The year is the text before the first '-' in periodStart, which for a yyyy-MM-dd
            // value is its four-digit year.
            String strYear = periodStart.substring(0, periodStart.indexOf('-'));
            xbrlPackage.setYear(Integer.parseInt(strYear));

            return xbrlPackage;
        } catch (IOException | ParseException ex) {
            log.error("parseExcel: ", ex);
            throw ex;
        }
    }

    // Проверка строки на соответствие (берем только первые 8 строк)
    private boolean isIncludedRow(Row row) {
        int rowIndex = row.getRowNum();

        return rowIndex < 8;
    }

    // Проверка ячейки на соответствие (берем только первую колонку)
    private boolean isIncludedCell(Cell cell) {
        return cell.getColumnIndex() == 0;
    }

    // Проверка ячеек строки на соответствие
    private void analyzeRow(Row row) {
        Iterator<Cell> cellIterator = row.cellIterator();

        cellIterator.forEachRemaining(cell -> {
            if (isIncludedCell(cell)) {
                analyzeCell(cell, row);
            }
        });
    }

    // Разбор ячейки excel шаблона
    private void analyzeCell(Cell cell, Row row) {
        //строка в шаблоне, где содержеться info
        if (cell.getRowIndex() == 0) {
            pointOfEntry = formatter.formatCellValue(cell).trim();
        } else {
            String formattedValue = formatter.formatCellValue(cell).trim();
            // The value sits in column B; a row with no B cell is ignored. Unlike the label, the
            // value is not trimmed, and if a label repeats, the later row wins.
            Cell cellValue = row.getCell(cell.getColumnIndex() + 1);
            if (cellValue != null) {
                String value = formatter.formatCellValue(cellValue);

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
                    default:
                        break;
                }
            }
        }
    }

    // Получение пути для пакета
    private String getPathForPackage() {
        // mkdir creates only the last folder, and its result is not checked; the path is returned
        // either way.
        String tempPath = FilenameUtils.concat(System.getProperty("java.io.tmpdir"), TEMP_FOLDER);

        File theDir = new File(tempPath);
        if (!theDir.exists()) theDir.mkdir();

        return tempPath;
    }

    /**
     * Builds one CRLF-terminated line per IMPORT_XLSX event, giving its message, sheet and cell,
     * then appends the exception text after a blank line. A failed log lookup is only logged, so
     * the exception is still recorded.
     */
    private void addLogsToConverterResponseData(ImportProcess importProcess, XbrlPackage xbrlPackage, String exception) throws NotFoundException {
        String logs = "";
        if (xbrlPackage != null) {
            try {
                XbrlReport report = xbrlPackage.getXbrlReport();
                if (report != null) {
                    List<EventLog> events = eventLogService.findAll(report.getId(), EventLog.EventLogType.IMPORT_XLSX);
                    for (EventLog event : events) {
                        logs += event.getMessage() + " на листе: \"" + event.getRole() + "\" в ячейке: \"" + event.getAddress() + "\"\r\n";
                    }
                }
            } catch (Exception ex) {
                log.error("addLogsToConverter", ex);
            }
        }

        if (exception != null) {
            logs += "\r\n" + exception;
        }

        importProcessInfoService.addMappingProcessException("Произошло исключение в сервисе конвертации", logs, importProcess);
    }

    private void addValidationToConverterResponseData(List<ValidationEvent> events, ImportProcess importProcess) {
        // Validation messages are joined with CRLF; an empty list gives "", and no warning is
        // added.
        String warnings = events.stream()
                .map(event -> event.getMessage())
                .collect(Collectors.joining("\r\n"));

        if (StringUtils.isNotEmpty(warnings)) {
            importProcessInfoService.addMappingProcessWarn("Имеются ошибки при валидации пакета после импорта", warnings, importProcess);
        }
    }

    public TaskExecutor(final ImportProcessRepository importProcessRepository, final ImportProcessInfoService importProcessInfoService,
                        final XbrlPackageService xbrlPackageService, final ImportXbrlService importXbrlService,
                        final ExportXbrlService exportXbrlService, final EventLogService eventLogService,
                        final XbrlValidateService xbrlValidateService, final TemporaryFileService temporaryFileService) {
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
