/*
 * Exports every role of a report package to XLSX, either all into one workbook file or each role
 * into its own file under a directory. draw sorts the roles by their compare string and derives
 * sheet titles from their titles. For each role it sends a progress event, builds the UI model
 * through the supplied function and collects its enumerations into one shared enumeration sheet.
 * It then hands drawing to XslxSheet or XlsAspectColumnService. Roles without data can be dropped
 * when only data is exported, and roles that throw UnsupportedAlternativeExportRoleException are
 * returned by system id. In single-file mode the kept sheets are renamed, then the contents and
 * enumeration pages are drawn.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.core.exception.RewritableFileOpenException;
import ru.ixravik.xbrl.core.exception.UnsupportedAlternativeExportRoleException;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.event.NotificationEvent;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.TLBUiModel;
import ru.ixravik.xbrl.core.service.import_export.XlsAspectColumnService;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;

@Service
public class XslxWriter {

    private static final Logger log = LoggerFactory.getLogger(XslxWriter.class);

    /**
     * Имя конечного файла
     */
    private final String xslxFileName;

    private final XbrlPackage xbrlPackage;

    /**
     * Функция получения ui-модели, необходимой для отрисовки
     */
    private final Function<XbrlReportRole, TLBUiModel> tlbUiModelFunction;
    /**
     * Receives one NotificationEvent per role, sent just before that role is drawn.
     */
    private final Consumer<NotificationEvent> notificationEventConsumer;
    private final XlsxEnumerationDataSheet xlsxEnumerationDataSheet;
    /**
     * Passed unchanged to every XslxSheet that draw creates.
     */
    private final Boolean xlsxWriteAspectData;


    /**
     * валюта
     */
    private final String currency;
    /**
     * Записывать ли идентификатор оси
     */
    private final Boolean xlsxWriteAxisId;
    /**
     * true - запись в несколько файлов
     */
    private final boolean multipleFiles;
    /**
     * Выходная директория для экспорта в несколько файлов
     */
    private final String path;
    /**
     * функция, определяющая нужно ли лочить ячейку
     */
    private final CellEditableCheckerFunction cellEditableCheckerFunction;
    /**
     * использовать ли вторую размерность для записи значений данных
     */
    private final boolean yLevelAsColumns;

    /**
     * Настройка, определяющая, экспортировать только данные или все табоны.
     */
    private final boolean exportWithDataOnly;
    /**
     * Список с системными идентификаторами ролей, которые не удалось отрисовать по разным причинам.
     * Клиент может получить этот список для отображения на экране.
     */
    private List<String> unsupportedRoleList;

    private final XlsAspectColumnService xlsAspectColumnService;

    @Autowired
    public XslxWriter(XlsxWriterConfiguration xlsxWriterConfiguration, XlsAspectColumnService xlsAspectColumnService) {
        this.xslxFileName = xlsxWriterConfiguration.getXslxFileName();
        this.currency = xlsxWriterConfiguration.getCurrency();
        this.xlsxWriteAspectData = xlsxWriterConfiguration.getXlsxWriteAspectData();
        this.xlsxWriteAxisId = xlsxWriterConfiguration.getXlsxWriteAxisId();
        this.xbrlPackage = xlsxWriterConfiguration.getXbrlPackage();
        this.tlbUiModelFunction = xlsxWriterConfiguration.getTlbUiModelFunction();
        this.notificationEventConsumer = xlsxWriterConfiguration.getNotificationEventConsumer();
        // One enumeration sheet for the whole export, filled from every role's UI model; only the
        // single-file branch draws it.
        this.xlsxEnumerationDataSheet = new XlsxEnumerationDataSheet(xlsxWriterConfiguration.getXslxFileName());
        this.multipleFiles = xlsxWriterConfiguration.isMultipleFiles();
        this.path = xlsxWriterConfiguration.getPath();
        this.cellEditableCheckerFunction = xlsxWriterConfiguration.getCellEditableCheckerFunction();
        this.yLevelAsColumns = xlsxWriterConfiguration.isyLevelAsColumns();
        this.exportWithDataOnly = xlsxWriterConfiguration.isExportWithDataOnly();
        this.xlsAspectColumnService = xlsAspectColumnService;
    }

    /**
     * Метод отрисовки XLS-файла
     *
     * @return список с id ролей, которые не удалось нарисовать по разным причинам
     */
    public List<String> draw() throws IOException, RewritableFileOpenException {
        List<String> unsupportedRoleList = new ArrayList<>();
        XSSFWorkbook workbook = new XSSFWorkbook();
        // Sorting by getCompareString fixes the sheet order; roleNames below uses the same sort,
        // so index i names the same role in sortedRoles, roleNames and sheetNames.
        List<XbrlReportRole> sortedRoles = xbrlPackage.getXbrlReport().getXbrlReportRoles().stream().sorted(Comparator.comparing(XbrlReportRole::getCompareString)).collect(Collectors.toList());
        XlsxContentSheet tocSheet = new XlsxContentSheet(workbook, xbrlPackage, currency);
        // Equals sortedRoles.size(), since both come from the same role collection; it is the
        // stage total in every progress event.
        int defaultStagesCount = xbrlPackage.getXbrlReport().getXbrlReportRoles().size();
        List<String> roleNames = xbrlPackage.getXbrlReport().getXbrlReportRoles().stream().sorted(Comparator.comparing(XbrlReportRole::getCompareString)).map(XbrlReportRole::getTitle).collect(Collectors.toList());
        List<String> sheetNames = XlsxSheetNameGenerator.generateSheetNames(roleNames);
        // These two lists keep only roles whose sheet stays in the workbook, in sorted order; they
        // drive the renaming and the contents page.
        List<XbrlReportRole> sortedRolesWithData = new ArrayList<>();
        List<String> roleNamesWithData = new ArrayList<>();
        for (int i = 0; i < sortedRoles.size(); i++) {
            // In single-file mode every role uses the same file name, so each pass reopens that
            // file and writes the workbook as drawn so far.
            String fileName = this.xslxFileName;
            String sheetTitle = sheetNames.get(i);
            if (multipleFiles) {
                //при выгрузке в разные файлы лист перечислений не формируется
                workbook = new XSSFWorkbook();
                fileName = FilenameUtils.concat(path, sheetTitle + ".xlsx");
            }
            XbrlReportRole xbrlReportRole = sortedRoles.get(i);

            int currentStage = i + 1;
            // The event is sent before the file is opened, so a listener sees the stage even if
            // opening then fails.
            sendNotificationEvent(defaultStagesCount, xbrlReportRole, currentStage);

            FileOutputStream out;
            try {
                // Opening the stream creates or truncates the file at once, before anything is
                // drawn.
                out = new FileOutputStream(fileName);
            } catch (FileNotFoundException e) {
                // This ends the loop, so roles after the one whose file could not be opened are
                // not exported.
                throw new RewritableFileOpenException();
            }

            try {
            TLBUiModel tlbUiModel = tlbUiModelFunction.apply(xbrlReportRole);

            // Enumerations accumulate across roles, including those of roles whose sheet is later
            // removed or that turn out unsupported.
            tlbUiModel.getEnumerations().forEach(xlsxEnumerationDataSheet::add);

            boolean isThereAnyData = false;

            try {
                XslxSheet xslxSheet = new XslxSheet(workbook, xbrlReportRole, sheetTitle, tlbUiModel, xlsxEnumerationDataSheet, xlsxWriteAspectData, xlsxWriteAxisId, cellEditableCheckerFunction, yLevelAsColumns, exportWithDataOnly);
                // Both drawing paths report whether the role produced any data, which decides
                // below whether its sheet and file are kept.
                if (yLevelAsColumns) {
                    isThereAnyData = xlsAspectColumnService.drawRoleWithYLevelColumns(xslxSheet, tlbUiModel);
                } else {
                    isThereAnyData = xslxSheet.draw(tlbUiModel);
                }

                if (!isThereAnyData && exportWithDataOnly) {
                    workbook.removeSheetAt(workbook.getSheetIndex(sheetTitle));
                } else {
                    sortedRolesWithData.add(sortedRoles.get(i));
                    roleNamesWithData.add(roleNames.get(i));
                }

            } catch (UnsupportedAlternativeExportRoleException e) {
                // An unsupported role is recorded by system id and left out of the with-data
                // lists. isThereAnyData stays false, so with exportWithDataOnly nothing is written
                // for it. In single-file mode its partly drawn sheet is removed, so the renaming
                // below matches the kept sheets.
                unsupportedRoleList.add(xbrlReportRole.getSystemId());
                int partialSheetIndex = workbook.getSheetIndex(sheetTitle);
                if (!multipleFiles && partialSheetIndex >= 0) {
                    workbook.removeSheetAt(partialSheetIndex);
                }
            }

            //если экспорт только с данными и данных нет, файл не записываем
            if (!isThereAnyData && exportWithDataOnly) {
                // The stream was already opened, so an empty file exists; in multiple-files mode
                // it is deleted, in single-file mode nothing is written to it in this pass.
                out.close();
                if (multipleFiles) {
                    FileUtils.deleteQuietly(new File(fileName));
                }
            } else {
                // In single-file mode this writes the whole workbook drawn so far, replacing what
                // the previous pass wrote to the same file.
                workbook.write(out);
                out.close();
            }
            } finally {
                // Also runs when drawing throws any other exception; closing an already closed
                // FileOutputStream has no effect.
                out.close();
            }
        }

        if (!multipleFiles) {
            //если не мультифайл, то переименовываем таки листы
            List<String> sheetNamesWithData = XlsxSheetNameGenerator.generateSheetNames(roleNamesWithData);
            // Sheet index 0 is left as it is; kept sheets from index 1 on take names generated
            // from the kept titles only, so sheet i gets sheetNamesWithData.get(i - 1), e.g. two
            // kept roles rename sheets 1 and 2.
            for (int i = 1; i <= roleNamesWithData.size(); i++) {
                // Each sheet passes through its number as a name before taking its final one.
                workbook.setSheetName(i, Integer.toString(i));
                workbook.setSheetName(i, sheetNamesWithData.get(i - 1));
            }

            //рисуем содержание после листов
            tocSheet.drawToc(sortedRolesWithData, null);

            //рисуем ведомость перечислений, заполненную тем что мы собрали по всем листам
            xlsxEnumerationDataSheet.drawEnumerationsPage(workbook);
        }

        // Unsupported roles reach the caller only through this returned list; draw does not set
        // the unsupportedRoleList field.
        return unsupportedRoleList;
    }

    private void sendNotificationEvent(int defaultStagesCount, XbrlReportRole xbrlReportRole, int currentStage) {
        NotificationEvent notificationEvent = new NotificationEvent();
        notificationEvent.setTitle(xbrlReportRole.getTitle());
        notificationEvent.setTotalNumberOfStages(defaultStagesCount);
        notificationEvent.setCurrentStage(currentStage);
        // Progress is stage over total as a float, e.g. stage 2 of 4 gives 0.5 and the last stage
        // gives 1.0; with zero roles the loop never calls this, so the total is never zero here.
        Float progress = (float) currentStage / defaultStagesCount;
        notificationEvent.setProgress(progress);
        notificationEventConsumer.accept(notificationEvent);
    }

    /**
     * Получить роли, не поддерживаемые для экспорта.
     */
    public List<String> getUnsupportedRoleList() {
        // Returns what setUnsupportedRoleList stored, which is null until that setter is called.
        return unsupportedRoleList;
    }

    public void setUnsupportedRoleList(List<String> unsupportedRoleList) {
        this.unsupportedRoleList = unsupportedRoleList;
    }

    /**
     * Supplied through the configuration and passed to every XslxSheet to decide per data cell
     * whether it is locked.
     */
    @FunctionalInterface
    public interface CellEditableCheckerFunction {
        /**
         * Определить, нужно ли лочить ячейку данных
         */
        boolean check(AspectCellData cell);
    }
}
