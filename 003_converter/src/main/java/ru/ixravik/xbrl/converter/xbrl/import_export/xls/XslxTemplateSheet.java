/*
 * Lays out one report role as a fill-in template sheet in an XSSF workbook. The constructor parses
 * the role's static structure JSON and creates the sheet and its three cell styles.
 * drawRoleForTemplate then runs the steps in a fixed order: it encodes the row and column axis
 * codes into facts and builds the column header tree. It then fills the periodCellsRange grid with
 * row titles, fact ids and header captions, and writes that grid to sheet rows with styles, merges
 * and enumeration drop-downs. When the Z axis has members, each grid row is written one sheet row
 * lower so that row 0 can carry the Z aspect labels.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.xls;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.converter.model.XbrlPeriod;
import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.converter.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.Fact;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.YLevel;
import ru.ixravik.xbrl.converter.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.converter.service.TemplateService;
import ru.ixravik.xbrl.converter.service.XbrlPeriodService;
import ru.ixravik.xbrl.converter.utils.TemplateUtils;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;

@Transactional(value = "cacheTransactionManager", readOnly = true)
public class XslxTemplateSheet {

    private static final Logger log = LoggerFactory.getLogger(XslxTemplateSheet.class);
    /**
     * Because this value is whitespace, the isNotBlank check in drawPeriodToExcel writes nothing
     * for a row whose title is blank, even after the level indent is prepended.
     */
    private static final String EMPTY_ROW_HEADER = " ";

    private final XSSFSheet sheet;
    private final XslxWriter.CellEditableCheckerFunction cellEditableCheckerFunction;
    private final String roleCode;
    private final TemplateService templateService;
    private final XbrlPeriodService xbrlPeriodService;
    private final TableLinkBaseStructure tableLinkBaseStructure;
    /**
     * Cells waiting to be written, indexed [grid row][column]: the first topHeaderHeight rows hold
     * the column header, each later row is one Y code, and column 0 holds the row titles.
     */
    private CellRange[][] periodCellsRange;

    private CellStyle CELL_STYLE_BORDERED;
    private CellStyle CELL_STYLE_HEADER;
    private CellStyle CELL_STYLE_DISABLED;

    private XlsxEnumerationDataSheet xlsxEnumerationDataSheet;

    /**
     * Maps an axis code to its aspects. Insertion order matters: yCodes' key order sets the order
     * of the data rows, and drawFacts looks up xCodes' keys by leaf data field.
     */
    private Map<String, List<AspectData>> xCodes = new LinkedHashMap<>();
    private Map<String, List<AspectData>> yCodes = new LinkedHashMap<>();
    private Map<String, List<AspectData>> zCodes = new LinkedHashMap<>();
    /**
     * Maps a Y code to its hierarchy item, which encodeAxises reads for the row title, the rc code
     * and the abstract flag.
     */
    private Map<String, AxisMemberHierarchy> yItems = new LinkedHashMap<>();

    private int topHeaderHeight;
    private int topHeaderWidth;
    /**
     * Indexed [column][header row], the reverse of periodCellsRange's order.
     */
    private ColumnHeader[][] header;
    private List<ColumnHeader> leavesHeader = new ArrayList<>();
    /**
     * Set when the Z axis has members; drawPeriodToExcel then shifts every grid row down by one.
     */
    private boolean haveZRow = false;
    private boolean isXRcCodePresent;
    private boolean isYRcCodePresent;
    /**
     * Holds the rc code of each grid column, written into the last header row when
     * isXRcCodePresent is set.
     */
    private String[] xRcCodes;

    public XslxTemplateSheet(XSSFWorkbook book,
                             XbrlReportRole xbrlReportRole,
                             String sheetTitle, XlsxEnumerationDataSheet xlsxEnumerationDataSheet,
                             XslxWriter.CellEditableCheckerFunction cellEditableCheckerFunction,
                             TemplateService templateService, XbrlPeriodService xbrlPeriodService) throws IOException {
        // A malformed structure JSON makes this throw IOException out of the constructor, before
        // any sheet is created.
        tableLinkBaseStructure= new ObjectMapper().readValue(new StringReader(xbrlReportRole.getStaticStructureJson()), TableLinkBaseStructure.class);
        this.sheet = book.createSheet(sheetTitle);
        this.roleCode = xbrlReportRole.getRoleId();
        this.xlsxEnumerationDataSheet = xlsxEnumerationDataSheet;
        this.cellEditableCheckerFunction = cellEditableCheckerFunction;
        this.templateService = templateService;
        this.xbrlPeriodService = xbrlPeriodService;
        // The styles are built from the sheet's workbook, so they can only be created after
        // createSheet.
        createDefaultStyle();
        createBoldStyle();
        createDisabledStyle();
    }

    public void drawRoleForTemplate() {
        try {
            // The role's enumerations go to the shared enumeration sheet, which the drop-downs of
            // addEnumConstraintsToCell refer to.
            tableLinkBaseStructure.getEnumerations().forEach(xlsxEnumerationDataSheet::add);
            // Z codes are filled first because zData below decides haveZRow and the aspects shared
            // by every cell.
            templateService.fillAxisCodes(zCodes, tableLinkBaseStructure.getZAxis(), "", new ArrayList<>());
            // Only the exact string "true" sets the flag; any other value, including null, leaves
            // it false.
            isXRcCodePresent = StringUtils.equals(tableLinkBaseStructure.getXAxis().getRcCode(), "true");
            isYRcCodePresent = StringUtils.equals(tableLinkBaseStructure.getYAxis().getRcCode(), "true");
            // Z aspects are taken from code "1", or from "1N" when there is no "1" key. If neither
            // key exists the list is empty and no Z row is drawn.
            List<AspectData> zData = zCodes.containsKey("1") ? zCodes.get("1") : zCodes.getOrDefault("1N", Collections.emptyList());
            haveZRow = zData.size() > 0;
            // These general aspects are appended to every fact's aspect list in encodeAxises.
            List<AspectData> generalAspectData = new ArrayList<>(zData);
            if (tableLinkBaseStructure.getPeriods() != null && tableLinkBaseStructure.getPeriods().size() > 0) {
                // The context period is preferred and the default period is used when it is
                // absent. The chosen period's dates become one more aspect of each cell.
                XbrlPeriod period = xbrlPeriodService.getContextPeriod();
                if (period == null) {
                    period = xbrlPeriodService.getDefaultPeriod();
                }
                // Добавляем ось периодов
                generalAspectData.add(period.toPeriodDates().buildAspectData());
            }
            // The first member of the X hierarchy is removed before both encodeAxises and
            // buildHeader read the X axis, so neither of them sees it. If the list is empty, this
            // throws and the catch below logs the error.
            tableLinkBaseStructure.getXAxis().getAxisMemberHierarchyList().remove(0);

            // The order of these calls matters. buildHeader sizes the grid from yCodes, which
            // encodeAxises fills. drawRows and drawTopheaderArray fill the grid, and
            // drawPeriodToExcel writes it out.
            List<YLevel> encodedAxises = encodeAxises( generalAspectData);
            buildHeader();
            drawRows(encodedAxises);
            drawTopheaderArray();
            drawPeriodToExcel();
            if (haveZRow) {
                // Row 0 is still free here because drawPeriodToExcel started the grid at row 1
                // when haveZRow was set.
                Row row = sheet.createRow(0);
                if (zData.size() == 2) {
                    // With exactly two Z aspects, cell A1 gets the bounding box of all written
                    // cells, and rows without cells, including the new row 0, are skipped. For
                    // example, grid rows 1–11 spanning columns 0–3 give "A2:D12", which becomes
                    // "R_A2_D12".
                    List<Row> notEmptyRows = IteratorUtils.toList(sheet.rowIterator()).stream().filter(row1 -> row1.getPhysicalNumberOfCells() > 0).collect(Collectors.toList());
                    int firstCell = notEmptyRows.stream().mapToInt(Row::getFirstCellNum).min().orElse(0);
                    int lastCell = notEmptyRows.stream().mapToInt(notEmptyRow -> notEmptyRow.getLastCellNum() - 1).max().orElse(0);
                    CellRangeAddress range = new CellRangeAddress(notEmptyRows.get(0).getRowNum(), notEmptyRows.get(notEmptyRows.size() - 1).getRowNum(), firstCell, lastCell);
                    row.createCell(0).setCellValue("R_" + range.formatAsString().replace(":", "_"));
                }
                // Z labels start at column 1, so two aspects go to B1 and C1.
                for (int i = 0; i < zData.size(); i++) {
                    row.createCell(i + 1).setCellValue("Z:" + zData.get(i).getAspect());
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }


    /**
     * Builds one YLevel per Y code, holding one Fact per X code. A fact's aspects are its
     * column's, its row's and the general ones, filtered by AspectCellData's tag selector. The
     * cell is disabled when the row item is abstract, or when the filtered aspects have no concept
     * or an abstract one. Otherwise its value joins role, column code and row code, e.g. role R1,
     * column 2, row 1-3 gives "R1:2:1-3".
     */
    private List<YLevel> encodeAxises(List<AspectData> generalAspectData) {

        templateService.fillAxisCodes(xCodes, tableLinkBaseStructure.getXAxis(), "", new ArrayList<>());
        templateService.fillAxisCodes(yCodes, tableLinkBaseStructure.getYAxis(), "", new ArrayList<>());
        templateService.fillCodeItems(yItems, tableLinkBaseStructure.getYAxis(), "");

        List<YLevel> yLevels = new ArrayList<>();
        for (String yCode : yCodes.keySet()) {
            YLevel yLevel = new YLevel();
            AxisMemberHierarchy yItem = yItems.get(yCode);
            yLevel.setRcCode(yItem.getRcCode());

            yLevel.setTitle(TemplateUtils.getTitleCode(false, roleCode, "0", yCode, yItem));
            // The level is the count of dash-separated parts, e.g. "1-2-3" gives 3, and drawRows
            // indents the title by it.
            yLevel.setLevel(yCode.split("-").length);

            for (String xCode : xCodes.keySet()) {
                Fact fact = new Fact();
                List<AspectData> fullAspectData = new ArrayList<>();
                fullAspectData.addAll(xCodes.get(xCode));
                fullAspectData.addAll(yCodes.get(yCode));

                fullAspectData.addAll(generalAspectData);

                List<AspectData> adlNew = AspectCellData.getAspectDataFilteredByTagSelector(fullAspectData);

                AspectCellData aspectCellData = new AspectCellData(adlNew);

                if (yItem.isAbstractNode() || aspectCellData.getConcept() == null || aspectCellData.getConcept().isAbstractNode()) {
                    fact.setDisabled(true);
                } else {
                    fact.setValue(roleCode + ":" + xCode + ":" + yCode);
                }
                yLevel.getFactMap().put(xCode, fact);
            }
            // The row's own aspects are kept so that drawFacts can look up each cell's concept.
            yLevel.setAspectDataList(yCodes.get(yCode));
            yLevels.add(yLevel);
        }
        return yLevels;
    }

    /**
     * Builds the column header tree from the X axis, fills in colspans and collects the leaves in
     * order, each leaf becoming one grid column after the title column. Width is leaves + 1, e.g.
     * 4 leaves give 5 columns. Height is the tree depth, plus one rc row when X rc codes are
     * present.
     */
    private void buildHeader() {
        ColumnHeader parentHeader = new ColumnHeader();
        templateService.buildColumnsHierarchy(roleCode, parentHeader, tableLinkBaseStructure.getXAxis(), "");

        templateService.fillColumnsColspan(parentHeader);

        templateService.findLeaveHeaders(leavesHeader, parentHeader);

        topHeaderHeight = TableLinkViewUtils.calcHeadersDepth(parentHeader.getColumnList());
        if (isXRcCodePresent) {
            // добавляем строчку с rcCode-ами
            topHeaderHeight++;
        }
        topHeaderWidth = leavesHeader.size() + 1;
        // The grid gets one row and one column more than drawPeriodToExcel reads.
        this.periodCellsRange = new CellRange[this.topHeaderHeight + this.yCodes.size() + 1][this.topHeaderWidth + 1];
        this.header = new ColumnHeader[this.topHeaderWidth][this.topHeaderHeight];

        //Заполнение ячейки в левом верхнем углу
        ColumnHeader titleHeader = new ColumnHeader();
        titleHeader.setCaption(roleCode);
        titleHeader.setDataField("title");
        titleHeader.setColspan(1);
        titleHeader.setY(0);
        titleHeader.setX(0);
        titleHeader.setHash("title");
        this.header[0][0] = titleHeader;
        this.xRcCodes = new String[topHeaderWidth];
        // Places each header node at its cell coordinates, starting at column 1 and row 0, and
        // records each column's rc code in xRcCodes.
        TopHeaderModel.fillTopHeaderCoords(this.header, this.xRcCodes, parentHeader.getColumnList(), 1, 0);
    }

    /**
     * Data row y goes to grid row y + topHeaderHeight. Column 0 gets the indented title, column 1
     * gets the rc code when Y rc codes are present, and drawFacts fills the rest.
     */
    private void drawRows(List<YLevel> yLevels) {
        for (int y = 0; y < yLevels.size(); y++) {
            YLevel yLevel = yLevels.get(y);
            int cellY = y + this.topHeaderHeight;
            String value = StringUtils.isNotBlank(yLevel.getTitle()) ? yLevel.getTitle() : EMPTY_ROW_HEADER;
            // Six spaces per level below the top, so level 3 gives 12 spaces.
            String levelIndent = StringUtils.repeat(" ", 6 * (yLevel.getLevel() - 1));

            this.periodCellsRange[cellY][0] = new CellRange();
            this.periodCellsRange[cellY][0].setValue(levelIndent + value);
            if (isYRcCodePresent) {
                this.periodCellsRange[cellY][1] = new CellRange();
                String rcCode = yLevel.getRcCode();
                // A blank rc code shows "<->" when the title starts with "C_"; otherwise the rc
                // code is written as it is, even when blank.
                if (StringUtils.isBlank(rcCode) && StringUtils.startsWith(value, "C_")) {
                    this.periodCellsRange[cellY][1].setValue("<->");
                } else {
                    this.periodCellsRange[cellY][1].setValue(rcCode);
                }

            }

            drawFacts(cellY, yLevel.getFactMap(), yLevel.getAspectDataList());
        }
    }

    /**
     * Walks the leaves in header order and writes leaf i to column i + 1, because column 0 holds
     * titles. A leaf whose field is "rcCode" is skipped, so its column keeps what drawRows wrote.
     * A leaf with a null field gets an empty CellRange, and a field with no fact gets a new Fact.
     */
    private void drawFacts(int cellY, Map<String, Fact> facts, List<AspectData> rowAspectData) {
        List<String> dataFields = leavesHeader.stream().map(ColumnHeader::getDataField).collect(Collectors.toList());
        for (int colIndex = 0; colIndex < dataFields.size(); colIndex++) {
            String dataField = dataFields.get(colIndex);
            if (StringUtils.equals(dataField, "rcCode")) {
                continue;
            }
            int cellX = colIndex + 1;
            this.periodCellsRange[cellY][cellX] = new CellRange();
            if (dataField != null) {
                Fact fact = facts.getOrDefault(dataField, new Fact());
                String factValue = fact.getValue();
                this.periodCellsRange[cellY][cellX].setEditable(!fact.isDisabled());
                this.periodCellsRange[cellY][cellX].setValue(factValue);
                // The cell's concept, from its column and row aspects as in encodeAxises, lets
                // drawPeriodToExcel add the drop-down of an enumeration concept.
                AspectData concept = AspectCellData.getConceptByStream(ListUtils.union(xCodes.getOrDefault(dataField, Collections.emptyList()), rowAspectData));
                this.periodCellsRange[cellY][cellX].setConceptName(concept != null ? concept.getAspectValue() : null);
            }
        }
    }

    /**
     * Copies header nodes into the top rows of the grid, carrying each colspan so the writer can
     * merge cells. When X rc codes are present the last header row takes xRcCodes with colspan 1
     * instead. Captions starting with "header_common_title_" are blanked.
     */
    private void drawTopheaderArray() {
        for (int x = 0; x < topHeaderWidth; x++) {
            for (int y = 0; y < topHeaderHeight; y++) {
                if (y + 1 == topHeaderHeight && isXRcCodePresent) {
                    // добавляем строчку с rcCode-ами
                    this.periodCellsRange[y][x] = new CellRange();
                    this.periodCellsRange[y][x].setValue(this.xRcCodes[x]);
                    this.periodCellsRange[y][x].setColspan(1);
                    continue;
                }
                ColumnHeader columnHeader = this.header[x][y];
                if (columnHeader != null) {
                    this.periodCellsRange[y][x] = new CellRange();
                    String value = StringUtils.isNotBlank(columnHeader.getCaption()) ? columnHeader.getCaption() : "";
                    if (StringUtils.startsWith(value, "header_common_title_")) {
                        value = "";
                    }
                    this.periodCellsRange[y][x].setValue(value);
                    this.periodCellsRange[y][x].setColspan(columnHeader.getColspan());
                }
            }
        }
    }

    /**
     * Writes grid rows 0 to topHeaderHeight + yCodes.size() - 1 and columns 0 to topHeaderWidth -
     * 1. Style takes precedence in this order: first column, header rows, non-editable cells, and
     * then the bordered style, which also covers cells without a CellRange.
     */
    private void drawPeriodToExcel() {
        setWidths();
        for (int y = 0; y < topHeaderHeight + yCodes.size(); y++) {
            int rowNum = y + BooleanUtils.toInteger(haveZRow);
            Row row = sheet.createRow(rowNum);
            for (int x = 0; x < topHeaderWidth; x++) {
                Cell cell = row.createCell(x);
                // Since x stays below topHeaderWidth, this is true only for x = 0.
                boolean isFirstColumn = x % (topHeaderWidth + 1) == 0;
                boolean isTopHeader = y < topHeaderHeight;
                CellRange cellRange = this.periodCellsRange[y][x];
                if (isFirstColumn) {
                    cell.setCellStyle(CELL_STYLE_HEADER);
                } else if (isTopHeader) {
                    cell.setCellStyle(CELL_STYLE_HEADER);
                } else if (cellRange != null && !cellRange.isEditable()) {
                    cell.setCellStyle(CELL_STYLE_DISABLED);
                } else {
                    cell.setCellStyle(CELL_STYLE_BORDERED);
                }

                if (cellRange != null) {
                    if (StringUtils.isNotBlank(cellRange.getValue())) {
                        cell.setCellValue(cellRange.getValue());
                    }
                    String conceptName = cellRange.getConceptName();
                    addEnumConstraintsToCell(cell, conceptName);
                    // Merges across columns of the same row, e.g. colspan 3 at x = 2 spans columns
                    // 2–4. A merge that POI rejects is logged and the loop goes on.
                    if (cellRange.getColspan() > 1) {
                        try {
                            sheet.addMergedRegion(new CellRangeAddress(rowNum, rowNum, x, x + cellRange.getColspan() - 1));
                        } catch (Throwable e) {
                            log.error("", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a list validation covering just this cell, whose source is the concept's range on the
     * enumeration sheet. It is added only when the concept is listed in that sheet's map. Blank
     * input is allowed and other values are refused with an error box.
     */
    private void addEnumConstraintsToCell(Cell cell, String conceptName) {
        if (StringUtils.isNotBlank(conceptName) &&
                xlsxEnumerationDataSheet.getEnumPageItemsMap().containsKey(conceptName)) {
            CellRangeAddressList addressList = new CellRangeAddressList(cell.getRow().getRowNum(), cell.getRow().getRowNum(), cell.getColumnIndex(), cell.getColumnIndex());
            XSSFDataValidationHelper dvHelper = new XSSFDataValidationHelper(sheet);
            XSSFDataValidationConstraint constraint = (XSSFDataValidationConstraint) dvHelper.createFormulaListConstraint(xlsxEnumerationDataSheet.getEnumReference(conceptName));
            XSSFDataValidation dataValidation = (XSSFDataValidation) dvHelper.createValidation(constraint, addressList);
            dataValidation.setEmptyCellAllowed(true);
            dataValidation.setShowErrorBox(true);
            sheet.addValidationData(dataValidation);
        }
    }

    /**
     * Widths are in 1/256 of a character, so 12750 is about 50 characters for the title column and
     * 5100 about 20 for the others.
     */
    private void setWidths() {
        //устанавливаем ширину столбцов
        for (int x = 0; x < topHeaderWidth; x++) {
            boolean isFirstColumn = (x % topHeaderWidth) == 0;
            if (isFirstColumn) {
                sheet.setColumnWidth(x, 12750);
            } else {
                sheet.setColumnWidth(x, 5100);
            }
        }
    }

    /**
     * Hair borders on all sides, wrapped text and top alignment form the base that all three
     * styles share.
     */
    private void createDefaultStyle() {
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
     * Header cells add a solid grey fill and a black, non-italic 10-point Arial font.
     */
    private void createBoldStyle() {
        CellStyle style = sheet.getWorkbook().createCellStyle();
        style.setBorderBottom(BorderStyle.HAIR);
        style.setBorderTop(BorderStyle.HAIR);
        style.setBorderRight(BorderStyle.HAIR);
        style.setBorderLeft(BorderStyle.HAIR);
        style.setWrapText(true);
        style.setVerticalAlignment(VerticalAlignment.TOP);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        XSSFFont defaultFont = sheet.getWorkbook().createFont();
        defaultFont.setFontHeightInPoints((short) 10);
        defaultFont.setFontName("Arial");
        defaultFont.setColor(IndexedColors.BLACK.getIndex());
        defaultFont.setItalic(false);
        style.setFont(defaultFont);
        CELL_STYLE_HEADER = style;
    }

    /**
     * Same grey fill as the header but the workbook's default font, which is how locked fact cells
     * are marked.
     */
    private void createDisabledStyle() {
        CellStyle style = sheet.getWorkbook().createCellStyle();
        style.setBorderBottom(BorderStyle.HAIR);
        style.setBorderTop(BorderStyle.HAIR);
        style.setBorderRight(BorderStyle.HAIR);
        style.setBorderLeft(BorderStyle.HAIR);
        style.setWrapText(true);
        style.setVerticalAlignment(VerticalAlignment.TOP);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        CELL_STYLE_DISABLED = style;
    }
}
