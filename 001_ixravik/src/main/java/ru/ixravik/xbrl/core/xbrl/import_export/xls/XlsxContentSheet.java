/*
 * Builds a sheet named "TOC" in an XSSF workbook. Row 0 holds the package's XSD path, and a
 * "Default Aspect" table starting at row 2 lists period dates, identifier, scheme, currency and
 * language. A table of contents starting at row 11 gives one numbered, hyperlinked row per role.
 * createSheet makes the sheet and both cell styles, so it has to run before drawToc. The
 * five-argument constructor does both steps, while the three-argument one only runs createSheet
 * and leaves drawToc to the caller. A non-null report role list takes priority over the
 * presentation-definition role list when naming rows.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.service.import_export.PeriodDates;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionRole;

public class XlsxContentSheet {
    public static final int DEFAULT_ASPECT_OFFSET = 2;
    public static final String DEFAULT_LANGUAGE = "ru";
    private final String currency;
    /**
     * Both styles stay null until createSheet builds them.
     */
    private CellStyle CELL_STYLE_BORDERED;
    private CellStyle CELL_STYLE_TABLE_HEADER;
    private final XbrlPackage xbrlPackage;
    private XSSFWorkbook workbook;
    private XSSFSheet sheet;

    // Определим размеры по умолчанию для ячеек
    public static final int DEFAULT_ASPECT_HEIGHT = 6;
    /**
     * POI measures column widths in 1/256 of a character, so 4080 is about 15.9 characters. Column
     * B gets twice that (8160) and column C six times (24480).
     */
    public static final int LINK_N_WIDTH = 4080;
    public static final int LINK_COLUMN_WIDTH = LINK_N_WIDTH * 2;
    public static final int LINK_DESCRIPTION_WIDTH = LINK_N_WIDTH * 6;

    public XlsxContentSheet(XSSFWorkbook workbook, XbrlPackage xbrlPackage, List<XbrlReportRole> roles, List<PresentationDefinitionRole> presentationDefinitionRoles, String currency) {
        this.workbook = workbook;
        this.xbrlPackage = xbrlPackage;
        this.currency = currency;
        draw(roles, presentationDefinitionRoles);
    }

    public XlsxContentSheet(XSSFWorkbook workbook, XbrlPackage xbrlPackage, String currency) {
        this.workbook = workbook;
        this.xbrlPackage = xbrlPackage;
        this.currency = currency;
        createSheet();
    }

    private void createSheet() {
        // POI rejects a second sheet with the same name, so only one of these objects can build
        // its sheet in a given workbook.
        sheet = workbook.createSheet("TOC");

        // Создаем стили
        createBoldStyle();
        createBorderedStyle();

        // Установка ширины колонок
        sheet.setColumnWidth(0, LINK_N_WIDTH); // Колонка A
        sheet.setColumnWidth(1, LINK_COLUMN_WIDTH); // Колонка B
        sheet.setColumnWidth(2, LINK_DESCRIPTION_WIDTH); // Колонка C

        // Запись строки с именем файла
        XSSFRow row = sheet.createRow(0);
        row.createCell(0).setCellValue(xbrlPackage.getPathToXsd());

        // draw defaultAspect
        drawDefaultAspect(DEFAULT_ASPECT_OFFSET);
    }

    public void drawToc(List<XbrlReportRole> roles, List<PresentationDefinitionRole> presentationDefinitionRoles) {
        // Offset 11 puts the title in row 11, the header in row 12 and the first entry in row 13.
        // This leaves row 10 empty below the default aspect table, which ends at row 9.
        drawToc(11, roles, presentationDefinitionRoles);
    }


    // offset - default aspect table takes 11 sheet rows
    private void draw(List<XbrlReportRole> roles, List<PresentationDefinitionRole> presentationDefinitionRoles) {
        createSheet();
        drawToc(11, roles, presentationDefinitionRoles);
    }

    /**
     * At least one of the two lists must be non-null. When roles is null,
     * presentationDefinitionRoles is streamed without a check.
     */
    private void drawToc(int offset, List<XbrlReportRole> roles, List<PresentationDefinitionRole> presentationDefinitionRoles) {
        // Запись заголовка
        XSSFRow titleRow = sheet.createRow(offset);
        titleRow.createCell(0).setCellValue("Table of Contents");
        XSSFRow row = sheet.createRow(offset + 1);
        XSSFCell cellHeaderNo = row.createCell(0);
        cellHeaderNo.setCellValue("No.");
        setComment(cellHeaderNo, "The serial number");
        cellHeaderNo.setCellStyle(CELL_STYLE_TABLE_HEADER);
        // The header labels follow whichever list drives the rows: table and description for
        // report roles, Role and Primary item otherwise.
        if (roles != null) {
            XSSFCell cellHeaderTable = row.createCell(1);
            cellHeaderTable.setCellValue("table");
            setComment(cellHeaderTable, "The name of the table. Clink on the link to go to that related sheet.");
            cellHeaderTable.setCellStyle(CELL_STYLE_TABLE_HEADER);
            XSSFCell cellHeaderDescription = row.createCell(2);
            cellHeaderDescription.setCellValue("description");
            setComment(cellHeaderDescription, "The description of the table.");
            cellHeaderDescription.setCellStyle(CELL_STYLE_TABLE_HEADER);
        } else {
            XSSFCell cellHeaderTable = row.createCell(1);
            cellHeaderTable.setCellValue("Role");
            setComment(cellHeaderTable, "The name of the role. Clink on the link to go to that related sheet.");
            cellHeaderTable.setCellStyle(CELL_STYLE_TABLE_HEADER);
            XSSFCell cellHeaderDescription = row.createCell(2);
            cellHeaderDescription.setCellValue("Primary item");
            setComment(cellHeaderDescription, "The primary item of the role.");
            cellHeaderDescription.setCellStyle(CELL_STYLE_TABLE_HEADER);
        }
        // Записываем данные таблицы
        List<String> roleNames = null;
        if (roles != null) {
            roleNames = roles.stream().map(XbrlReportRole::getTitle).collect(Collectors.toList());
        } else {
            roleNames = presentationDefinitionRoles.stream().map(PresentationDefinitionRole::getRoledefinition).collect(Collectors.toList());
        }
        // sheet names are case-insensitive! So, we should calculate this
        List<String> sheetNames = XlsxSheetNameGenerator.generateSheetNames(roleNames);

        for (int i = 0; i < roleNames.size(); i++) {
            String sheetName = sheetNames.get(i);
            // The two rows after the offset hold the title and header. For example, offset 11 and
            // i = 0 gives row 13.
            XSSFRow tocRow = sheet.createRow(offset + i + 2);

            // Ячейка A - номер записи
            XSSFCell cellNo = tocRow.createCell(0);
            // Numbering starts at 1 for display, while i stays zero-based for row and list
            // indexing.
            cellNo.setCellValue(i + 1);
            cellNo.setCellStyle(CELL_STYLE_BORDERED);

            // Ячейка B - гиперссылка на соответствующий лист
            XSSFCell tocTableCell = tocRow.createCell(1);
            tocTableCell.setCellValue(roleNames.get(i));
            tocTableCell.setCellStyle(CELL_STYLE_BORDERED);

            XSSFHyperlink link = workbook.getCreationHelper().createHyperlink(HyperlinkType.DOCUMENT);
            // The sheet name is wrapped in single quotes so that names with spaces or punctuation
            // still resolve as a link target.
            link.setAddress("'" + sheetName + "'!A1");  // Указываем на конкретный лист с ячейкой A1
            tocTableCell.setHyperlink(link);

            // Ячейка C - имя роли
            XSSFCell roleNameCell = tocRow.createCell(2);
            // In report role mode, column C repeats the title already in column B. Otherwise
            // column B shows the role definition and column C shows that role's title.
            if (roles != null) {
                roleNameCell.setCellValue(roleNames.get(i));
                roleNameCell.setCellStyle(CELL_STYLE_BORDERED);
            } else {
                // Index i matches because roleNames was mapped from this same list in the same
                // order.
                PresentationDefinitionRole pdRole = presentationDefinitionRoles.get(i);
                roleNameCell.setCellValue(pdRole.getTitle());
                roleNameCell.setCellStyle(CELL_STYLE_BORDERED);
            }
        }
    }

    private void drawDefaultAspect(int offset) {
        XSSFRow titleRow = sheet.createRow(offset);
        titleRow.createCell(0).setCellValue("Default Aspect");
        XSSFRow row = sheet.createRow(offset + 1);
        XSSFCell cellCategory = row.createCell(0);
        cellCategory.setCellValue("category");
        setComment(cellCategory, "The category of the default aspect information.");
        cellCategory.setCellStyle(CELL_STYLE_TABLE_HEADER);
        XSSFCell cellValue = row.createCell(1);
        cellValue.setCellValue("value");
        setComment(cellValue, "The value of the aspect.");
        cellValue.setCellStyle(CELL_STYLE_TABLE_HEADER);

        // Definition of default aspects
        LinkedHashMap<String, String> rows = new LinkedHashMap<>();
        // The package's context period must be set, because both dates are read from it without a
        // check.
        rows.put("Period Start", PeriodDates.formatDate(xbrlPackage.getContextPeriod().getStartDate()));
        rows.put("Period End", PeriodDates.formatDate(xbrlPackage.getContextPeriod().getEndDate()));
        rows.put("Identifier", xbrlPackage.getUserDefinedIdForFileName());
        rows.put("Scheme", "http://www.ixravik.ru");
        rows.put("Currency", currency);
        rows.put("Language", DEFAULT_LANGUAGE);

        // Записываем данные таблицы
        AtomicInteger i = new AtomicInteger();
        rows.entrySet().stream().forEach(entry -> {
            String aspectName = entry.getKey();
            String aspectValue = entry.getValue();
            // The two rows after the offset hold the title and header. With offset 2, the six
            // entries land in rows 4 through 9.
            XSSFRow aspectRow = sheet.createRow(offset + i.get() + 1 + 1);
            XSSFCell aspectNameCell = aspectRow.createCell(0);
            aspectNameCell.setCellValue(aspectName);
            aspectNameCell.setCellStyle(CELL_STYLE_BORDERED);
            XSSFCell aspectValueCell = aspectRow.createCell(1);
            aspectValueCell.setCellValue(aspectValue);
            aspectValueCell.setCellStyle(CELL_STYLE_BORDERED);
            i.incrementAndGet();
        });
    }

    /**
     * Data cells get thin hair borders on all sides, wrapped text and top alignment, so long role
     * names grow the row downward.
     */
    private void createBorderedStyle() {
        CellStyle style = sheet.getWorkbook().createCellStyle();
        style.setBorderBottom(BorderStyle.HAIR);
        style.setBorderTop(BorderStyle.HAIR);
        style.setBorderRight(BorderStyle.HAIR);
        style.setBorderLeft(BorderStyle.HAIR);
        style.setWrapText(true);
        style.setVerticalAlignment(VerticalAlignment.TOP);
        CELL_STYLE_BORDERED = style;
    }

    /**
     * Header cells use the same borders and alignment, plus a 25% grey fill and 10-point black
     * Arial. The solid foreground pattern is what makes the fill colour visible.
     */
    private void createBoldStyle() {
        CellStyle style = sheet.getWorkbook().createCellStyle();
        style.setBorderBottom(BorderStyle.HAIR);
        style.setBorderTop(BorderStyle.HAIR);
        style.setBorderRight(BorderStyle.HAIR);
        style.setBorderLeft(BorderStyle.HAIR);
        style.setWrapText(true);
        style.setVerticalAlignment(VerticalAlignment.TOP);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex()); // Устанавливаем цвет заливки
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND); // Устанавливаем шаблон заливки
        XSSFFont defaultFont = sheet.getWorkbook().createFont();
        defaultFont.setFontHeightInPoints((short) 10);
        defaultFont.setFontName("Arial");
        defaultFont.setColor(IndexedColors.BLACK.getIndex());
        defaultFont.setItalic(false);
        style.setFont(defaultFont);
        CELL_STYLE_TABLE_HEADER = style;
    }

    /**
     * Each call builds a new comment anchored by a default client anchor and attaches it to the
     * given cell. The author is always recorded as "Apache POI".
     */
    private void setComment(XSSFCell cell, String commentText) {
        ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
        Drawing drawing = sheet.createDrawingPatriarch();
        Comment comment = drawing.createCellComment(anchor);

        // Создаем RichTextString для комментария
        RichTextString rt = workbook.getCreationHelper().createRichTextString(commentText);

        // Добавляем текст комментария
        comment.setString(rt);

        // Указываем автора комментария
        comment.setAuthor("Apache POI");

        // Указываем ячейке, что у не комментарий
        cell.setCellComment(comment);
    }
}
