/*
 * Writes one list of EventLog entries into a new single-sheet XLSX file, all inside the
 * constructor. The log type picks the sheet name through getTabLabel and one of four layouts. Each
 * layout puts the sheet name in row 0, bold headers in row 1 and one bordered row per event from
 * row 2 on. The headers and widths fields are set by the chosen layout just before drawHeader
 * reads them. The role lists are used only by the comparison layout, to turn role ids into titles.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls.event_log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.log.EventLog;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionRole;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.XlsxUtils;

public class EventLogXlsxWriter {

    private static final Logger log = LoggerFactory.getLogger(EventLogXlsxWriter.class);

    /**
     * Index of the first event row, below title row 0 and header row 1; event k, counted from 0,
     * goes to sheet row k + 2.
     */
    public static final int FIRST_ROW_OFFSET = 2;
    private final XSSFSheet sheet;
    private final String sheetName;
    /**
     * Created once per workbook and shared by every header cell; borderedStyle is shared the same
     * way by every event cell.
     */
    private CellStyle boldStyle;
    private CellStyle borderedStyle;
    private String[] headers;
    private int[] widths;
    private List<XbrlReportRole> roles;
    private List<PresentationDefinitionRole> pRoles;

    /**
     * Both role lists are read only for COMPARE_XBRL; events are written in list order, one row
     * each.
     */
    public EventLogXlsxWriter(String xlsxFileName, EventLog.EventLogType tab, List<EventLog> validationEvents, List<XbrlReportRole> roles, List<PresentationDefinitionRole> pRoles) {

        // The same label serves as the sheet name and as the title in cell A1.
        sheetName = getTabLabel(tab);

        /**
         * create workbook and styles
         */
        XSSFWorkbook workbook = new XSSFWorkbook();
        this.boldStyle = XlsxUtils.createBoldStyle(workbook);
        this.borderedStyle = XlsxUtils.createBorderedStyle(workbook);

        // The sheet must exist before write runs, since every layout draws into this field.
        this.sheet = workbook.createSheet(sheetName);
        this.roles = roles;
        this.pRoles = pRoles;


        // Write errors are logged and rethrown, so the caller learns that the file was not written.
        try (FileOutputStream out = new FileOutputStream(xlsxFileName)) {
            write(sheet, validationEvents, tab);
            workbook.write(out);
            out.close();
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new UncheckedIOException(e);
        }
    }

    private void write(XSSFSheet sheet, List<EventLog> validationEvents, EventLog.EventLogType tab) {
        // A type not listed here leaves the sheet empty, and the empty workbook is still written
        // to the file.
        switch (tab) {
            case IMPORT_CSV:
                writeCsv(sheet, validationEvents);
                break;
            case IMPORT_XLSX:
                writeXlsx(sheet, validationEvents);
                break;
            case IMPORT_XML:
                writeXml(sheet, validationEvents);
                break;
            case COMPARE_XBRL:
                writeCompare(sheet, validationEvents);
                break;
        }
    }

    private void writeCompare(XSSFSheet sheet, List<EventLog> validationEvents) {
        XSSFRow titleRow = sheet.createRow(0);
        XSSFCell titleCell = titleRow.createCell(0);
        titleCell.setCellValue(sheetName);
        XSSFRow headerRow = sheet.createRow(1);
        // Header texts and widths must have the same length, since drawHeader reads widths at each
        // header position.
        this.headers = new String[]{"№", "Название показателя", "Период", "Аналитический разрез", "Значение за отчетный период", "Значение в сравнительном файле", "Заголовки таблиц в режиме Table", "Заголовки таблиц в режиме Presentation|Definition"};
        // Widths are in POI units of 1/256 of a character, so 1275 is about 5 characters, 5100
        // about 20 and 12750 about 50.
        this.widths = new int[]{1275, 5100, 2550, 5100, 5100, 5100, 5100, 5100};
        drawHeader(headerRow, headers);
        for (int row = 0; row < validationEvents.size(); row++) {
            EventLog event = validationEvents.get(row);
            XSSFRow eventRow = sheet.createRow(row + FIRST_ROW_OFFSET);
            // Numbering starts at 1, so the first event, on sheet row 2, shows "1".
            drawCell(eventRow, 0, new Integer(row + 1).toString());
            drawCell(eventRow, 1, event.getConceptLabel());
            drawCell(eventRow, 2, event.getPeriod());
            drawCell(eventRow, 3, event.getDimensionsLabel());
            drawCell(eventRow, 4, event.getCurrentValue());
            drawCell(eventRow, 5, event.getCompareValue());
            if (event.getTableRoles() != null && event.getTableRoles().size() > 0) {
                // Only the first id is shown, in the collection's iteration order.
                String roleId = event.getTableRoles().iterator().next();
                // Linear search by system id; when no role matches, column 6 is never created, so
                // that row has no bordered cell there.
                for (XbrlReportRole r : roles) {
                    if (r.getSystemId().equals(roleId)) {
                        drawCell(eventRow, 6, r.getTitle());
                        break;
                    }
                }
            }
            if (event.getPresentationDefinitionRoles() != null && event.getPresentationDefinitionRoles().size() > 0) {
                String roleId = event.getPresentationDefinitionRoles().iterator().next();
                // Same lookup for presentation/definition roles, filling column 7.
                for (PresentationDefinitionRole r : pRoles) {
                    if (r.getSystemId().equals(roleId)) {
                        drawCell(eventRow, 7, r.getTitle());
                        break;
                    }
                }
            }
        }
    }

    private void writeCsv(XSSFSheet sheet, List<EventLog> validationEvents) {
        XSSFRow titleRow = sheet.createRow(0);
        XSSFCell titleCell = titleRow.createCell(0);
        titleCell.setCellValue(sheetName);
        XSSFRow headerRow = sheet.createRow(1);
        this.headers = new String[]{"№", "Value/Context/Unit", "Номер строки", "Сообщение"};
        this.widths = new int[]{1275, 3825, 3825, 12750};
        drawHeader(headerRow, headers);
        for (int row = 0; row < validationEvents.size(); row++) {
            EventLog event = validationEvents.get(row);
            XSSFRow eventRow = sheet.createRow(row + FIRST_ROW_OFFSET);
            drawCell(eventRow, 0, new Integer(row + 1).toString());
            drawCell(eventRow, 1, event.getConcept());
            drawCell(eventRow, 2, event.getAddress());
            drawCell(eventRow, 3, event.getMessage());
        }
    }

    private void writeXlsx(XSSFSheet sheet, List<EventLog> validationEvents) {
        XSSFRow titleRow = sheet.createRow(0);
        XSSFCell titleCell = titleRow.createCell(0);
        titleCell.setCellValue(sheetName);
        XSSFRow headerRow = sheet.createRow(1);
        // This layout has no number column; column 0 holds the role text of the event.
        this.headers = new String[]{"Название листа", "Адрес ячейки с ошибкой", "Сообщение"};
        this.widths = new int[]{6375, 6375, 12750};
        drawHeader(headerRow, headers);
        for (int row = 0; row < validationEvents.size(); row++) {
            EventLog event = validationEvents.get(row);
            XSSFRow eventRow = sheet.createRow(row + FIRST_ROW_OFFSET);
            drawCell(eventRow, 0, event.getRole());
            drawCell(eventRow, 1, event.getAddress());
            drawCell(eventRow, 2, event.getMessage());
        }
    }

    private void writeXml(XSSFSheet sheet, List<EventLog> validationEvents) {
        XSSFRow titleRow = sheet.createRow(0);
        XSSFCell titleCell = titleRow.createCell(0);
        titleCell.setCellValue(sheetName);
        XSSFRow headerRow = sheet.createRow(1);
        this.headers = new String[]{"№", "Сообщение"};
        this.widths = new int[]{1275, 12750};
        drawHeader(headerRow, headers);
        for (int row = 0; row < validationEvents.size(); row++) {
            EventLog event = validationEvents.get(row);
            XSSFRow eventRow = sheet.createRow(row + FIRST_ROW_OFFSET);
            drawCell(eventRow, 0, new Integer(row + 1).toString());
            drawCell(eventRow, 1, event.getMessage());
        }
    }

    /**
     * Every event cell gets the bordered style, even when the value is null.
     */
    private void drawCell(XSSFRow eventRow, int column, String value) {
        Cell cell = eventRow.createCell(column);
        cell.setCellStyle(borderedStyle);
        cell.setCellValue(value);
    }

    private void drawHeader(XSSFRow headerRow, String[] headers) {
        for (int i = 0; i < headers.length; i++) {
            XSSFCell cell = headerRow.createCell(i);
            cell.setCellStyle(boldStyle);
            cell.setCellValue(headers[i]);
            // Widths are set only for header columns, so columns beyond headers.length keep the
            // default width.
            sheet.setColumnWidth(i, widths[i]);
        }
    }

    /**
     * COMPARE_XBRL and any other unlisted type fall back to the generic label.
     */
    public static String getTabLabel(EventLog.EventLogType eventLogType) {
        switch (eventLogType) {
            case IMPORT_CSV:
                return "Журнал импорта CSV";
            case IMPORT_XLSX:
                return "Журнал импорта XLSX";
            case IMPORT_XML:
                return "Журнал импорта XML";
            default:
                return "Журнал событий";
        }
    }
}
