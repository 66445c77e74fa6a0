/*
 * Builds one sheet of an XLSX validation log for a single tab. The constructor takes the sheet
 * title from the tab key, creates bold and bordered styles and adds the sheet, then hands off to
 * the writer for that tab. Each writer puts the title in row 0 and the headers in row 1. It then
 * writes one block of rows per event from row 2: one row for the event plus one per item
 * description. Event-level columns are merged down the block, and detail columns are filled row by
 * row. The writers and both draw helpers share the sheet, style, header and width fields.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls.validation_log;

import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.model.validation.ValidationEvent;
import ru.ixravik.xbrl.core.service.internal.XbrlReportValidationEventCrudServiceImpl;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.XlsxUtils;

public class ValidationLogXlsxWriter {
    private static final Logger log = LoggerFactory.getLogger(ValidationLogXlsxWriter.class);
    final private XSSFSheet sheet;
    final private String sheetName;
    /**
     * Both styles are created once per workbook in the constructor and reused for every header and
     * data cell of this sheet.
     */
    private CellStyle boldStyle;
    private CellStyle borderedStyle;

    /**
     * Each writer sets these before calling drawHeader, which looks up widths by header index, so
     * widths must hold at least as many entries as headers.
     */
    private String[] headers;
    private int[] widths;


    public ValidationLogXlsxWriter(XSSFWorkbook workbook,
                                   String tab,
                                   List<ValidationEvent> validationEvents){
        // The same label serves as the sheet name and as the title text written into row 0.
        sheetName = XbrlReportValidationEventCrudServiceImpl.getTabLabel(tab);
        boldStyle = XlsxUtils.createBoldStyle(workbook);
        borderedStyle = XlsxUtils.createBorderedStyle(workbook);
        // The sheet field must be assigned before write runs, because drawCell and drawHeader add
        // merged regions and column widths through the field rather than the parameter.
        sheet = workbook.createSheet(sheetName);

        write(sheet, validationEvents, tab);
    }

    private void write(XSSFSheet sheet, List<ValidationEvent> validationEvents, String tab) {
        // Only these three keys produce content. Any other key leaves the sheet with no title or
        // header rows. A null tab throws NullPointerException from the string switch.
        switch (tab) {
            case "warnings":
                writeWarnings(sheet, validationEvents);
                return;
            case "stop-control":
                writeStopControls(sheet, validationEvents);
                return;
            case "existence":
                writeExistence(sheet, validationEvents);
                return;

        }
    }

    /**
     * Заполняем наполнение таба для Предупреждений
     */
    private void writeWarnings(XSSFSheet sheet, List<ValidationEvent> validationEvents) {
        XSSFRow titleRow = sheet.createRow(0);
        XSSFCell titleCell = titleRow.createCell(0);
        titleCell.setCellValue(sheetName);

        XSSFRow headerRow = sheet.createRow(1); // строка 2

        headers = new String[]{
                "№",
                "ID",
                "Валидируемое выражение",
                "Сообщение",
                "Название переменной",
                "Название показателя",
                "Аналитический разрез",
                "Период",
                "Заголовки таблиц Table",
                "Заголовки таблиц Presentation|Definition"
        };

        // POI column widths are in 1/256 of a character, so 255*20 = 5100 gives roughly 20
        // characters. The period column is kept narrow at 8.
        widths = new int[] {255*5,255*20, 255*20, 255*20, 255*20, 255*20, 255*20, 255*8, 255*20, 255*30};

        drawHeader(headerRow, headers);


        // Data starts at row index 2, below the title row and the header row.
        int rowOffset = 2;
        for (int row=0; row < validationEvents.size(); row++) {
            ValidationEvent event = validationEvents.get(row);
            // A block spans the event row plus one row per item. For example, two items give
            // height 3, so an event starting at row 2 covers rows 2 to 4 and the next one starts
            // at 5. An empty list gives height 1 and no merging.
            int eventHeight = 1 + event.getItemDescriptionList().size();
            XSSFRow eventRow = sheet.createRow(rowOffset);

            // The number is the event's 1-based position in the list, not its ID. This column and
            // the three after it are merged down the whole block.
            drawCell(eventRow, 0, new Integer(row+1).toString(), eventHeight);
            drawCell(eventRow, 1, event.getId(), eventHeight);
            drawCell(eventRow, 2, event.getFormula(), eventHeight);
            drawCell(eventRow, 3, event.getMessage(), eventHeight);

            // Detail columns are never merged. The event's own values go in its first row, and
            // each item fills the same columns in the rows below.
            drawCell(eventRow, 4, event.getVariable(), 1);
            drawCell(eventRow, 5, event.getIndex(), 1);
            drawCell(eventRow, 6, event.getSection(), 1);
            drawCell(eventRow, 7, event.getPeriod(), 1);
            drawCell(eventRow, 8, event.getTableHeader(), 1);
            drawCell(eventRow, 9, event.getPreHeader(), 1);

            for (int subRow = 0; subRow < event.getItemDescriptionList().size(); subRow++) {
                // Items are cast to ValidationEvent, so an element of any other type throws
                // ClassCastException here.
                ValidationEvent subEvent = (ValidationEvent) event.getItemDescriptionList().get(subRow);
                // The +1 puts the first item directly under the event row, inside the block
                // counted by eventHeight.
                XSSFRow subEventRow = sheet.createRow(rowOffset + subRow + 1);
                drawCell(subEventRow, 4, subEvent.getVariable(), 1);
                drawCell(subEventRow, 5, subEvent.getIndex(), 1);
                drawCell(subEventRow, 6, subEvent.getSection(), 1);
                drawCell(subEventRow, 7, subEvent.getPeriod(), 1);
                drawCell(subEventRow, 8, subEvent.getTableHeader(), 1);
                drawCell(subEventRow, 9, subEvent.getPreHeader(), 1);
            }


            // Advancing by the full block height keeps the next event from overwriting this
            // event's item rows.
            rowOffset += eventHeight;
        }

    }

    /**
     * Наполняем таб данными для проверки наличия
     */
    private void writeExistence(XSSFSheet sheet, List<ValidationEvent> validationEvents) {

        XSSFRow titleRow = sheet.createRow(0);
        XSSFCell titleCell = titleRow.createCell(0);
        titleCell.setCellValue(sheetName);

        XSSFRow headerRow = sheet.createRow(1); // строка 2

        headers = new String[]{
                "№",
                "Название показателя",
                "Аналитический разрез",
                "Период",
                "Заголовки таблиц Table",
                "Заголовки таблиц Presentation|Definition",
                "Сообщение"
        };
        // Seven widths match the seven headers above, with only the number column kept narrow.
        widths = new int[] {255*5, 255*30, 255*30, 255*30, 255*30, 255*30, 255*30};
        drawHeader(headerRow, headers);

        int rowOffset = 2;
        for (int row=0; row < validationEvents.size(); row++) {
            ValidationEvent event = validationEvents.get(row);
            int eventHeight = 1 + event.getItemDescriptionList().size();
            XSSFRow eventRow = sheet.createRow(rowOffset);

            drawCell(eventRow, 0, new Integer(row+1).toString(), eventHeight);

            // This tab has no ID, formula or variable columns, so detail fields take columns 1 to
            // 5 and the message moves to the last column.
            drawCell(eventRow, 1, event.getIndex(), 1);
            drawCell(eventRow, 2, event.getSection(), 1);
            drawCell(eventRow, 3, event.getPeriod(), 1);

            drawCell(eventRow, 4, event.getTableHeader(), 1);
            drawCell(eventRow, 5, event.getPreHeader(), 1);
            // сообщение объединено на все строки события
            drawCell(eventRow, 6, event.getMessage(), eventHeight);

            for (int subRow = 0; subRow < event.getItemDescriptionList().size(); subRow++) {
                ValidationEvent subEvent = (ValidationEvent) event.getItemDescriptionList().get(subRow);
                XSSFRow subEventRow = sheet.createRow(rowOffset + subRow + 1);

                drawCell(subEventRow, 1, subEvent.getIndex(), 1);
                drawCell(subEventRow, 2, subEvent.getSection(), 1);
                drawCell(subEventRow, 3, subEvent.getPeriod(), 1);

                drawCell(subEventRow, 4, subEvent.getTableHeader(), 1);
                drawCell(subEventRow, 5, subEvent.getPreHeader(), 1);
            }


            rowOffset += eventHeight;
        }
    }

    /**
     * Наполняем таб для стоп контроля
     */
    private void writeStopControls(XSSFSheet sheet, List<ValidationEvent> validationEvents) {
        XSSFRow titleRow = sheet.createRow(0);
        XSSFCell titleCell = titleRow.createCell(0);
        titleCell.setCellValue(sheetName);

        XSSFRow headerRow = sheet.createRow(1); // строка 2

        headers = new String[]{
                "№",
                "ID",
                "Валидируемое выражение",
                "Сообщение",
                "Название переменной",
                "Название показателя",
                "Аналитический разрез",
                "Период",
                "Заголовки таблиц Table",
                "Заголовки таблиц Presentation|Definition"
        };

        // Same layout as the warnings tab. Only the widths differ: the period column is 20 wide,
        // and the last two columns are 30 and 40.
        widths = new int[] {255*5,255*20, 255*20, 255*20, 255*20, 255*20, 255*20, 255*20, 255*30, 255*40};

        drawHeader(headerRow, headers);


        int rowOffset = 2;
        for (int row=0; row < validationEvents.size(); row++) {
            ValidationEvent event = validationEvents.get(row);
            int eventHeight = 1 + event.getItemDescriptionList().size();
            XSSFRow eventRow = sheet.createRow(rowOffset);

            drawCell(eventRow, 0, new Integer(row+1).toString(), eventHeight);
            drawCell(eventRow, 1, event.getId(), eventHeight);
            drawCell(eventRow, 2, event.getFormula(), eventHeight);
            drawCell(eventRow, 3, event.getMessage(), eventHeight);

            drawCell(eventRow, 4, event.getVariable(), 1);
            drawCell(eventRow, 5, event.getIndex(), 1);
            drawCell(eventRow, 6, event.getSection(), 1);
            drawCell(eventRow, 7, event.getPeriod(), 1);
            drawCell(eventRow, 8, event.getTableHeader(), 1);
            drawCell(eventRow, 9, event.getPreHeader(), 1);

            for (int subRow = 0; subRow < event.getItemDescriptionList().size(); subRow++) {
                ValidationEvent subEvent = (ValidationEvent) event.getItemDescriptionList().get(subRow);
                XSSFRow subEventRow = sheet.createRow(rowOffset + subRow + 1);
                drawCell(subEventRow, 4, subEvent.getVariable(), 1);
                drawCell(subEventRow, 5, subEvent.getIndex(), 1);
                drawCell(subEventRow, 6, subEvent.getSection(), 1);
                drawCell(subEventRow, 7, subEvent.getPeriod(), 1);
                drawCell(subEventRow, 8, subEvent.getTableHeader(), 1);
                drawCell(subEventRow, 9, subEvent.getPreHeader(), 1);
            }


            rowOffset += eventHeight;
        }

    }

    /**
     * Creates the cell with the bordered style. When rowsMerged exceeds 1, it merges that column
     * from this row down rowsMerged-1 rows; for example, row 2 with 3 gives rows 2 to 4. Cells
     * below the top one are not created, so callers leave those columns empty in item rows.
     */
    private void drawCell(XSSFRow eventRow, int column, String value, int rowsMerged) {
        Cell cell = eventRow.createCell(column);
        cell.setCellStyle(borderedStyle);
        cell.setCellValue(value);
        if (rowsMerged > 1) {
            sheet.addMergedRegion(new CellRangeAddress(eventRow.getRowNum(), eventRow.getRowNum() + rowsMerged - 1, column, column));
        }
    }

    /**
     * Writes each header in bold and sets that column's width from the widths entry at the same
     * index, so widths must be assigned first.
     */
    private void drawHeader(XSSFRow headerRow, String[] headers) {
        for(int i = 0; i < headers.length; i++){
            XSSFCell cell = headerRow.createCell(i);
            cell.setCellStyle(boldStyle);
            cell.setCellValue(headers[i]);
            sheet.setColumnWidth(i, widths[i]);
        }
    }


}
