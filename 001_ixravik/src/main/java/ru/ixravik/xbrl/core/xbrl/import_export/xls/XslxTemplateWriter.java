/*
 * Produces a complete Excel template workbook for a package's report. It holds one sheet per
 * report role, ordered by compare string, and a sheet listing global parameter qnames. One
 * XlsxEnumerationDataSheet is shared by every role sheet to collect their enumerations. draw sends
 * a progress notification before each role and builds that role's sheet with XslxTemplateSheet. It
 * rewrites the whole workbook to excelFileName after each role and again after the parameter
 * sheet. A file that cannot be opened for writing is reported as RewritableFileOpenException.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.core.exception.RewritableFileOpenException;
import ru.ixravik.xbrl.core.model.XbrlParameter;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.event.NotificationEvent;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.service.XbrlParameterService;
import ru.ixravik.xbrl.core.service.XbrlPeriodService;
import ru.ixravik.xbrl.core.service.printtemplate.TemplateService;

@Service
@Transactional(value = "cacheTransactionManager", readOnly = true)
public class XslxTemplateWriter {

    private static final Logger log = LoggerFactory.getLogger(XslxTemplateWriter.class);

    private final String excelFileName;
    private final XbrlPackage xbrlPackage;
    private final Consumer<NotificationEvent> notificationEventConsumer;
    private final XlsxEnumerationDataSheet xlsxEnumerationDataSheet;
    private final XslxWriter.CellEditableCheckerFunction cellEditableCheckerFunction;
    private final TemplateService templateService;
    private final XbrlPeriodService xbrlPeriodService;
    private final XbrlParameterService parameterService;

    @Autowired
    public XslxTemplateWriter(String excelFileName, XbrlPackage xbrlPackage,
                              Consumer<NotificationEvent> notificationEventConsumer,
                              XslxWriter.CellEditableCheckerFunction cellEditableCheckerFunction,
                              TemplateService templateService, XbrlPeriodService xbrlPeriodService,
                              XbrlParameterService parameterService) {
        this.excelFileName = excelFileName;
        this.xbrlPackage = xbrlPackage;
        this.notificationEventConsumer = notificationEventConsumer;
        // Created once per writer, so the enumerations of every role accumulate in this single
        // instance.
        this.xlsxEnumerationDataSheet = new XlsxEnumerationDataSheet(excelFileName);
        this.cellEditableCheckerFunction = cellEditableCheckerFunction;
        this.templateService = templateService;
        this.xbrlPeriodService = xbrlPeriodService;
        this.parameterService = parameterService;
    }

    public void draw() throws IOException, RewritableFileOpenException {
        XSSFWorkbook workbook = new XSSFWorkbook();
        // Roles are sorted by compare string; sheet names and progress stages follow this order.
        List<XbrlReportRole> roles = xbrlPackage.getXbrlReport().getXbrlReportRoles()
                .stream()
                .sorted(Comparator.comparing(XbrlReportRole::getCompareString))
                .collect(Collectors.toList());
        // Counts the same roles as the sorted list and is used only as the notification total.
        int totalRoles = xbrlPackage.getXbrlReport().getXbrlReportRoles().size();
        List<String> roleNames = roles
                .stream()
                .map(XbrlReportRole::getTitle)
                .collect(Collectors.toList());
        // Names are generated from titles in sorted order, so index i pairs each name with
        // roles.get(i).
        List<String> sheetNames = XlsxSheetNameGenerator.generateSheetNames(roleNames);
        for (int i = 0; i < roles.size(); i++) {
            String sheetTitle = sheetNames.get(i);
            XbrlReportRole xbrlReportRole = roles.get(i);

            // отправляем уведомление о начале обработки очередной роли
            int currentStage = i + 1;
            sendNotificationEvent(totalRoles, xbrlReportRole, currentStage);

            FileOutputStream out;
            try {
                // Opening a FileOutputStream truncates the file, so each write replaces it with
                // the workbook as built so far.
                out = new FileOutputStream(excelFileName);
            } catch (FileNotFoundException e) {
                // Any failure to open the file for writing is reported as
                // RewritableFileOpenException instead of an I/O error.
                throw new RewritableFileOpenException();
            }
            XslxTemplateSheet xslxTemplateSheet = new XslxTemplateSheet(workbook, xbrlReportRole,
                    sheetTitle, xlsxEnumerationDataSheet,
                    cellEditableCheckerFunction,
                    templateService, xbrlPeriodService);
            // The stream is closed in finally even when drawing the role or writing the workbook
            // throws.
            try {
                xslxTemplateSheet.drawRoleForTemplate();
                workbook.write(out);
            } finally {
                out.close();
            }
        }

        // добавляем лист с глобальными параметрами
        FileOutputStream out;
        try {
            out = new FileOutputStream(excelFileName);
        } catch (FileNotFoundException e) {
            throw new RewritableFileOpenException();
        }
        try {
            final XSSFSheet sheet = workbook.createSheet("Глобальные параметры");
            List<XbrlParameter> parameters = parameterService.findAll();
            // One row per parameter, with "#" followed by the qname in column A.
            for (int rowNumber = 0; rowNumber < parameters.size(); rowNumber++) {
                XSSFRow row = sheet.createRow(rowNumber);
                XbrlParameter parameter = parameters.get(rowNumber);
                XSSFCell cell = row.createCell(0);
                cell.setCellValue("#" + parameter.getQName());
            }

            workbook.write(out);
        } finally {
            out.close();
        }
        // Adds the sheet built from all enumerations collected while the role sheets were drawn.
        xlsxEnumerationDataSheet.drawEnumerationsPage(workbook);
    }

    private void sendNotificationEvent(int totalRoles, XbrlReportRole xbrlReportRole, int currentStage) {
        NotificationEvent notificationEvent = new NotificationEvent();
        notificationEvent.setTitle(xbrlReportRole.getTitle());
        notificationEvent.setTotalNumberOfStages(totalRoles);
        notificationEvent.setCurrentStage(currentStage);
        // Progress is the 1-based stage divided by the total; for example, stage 2 of 4 gives 0.5.
        // The loop does not run for zero roles, so the divisor is never zero.
        Float progress = (float) currentStage / (float) totalRoles;
        notificationEvent.setProgress(progress);
        notificationEventConsumer.accept(notificationEvent);
    }
}
