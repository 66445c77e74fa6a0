/*
 * Exports the report roles of an XBRL package to XLSX, either as one workbook with a contents
 * sheet and an enumeration page, or as one file per role. The draw method sorts roles by their
 * compare string and derives sheet names from their titles. For each role it sends a progress
 * event, builds the table model through the configured function, and draws the model into a sheet,
 * either directly or through XlsAspectColumnService when y-levels become columns. It then writes
 * the workbook out. One enumeration sheet object is shared by all roles and gathers the
 * enumerations of each model. The system ids of roles that throw
 * UnsupportedAlternativeExportRoleException are returned.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.xls;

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

import ru.ixravik.xbrl.converter.exception.RewritableFileOpenException;
import ru.ixravik.xbrl.converter.exception.UnsupportedAlternativeExportRoleException;
import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.model.event.NotificationEvent;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.TLBUiModel;
import ru.ixravik.xbrl.converter.service.import_export.XlsAspectColumnService;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;

@Service
public class XslxWriter {

    private static final Logger log = LoggerFactory.getLogger(XslxWriter.class);

    private final String xslxFileName;
    private final XbrlPackage xbrlPackage;
    private final Function<XbrlReportRole, TLBUiModel> tlbUiModelFunction;
    private final Consumer<NotificationEvent> notificationEventConsumer;
    private final XlsxEnumerationDataSheet xlsxEnumerationDataSheet;
    private final Boolean xlsxWriteAspectData;
    private final String currency;
    private final Boolean xlsxWriteAxisId;
    private final boolean multipleFiles;
    private final String path;
    private final CellEditableCheckerFunction cellEditableCheckerFunction;
    private final boolean yLevelAsColumns;
    private final boolean exportWithDataOnly;

    /**
     * The draw method does not write to this field; it builds and returns its own local list.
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
        // Built once for each writer and filled by every role as draw proceeds, so it holds the
        // enumerations of all roles drawn so far.
        this.xlsxEnumerationDataSheet = new XlsxEnumerationDataSheet(xlsxWriterConfiguration.getXslxFileName());
        this.multipleFiles = xlsxWriterConfiguration.isMultipleFiles();
        this.path = xlsxWriterConfiguration.getPath();
        this.cellEditableCheckerFunction = xlsxWriterConfiguration.getCellEditableCheckerFunction();
        this.yLevelAsColumns = xlsxWriterConfiguration.isyLevelAsColumns();
        this.exportWithDataOnly = xlsxWriterConfiguration.isExportWithDataOnly();
        this.xlsAspectColumnService = xlsAspectColumnService;
    }

    public List<String> draw() throws IOException, RewritableFileOpenException {
        List<String> unsupportedRoleList = new ArrayList<>();
        XSSFWorkbook workbook = new XSSFWorkbook();
        List<XbrlReportRole> sortedRoles = xbrlPackage.getXbrlReport().getXbrlReportRoles()
                .stream()
                .sorted(Comparator.comparing(XbrlReportRole::getCompareString))
                .collect(Collectors.toList());

        final XlsxContentSheet tocSheet = new XlsxContentSheet(workbook, xbrlPackage, currency);
        // Counts every role, including roles later dropped, so it stays the fixed denominator of
        // progress.
        int totalRoles = xbrlPackage.getXbrlReport().getXbrlReportRoles().size();

        // Uses the same comparator as sortedRoles, so index i of roleNames, sheetNames and
        // sortedRoles refers to the same role.
        List<String> roleNames = xbrlPackage.getXbrlReport().getXbrlReportRoles()
                .stream()
                .sorted(Comparator.comparing(XbrlReportRole::getCompareString))
                .map(XbrlReportRole::getTitle)
                .collect(Collectors.toList());

        List<String> sheetNames = XlsxSheetNameGenerator.generateSheetNames(roleNames);

        List<XbrlReportRole> sortedRolesWithData = new ArrayList<>();
        List<String> roleNamesWithData = new ArrayList<>();

        for (int i = 0; i < sortedRoles.size(); i++) {
            String fileName = this.xslxFileName;
            String sheetTitle = sheetNames.get(i);

            if (multipleFiles) {
                workbook = new XSSFWorkbook();
                // FilenameUtils.concat joins the directory and sheet title, so path out and title
                // Balance give out/Balance.xlsx with Unix separators.
                fileName = FilenameUtils.concat(path, sheetTitle + ".xlsx");
            }

            XbrlReportRole xbrlReportRole = sortedRoles.get(i);

            int currentStage = i + 1;
            sendNotificationEvent(totalRoles, xbrlReportRole, currentStage);

            FileOutputStream out;
            // Opening the file creates or truncates it before drawing. If the file cannot be
            // opened, the whole export stops with RewritableFileOpenException, and files written
            // for earlier roles stay on disk.
            try {
                out = new FileOutputStream(fileName);
            } catch (FileNotFoundException e) {
                throw new RewritableFileOpenException();
            }

            try {
                //Создаем лист
                TLBUiModel tlbUiModel = tlbUiModelFunction.apply(xbrlReportRole);
                // Enumerations are added before drawing, so the shared enumeration page includes
                // them even if drawing this role fails.
                tlbUiModel.getEnumerations().forEach(xlsxEnumerationDataSheet::add);
                boolean isThereAnyData = false;
                try {
                    XslxSheet xslxSheet = new XslxSheet(workbook, xbrlReportRole, sheetTitle, tlbUiModel, xlsxEnumerationDataSheet, xlsxWriteAspectData, xlsxWriteAxisId, cellEditableCheckerFunction, yLevelAsColumns, exportWithDataOnly);

                    // Both drawing paths return whether the sheet received any data, and that
                    // result decides below whether the role is kept.
                    if (yLevelAsColumns) {
                        isThereAnyData = xlsAspectColumnService.drawRoleWithYLevelColumns(xslxSheet, tlbUiModel);
                    } else {
                        isThereAnyData = xslxSheet.draw(tlbUiModel);
                    }

                    // A kept role is recorded in the two parallel lists that later drive the final
                    // sheet names and the contents sheet.
                    if (!isThereAnyData && exportWithDataOnly) {
                        workbook.removeSheetAt(workbook.getSheetIndex(sheetTitle));
                    } else {
                        sortedRolesWithData.add(sortedRoles.get(i));
                        roleNamesWithData.add(roleNames.get(i));
                    }

                } catch (UnsupportedAlternativeExportRoleException e) {
                    //если тут возникла ошибка, значит нужно внести в список роль
                    unsupportedRoleList.add(xbrlReportRole.getSystemId());
                    // getSheetIndex gives -1 when drawing failed before the sheet existed, so the
                    // check avoids removing a sheet that was never made.
                    int partialSheetIndex = workbook.getSheetIndex(sheetTitle);
                    if (!multipleFiles && partialSheetIndex >= 0) {
                        workbook.removeSheetAt(partialSheetIndex);
                    }
                }

                // In multiple-files mode each per-role file gets its own enumeration page, written
                // through this role's stream.
                if (multipleFiles) {
                    xlsxEnumerationDataSheet.drawEnumerationsPage(workbook, out);
                }

                // When the role has no data and only data is wanted, nothing is written: a
                // per-role file is deleted, while in single-file mode the truncated shared file is
                // just closed.
                if (!isThereAnyData && exportWithDataOnly) {
                    out.close();
                    if (multipleFiles) {
                        FileUtils.deleteQuietly(new File(fileName));
                    }
                } else {
                    // In single-file mode each pass rewrites the same file with the workbook built
                    // so far, including all earlier sheets.
                    workbook.write(out);
                    out.close();
                }
            } finally {
                out.close();
            }
        }

        if (!multipleFiles) {
            // проставляем нормальные имена и удаляем слаги чтоб создать TOC на листе contents

            List<String> sheetNamesWithData = XlsxSheetNameGenerator.generateSheetNames(roleNamesWithData);

            // The loop starts at 1 and leaves sheet 0 untouched. Each sheet first gets its index
            // as a temporary name and then its final name: the sheet at index 2 becomes 2, then
            // sheetNamesWithData.get(1).
            for (int i = 1; i <= roleNamesWithData.size(); i++) {
                workbook.setSheetName(i, Integer.toString(i));
                workbook.setSheetName(i, sheetNamesWithData.get(i - 1));
            }

            tocSheet.drawToc(sortedRolesWithData, null);
            xlsxEnumerationDataSheet.drawEnumerationsPage(workbook);
        }

        return unsupportedRoleList;
    }

    private void sendNotificationEvent(int totalRoles, XbrlReportRole xbrlReportRole, int currentStage) {
        NotificationEvent notificationEvent = new NotificationEvent();
        notificationEvent.setTitle(xbrlReportRole.getTitle());
        notificationEvent.setTotalNumberOfStages(totalRoles);
        notificationEvent.setCurrentStage(currentStage);
        // Progress is the share of roles started so far, so stage 3 of 4 gives 0.75. The value is
        // never 0 here, because with no roles the loop never runs.
        Float progress = (float) currentStage / (float) totalRoles;
        notificationEvent.setProgress(progress);
        notificationEventConsumer.accept(notificationEvent);
    }

    public List<String> getUnsupportedRoleList() {
        return unsupportedRoleList;
    }

    public void setUnsupportedRoleList(List<String> unsupportedRoleList) {
        this.unsupportedRoleList = unsupportedRoleList;
    }

    /**
     * Supplied by the configuration and forwarded to every sheet, where it decides per aspect cell
     * whether that cell is editable.
     */
    @FunctionalInterface
    public interface CellEditableCheckerFunction {
        boolean check(AspectCellData aspectCellData);
    }
}
