/*
 * Builds one worksheet of an XLSX export for a single presentation role, and the constructor draws
 * the whole sheet in a fixed order. Rows 0 to 2 hold a link cell and the role's definition and
 * system id. Row TABLE_TOP holds the column headers, and data rows start one row below it. Header
 * drawing fills periodsKeys and sizeTable, which data drawing and column sizing both read, so it
 * must run first. Cells are grouped into one row per concept and dimension combination; enumerated
 * values are shown as labels and get drop-down list validation that points at the shared
 * enumeration sheet.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls.presentation_definition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionRole;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.XlsxEnumerationDataSheet;

public class XslxPresentationDefinitionSheet {

    private static final Logger log = LoggerFactory.getLogger(XslxPresentationDefinitionSheet.class);

    private final XSSFSheet sheet;
    private final PresentationDefinitionRole presentationDefinitionRole;
    /**
     * Input cells for this role; each supplies a concept, dimensions, a period and a value. It
     * must be non-null, because drawData streams it before its emptiness check.
     */
    private final List<AspectCellData> cells;

    /**
     * Shared with the writer; it is asked which aspects have enumerations and for the reference
     * string used as a list-validation source.
     */
    private XlsxEnumerationDataSheet xlsxEnumerationDataSheet;

    /**
     * These stay null until the constructor calls the create*Style methods, so any drawing that
     * uses them must come after those calls.
     */
    private CellStyle CELL_STYLE_BORDERED;
    private CellStyle CELL_STYLE_HEADER;
    private CellStyle CELL_STYLE_DISABLED;

    /**
     * Period keys in column order, filled only by drawTableHeader; groupPeriods and writeData rely
     * on this order to line values up with the header columns.
     */
    private List<String> periodsKeys = new ArrayList<>();
    /**
     * Includes column 0 for the concept name; setWidths uses it as an exclusive upper bound.
     */
    private int sizeTable; // количество колонок

    /**
     * Zero-based header row; drawRoleInfo fills the rows above it.
     */
    public static final int TABLE_TOP = 4;
    private final XslxPresentationDefinitionWriter.CellEditableCheckerFunction cellEditableCheckerFunction;
    /**
     * Member enumerations per dimension key, used by groupDimensions to replace a dimension member
     * with its label.
     */
    private Map<String, List<EnumerateItem>> memEnums = new HashMap<>();
    private boolean isEmpty = true;

    public XslxPresentationDefinitionSheet(XSSFWorkbook workbook,
                                           final PresentationDefinitionRole role,
                                           final List<AspectCellData> cells,
                                           final String sheetTitle,
                                           XlsxEnumerationDataSheet xlsxEnumerationDataSheet,
                                           XslxPresentationDefinitionWriter.CellEditableCheckerFunction cellEditableCheckerFunction,
                                           Map<String, List<EnumerateItem>> memEnums) {
        this.presentationDefinitionRole = role;
        this.cells = cells;
        this.xlsxEnumerationDataSheet = xlsxEnumerationDataSheet;
        this.cellEditableCheckerFunction = cellEditableCheckerFunction;
        this.memEnums = memEnums;

        // POI refuses a sheet title already present in the workbook, so titles must be unique per
        // workbook.
        sheet = workbook.createSheet(sheetTitle);

        drawRoleInfo(workbook);
        // Styles are built before any table drawing because header and data cells use them;
        // drawRoleInfo above uses none of them.
        createDefaultStyle();
        createBoldStyle();
        createDisabledStyle();
        // data
        drawTableHeader();
        // The flag records only whether the input list had cells, not whether any row was actually
        // written.
        isEmpty = !drawData();
        setWidths();
    }

    /**
     * Writes one row per run of kept cells that share a concept label and a dimension hash, and
     * returns whether any input cells existed. The loop accumulates dimension and period values
     * and flushes the previous row when the label or hash changes. Example: cells (A,h1,P1),
     * (A,h1,P2), (A,h2,P1), (B,h1,P1) give three rows from row 5: A/h1 with P1 and P2, A/h2 with
     * P1, and B/h1 with P1.
     */
    private boolean drawData(){
        int offsetVertical = TABLE_TOP + 1;
        String previousName = null;
        Map<String, String> dimensionsValue = new HashMap<>();
        Map<String, String> periods = new HashMap<>(periodsKeys.size());
        AspectCellData previous = null;
        boolean isThereAnyData = false;
        List<AspectCellData> sortedCells = new ArrayList<>();
        // Distinct concept values go into a set, so concepts follow that set's iteration order;
        // only the cells within one concept are ordered, by dimension hash, which keeps equal
        // hashes adjacent.
        cells.stream().map(aspectCellData -> aspectCellData.getConcept().getAspectValue())
                .sorted()
                .collect(Collectors.toSet())
                .forEach(concept -> {
                    List<AspectCellData> cellsByConcept = cells.stream().filter(aspectCellData -> {
                        return aspectCellData.getConcept().getAspectValue().equals(concept);
                    }).sorted(Comparator.comparing(AspectCellData::buildDimensionHash)).collect(Collectors.toList());
                    sortedCells.addAll(cellsByConcept);
                });
        for (AspectCellData cellData : sortedCells) {
            AspectData conceptAspect = cellData.getConcept();
            // The row label is the role's name for this concept key; a cell whose concept is not
            // in the role gets null and is skipped entirely.
            String conceptName = presentationDefinitionRole.getConcepts().stream().filter(c -> {
                return c.getKey().equals(conceptAspect.getAspectValue());
            }).findFirst().map(Pair::getValue).orElse(null);
            List<Pair<String, String>> dimensions = presentationDefinitionRole.getDimensions();
            if (conceptName != null) {
                // previous is non-null whenever previousName is, because both are set together
                // below.
                if (previousName != null &&
                        (!conceptName.equals(previousName) || !previous.buildDimensionHash().equals(cellData.buildDimensionHash()))) {
                    writeData(previousName, dimensionsValue, periods, offsetVertical, previous.getConcept(), previous.getDimensions());
                    if (dimensions != null) {
                        // Fresh accumulators for the next row; reusing the old maps would carry
                        // the previous row's values into it.
                        dimensionsValue = new HashMap<>(presentationDefinitionRole.getDimensions().size());
                    } else {
                        dimensionsValue = new HashMap<>();
                    }
                    periods = new HashMap<>(periodsKeys.size());
                    offsetVertical++;
                }
                if (dimensions != null) {
                    groupDimensions(dimensionsValue, cellData, dimensions);
                }
                // Each cell's period is among periodsKeys, because drawTableHeader added every
                // cell period. A later cell with the same period overwrites an earlier one in the
                // same row.
                groupPeriods(periods, cellData, presentationDefinitionRole);
                previousName = conceptName;
                previous = cellData;
            }
        }
        // The last accumulated row has no following change to trigger its flush, so it is written
        // here. The result is true even when every cell was skipped.
        if (CollectionUtils.isNotEmpty(cells)) {
            isThereAnyData = true;
            // previous остаётся null, если ни один показатель ячеек не найден в роли
            if (previous != null) {
                writeData(previousName, dimensionsValue, periods, offsetVertical, previous.getConcept(), previous.getDimensions());
            }
        }
        return isThereAnyData;
    }

    private void groupPeriods(Map<String, String> periods,
                              AspectCellData cellData,
                              PresentationDefinitionRole presentationDefinitionRole) {

        // The value is stored only under an exact period key match; the header guarantees one
        // exists.
        String aspectValue = cellData.getPeriodAspect().getAspectValue();
        for (String period: periodsKeys) {
            if (aspectValue.equals(period)) {
                periods.put(period, cellData.getCellValue());
            }
        }
    }

    /**
     * Заполняет значения измерений для строки таблицы
     *
     * @param dimensionsValue - значения измерений по ключу измерения
     * @param cellData        - ячейка хранилища
     * @param dimensions      - лист измерений из роли
     */
    private void groupDimensions(Map<String, String> dimensionsValue, AspectCellData cellData, List<Pair<String, String>> dimensions) {
        // For each role dimension the first non-blank value wins. A cell lacking the dimension
        // records an empty placeholder, a later cell that has it replaces the placeholder, and an
        // existing non-blank value is kept. Example: cell 1 lacks D, cell 2 has D=m1, and cell 3
        // has D=m2, so D ends up as m1 or its label.
        for (Pair<String, String> d : dimensions) {
            AspectData aspectData = cellData.getDimensions().stream().filter(dim -> {
                return dim.getAspect().equals(d.getKey());
            }).findFirst().orElse(null);
            String key = d.getKey();
            if (aspectData != null) {
                if (dimensionsValue.containsKey(key)) {
                    if (dimensionsValue.get(key).equals("")) {
                        String aspectValue = aspectData.getAspectValue();
                        // The member is swapped for its label only when memEnums has this
                        // dimension, which getDimensionValue needs because it reads
                        // memEnums.get(key) without a check.
                        if (!memEnums.isEmpty() && memEnums.containsKey(key)) {
                            aspectValue = getDimensionValue(key, aspectValue);
                        }
                        dimensionsValue.replace(key, aspectValue);
                    }
                } else {
                    String aspectValue = aspectData.getAspectValue();
                    if (!memEnums.isEmpty() && memEnums.containsKey(key)) {
                        aspectValue = getDimensionValue(key, aspectValue);
                    }
                    dimensionsValue.put(d.getKey(), aspectValue);
                }
            } else if (!dimensionsValue.containsKey(key)) {
                dimensionsValue.put(key, "");
            }
        }
    }

    /**
     * An unknown member maps to an empty string, so the cell stays blank and a later cell in the
     * same row can still fill it.
     */
    private String getDimensionValue(String key, String aspectValue) {
        aspectValue = getDimensionValueFromMember(key, aspectValue);
        return aspectValue == null ? "" : aspectValue;
    }

    /**
     * Requires memEnums to contain key; it returns the label of the first item whose member equals
     * aspectValue, or null if none matches.
     */
    private String getDimensionValueFromMember(String key, String aspectValue) {
        return memEnums.get(key).stream().filter(value -> {
            return value.getMember().equals(aspectValue);
        }).findFirst().map(EnumerateItem::getLabel).orElse(null);
    }

    /**
     * Writes one data row at offsetVertical, with columns in the same order as the header: concept
     * label, the role dimensions, then periodsKeys. Nothing is written when previousName is null.
     */
    private void writeData(String previousName, Map<String, String> dimensions, Map<String, String> periods, int offsetVertical, AspectData aspectData, List<AspectData> previousDimensions) {
        int offsetHorizontal = 0;
        if (previousName != null) {
            XSSFRow row = sheet.createRow(offsetVertical);
            XSSFCell cell = row.createCell(offsetHorizontal++);
            cell.setCellStyle(CELL_STYLE_HEADER);
            cell.setCellValue(previousName);

            List<Pair<String, String>> dim = presentationDefinitionRole.getDimensions();
            if (dim != null) {
                for (Pair<String, String> d : dim) {
                    cell = row.createCell(offsetHorizontal++);
                    cell.setCellStyle(CELL_STYLE_BORDERED);
                    // A dimension with an enumeration gets a drop-down list; its value was already
                    // turned into a label by groupDimensions when memEnums knew the member.
                    if (xlsxEnumerationDataSheet.getEnumPageItemsMap().containsKey(d.getKey())) {
                        addEnumConstraintsToCell(cell, xlsxEnumerationDataSheet.getEnumReference(d.getKey()));
                    }

                    cell.setCellValue(dimensions.get(d.getKey()));
                }
            }
            for (String period : periodsKeys) {
                cell = row.createCell(offsetHorizontal++);
                cell.setCellStyle(CELL_STYLE_BORDERED);
                String value = periods.get(period);
                String aspectValue = aspectData.getAspectValue();
                // An enumerated concept gets a list validation on every period cell, including
                // empty ones, and its member values are shown as labels.
                if (xlsxEnumerationDataSheet.getEnumPageItemsMap().containsKey(aspectValue)) {
                    addEnumConstraintsToCell(cell, xlsxEnumerationDataSheet.getEnumReference(aspectValue));
                    //из словаря получаем значение по member
                    String newValue = getValueForConstraince(value, aspectValue);
                    cell.setCellValue(newValue);
                } else {
                    cell.setCellValue(value);
                }
            }
        }
    }

    /**
     * Maps a member to its label through the enumeration sheet. It falls back to the raw value
     * when the aspect has no enumeration, no item matches, or the label is empty. A null value
     * matches no member and comes back as null.
     */
    private String getValueForConstraince(String value, String aspectValue) {
        Map<String, XlsxEnumerationDataSheet.EnumPageItem> mapItems = xlsxEnumerationDataSheet.getEnumPageItemsMap();
        XlsxEnumerationDataSheet.EnumPageItem pageItem = mapItems.get(aspectValue);
        if (pageItem == null) {
            return value;
        }
        String memberValue = pageItem.getEnumerateItems().stream().filter(item -> {
            return item.getMember().equals(value);
        }).findFirst().map(EnumerateItem::getLabel).orElse(null);
        return StringUtils.isNotEmpty(memberValue) ? memberValue : value;
    }

    /**
     * Writes the header row and fixes the column layout: column 0 is the concept name, then one
     * column per role dimension, then the role's periods followed by periods that occur only in
     * cells, headed by their raw key. Example: 2 dimensions, 3 role periods and 1 extra cell
     * period give sizeTable 7.
     */
    private void drawTableHeader() {
        XSSFRow row = sheet.createRow(TABLE_TOP);
        XSSFCell cell = row.createCell(0);
        cell.setCellValue("Наименование показателя");
        cell.setCellStyle(CELL_STYLE_HEADER);

        List<Pair<String, String>> dimensions = presentationDefinitionRole.getDimensions();
        int i = 1;
        if (dimensions != null) {
            for (Pair<String, String> d : dimensions) {
                cell = row.createCell(i++);
                cell.setCellValue(d.getValue());
                cell.setCellStyle(CELL_STYLE_HEADER);
            }
        }

        List<Pair<String, String>> periods = presentationDefinitionRole.getPeriods();
        List<String> periodsValues = new ArrayList<>();
        // Role periods must be non-null; they come first, in the order the role lists them.
        for (Pair<String, String> p : periods) {
            periodsKeys.add(p.getKey());
            periodsValues.add(p.getValue());
        }
        // периоды из ячеек, которых нет в роли, добавляются отдельными колонками
        for (AspectCellData c : cells) {
            String value = c.getPeriodAspect().getAspectValue();
            // Extra periods keep first-seen order, and each is added once.
            if (!periodsKeys.contains(value)) {
                periodsKeys.add(value);
                periodsValues.add(value);
            }
        }
        for (String period : periodsValues) {
            cell = row.createCell(i++);
            cell.setCellValue(period);
            cell.setCellStyle(CELL_STYLE_HEADER);
        }
        // В переменной i теперь содержится количество колонок
        sizeTable = i;
    }

    /**
     * Fills the three rows above TABLE_TOP. Row 0 links to A1 of a sheet named TOC, so the link
     * resolves only if the workbook has a sheet with exactly that name.
     */
    private void drawRoleInfo(XSSFWorkbook workbook) {
        XSSFCell cellToc = sheet.createRow(0).createCell(0);
        cellToc.setCellValue("TOC");
        XSSFHyperlink link = workbook.getCreationHelper().createHyperlink(HyperlinkType.DOCUMENT);
        link.setAddress("'TOC'!A1");
        cellToc.setHyperlink(link);
        sheet.createRow(1).createCell(0).setCellValue(presentationDefinitionRole.getRoledefinition());
        sheet.createRow(2).createCell(0).setCellValue(presentationDefinitionRole.getSystemId());
    }

    private void addEnumConstraintsToCell(Cell cell, String values) {
        // The validation covers only this one cell. Blank cells pass, and any other non-listed
        // input shows an error box. Each call adds a separate validation entry to the sheet.
        CellRangeAddressList addressList = new CellRangeAddressList(cell.getRow().getRowNum(), cell.getRow().getRowNum(), cell.getColumnIndex(), cell.getColumnIndex());
        XSSFDataValidationHelper dvHelper = new XSSFDataValidationHelper(sheet);
        XSSFDataValidationConstraint constraint = (XSSFDataValidationConstraint) dvHelper.createFormulaListConstraint(values);
        XSSFDataValidation dataValidation = (XSSFDataValidation) dvHelper.createValidation(constraint, addressList);
        dataValidation.setEmptyCellAllowed(true);
        dataValidation.setShowErrorBox(true);

        sheet.addValidationData(dataValidation);
    }

    private void setWidths() {
        // POI widths are in 1/256 of a character: 12750 is about 50 characters for the name
        // column, and 5100 is about 20 for every other column up to sizeTable - 1.
        sheet.setColumnWidth(0, 12750);
        for (int x = 1; x < sizeTable; x++) {
            // меньшая ширина, так как колонки для периодов узкие
            sheet.setColumnWidth(x, 5100);
        }
    }

    /**
     * Used for dimension and period cells.
     */
    public void createDefaultStyle() {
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
     * Used for the header row and for the concept name column of data rows.
     */
    public void createBoldStyle() {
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
        this.CELL_STYLE_HEADER = style;
    }

    /**
     * Has the same grey fill as the header style but keeps the workbook's default font.
     */
    public void createDisabledStyle() {
        CellStyle style = sheet.getWorkbook().createCellStyle();
        style.setBorderBottom(BorderStyle.HAIR);
        style.setBorderTop(BorderStyle.HAIR);
        style.setBorderRight(BorderStyle.HAIR);
        style.setBorderLeft(BorderStyle.HAIR);
        style.setWrapText(true);
        style.setVerticalAlignment(VerticalAlignment.TOP);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        this.CELL_STYLE_DISABLED = style;
    }

    /**
     * True only when the input cell list was empty; a sheet whose cells all fell outside the role
     * still counts as non-empty.
     */
    public boolean isEmpty() {
        return isEmpty;
    }
}
