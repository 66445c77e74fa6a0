/*
 * Builds a one-sheet XLSX workbook that lists event log entries and saves it to a file path, all
 * during construction. The constructor takes the sheet title from the log type and creates the
 * shared bold and bordered styles. write then picks one of four layout methods by type. Each
 * layout puts the title in row 0, headers in row 1 and one row per event from row 2 on. Each must
 * fill headers and widths before calling drawHeader, which sizes columns from the widths field.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.xls.event_log;

import java.io.FileNotFoundException;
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

import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.model.log.EventLog;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionRole;
import ru.ixravik.xbrl.converter.xbrl.import_export.xls.XlsxUtils;

public class EventLogXlsxWriter {

    private static final Logger log = LoggerFactory.getLogger(EventLogXlsxWriter.class);

    /**
     * Rows 0 and 1 hold the title and the header, so event i lands in row i + 2; the third event
     * (i = 2) goes to row 4.
     */
    public static final int FIRST_ROW_OFFSET = 2;

    private final XSSFSheet sheet;
    private final String sheetName;
    /**
     * Both styles belong to the workbook and are shared by every cell of their kind rather than
     * made per cell.
     */
    private CellStyle boldStyle;
    private CellStyle borderedStyle;
    /**
     * Set by each layout method just before drawHeader; widths is read by header index, so it must
     * be at least as long as headers.
     */
    private String[] headers;
    private int[] widths;

    /**
     * Used only by the comparison layout, to turn the first role id of an event into a readable
     * title.
     */
    private List<XbrlReportRole> roles;
    private List<PresentationDefinitionRole> pRoles;

    /**
     * All work happens here: the file is written as soon as the object is built.
     * FileNotFoundException and IOException are logged and rethrown as UncheckedIOException, so the
     * caller learns that the file was not written.
     */
    public EventLogXlsxWriter(final String xlsxFileName,
                              final EventLog.EventLogType tab,
                              final List<EventLog> validationEvents,
                              final List<XbrlReportRole> roles,
                              final List<PresentationDefinitionRole> pRoles) {

        // The label becomes both the sheet name and the text of the title cell in row 0.
        this.sheetName = getTabLabel(tab);
        XSSFWorkbook wb = new XSSFWorkbook();

        // The styles must exist before write runs, because drawCell and drawHeader read these
        // fields.
        boldStyle = XlsxUtils.createBoldStyle(wb);
        borderedStyle = XlsxUtils.createBorderedStyle(wb);

        this.sheet = wb.createSheet(sheetName);

        this.roles = roles;
        this.pRoles = pRoles;
        // сохранить документ на локальном диске
        try (FileOutputStream out = new FileOutputStream(xlsxFileName)) {
            // The whole sheet is built in memory first; wb.write then serialises it to the open
            // stream in one step.
            write(sheet, validationEvents, tab);
            wb.write(out);
            out.close();
        } catch (FileNotFoundException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new UncheckedIOException(e);
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new UncheckedIOException(e);
        }
    }

    private void write(XSSFSheet sheet, List<EventLog> validationEvents, EventLog.EventLogType tab) {
        // A type with no case here leaves the created sheet without any rows.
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
        }
    }

    private void writeCompare(XSSFSheet sheet, List<EventLog> validationEvents) {
        // Имя листа
        XSSFRow row = sheet.createRow(0);
        XSSFCell titleCell = row.createCell(0);
        titleCell.setCellValue(sheetName);

        // заголовок
        row = sheet.createRow(1);
        headers = new String[]{
                "№",
                "Название показателя",
                "Период",
                "Аналитический разрез",
                "Значение за отчетный период",
                "Значение в сравнительном файле",
                "Заголовки таблиц в режиме Table",
                "Заголовки таблиц в режиме Presentation|Definition"};

        // POI column widths are in 1/256 of a character width, so 1275 is about 5 characters and
        // 5100 about 20.
        widths = new int[]{1275, 5100, 2550, 5100, 5100, 5100, 5100, 5100};

        // Установить нужную ширину ячеек
        drawHeader(row, headers);

        // Данные
        for (int i = 0; i < validationEvents.size(); i++) {
            EventLog event = validationEvents.get(i);
            row = sheet.createRow(i + FIRST_ROW_OFFSET);
            // The number column counts from 1: the event at index 0 shows "1".
            drawCell(row, 0, new Integer(i + 1).toString());
            drawCell(row, 1, event.getConceptLabel());
            drawCell(row, 2, event.getPeriod());
            drawCell(row, 3, event.getDimensionsLabel());
            drawCell(row, 4, event.getCurrentValue());
            drawCell(row, 5, event.getCompareValue());
            String roleId;

            // Only the first id that the collection's iterator returns is used; any further table
            // roles are ignored.
            if ((event.getTableRoles() != null)
                    && (event.getTableRoles().size() > 0)) {
                roleId = event.getTableRoles().iterator().next();
                // Linear search by system id; if nothing matches, column 6 stays uncreated for
                // this row. The roles list must be non-null whenever an event has table roles.
                for (XbrlReportRole r : roles) {
                    if (r.getSystemId().equals(roleId)) {
                        drawCell(row, 6, r.getTitle());
                        break;
                    }
                }
            }
            if ((event.getPresentationDefinitionRoles() != null)
                    && (event.getPresentationDefinitionRoles().size() > 0)) {
                // Same lookup as above, but against pRoles, filling column 7.
                roleId = event.getPresentationDefinitionRoles().iterator().next();
                for (PresentationDefinitionRole r : pRoles) {
                    if (r.getSystemId().equals(roleId)) {
                        drawCell(row, 7, r.getTitle());
                        break;
                    }
                }
            }
        }
    }

    private void writeCsv(XSSFSheet sheet, List<EventLog> validationEvents) {
        // Имя листа
        XSSFRow row = sheet.createRow(0);
        XSSFCell titleCell = row.createCell(0);
        titleCell.setCellValue(sheetName)
        ;
        // заголовок
        row = sheet.createRow(1);
        // The CSV layout has four columns, and the widths below match them by index.
        headers = new String[]{"№", "Value/Context/Unit", "Номер строки", "Сообщение"};
        widths = new int[]{1275, 3825, 3825, 12750};

        // Установить нужную ширину ячеек
        drawHeader(row, headers);

        // Данные
        for (int i = 0; i < validationEvents.size(); i++) {
            EventLog event = validationEvents.get(i);
            row = sheet.createRow(i + FIRST_ROW_OFFSET);
            drawCell(row, 0, new Integer(i + 1).toString());
            // The concept goes under the Value/Context/Unit header, and the address goes into the
            // line-number column.
            drawCell(row, 1, event.getConcept());
            drawCell(row, 2, event.getAddress());
            drawCell(row, 3, event.getMessage());
        }
    }

    private void writeXlsx(XSSFSheet sheet, List<EventLog> validationEvents) {
        // Имя листа
        XSSFRow row = sheet.createRow(0);
        XSSFCell titleCell = row.createCell(0);
        titleCell.setCellValue(sheetName);

        // заголовок таблицы
        row = sheet.createRow(1);
        // Unlike the other layouts, this one has no running number column; the event's role fills
        // the first column.
        headers = new String[]{"Название листа", "Адрес ячейки с ошибкой", "Сообщение"};
        widths = new int[]{6375, 6375, 12750};

        // Установить нужную ширину ячеек
        drawHeader(row, headers);

        // Данные
        for (int i = 0; i < validationEvents.size(); i++) {
            EventLog event = validationEvents.get(i);
            row = sheet.createRow(i + FIRST_ROW_OFFSET);
            // Columns are 0 role, 1 cell address and 2 message, matching the three headers and
            // widths.
            drawCell(row, 0, event.getRole());
            drawCell(row, 1, event.getAddress());
            drawCell(row, 2, event.getMessage());
        }
    }

    private void writeXml(XSSFSheet sheet, List<EventLog> validationEvents) {
        // Имя листа
        XSSFRow row = sheet.createRow(0);
        XSSFCell titleCell = row.createCell(0);
        titleCell.setCellValue(sheetName);

        // заголовок
        row = sheet.createRow(1);
        // The smallest layout: a running number and the message text.
        headers = new String[]{"№", "Сообщение"};

        widths = new int[]{1275, 12750};

        // Установить нужную ширину ячеек
        drawHeader(row, headers);

        // Данные
        for (int i = 0; i < validationEvents.size(); i++) {
            EventLog event = validationEvents.get(i);
            row = sheet.createRow(i + FIRST_ROW_OFFSET);
            drawCell(row, 0, new Integer(i + 1).toString());
            drawCell(row, 1, event.getMessage());
        }
    }

    private void drawCell(XSSFRow row, int coll, String val) {
        // Every data cell gets the bordered style, so the body forms a grid under the bold header.
        Cell eventIndexCell = row.createCell(coll);
        eventIndexCell.setCellStyle(borderedStyle);
        eventIndexCell.setCellValue(val);
    }

    /**
     * The headers parameter hides the field of the same name; both hold the same array here.
     * Column widths are set only for header columns, so data cells beyond them keep the default
     * width.
     */
    private void drawHeader(XSSFRow row, String[] headers) {
        for (int i = 0; i < headers.length; i++) {
            XSSFCell titleCell = row.createCell(i);
            titleCell.setCellStyle(boldStyle);
            titleCell.setCellValue(headers[i]);
            // Uses the sheet field, which is the same sheet that the layout methods receive as a
            // parameter.
            sheet.setColumnWidth(i, widths[i]);
        }
    }

    /**
     * Public and static so that callers can get the sheet label without writing a file;
     * COMPARE_XBRL, and any other type not listed, gets the default label.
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
