/*
 * Converts every sheet of an Apache POI workbook into a borderless Word table, all inside one
 * .docx document written to the file opened by the constructor. writeDocx walks each sheet's rows
 * and cells and pads the table with empty rows and cells so that Word indices match Excel row and
 * column numbers. It then copies text, font, alignment, width, height and borders cell by cell
 * through the static helpers. Merged regions are applied only after all rows exist, and a centered
 * page-number footer is added before writing. The output stream is closed after one conversion, so
 * each instance serves a single call.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.Units;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocument1;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHeightRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineSpacingRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;

public class DocxTemplateFormWriter {

    /**
     * Page width in twentieths of a point, written into the section's page size.
     */
    private final int widthPage = 11900;
    private final int heightPage = 11900;
    private final STBorder.Enum stBorder = STBorder.NONE;
    /**
     * Opened in the constructor and closed by both writeDocx and the finally block, so it cannot
     * be written again afterwards.
     */
    private OutputStream docOutStream;
    private XWPFDocument doc;

    /**
     * Creates or truncates the file at path immediately and throws FileNotFoundException if it
     * cannot be opened, even if no conversion follows.
     */
    public DocxTemplateFormWriter(String path) throws FileNotFoundException {
        docOutStream = new FileOutputStream(path);
        doc = new XWPFDocument();
    }

    public void convertExcelToDocx(Workbook wb) throws IOException {
        try {
            writeDocx(wb);
        } finally {
            // Closing in finally releases the file even when conversion throws part way through.
            docOutStream.close();
        }
    }

    private void writeDocx(Workbook wb) throws IOException {
        // Create a new Word document
        XWPFDocument doc = new XWPFDocument();
        CTDocument1 ctDoc = doc.getDocument();
        CTBody body = ctDoc.getBody();
        // create page size
        CTSectPr sectPr = !body.isSetSectPr() ? body.addNewSectPr() : body.getSectPr();
        CTPageSz pageSize = !sectPr.isSetPgSz() ? sectPr.addNewPgSz() : sectPr.getPgSz();
        pageSize.setW(BigInteger.valueOf(widthPage));
        pageSize.setH(BigInteger.valueOf(16840L));

        // Iterate through Excel sheets and convert them to Word tables
        for (int i = 0; i < wb.getNumberOfSheets(); i++) {
            Sheet sheet = wb.getSheetAt(i);

            // Create a new table
            XWPFTable table = doc.createTable();

            // createTable supplies default table border elements; setting all six to none leaves
            // only the per-cell borders from setBordersToWordCell visible.
            table.getCTTbl().getTblPr().getTblBorders().getLeft().setVal(STBorder.NONE);
            table.getCTTbl().getTblPr().getTblBorders().getRight().setVal(STBorder.NONE);
            table.getCTTbl().getTblPr().getTblBorders().getTop().setVal(STBorder.NONE);
            table.getCTTbl().getTblPr().getTblBorders().getBottom().setVal(STBorder.NONE);
            table.getCTTbl().getTblPr().getTblBorders().getInsideH().setVal(STBorder.NONE);
            table.getCTTbl().getTblPr().getTblBorders().getInsideV().setVal(STBorder.NONE);

            // createTable starts with one row; removing it makes table row index equal the sheet's
            // row number.
            if (table.getRow(0) != null) {
                table.removeRow(0);
            }
            Iterator<Row> rowIterator = sheet.iterator();
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                // The sheet iterator skips rows that were never created, so empty rows fill the
                // gap. For example, with sheet rows 0 and 3, after row 0 the table has 1 row, this
                // loop adds rows 1 and 2, and row 3 lands at index 3.
                while (table.getNumberOfRows() < row.getRowNum()) {
                    table.createRow();
                }
                XWPFTableRow tableRow = table.createRow();

                Iterator<Cell> cellIterator = row.cellIterator();
                // Excel row height is in twentieths of a point, the same unit Word uses, so it is
                // copied unchanged.
                tableRow.setHeight(row.getHeight());
                // setHeight has just created the height element; AT_LEAST lets the row grow for
                // taller content instead of clipping it.
                tableRow.getCtRow().getTrPr().getTrHeightArray(0).setHRule(STHeightRule.AT_LEAST);
                while (cellIterator.hasNext()) {
                    Cell cell = cellIterator.next();

                    HorizontalAlignment hAlign = cell.getCellStyle().getAlignment();
                    VerticalAlignment vAlign = cell.getCellStyle().getVerticalAlignment();
                    int fontIdx = cell.getCellStyle().getFontIndexAsInt();
                    Font font = wb.getFontAt(fontIdx);
                    // The cell iterator also skips missing cells, so cells are added until the
                    // column index exists. For example, a first cell in column 2 of an empty row
                    // adds three cells.
                    if (cell.getColumnIndex() + 1 > tableRow.getTableCells().size()) {
                        while (tableRow.getCell(cell.getColumnIndex()) == null) {
                            tableRow.addNewTableCell();
                        }
                    }
                    // A new Word cell already holds one empty paragraph; removing it avoids a
                    // blank line above the copied text.
                    if (tableRow.getCell(cell.getColumnIndex()).getParagraphArray(0) != null) {
                        tableRow.getCell(cell.getColumnIndex()).removeParagraph(0);
                    }
                    CTTc ctTc = tableRow.getCell(cell.getColumnIndex()).getCTTc();
                    if (ctTc.getTcPr() == null) {
                        ctTc.addNewTcPr();
                    }
                    if (ctTc.getTcPr().getTcW() == null) {
                        ctTc.getTcPr().addNewTcW();
                    }
                    // Pixels times EMU per pixel divided by EMU per point gives points, and times
                    // 20 gives twentieths of a point. For example, 64 px gives 64 × 9525 × 20 /
                    // 12700 = 960.
                    ctTc.getTcPr().getTcW().setW(BigInteger.valueOf(Math.round(sheet.getColumnWidthInPixels(cell.getColumnIndex())
                            * Units.EMU_PER_PIXEL * 20 / Units.EMU_PER_POINT)));
                    XWPFParagraph paragraph = tableRow.getCell(cell.getColumnIndex()).addParagraph();
                    // getStringCellValue needs a text or blank cell; a numeric cell makes POI
                    // throw. A cell containing the marker becomes a page-break paragraph and skips
                    // text, alignment, spacing and borders.
                    if (cell.getStringCellValue().contains("BREAK_PAGE")) {
                        paragraph.setPageBreak(true);
                        continue;
                    }
                    setRun(paragraph.createRun(), cell.getStringCellValue(), font.getFontName(),
                            font.getFontHeightInPoints(), font.getBold(), font.getItalic(), false);
                    setCellAlign(paragraph, hAlign, tableRow.getCell(cell.getColumnIndex()), vAlign);
                    setLineSpacing(paragraph);
                    setBordersToWordCell(tableRow.getCell(cell.getColumnIndex()), cell.getCellStyle());
                }
            }
            // Merging runs after all rows are built because mergeCell indexes table rows directly;
            // regions ending past the sheet's last row are not merged.
            for (int k = 0; k < sheet.getNumMergedRegions(); k++) {
                CellRangeAddress mergedRegion = sheet.getMergedRegion(k);
                if (mergedRegion.getLastRow() <= sheet.getLastRowNum()) {
                    mergeCell(table, mergedRegion.getFirstColumn(), mergedRegion.getLastColumn(), mergedRegion.getFirstRow(), mergedRegion.getLastRow());
                }
            }
        }

        // The footer holds a simple PAGE field, which Word renders as the current page number.
        XWPFFooter footer = doc.createFooter(HeaderFooterType.DEFAULT);
        XWPFParagraph paragraph = footer.getParagraphArray(0);
        if (paragraph == null) {
            paragraph = footer.createParagraph();
        }
        paragraph.setAlignment(ParagraphAlignment.CENTER);

        paragraph.getCTP().addNewFldSimple().setInstr("PAGE \\* MERGEFORMAT");
        doc.write(docOutStream);
        docOutStream.close();
        doc.close();
    }

    /**
     * Any Excel border style other than NONE becomes a single Word line, so thickness and colour
     * are not carried over; missing cell properties and border elements are created first.
     */
    private static void setBordersToWordCell(XWPFTableCell cell, CellStyle cellStyle) {
        BorderStyle left = cellStyle.getBorderLeft();
        BorderStyle top = cellStyle.getBorderTop();
        BorderStyle right = cellStyle.getBorderRight();
        BorderStyle bottom = cellStyle.getBorderBottom();
        CTTc ctTc = cell.getCTTc();
        CTTcPr tcPr = ctTc.getTcPr();
        if (tcPr == null) {
            tcPr = ctTc.addNewTcPr();
        }
        CTTcBorders border = tcPr.getTcBorders();
        if (border == null) {
            border = tcPr.addNewTcBorders();
        }
        if (border.getLeft() == null) {
            border.addNewLeft();
        }
        border.getLeft().setVal(left != BorderStyle.NONE ? STBorder.SINGLE : STBorder.NONE);
        if (border.getTop() == null) {
            border.addNewTop();
        }
        border.getTop().setVal(top != BorderStyle.NONE ? STBorder.SINGLE : STBorder.NONE);
        if (border.getRight() == null) {
            border.addNewRight();
        }
        border.getRight().setVal(right != BorderStyle.NONE ? STBorder.SINGLE : STBorder.NONE);
        if (border.getBottom() == null) {
            border.addNewBottom();
        }
        border.getBottom().setVal(bottom != BorderStyle.NONE ? STBorder.SINGLE : STBorder.NONE);
    }

    /**
     * Horizontal alignments other than LEFT, RIGHT and CENTER (such as GENERAL or JUSTIFY) fall
     * back to centered; vertical alignments other than BOTTOM and CENTER become TOP.
     */
    public void setCellAlign(XWPFParagraph paragraph, HorizontalAlignment hAlign, XWPFTableCell cell,
                             VerticalAlignment vAlign) {
        ParagraphAlignment align = ParagraphAlignment.CENTER;
        if (hAlign.equals(HorizontalAlignment.LEFT)) {
            align = ParagraphAlignment.LEFT;
        } else if (hAlign.equals(HorizontalAlignment.RIGHT)) {
            align = ParagraphAlignment.RIGHT;
        } else if (hAlign.equals(HorizontalAlignment.CENTER)) {
            align = ParagraphAlignment.CENTER;
        }
        paragraph.setAlignment(align);

        if (vAlign.equals(VerticalAlignment.BOTTOM)) {
            cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.BOTTOM);
        } else if (vAlign.equals(VerticalAlignment.CENTER)) {
            cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
        } else {
            cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        }
    }

    /**
     * Text is split on CRLF, CR or LF, and each piece is appended to the same run followed by a
     * break. "A\nB" gives A, break, B, break, so multi-line text ends with a trailing break; split
     * also drops trailing empty pieces.
     */
    private static void setRun(XWPFRun run, String text, String fontFamily, int fontSize, boolean bold, boolean italic,
                               boolean addBreak) {
        if (text.contains("\r") || text.contains("\n")) {
            List<String> strings = Arrays.stream(text.split("\\r\\n|\\r|\\n")).collect(Collectors.toList());
            strings.forEach(s -> {
                run.setText(s);
                run.addBreak();
            });
        } else {
            run.setText(text);
        }
        run.setFontFamily(fontFamily);
        run.setFontSize(fontSize);
        run.setBold(bold);
        run.setItalic(italic);
        if (addBreak) {
            run.addBreak();
        }
    }

    /**
     * Removes space before and after the paragraph and fixes line height at 240 twentieths of a
     * point, that is 12 pt, whatever the font size.
     */
    public static void setLineSpacing(XWPFParagraph para) {
        CTP ctP = para.getCTP();

        CTPPr ppr = ctP.isSetPPr() ? ctP.getPPr() : ctP.addNewPPr();
        CTSpacing spacing = (ppr.isSetSpacing() ? ppr.getSpacing() : ppr.addNewSpacing());

        spacing.setAfter(BigInteger.valueOf(0));
        spacing.setBefore(BigInteger.valueOf(0));

        spacing.setLineRule(STLineSpacingRule.EXACT);
        spacing.setLine(BigInteger.valueOf(240));
    }

    /**
     * Объединение ячеек
     * @param table - формируемая таблица
     * @param fromCol - от какой колонки включительно
     * @param toCol - до какой колонки
     * @param fromRow - от какой строки
     * @param toRow - до какой строки
     */
    static void mergeCell(XWPFTable table, int fromCol, int toCol, int fromRow, int toRow) {
        // First pass: for each column the top row restarts the vertical merge and the rows below
        // continue it.
        for (int colIndex = fromCol; colIndex <= toCol; colIndex++) {
            for (int rowIndex = fromRow; rowIndex <= toRow; rowIndex++) {
                XWPFTableCell cell = table.getRow(rowIndex).getCell(colIndex);
                CTVMerge vmerge = CTVMerge.Factory.newInstance();
                if (rowIndex == fromRow) {
                    vmerge.setVal(STMerge.RESTART);
                } else {
                    vmerge.setVal(STMerge.CONTINUE);
                }
                CTTcPr tcPr = cell.getCTTc().getTcPr();
                if (tcPr == null) {
                    tcPr = cell.getCTTc().addNewTcPr();
                }
                tcPr.setVMerge(vmerge);
            }
        }
        // Second pass: in each row the leftmost column restarts the horizontal merge and the
        // columns to its right continue it.
        for (int rowIndex = fromRow; rowIndex <= toRow; rowIndex++) {
            for (int colIndex = fromCol; colIndex <= toCol; colIndex++) {
                XWPFTableCell cell = table.getRow(rowIndex).getCell(colIndex);
                CTHMerge hMerge = CTHMerge.Factory.newInstance();
                if (colIndex == fromCol) {
                    hMerge.setVal(STMerge.RESTART);
                } else {
                    hMerge.setVal(STMerge.CONTINUE);
                }
                CTTcPr tcPr = cell.getCTTc().getTcPr();
                if (tcPr == null) {
                    tcPr = cell.getCTTc().addNewTcPr();
                }
                tcPr.setHMerge(hMerge);
            }
        }
    }
}
