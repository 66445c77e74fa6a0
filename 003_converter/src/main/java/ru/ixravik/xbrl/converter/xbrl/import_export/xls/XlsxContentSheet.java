/*
 * Builds a "TOC" sheet in an XLSX workbook with Apache POI. Row 0 holds the package's XSD path, a
 * default-aspect table starts at row 2, and a table of contents starts at row 11, where each entry
 * hyperlinks to another sheet by a generated name. Both constructors run createSheet first, which
 * makes the sheet and the two shared cell styles. The full constructor then draws the contents at
 * once, while the short one leaves drawToc for a later call. Every drawing method reads the style
 * fields, so createSheet must have run before any of them.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.xls;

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

import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.service.import_export.PeriodDates;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionRole;

public class XlsxContentSheet {

    /**
     * The default default-aspect offset.
     */
    public final static int DEFAULT_ASPECT_OFFSET = 2;

    /**
     * The default default-aspect height.
     */
    public final static int DEFAULT_ASPECT_HEIGHT = 6;

    /**
     * The default language, Russian.
     */
    public final static String DEFAULT_LANGUAGE = "ru";

    /**
     * The default number-column width.
     */
    public final static int LINK_N_WIDTH = 4080;

    /**
     * The default link-column width.
     */
    public final static int LINK_COLUMN_WIDTH = 96 * 85;

    /**
     * The default link-description-column width.
     */
    public final static int LINK_DESCRIPTION_WIDTH = 96 * 255;

    /**
     * Written unchanged as the value of the Currency row in the default-aspect table.
     */
    private final String currency;

    /**
     * Hairline-bordered, wrapped, top-aligned style for data cells; stays null until createSheet
     * runs.
     */
    private CellStyle CELL_STYLE_BORDERED;

    /**
     * Header style: the same borders and wrapping plus a grey fill and a 10-point Arial font;
     * stays null until createSheet runs.
     */
    private CellStyle CELL_STYLE_TABLE_HEADER;

    private final XbrlPackage xbrlPackage;

    private XSSFWorkbook workbook;

    private XSSFSheet sheet;

    /**
     * Draw sheet with toc and default aspects.
     */
    public XlsxContentSheet(XSSFWorkbook workbook, XbrlPackage xbrlPackage, List<XbrlReportRole> roles, List<PresentationDefinitionRole> presentationDefinitionRoles, String currency) {
        this.workbook = workbook;
        this.xbrlPackage = xbrlPackage;
        this.currency = currency;
        // Creates the sheet and its styles, then draws the table of contents at the fixed offset
        // below the aspect table.
        draw(roles, presentationDefinitionRoles);
    }

    public XlsxContentSheet(XSSFWorkbook workbook, XbrlPackage xbrlPackage, String currency) {
        this.workbook = workbook;
        this.xbrlPackage = xbrlPackage;
        this.currency = currency;
        // Only the sheet, styles, XSD path and aspect table are drawn here; the table of contents
        // needs a later drawToc call.
        createSheet();
    }

    /**
     * The order matters: the sheet must exist first because the styles are created through
     * sheet.getWorkbook(), and the styles must exist before drawDefaultAspect applies them.
     */
    private void createSheet() {
        sheet = workbook.createSheet("TOC");
        createBoldStyle();
        createBorderedStyle();
        // Widths are in 1/256ths of a character: 4080 gives about 16 characters, 96*85 = 8160
        // about 32, and 96*255 = 24480 about 95.
        sheet.setColumnWidth(0, LINK_N_WIDTH);
        sheet.setColumnWidth(1, LINK_COLUMN_WIDTH);
        sheet.setColumnWidth(2, LINK_DESCRIPTION_WIDTH);
        // Row 1 stays blank because the aspect table starts at DEFAULT_ASPECT_OFFSET = 2.
        sheet.createRow(0).createCell(0).setCellValue(xbrlPackage.getPathToXsd());
        drawDefaultAspect(DEFAULT_ASPECT_OFFSET);
    }

    /**
     * Draw table of contents.
     * @param roles The Table of content's link-list.
     */
    public void drawToc(List<XbrlReportRole> roles, List<PresentationDefinitionRole> presentationDefinitionRoles) {
        // Offset 2 + 1 + 6 + 2 = 11. The aspect title is on row 2, its header on row 3 and its six
        // rows on 4 to 9, so row 10 is left blank.
        drawToc(DEFAULT_ASPECT_OFFSET + 1 + DEFAULT_ASPECT_HEIGHT + 2, roles, presentationDefinitionRoles);
    }

    private void draw(List<XbrlReportRole> roles, List<PresentationDefinitionRole> presentationDefinitionRoles) {
        createSheet();
        drawToc(DEFAULT_ASPECT_OFFSET + 1 + DEFAULT_ASPECT_HEIGHT + 2, roles, presentationDefinitionRoles);
    }

    /**
     * Lists one entry per role. When roles is non-null, it is used and presentationDefinitionRoles
     * is ignored; otherwise the presentation-definition roles are used. Each entry links to the
     * sheet name that XlsxSheetNameGenerator produces for it, so the target sheets must be created
     * under the same generated names for the links to resolve.
     */
    private void drawToc(int offset, List<XbrlReportRole> roles, List<PresentationDefinitionRole> presentationDefinitionRoles) {
        XSSFRow titleRow = sheet.createRow(offset);
        XSSFCell cellTitle = titleRow
                .createCell(0);
        cellTitle.setCellValue("Table of Contents");
        XSSFRow headerRow = sheet.createRow(offset + 1);
        XSSFCell cellHeaderNo = headerRow.createCell(0);
        cellHeaderNo.setCellValue("No.");
        setComment(cellHeaderNo, "The serial number");
        cellHeaderNo.setCellStyle(CELL_STYLE_TABLE_HEADER);

        // The header labels depend on the mode: table/description for report roles, Role/Primary
        // item for presentation-definition roles.
        if (roles != null) {
            XSSFCell cellHeaderTable = headerRow.createCell(1);
            cellHeaderTable.setCellValue("table");
            setComment(cellHeaderTable, "The name of the table. Clink on the link to go to that related sheet.");
            cellHeaderTable.setCellStyle(CELL_STYLE_TABLE_HEADER);

            XSSFCell cellHeaderDescription = headerRow.createCell(2);
            cellHeaderDescription.setCellValue("description");
            setComment(cellHeaderDescription, "The description of the table.");
            cellHeaderDescription.setCellStyle(CELL_STYLE_TABLE_HEADER);
        } else {
            XSSFCell cellHeaderTable = headerRow.createCell(1);
            cellHeaderTable.setCellValue("Role");
            setComment(cellHeaderTable, "The name of the role. Clink on the link to go to that related sheet.");
            cellHeaderTable.setCellStyle(CELL_STYLE_TABLE_HEADER);

            XSSFCell cellHeaderDescription = headerRow.createCell(2);
            cellHeaderDescription.setCellValue("Primary item");
            setComment(cellHeaderDescription, "The primary item of the role.");
            cellHeaderDescription.setCellStyle(CELL_STYLE_TABLE_HEADER);
        }



        List<String> roleNames = null;
        if (roles != null) {
            roleNames = roles.stream().map(XbrlReportRole::getTitle).collect(Collectors.toList());
        } else {
            roleNames = presentationDefinitionRoles.stream().map(PresentationDefinitionRole::getRoledefinition).collect(Collectors.toList());
        }
        // Names are paired with roles by index, so the generator must return one name per role, in
        // the same order.
        List<String> sheetNames = XlsxSheetNameGenerator.generateSheetNames(roleNames);

        for (int i = 0; i < roleNames.size(); i++) {
            String sheetName = sheetNames.get(i);
            // The title sits on offset and the header on offset + 1, so entry i goes on offset + 2
            // + i; with offset 11, the first entry lands on row 13.
            XSSFRow tocRow = sheet.createRow(offset + i + 2);
            XSSFCell cellNo = tocRow.createCell(0);
            // One-based serial number: entry i = 0 shows 1.
            cellNo.setCellValue(i + 1);
            cellNo.setCellStyle(CELL_STYLE_BORDERED);
            XSSFCell tocTableCell = tocRow.createCell(1);
            tocTableCell.setCellValue(roleNames.get(i));
            tocTableCell.setCellStyle(CELL_STYLE_BORDERED);
            XSSFHyperlink link = workbook.getCreationHelper()
                    .createHyperlink(HyperlinkType.DOCUMENT);
            // Single quotes let the sheet name contain spaces or punctuation; a name such as
            // Balance gives 'Balance'!A1, which jumps to that sheet's top-left cell.
            link.setAddress("'" + sheetName + "'!A1");
            tocTableCell.setHyperlink(link);

            XSSFCell roleNameCell = tocRow.createCell(2);
            if (roles != null) {
                // For report roles the description column shows the same title as column B.
                roleNameCell.setCellValue(roleNames.get(i));
                roleNameCell.setCellStyle(CELL_STYLE_BORDERED);
            } else {
                // Paired by index with the list that supplied roleNames, so this gives the same
                // role's title.
                PresentationDefinitionRole pdRole = presentationDefinitionRoles.get(i);
                roleNameCell.setCellValue(pdRole.getTitle());
                roleNameCell.setCellStyle(CELL_STYLE_BORDERED);
            }
        }
    }

    private void drawDefaultAspect(int offset) {
        XSSFRow titleRow = sheet.createRow(offset);
        XSSFCell labelCell = titleRow
                .createCell(0);
        labelCell.setCellValue("Default Aspect");
        XSSFRow headerRow = sheet.createRow(offset + 1);
        XSSFCell cellCategory = headerRow.createCell(0);
        cellCategory.setCellValue("category");
        setComment(cellCategory, "The category of the default aspect information.");
        cellCategory.setCellStyle(CELL_STYLE_TABLE_HEADER);

        XSSFCell cellValue = headerRow.createCell(1);
        cellValue.setCellValue("value");
        setComment(cellValue, "The value of the aspect.");
        cellValue.setCellStyle(CELL_STYLE_TABLE_HEADER);

        // Insertion order sets the row order. The six entries match DEFAULT_ASPECT_HEIGHT, which
        // the table-of-contents offset assumes; more entries would run into the rows the table of
        // contents creates.
        LinkedHashMap<String, String> rows = new LinkedHashMap<>();
        rows.put("Period Start", PeriodDates.formatDate(xbrlPackage.getContextPeriod().getStartDate()));
        rows.put("Period End", PeriodDates.formatDate(xbrlPackage.getContextPeriod().getEndDate()));
        rows.put("Identifier", xbrlPackage.getOgrn());
        rows.put("Scheme", "http://www.ixravik.ru");
        rows.put("Currency", currency);
        rows.put("Language", DEFAULT_LANGUAGE);
        // A mutable holder is needed because the lambda can only capture effectively final locals.
        AtomicInteger i = new AtomicInteger();
        rows.entrySet().stream().forEach(stringStringEntry -> {
            String aspectName = stringStringEntry.getKey();
            String aspectValue = stringStringEntry.getValue();
            // Skips the title and header rows: with offset 2, the six entries go on rows 4 to 9.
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
     * One style object is created per instance and shared by every data cell, rather than one per
     * cell.
     */
    private void createBorderedStyle() {
        CellStyle style = sheet.getWorkbook().createCellStyle();
        style.setBorderBottom(BorderStyle.HAIR);
        style.setBorderTop(BorderStyle.HAIR);
        style.setBorderRight(BorderStyle.HAIR);
        style.setBorderLeft(BorderStyle.HAIR);
        style.setWrapText(true);
        style.setVerticalAlignment(VerticalAlignment.TOP);

        this.CELL_STYLE_BORDERED = style;
    }

    /**
     * Despite the method name, the font is not set to bold; the header look comes from the grey
     * fill and the explicit font.
     */
    private void createBoldStyle() {
        CellStyle style = sheet.getWorkbook().createCellStyle();
        style.setBorderBottom(BorderStyle.HAIR);
        style.setBorderTop(BorderStyle.HAIR);
        style.setBorderRight(BorderStyle.HAIR);
        style.setBorderLeft(BorderStyle.HAIR);
        style.setWrapText(true);
        style.setVerticalAlignment(VerticalAlignment.TOP);
        // The foreground colour only shows because the fill pattern is set to SOLID_FOREGROUND on
        // the next line.
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        XSSFFont defaultFont = sheet.getWorkbook().createFont();
        defaultFont.setFontHeightInPoints((short) 10);
        defaultFont.setFontName("Arial");
        defaultFont.setColor(IndexedColors.BLACK.getIndex());
        defaultFont.setItalic(false);
        style.setFont(defaultFont);

        this.CELL_STYLE_TABLE_HEADER = style;
    }

    /**
     * Attaches a note with a fixed author to the cell. Here it is used to explain each header
     * column.
     */
    private void setComment(XSSFCell cell, String commentText) {
        ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
        Drawing drawing = sheet.createDrawingPatriarch();
        Comment comment = drawing.createCellComment(anchor);

        RichTextString str = workbook.getCreationHelper().createRichTextString(commentText);
        comment.setString(str);
        comment.setAuthor("Apache POI");

        cell.setCellComment(comment);
    }

}
