/*
 * Builds the template workbook for a package's report: one template sheet per report role, then a
 * sheet of global parameters, then the shared enumeration sheet that the roles' drop-downs refer
 * to. Roles are sorted by compare string and paired by index with generated sheet names, and a
 * progress notification goes out before each role. The whole workbook is rewritten to the target
 * file after each role sheet and again after the parameter sheet. If the file cannot be opened,
 * RewritableFileOpenException is thrown.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.xls;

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

import ru.ixravik.xbrl.converter.exception.RewritableFileOpenException;
import ru.ixravik.xbrl.converter.model.XbrlParameter;
import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.model.event.NotificationEvent;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.service.TemplateService;
import ru.ixravik.xbrl.converter.service.XbrlParameterService;
import ru.ixravik.xbrl.converter.service.XbrlPeriodService;

@Service
@Transactional(value = "cacheTransactionManager", readOnly = true)
public class XslxTemplateWriter {

    private static final Logger log = LoggerFactory.getLogger(XslxTemplateWriter.class);

    private final String xslxFileName;
    private final XbrlPackage xbrlPackage;
    private final Consumer<NotificationEvent> notificationEventConsumer;
    /**
     * One enumeration sheet is shared by every role sheet: each role adds its enumerations to it,
     * and it is drawn once at the end.
     */
    private final XlsxEnumerationDataSheet xlsxEnumerationDataSheet;
    private final XslxWriter.CellEditableCheckerFunction cellEditableCheckerFunction;
    private final TemplateService templateService;
    private final XbrlPeriodService xbrlPeriodService;

    private final XbrlParameterService parameterService;

    @Autowired
    public XslxTemplateWriter(
            String xslxFileName
            , XbrlPackage xbrlPackage
            , Consumer<NotificationEvent> notificationEventConsumer
            , XslxWriter.CellEditableCheckerFunction cellEditableCheckerFunction
            , TemplateService templateService
            , XbrlPeriodService xbrlPeriodService
            , XbrlParameterService parameterService) {
        this.xslxFileName = xslxFileName;
        this.xbrlPackage = xbrlPackage;
        this.notificationEventConsumer = notificationEventConsumer;
        this.xlsxEnumerationDataSheet = new XlsxEnumerationDataSheet(xslxFileName);
        this.cellEditableCheckerFunction = cellEditableCheckerFunction;
        this.templateService = templateService;
        this.xbrlPeriodService = xbrlPeriodService;
        this.parameterService = parameterService;
    }

    public void draw() throws IOException, RewritableFileOpenException {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            List<XbrlReportRole> roles = xbrlPackage.getXbrlReport().getXbrlReportRoles().
                    stream()
                    .sorted(Comparator.comparing(XbrlReportRole::getCompareString))
                    .collect(Collectors.toList());
            int totalRoles = xbrlPackage.getXbrlReport().getXbrlReportRoles().size();
            // Sorted with the same comparator as roles, so the title at index i belongs to
            // roles.get(i).
            List<String> roleNames = xbrlPackage.getXbrlReport().getXbrlReportRoles().
                    stream()
                    .sorted(Comparator.comparing(XbrlReportRole::getCompareString))
                    .map(XbrlReportRole::getTitle).collect(Collectors.toList());
            // Sheet names come back index-aligned with roleNames, which is what the loop's
            // sheetNames.get(i) relies on.
            List<String> sheetNames = XlsxSheetNameGenerator.generateSheetNames(roleNames);

            for (int i = 0; i < roles.size(); ++i) {
                String sheetTitle = sheetNames.get(i);
                XbrlReportRole xbrlReportRole = roles.get(i);
                int currentStage = i + 1;
                sendNotificationEvent(totalRoles, xbrlReportRole, currentStage);
                // Opening the stream truncates the file, and the write below stores every sheet
                // drawn so far, so the file on disk grows by one sheet per role.
                try (FileOutputStream out = new FileOutputStream(xslxFileName)) {
                    XslxTemplateSheet xslxTemplateSheet = new XslxTemplateSheet(
                            workbook,
                            xbrlReportRole,
                            sheetTitle,
                            xlsxEnumerationDataSheet,
                            cellEditableCheckerFunction, templateService, xbrlPeriodService);
                    xslxTemplateSheet.drawRoleForTemplate();
                    workbook.write(out);
                } catch (FileNotFoundException e) {
                    throw new RewritableFileOpenException();
                }
            }
            // Добавление листа с глобальными параметрами

            try (FileOutputStream out = new FileOutputStream(xslxFileName)) {
                // One row per parameter, with its QName prefixed by "#" in column A.
                XSSFSheet sheet = workbook.createSheet("Глобальные параметры");
                List<XbrlParameter> parameters = parameterService.findAll();
                for (int rowNumber = 0; rowNumber < parameters.size(); rowNumber++) {
                    XSSFRow row = sheet.createRow(rowNumber);
                    XbrlParameter parameter = parameters.get(rowNumber);
                    XSSFCell cell = row.createCell(0);
                    cell.setCellValue("#" + parameter.getQName());
                }
                workbook.write(out);
            } catch (FileNotFoundException e) {
                throw new RewritableFileOpenException();
            }

            // Built after all role sheets, so it holds the enumerations every role has added.
            xlsxEnumerationDataSheet.drawEnumerationsPage(workbook);
        }
    }

    /**
     * Progress is the fraction of roles reached; the Float operand makes the division
     * floating-point, so stage 2 of 4 gives 0.5 rather than 0.
     */
    private void sendNotificationEvent(int totalRoles, XbrlReportRole xbrlReportRole, int currentStage) {
        NotificationEvent notificationEvent = new NotificationEvent();
        notificationEvent.setTitle(xbrlReportRole.getTitle());
        notificationEvent.setTotalNumberOfStages(totalRoles);
        notificationEvent.setCurrentStage(currentStage);

        Float progress = Float.valueOf(currentStage) / totalRoles;
        notificationEvent.setProgress(progress);

        notificationEventConsumer.accept(notificationEvent);
    }
}
