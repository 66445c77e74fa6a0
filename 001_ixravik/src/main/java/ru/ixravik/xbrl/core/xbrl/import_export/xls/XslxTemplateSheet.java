/*
 * Builds one worksheet of an Excel input template for a single XBRL report role. The constructor
 * parses the role's static structure JSON, creates the sheet and three cell styles.
 * drawRoleForTemplate then runs the steps in a fixed order. It first collects z-axis and period
 * aspects. encodeAxises turns every y code and x code pair into a fact. buildHeader lays out the
 * column header grid and sizes the shared periodCellsRange grid. drawRows and drawTopheaderArray
 * fill that grid, and drawPeriodToExcel copies it into POI rows with styles, merges and
 * enumeration drop-downs. encodeAxises must precede buildHeader, because the grid size depends on
 * the filled yCodes.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.IteratorUtils;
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

import ru.ixravik.xbrl.core.model.XbrlPeriod;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.Fact;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.YLevel;
import ru.ixravik.xbrl.core.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.core.service.XbrlPeriodService;
import ru.ixravik.xbrl.core.service.printtemplate.TemplateService;
import ru.ixravik.xbrl.core.utils.TemplateUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;

@Transactional(value = "cacheTransactionManager", readOnly = true)
public class XslxTemplateSheet {

    private static final Logger log = LoggerFactory.getLogger(XslxTemplateSheet.class);
    private static final String EMPTY_ROW_HEADER = "empty row header";

    private final XSSFSheet sheet;
    private final XslxWriter.CellEditableCheckerFunction cellEditableCheckerFunction;
    private final String roleCode;
    private final TemplateService templateService;
    private final XbrlPeriodService xbrlPeriodService;
    private final TableLinkBaseStructure tableLinkBaseStructure;


    /**
     * Intermediate grid indexed [row][column]: top header rows come first, then one row per y
     * code. Column 0 holds row titles and columns 1.. hold leaf columns. buildHeader allocates it
     * with one spare row and one spare column.
     */
    private CellRange[][] periodCellsRange;
    private CellStyle CELL_STYLE_BORDERED;
    private CellStyle CELL_STYLE_HEADER;
    private CellStyle CELL_STYLE_DISABLED;
    private XlsxEnumerationDataSheet xlsxEnumerationDataSheet;
    /**
     * Code-to-aspects maps filled by TemplateService.fillAxisCodes. They are LinkedHashMaps, so
     * sheet rows and columns follow the order in which codes were inserted.
     */
    private Map<String, List<AspectData>> xCodes = new LinkedHashMap<>();
    private Map<String, List<AspectData>> yCodes = new LinkedHashMap<>();
    private Map<String, List<AspectData>> zCodes = new LinkedHashMap<>();
    /**
     * Maps each y code to its hierarchy node; encodeAxises expects an entry for every key of
     * yCodes.
     */
    private Map<String, AxisMemberHierarchy> yItems = new LinkedHashMap<>();


    /**
     * Number of header rows, including the extra row of x rc codes when isXRcCodePresent; for
     * example, a header depth of 2 with rc codes gives 3.
     */
    private int topHeaderHeight;
    /**
     * Number of leaf columns plus one for the title column.
     */
    private int topHeaderWidth;
    /**
     * Indexed [x][y], the transpose of periodCellsRange; drawTopheaderArray swaps the indices when
     * copying.
     */
    private ColumnHeader[][] header;
    private List<ColumnHeader> leavesHeader = new ArrayList<>();

    /**
     * When true, sheet row 0 is reserved for the z-aspect marker row and every grid row is written
     * one row lower.
     */
    private boolean haveZRow = false;
    private boolean isXRcCodePresent;
    private boolean isYRcCodePresent;
    /**
     * Per-column rc codes filled by TopHeaderModel.fillTopHeaderCoords; they are written into the
     * last header row when x rc codes are present.
     */
    private String[] xRcCodes;

    public XslxTemplateSheet(XSSFWorkbook book,
                             XbrlReportRole xbrlReportRole,
                             String sheetTitle,
                             XlsxEnumerationDataSheet xlsxEnumerationDataSheet,
                             XslxWriter.CellEditableCheckerFunction cellEditableCheckerFunction,
                             TemplateService templateService,
                             XbrlPeriodService xbrlPeriodService) throws IOException {
        // Jackson reports malformed JSON as an IOException, which the constructor propagates
        // before any sheet is created.
        this.tableLinkBaseStructure = new ObjectMapper().readValue(new StringReader(xbrlReportRole.getStaticStructureJson()), TableLinkBaseStructure.class);
        this.sheet = book.createSheet(sheetTitle);
        this.roleCode = xbrlReportRole.getRoleId();
        this.xlsxEnumerationDataSheet = xlsxEnumerationDataSheet;
        this.cellEditableCheckerFunction = cellEditableCheckerFunction;
        this.templateService = templateService;
        this.xbrlPeriodService = xbrlPeriodService;

        // Styles are created on the workbook once per sheet instance and reused for every cell of
        // this sheet.
        createDefaultStyle();
        createBoldStyle();
        createDisabledStyle();
    }

    /**
     * Runs the whole drawing sequence. The x-axis list is mutated at the removal step, so each
     * instance supports only one call.
     */
    public void drawRoleForTemplate() {
        try {
            // The role's enumerations go to the shared enumeration sheet, which the drop-downs of
            // addEnumConstraintsToCell refer to.
            tableLinkBaseStructure.getEnumerations().forEach(xlsxEnumerationDataSheet::add);
            templateService.fillAxisCodes(zCodes, tableLinkBaseStructure.getZAxis(), "", new ArrayList<>());
            // Rc codes are flagged by the literal string "true" on the axis; StringUtils.equals
            // treats a null rcCode as false.
            isXRcCodePresent = StringUtils.equals(tableLinkBaseStructure.getXAxis().getRcCode(), "true");
            isYRcCodePresent = StringUtils.equals(tableLinkBaseStructure.getYAxis().getRcCode(), "true");

            // Z aspects are taken from key "1" if present, otherwise from "1N", otherwise an empty
            // list, which disables the z row.
            List<AspectData> zData = zCodes.containsKey("1")
                    ? zCodes.get("1")
                    : zCodes.getOrDefault("1N", Collections.emptyList());
            haveZRow = zData.size() > 0;
            List<AspectData> generalAspectData = new ArrayList<>(zData);

            // добавляем дату
            if (tableLinkBaseStructure.getPeriods() != null
                    && tableLinkBaseStructure.getPeriods().size() > 0) {
                // Falls back to the default period when there is no context period; if both are
                // null, the dereference below fails and the catch rethrows it.
                XbrlPeriod period = xbrlPeriodService.getContextPeriod();
                if (period == null) {
                    period = xbrlPeriodService.getDefaultPeriod();
                }
                // The period aspect joins generalAspectData, so every fact built in encodeAxises
                // carries the z aspects and this period.
                generalAspectData.add(period.toPeriodDates().buildAspectData());
            }
            // Removes the first x-axis hierarchy member in place, before both the x codes and the
            // column header are built from that axis.
            tableLinkBaseStructure.getXAxis().getAxisMemberHierarchyList().remove(0);

            List<YLevel> encodedAxises = encodeAxises(generalAspectData);
            buildHeader();
            drawRows(encodedAxises);
            drawTopheaderArray();
            drawPeriodToExcel();

            // Row 0 is created only now; drawPeriodToExcel has already shifted the grid down by
            // one to leave it free.
            if (haveZRow) {
                Row row = sheet.createRow(0);
                // With exactly two z aspects, cell A1 gets the bounds of all non-empty rows as a
                // name. For example, rows 2–6 and columns A–D give "A2:D6", which becomes
                // "R_A2_D6". The new row 0 has no cells yet, so the filter excludes it.
                // getLastCellNum is one past the last cell, hence the -1.
                if (zData.size() == 2) {
                    List<Row> notEmptyRows = IteratorUtils.toList(sheet.rowIterator()).stream().filter(row1 -> row1.getPhysicalNumberOfCells() > 0).collect(Collectors.toList());
                    int firstCell = notEmptyRows.stream().mapToInt(Row::getFirstCellNum).min().orElse(0);
                    int lastCell = notEmptyRows.stream().mapToInt(notEmptyRow -> notEmptyRow.getLastCellNum() - 1).max().orElse(0);
                    CellRangeAddress range = new CellRangeAddress(notEmptyRows.get(0).getRowNum(), notEmptyRows.get(notEmptyRows.size() - 1).getRowNum(), firstCell, lastCell);
                    row.createCell(0).setCellValue("R_" + range.formatAsString().replace(":", "_"));
                }
                // Each z aspect is written from column B onward with a "Z:" prefix.
                for (int i = 0; i < zData.size(); i++) {
                    row.createCell(i + 1).setCellValue("Z:" + zData.get(i).getAspect());
                }
            }


        } catch (Exception e) {
            // Any failure is logged and rethrown unchecked with the role code, aborting the
            // caller's loop.
            log.error("Failed to draw template sheet for role {}", roleCode, e);
            throw new IllegalStateException("Failed to draw template sheet for role " + roleCode, e);
        }

    }

    // encode axises
    private List<YLevel> encodeAxises(List<AspectData> generalAspectData) {
        //create x-axis codes
        templateService.fillAxisCodes(xCodes, tableLinkBaseStructure.getXAxis(), "", new ArrayList<>());

        //create y-axis codes
        templateService.fillAxisCodes(yCodes, tableLinkBaseStructure.getYAxis(), "", new ArrayList<>());

        templateService.fillCodeItems(yItems, tableLinkBaseStructure.getYAxis(), "");

        // Builds one YLevel per y code and one Fact per x code inside it. The row depth is the
        // count of "-"-separated parts of the y code; for example, "1-2-3" gives level 3, which
        // drawRows uses for indentation.
        List<YLevel> yLevels = new ArrayList<>();
        for (String yCode : yCodes.keySet()) {
            YLevel yLevel = new YLevel();
            // A y code without a matching yItems entry makes the next line throw a
            // NullPointerException.
            AxisMemberHierarchy yItem = yItems.get(yCode);
            yLevel.setRcCode(yItem.getRcCode());
            yLevel.setTitle(TemplateUtils.getTitleCode(false, roleCode, "0", yCode, yItem));

            //выясняем глубину строки
            yLevel.setLevel(yCode.split("-").length);

            for (String xCode : xCodes.keySet()) {
                Fact fact = new Fact();
                List<AspectData> fullAspectData = new ArrayList<>();

                //x-codes
                fullAspectData.addAll(xCodes.get(xCode));

                //y-codes
                fullAspectData.addAll(yCodes.get(yCode));

                //z and period
                fullAspectData.addAll(generalAspectData);

                // Aspects are combined in a fixed order: x aspects, then y aspects, then z and
                // period aspects. The concept is resolved from this combination.
                AspectCellData aspectCellData = new AspectCellData(fullAspectData);

                // A fact gets a placeholder value only when the row node and its concept are
                // non-abstract and the checker returns false. Otherwise the fact is disabled. For
                // example, role R, x code 2 and y code 1-3 give "R:2:1-3".
                if ((!yItem.isAbstractNode())
                        && (aspectCellData.getConcept() != null)
                        && (!aspectCellData.getConcept().isAbstractNode())
                        && (!cellEditableCheckerFunction.check(aspectCellData))) {
                    fact.setValue(roleCode + ":" + xCode + ":" + yCode);
                } else {
                    fact.setDisabled(true);
                }
                // Keyed by x code; drawFacts looks facts up by each leaf header's dataField.
                yLevel.getFactMap().put(xCode, fact);
            }
            yLevel.setVisibilityControlField(yLevel.getVisibilityControlField());
            yLevel.setVisibilityControlRoles(yLevel.getVisibilityControlRoles());
            // Row aspects are kept so that drawFacts can resolve each cell's concept without the z
            // and period aspects.
            yLevel.setAspectDataList(yCodes.get(yCode));
            yLevels.add(yLevel);
        }
        return yLevels;
    }

    /**
     * Builds the column hierarchy under a synthetic root, computes colspans and collects the leaf
     * headers that define the data columns.
     */
    private void buildHeader() {
        ColumnHeader parentHeader = new ColumnHeader();

        templateService.buildColumnsHierarchy(roleCode, parentHeader, tableLinkBaseStructure.getXAxis(), "");
        templateService.fillColumnsColspan(parentHeader);

        templateService.findLeaveHeaders(leavesHeader, parentHeader);
        // Depth is at least 1, so a flat axis still gets one header row.
        topHeaderHeight = Math.max(TableLinkViewUtils.calcHeadersDepth(parentHeader.getColumnList()), 1);
        if (isXRcCodePresent) {
            topHeaderHeight++;
        }
        topHeaderWidth = leavesHeader.size() + 1;

        // Sized from yCodes, so encodeAxises must have filled it first.
        periodCellsRange = new CellRange[topHeaderHeight + yCodes.size() + 1][topHeaderWidth + 1];

        //строим шапкку
        header = new ColumnHeader[topHeaderWidth][topHeaderHeight];

        //заполняем верхний ряд
        ColumnHeader titleHeader = new ColumnHeader();
        titleHeader.setCaption(roleCode);
        titleHeader.setDataField("title");
        titleHeader.setColspan(1);
        titleHeader.setY(0);
        titleHeader.setX(0);
        titleHeader.setHash("title");
        // The top-left header cell carries the role code as its caption.
        header[0][0] = titleHeader;

        //проинициализировали
        xRcCodes = new String[topHeaderWidth];
        // Header placement starts at column 1 and row 0, leaving column 0 to the title cell.
        TopHeaderModel.fillTopHeaderCoords(header, xRcCodes, parentHeader.getColumnList(), 1, 0);
    }

    /**
     * Writes the title cell and, when y rc codes are present, the rc code for each body row of the
     * grid. The rest of each row is delegated to drawFacts.
     */
    private void drawRows(List<YLevel> yLevels) {
        for (int y = 0; y < yLevels.size(); y++) {
            YLevel yLevel = yLevels.get(y);
            int cellY = y + topHeaderHeight;
            String value = StringUtils.isNotBlank(yLevel.getTitle()) ? yLevel.getTitle() : EMPTY_ROW_HEADER;
            // Indents by INDENT_SIZE spaces per level below the first; level-1 rows get no indent.
            String levelIndent = StringUtils.repeat(" ", SheetModel.INDENT_SIZE * (yLevel.getLevel() - 1));

            //рисуем заголовок ряды
            periodCellsRange[cellY][0] = new CellRange();
            periodCellsRange[cellY][0].setValue(levelIndent + value);

            if (isYRcCodePresent) {
                periodCellsRange[cellY][1] = new CellRange();
                String rcCode = yLevel.getRcCode();
                // A row without an rc code whose title starts with "C_" shows "<->" in the rc code
                // column instead of a blank.
                if (StringUtils.isBlank(rcCode) && StringUtils.startsWith(value, "C_")) {
                    periodCellsRange[cellY][1].setValue("<->");
                } else {
                    periodCellsRange[cellY][1].setValue(rcCode);
                }

            }

            //рисуем основную часть ячейки
            drawFacts(cellY, yLevel.getFactMap(), yLevel.getAspectDataList());
        }
    }

    /**
     * Leaf header i maps to grid column i+1. Leaves whose dataField is "rcCode" are skipped and
     * get no CellRange from this method.
     */
    private void drawFacts(int cellY, Map<String, Fact> facts, List<AspectData> rowAspectData) {
        // рисуем ячейки основной части таблицы
        List<String> dataFields = leavesHeader.stream().map(ColumnHeader::getDataField).collect(Collectors.toList());
        for (int colIndex = 0; colIndex < dataFields.size(); colIndex++) {
            String dataField = dataFields.get(colIndex);
            if (StringUtils.equals(dataField, "rcCode")) {
                continue;
            }
            int cellX = colIndex + 1;
            periodCellsRange[cellY][cellX] = new CellRange();
            // A leaf with a null dataField gets an empty CellRange with no value and no concept.
            if (dataField != null) {
                // A column with no matching fact falls back to a new Fact, so the loop never
                // dereferences null.
                Fact fact = facts.getOrDefault(dataField, new Fact());
                String factValue = fact.getValue();
                periodCellsRange[cellY][cellX].setEditable(!fact.isDisabled());
                periodCellsRange[cellY][cellX].setValue(factValue);
                // The cell's concept, from its column and row aspects as in encodeAxises, lets
                // drawPeriodToExcel add the drop-down of an enumeration concept.
                AspectData concept = AspectCellData.getConceptByStream(Stream.concat(xCodes.getOrDefault(dataField, Collections.emptyList()).stream(), rowAspectData.stream()));
                periodCellsRange[cellY][cellX].setConceptName(concept != null ? concept.getAspectValue() : null);
            }

        }
    }

    /**
     * Copies header[x][y] into periodCellsRange[y][x]. When x rc codes are present, the last
     * header row takes xRcCodes with colspan 1 instead of captions.
     */
    private void drawTopheaderArray() {
        //рисуем top header array
        for (int x = 0; x < topHeaderWidth; x++) {
            for (int y = 0; y < topHeaderHeight; y++) {
                if ((y + 1 == topHeaderHeight) && (isXRcCodePresent)) {
                    periodCellsRange[y][x] = new CellRange();
                    periodCellsRange[y][x].setValue(xRcCodes[x]);
                    periodCellsRange[y][x].setColspan(1);
                } else {
                    ColumnHeader columnHeader = header[x][y];
                    if (columnHeader != null) {
                        periodCellsRange[y][x] = new CellRange();
                        String value = StringUtils.isNotBlank(columnHeader.getCaption()) ? columnHeader.getCaption() : "";
                        // Captions starting with "header_common_title_" are written as blank
                        // cells.
                        if (StringUtils.startsWith(value, "header_common_title_")) {
                            value = "";
                        }
                        periodCellsRange[y][x].setValue(value);
                        periodCellsRange[y][x].setColspan(columnHeader.getColspan());
                    }
                }
            }
        }
    }

    /**
     * Writes grid rows 0 to topHeaderHeight + yCodes.size() - 1 to the sheet, one row lower when a
     * z row exists.
     */
    private void drawPeriodToExcel() {
        setWidths();
        for (int y = 0; y < topHeaderHeight + yCodes.size(); y++) {
            int rowNum = y + (BooleanUtils.toInteger(haveZRow));
            Row row = sheet.createRow(rowNum);
            for (int x = 0; x < topHeaderWidth; x++) {
                Cell cell = row.createCell(x);
                // x is always below topHeaderWidth, so this is true only for x == 0.
                boolean isFirstColumn = (x % (topHeaderWidth + 1)) == 0;
                boolean isTopHeader = y < topHeaderHeight;
                CellRange cellRange = periodCellsRange[y][x];
                // Style precedence: column 0 and header rows use the header style, non-editable
                // cells use the disabled style, and everything else, including null grid cells, is
                // bordered.
                if (isFirstColumn) {
                    cell.setCellStyle(CELL_STYLE_HEADER);
                } else if (isTopHeader) {
                    cell.setCellStyle(CELL_STYLE_HEADER);
                } else if ((cellRange != null) && (!cellRange.isEditable())) {
                    cell.setCellStyle(CELL_STYLE_DISABLED);
                } else {
                    cell.setCellStyle(CELL_STYLE_BORDERED);
                }

                if (cellRange != null) {
                    // Blank values leave the cell empty rather than writing an empty string.
                    if (StringUtils.isNotBlank(cellRange.getValue())) {
                        cell.setCellValue(cellRange.getValue());
                    }

                    String conceptName = cellRange.getConceptName();
                    addEnumConstraintsToCell(cell, conceptName);

                    // A colspan above 1 merges cells horizontally on the same row; for example, x
                    // = 1 with colspan 3 merges columns 1 to 3.
                    if (cellRange.getColspan() > 1) {
                        try {
                            sheet.addMergedRegion(new CellRangeAddress(rowNum, rowNum, x, x + cellRange.getColspan() - 1));
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a list validation only when the concept is one the enumeration sheet knows. The list
     * formula comes from getEnumReference, the range covers this single cell, empty values are
     * allowed, and an error box appears for values outside the list.
     */
    private void addEnumConstraintsToCell(Cell cell, String conceptName) {
        if (StringUtils.isNotBlank(conceptName)
                && xlsxEnumerationDataSheet.getEnumPageItemsMap().containsKey(conceptName)) {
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
     * Column 0 gets the wider first-header width and every other column the default width; x %
     * topHeaderWidth is zero only at x == 0.
     */
    private void setWidths() {
        for (int x = 0; x < topHeaderWidth; x++) {
            boolean isFirstColumn = (x % topHeaderWidth) == 0;
            if (isFirstColumn) {
                sheet.setColumnWidth(x, SheetModel.COLUMN_WIDTH_FIRST_HEADER);
            } else {
                sheet.setColumnWidth(x, SheetModel.COLUMN_WIDTH_DEFAULT);
            }
        }
    }

    /**
     * Body style for editable cells: hair borders on all sides, wrapped text, top alignment.
     */
    private void createDefaultStyle() {
        CellStyle style = sheet.getWorkbook().createCellStyle();
        style.setBorderBottom(BorderStyle.HAIR);
        style.setBorderTop((BorderStyle.HAIR));
        style.setBorderRight((BorderStyle.HAIR));
        style.setBorderLeft((BorderStyle.HAIR));
        style.setWrapText(true);
        style.setVerticalAlignment(VerticalAlignment.TOP);
        this.CELL_STYLE_BORDERED = style;
    }

    /**
     * Header style: the body style plus a solid 25% grey fill and a black, non-italic, 10-point
     * Arial font.
     */
    private void createBoldStyle() {
        CellStyle style = sheet.getWorkbook().createCellStyle();
        style.setBorderBottom(BorderStyle.HAIR);
        style.setBorderTop((BorderStyle.HAIR));
        style.setBorderRight((BorderStyle.HAIR));
        style.setBorderLeft((BorderStyle.HAIR));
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

        this.CELL_STYLE_HEADER = style;
    }

    /**
     * Disabled style: the same grey fill as the header but with the workbook's default font.
     */
    private void createDisabledStyle() {
        CellStyle style = sheet.getWorkbook().createCellStyle();
        style.setBorderBottom(BorderStyle.HAIR);
        style.setBorderTop((BorderStyle.HAIR));
        style.setBorderRight((BorderStyle.HAIR));
        style.setBorderLeft((BorderStyle.HAIR));
        style.setWrapText(true);
        style.setVerticalAlignment(VerticalAlignment.TOP);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        this.CELL_STYLE_DISABLED = style;
    }

}
