/*
 * Writes one report role as a table into a new XLSX worksheet using Apache POI. The constructor
 * creates the sheet, puts a TOC link, the role title and its system id in column A of rows 0 to 2,
 * and builds three shared cell styles. draw then builds a SheetModel and, for each period, fills a
 * fresh CellRange grid (periodCellsRange), with the Z levels placed side by side. It then copies
 * that grid into POI rows with styles, merged regions and dropdown validations for enumerated
 * concepts. Enumeration lookups between members and labels are also offered as static helpers for
 * other code.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.RegionUtil;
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
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.core.exception.UnsupportedAlternativeExportRoleException;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.core.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.Fact;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.PeriodLevel;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.TLBUiModel;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.YLevel;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.ZLevel;
import ru.ixravik.xbrl.core.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;

/**
 * Holds one worksheet, its flags and styles, and the grid for the period being drawn. draw must be
 * called after construction, because sheetModel and periodCellsRange stay null until then.
 */
public class XslxSheet {

  private static final Logger log = LoggerFactory.getLogger(XslxSheet.class);

  /**
   * Written into a row header cell when the YLevel title is blank.
   */
  public static final String EMPTY_ROW_HEADER = "empty row header";

  private final XSSFSheet sheet;
  private final XbrlReportRole xbrlReportRole;
  /**
   * These Boolean flags are read only through BooleanUtils.isTrue, so a null value counts as
   * false.
   */
  private final Boolean xlsxWriteAxisId;
  private final Boolean xlsxWriteAspectData;
  private final XslxWriter.CellEditableCheckerFunction cellEditableCheckerFunction;
  private SheetModel sheetModel;
  /**
   * Indexed [row][column]. Row 0 holds the T= and Z= labels, rows 1 to topHeaderHeight hold column
   * headers, and later rows hold data. A null slot is a cell with no content. The grid is replaced
   * for every period.
   */
  private CellRange[][] periodCellsRange;
  /**
   * The three styles are created once in the constructor and shared by every cell, rather than
   * created per cell.
   */
  private CellStyle CELL_STYLE_BORDERED;
  private CellStyle CELL_STYLE_HEADER;
  private CellStyle CELL_STYLE_DISABLED;
  private static String CHAR_130 = Character.toString((char) 130);
  private XlsxEnumerationDataSheet xlsxEnumerationDataSheet;

  /**
   * When true, no left header is unwound, so drawLines walks the Y tree itself, and
   * header_common_title_ columns are moved to the last header row.
   */
  private boolean yLevelAsColumns;
  /**
   * When true, a Z level is written only if at least one of its unwound rows holds a fact with
   * data.
   */
  private boolean exportWithDataOnly;


  /**
   * Creates the sheet and writes the role header rows right away. The table body is written only
   * later, by draw.
   */
  XslxSheet(XSSFWorkbook book, XbrlReportRole xbrlReportRole, String sheetTitle, TLBUiModel tlbUiModel,
            XlsxEnumerationDataSheet xlsxEnumerationDataSheet, Boolean xlsxWriteAspectData, Boolean xlsxWriteAxisId,
            XslxWriter.CellEditableCheckerFunction cellEditableCheckerFunction, boolean yLevelAsColumns,
            boolean exportWithDataOnly) throws UnsupportedAlternativeExportRoleException {
    this.xbrlReportRole = xbrlReportRole;
    this.xlsxWriteAxisId = xlsxWriteAxisId;

    this.sheet = book.createSheet(sheetTitle);
    // Must follow the sheet creation because drawRoleInfo writes into this.sheet.
    drawRoleInfo(book, xbrlReportRole);

    this.xlsxEnumerationDataSheet = xlsxEnumerationDataSheet;
    this.xlsxWriteAspectData = xlsxWriteAspectData;
    this.cellEditableCheckerFunction = cellEditableCheckerFunction;
    this.yLevelAsColumns = yLevelAsColumns;
    this.exportWithDataOnly = exportWithDataOnly;

    // The style builders read sheet.getWorkbook(), so they need the sheet created above.
    createDefaultStyle();
    createBoldStyle();
    createDisabledStyle();
  }

  /**
   * Returns true only when some printed or skipped Z level holds a fact with data. A null model,
   * an empty period list, or a first period without Z levels gives false and writes no table.
   */
  boolean draw(TLBUiModel tlbUiModel) {
    boolean isThereAnyData = false;
    if (null != tlbUiModel) {
      // Sets the header colspans, which drawTopheaderArray later copies into the grid for merging.
      TableLinkViewUtils.calcColspans(tlbUiModel.getColumnList());
      sheetModel = new SheetModel(tlbUiModel, yLevelAsColumns);

      List<PeriodLevel> periods = tlbUiModel.getPeriodLevelList();
      // Only the first period is checked for Z levels. If it has none, no period is drawn.
      boolean hasZAxis = periods.size() > 0
              && periods.get(0).getZLevelList() != null
              && periods.get(0).getZLevelList().size() > 0;
      if (hasZAxis) {
        isThereAnyData = drawRole();
      }
    }
    return isThereAnyData;
  }

  /**
   * Fills column A: row 0 gets "TOC" with an in-workbook hyperlink to cell A1 of the sheet named
   * TOC, row 1 gets the role title, and row 2 gets its system id.
   */
  private void drawRoleInfo(XSSFWorkbook workbook, XbrlReportRole xbrlReportRole) {

    XSSFRow row0 = sheet.createRow(0);
    XSSFCell cellToc = row0.createCell(0);
    cellToc.setCellValue("TOC");

    // Hyperlink to the TOC sheet
    XSSFHyperlink link = workbook.getCreationHelper().createHyperlink(HyperlinkType.DOCUMENT);
    link.setAddress("'TOC'!A1");
    cellToc.setHyperlink(link);

    XSSFRow row1 = sheet.createRow(1);
    XSSFCell cellRole = row1.createCell(0);
    cellRole.setCellValue(xbrlReportRole.getTitle());

    XSSFRow row2 = sheet.createRow(2);
    XSSFCell cellSystemId = row2.createCell(0);
    cellSystemId.setCellValue(xbrlReportRole.getSystemId());
  }

  /**
   * Writes one grid row per unwound YLevel, starting just below the header. For example, with
   * topHeaderHeight 2, the first YLevel goes to grid row 3. Column leftX gets the indented title,
   * leftX+1 gets the rc code when present, and drawFacts fills the rest.
   */
  private void drawRows(PeriodLevel periodLevel, ZLevel zLevel, int leftX, List<YLevel> yLevelsUnwinded) {

    for (int y = 0; y < yLevelsUnwinded.size(); y++) {
      YLevel yLevel = yLevelsUnwinded.get(y);
      int cellY = y + sheetModel.getTopHeaderHeight() + 1;

      String value = StringUtils.isNotBlank(yLevel.getTitle())
              ? yLevel.getTitle()
              : EMPTY_ROW_HEADER;

      // Aspect lines follow the title after a newline. The axis id is added only when aspect data
      // is written as well.
      if (BooleanUtils.isTrue(xlsxWriteAspectData)) {
        value = value + "\n" + aspectDataListToString(yLevel.getFullAspectDataList());
        if (BooleanUtils.isTrue(xlsxWriteAxisId)) {
          value = value + getAxisId(yLevel.getFullAspectDataList());
        }
      }
      // The indent is INDENT_SIZE spaces per level below 1, so a level-1 row has none, and a
      // level-3 row has 2*INDENT_SIZE spaces.
      String levelIndent = StringUtils.repeat(" ", SheetModel.INDENT_SIZE * (yLevel.getLevel() - 1));
      periodCellsRange[cellY][leftX] = new CellRange(); //aka Merged cells
      periodCellsRange[cellY][leftX].setValue(levelIndent + value);
      if (sheetModel.isYRcCodePresent()) {
        // rc code
        periodCellsRange[cellY][leftX + 1] = new CellRange();
        periodCellsRange[cellY][leftX + 1].setValue(yLevel.getRcCode());
      }
      drawFacts(periodLevel, zLevel, yLevel, leftX, cellY, yLevel.getFactMap());
    }
  }

  /**
   * Uses the first aspect that has a non-null axis id and gives "\nAXIS_ID_TC:<id>". It gives ""
   * when no aspect has one.
   */
  private String getAxisId(List<AspectData> aspectDataList) {
    return aspectDataList.stream()
            .filter(aspectData -> aspectData.getAxisId() != null)
            .findFirst()
            .map(aspectData -> String.format("\n%s:%s", "AXIS_ID_TC", aspectData.getAxisId()))
            .orElse("");
  }

  /**
   * dataFields index i maps straight to grid column leftX+i. For example, leftX 5 and index 2 go
   * to column 7. Index 0 is skipped because drawRows already wrote the row header there.
   */
  private void drawFacts(PeriodLevel periodLevel, ZLevel zLevel, YLevel yLevel, int leftX, int cellY, Map<String, Fact> facts) {
    ColumnHeader[] leaves = sheetModel.getTopHeaderModel().getLeaves();
    String[] dataFields = sheetModel.getTopHeaderModel().getDataFields();
    for (int colIndex = 1; colIndex < dataFields.length; colIndex++) {  // исключаем первый столбец
      String dataField = dataFields[colIndex];
      // The rc code column was filled by drawRows, so it is left alone here.
      if (StringUtils.equals(dataField, "rcCode")) {
        continue;
      }
      int cellX = leftX + colIndex;

      periodCellsRange[cellY][cellX] = new CellRange();

      String conceptName;
      // header_common_title_ columns get that prefix as their concept name instead of a lookup, so
      // no aspect resolution is done for them.
      if (!StringUtils.startsWith(dataField, "header_common_title_")) {
        conceptName = getConceptName(periodLevel, zLevel, yLevel, leaves, dataField);
        if (conceptName == null) {
          log.warn("Concept is null, role {}, yLevel {}, dataField {}", xbrlReportRole.getTitle(), yLevel.getTitle(), dataField);

        }
      } else {
        conceptName = "header_common_title_";
      }

      if (dataField != null) {
        // A missing fact is replaced by a fresh Fact, so the value and editable flag come from its
        // defaults.
        Fact fact = facts.getOrDefault(dataField, new Fact());
        String factValue = fact.getValue();
        periodCellsRange[cellY][cellX].setEditable(!fact.isDisabled());

        // For enumerated concepts, the stored member is shown as its label, and the concept name
        // is kept on the CellRange. drawPeriodToExcel uses that name to attach the dropdown list.
        if (sheetModel.getEnumerations().containsKey(conceptName)) {
          Optional<EnumerateItem> enumerateItemOptional = getEnumeratedFactValueByMember(sheetModel.getEnumerations(), factValue, conceptName);
          if (!enumerateItemOptional.isPresent() && StringUtils.isNotBlank(factValue)) {
            log.warn("Enumeration value not present, role {}, conceptName {}, factValue {}", xbrlReportRole.getTitle(), conceptName, factValue);
          }
          // An unknown member stays as the raw value, so the cell still shows what was stored.
          String enumValue = enumerateItemOptional.isPresent() ? enumerateItemOptional.get().getLabel() : factValue;
          periodCellsRange[cellY][cellX].setConceptName(conceptName);
          periodCellsRange[cellY][cellX].setValue(enumValue);
        } else {
          periodCellsRange[cellY][cellX].setValue(factValue);
        }
      }
    }
  }

  /**
   * Blank input gives "". Input is returned unchanged when there are no enumerations or the
   * concept is not enumerated. Other values map to the label or, with a warning, stay as given.
   */
  public String checkEnumerationValue(String factValue, AspectData concept, Map<String, List<EnumerateItem>> enumerations) {
    String conceptName = concept.getAspectValue();
    if (StringUtils.isBlank(factValue)) {
      return "";
    }
    if (CollectionUtils.isEmpty(enumerations)) {
      return factValue;
    }
    if (!enumerations.containsKey(conceptName)) {
      return factValue;
    }

    // The checks above guarantee the concept is a key, so the lookup below gets a non-null list.
    Optional<EnumerateItem> enumerateItemOptional = getEnumeratedFactValueByMember(enumerations, factValue, conceptName);
    if (!enumerateItemOptional.isPresent()) {
      log.warn("Enumeration value not present, role {}, conceptName {}, factValue {}", xbrlReportRole.getTitle(), conceptName, factValue);
    }
    return (enumerateItemOptional.isPresent()) ? enumerateItemOptional.get().getLabel() : factValue;
  }

  /**
   * @param enumerations - map of enumerations
   * @param factValue    - is usually a member value (e.g. ENU 0138R001065)
   * @param conceptName  - the EXACT name of concept
   * @return Optional<EnumerateItem> - if item was found returns optional with item, otherwise returns empty optional
   */
  public static Optional<EnumerateItem> getEnumeratedFactValueByMember(Map<String, List<EnumerateItem>> enumerations, String factValue, String conceptName) {
    // Callers must make sure conceptName is a key. An absent key gives a null list, and the stream
    // call then throws NullPointerException. The match is exact, and the first matching member
    // wins.
    List<EnumerateItem> enumerateItems = enumerations.get(conceptName);
    Optional<EnumerateItem> enumerateItemOptional = enumerateItems.stream().filter(enumerateItem -> enumerateItem.getMember().equals(factValue)).findFirst();
    return enumerateItemOptional;
  }

  /**
   * @param enumerations - map of enumerations
   * @param factValue    - label of an enumeration item
   * @param conceptName  - the EXACT name of concept
   * @return Optional<EnumerateItem> - if item was found returns optional with item, otherwise returns empty optional
   */
  public static Optional<EnumerateItem> getEnumeratedFactValueByLabel(Map<String, List<EnumerateItem>> enumerations, String factValue, String conceptName) {
    // Same precondition as the member lookup. Items are matched on their label instead, and the
    // first equal label wins.
    List<EnumerateItem> enumerateItems = enumerations.get(conceptName);
    Optional<EnumerateItem> enumerateItemOptional = enumerateItems.stream().filter(enumerateItem -> enumerateItem.getLabel().equals(factValue)).findFirst();
    return enumerateItemOptional;
  }

  /**
   * @param enumerations - map of enumerations
   * @param factValue    - user entered value (e.g. 1 - ЮЛ)
   * @param concept      - concept aspect data
   * @return String - value (usually a member) to be saved on fact
   */
  public static String getEnumeratedFactValueByLabel(Map<String, List<EnumerateItem>> enumerations, String factValue, AspectData concept) {
    /*enumerations:
    {
         CR_A:    [1 - Итого,
                   2 - ncoa],
         C0130:   [1 - ЮЛ,
                   2 - ИП,
                   3 - Физ. лица,
                   4 - не классъицировано]

         CR_BBB:  [1 - ffff,
                   2 - l;ll],
     }*/

    List<EnumerateItem> enumerateItems = enumerations.get(concept.getAspectValue());
    // An unknown concept returns the input unchanged. For a known concept, a matching label
    // becomes its member, and an unmatched label gives null. This differs from
    // checkEnumerationValue, which keeps the input.
    if (enumerateItems == null) {
      return factValue;
    }
    Optional<EnumerateItem> enumerateItemOptional = enumerateItems.stream().filter(enumerateItem -> enumerateItem.getLabel().equals(factValue)).findFirst();
    if (enumerateItemOptional.isPresent()) {
      return enumerateItemOptional.get().getMember();
    } else {
      return null;
    }
  }

  /**
   * Resolves the concept from the merged aspects of the period, Z level, row and column. It
   * returns null when AspectCellData reports no concept.
   */
  private String getConceptName(PeriodLevel periodLevel, ZLevel zLevel, YLevel yLevel, ColumnHeader[] columnHeaders, String dataField) {
    AspectCellData aspectCellData = getAspectCellData(periodLevel, zLevel, yLevel, columnHeaders, dataField);
    AspectData concept = aspectCellData.getConcept();
    if (concept == null) {
      return null;
    }
    return concept.getAspectValue();
  }

  /**
   * Aspects are gathered in this order: period, Z level, full YLevel list, then the column header.
   * The column is the first leaf whose dataField equals the one given.
   */
  private AspectCellData getAspectCellData(PeriodLevel periodLevel, ZLevel zLevel, YLevel yLevel, ColumnHeader[] columnHeaders, String dataField) {
    List<AspectData> aspectDataList = new ArrayList<>();
    aspectDataList.addAll(periodLevel.getAspectDataList());
    aspectDataList.addAll(zLevel.getAspectDataList());
    aspectDataList.addAll(yLevel.getFullAspectDataList());
    Optional<ColumnHeader> columnHeader = Arrays.stream(columnHeaders)
            .filter(c -> c.getDataField().equals(dataField))
            .findFirst();
    // The dataField must belong to one of the leaves. Otherwise get() throws
    // NoSuchElementException.
    aspectDataList.addAll(columnHeader.get().getFullAspectDataList());

    AspectCellData aspectCellData = new AspectCellData();
    aspectCellData.setAspectDataList(aspectDataList);
    return aspectCellData;
  }

  /**
   * Fills grid rows 1 to topHeaderHeight of one Z block from the header model, which is indexed
   * [column][row]. When X rc codes exist, the last header row holds rc codes with colspan 1
   * instead of captions. For example, with topHeaderHeight 3, header row y=2 lands in grid row 3.
   */
  public void drawTopheaderArray(int leftX) {

    for (int y = 0; y < sheetModel.getTopHeaderHeight(); y++) {
      int cellY = y + 1; // row 0 holds the period label
      for (int x = leftX; x < leftX + sheetModel.getTableWidth(); x++) {
        int cellX = x;
        // This branch hits only on the last header row (y+1 == topHeaderHeight).
        if (y + 1 == sheetModel.getTopHeaderHeight() && sheetModel.isXRcCodePresent()) { //last topheader row
          String value = sheetModel.getTopHeaderModel()
                  .getRcCodes()[x - leftX];

          periodCellsRange[cellY][cellX] = new CellRange(); //aka Merged cells
          periodCellsRange[cellY][cellX].setValue(value);
          periodCellsRange[cellY][cellX].setColspan(1);
        } else {
          ColumnHeader columnHeader = sheetModel.getTopHeaderModel().getTopHeaderModel()[x - leftX][y];
          if (columnHeader != null) {
            // In column mode, common-title headers drop to grid row topHeaderHeight, which is the
            // last header row. Other headers stay at y+1.
            if (yLevelAsColumns) {
              if (columnHeader.getDataField() != null && columnHeader.getDataField().startsWith("header_common_title_")) {
                cellY = sheetModel.getTopHeaderHeight(); // last top header row
              } else {
                cellY = y + 1;
              }
            }
            periodCellsRange[cellY][cellX] = new CellRange(); //aka Merged cells
            String value = StringUtils.isNotBlank(columnHeader.getCaption())
                    ? columnHeader.getCaption()
                    : "";
            // Captions that are the bare header_common_title_ marker are shown blank.
            if (StringUtils.startsWith(value, "header_common_title_")) {
              value = "";
            }
            if (BooleanUtils.isTrue(xlsxWriteAspectData)) {
              value = value + "\n" + aspectDataListToString(columnHeader.getFullAspectDataList());
            }
            periodCellsRange[cellY][cellX].setValue(value);
            // The colspan is kept so that drawPeriodToExcel can merge this cell across that many
            // columns.
            periodCellsRange[cellY][cellX].setColspan(columnHeader.getColspan());
          }
        }
      }
    }
  }

  /**
   * Produces one line per aspect: concept as "CONCEPT: value", dimension as "DIMENSION: aspect
   * ->value". Other types give an empty line, and an empty list gives "".
   */
  public String aspectDataListToString(List<AspectData> aspectDataList) {
    return aspectDataList.stream()
            .map(aspectData -> {
              if (aspectData.getType().equals(AspectType.CONCEPT)) {
                return "CONCEPT: " + aspectData.getAspectValue();
              } else if (aspectData.getType().equals(AspectType.DIMENSION)) {
                return "DIMENSION: " + aspectData.getAspect() + " ->" + aspectData.getAspectValue();
              } else {
                return "";
              }
            })
            .collect(Collectors.joining("\n"));
  }

  /**
   * Calls drawPeriodLevel for every period and ORs the results. If any exception occurs, it is
   * printed, the periods after it are not drawn, and the result so far is returned.
   */
  private boolean drawRole() {
    boolean isThereAnyData = false;
    try {
      for (int periodIndex = 0; periodIndex < sheetModel.getTlbUiModel().getPeriodLevelList().size(); periodIndex++) {
        PeriodLevel periodLevel = sheetModel.getTlbUiModel().getPeriodLevelList().get(periodIndex);

        // drawPeriodLevel is placed first so that the OR never skips it once data has been found.
        isThereAnyData = drawPeriodLevel(periodIndex, periodLevel) || isThereAnyData;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return isThereAnyData;
  }

  /**
   * Writes row 0 of a Z block: "T= label" at its left edge and "Z= title" at its right edge. For
   * example, with tableWidth 4 and offset 5, these go to columns 5 and 8. With tableWidth 1 both
   * land in one cell, and the Z label overwrites the T label.
   */
  private void drawGridLabels(int zTableOffset, PeriodLevel periodLevel, ZLevel zLevel) {

    int firstColumnIndex = zTableOffset; //left edge (top)
    int lastColumnIndex = zTableOffset + sheetModel.getTableWidth() - 1; //right edge (top)
    int rowIndex = 0;

    // T={date}
    periodCellsRange[rowIndex][firstColumnIndex] = new CellRange();
    String periodLabelText = StringUtils.isNotBlank(periodLevel.getLabel())
            ? periodLevel.getLabel()
            : "empty period label";
    periodCellsRange[rowIndex][firstColumnIndex].setValue("T= " + periodLabelText);

    // Z={title}
    periodCellsRange[rowIndex][lastColumnIndex] = new CellRange();
    periodCellsRange[rowIndex][lastColumnIndex].setValue("Z= " + zLevel.getTitle());

  }

  /**
   * Builds a new grid for one period and lays out each printed Z level as a block of tableWidth
   * columns plus one divider. The block offset uses the count of printed levels, so skipped levels
   * leave no gap. For example, with tableWidth 4, the blocks start at columns 0, 5 and 10. Returns
   * true if any Z level, printed or not, holds data.
   */
  private boolean drawPeriodLevel(int periodIndex, PeriodLevel periodLevel) {
    List<ZLevel> zLevelList = periodLevel.getZLevelList();
    // There is one extra row for the label row. The column count, (tableWidth+2) times the number
    // of Z levels, is at least the (tableWidth+1)*zSize-1 columns written out.
    periodCellsRange = new CellRange[sheetModel.getTableHeight() + 1][(sheetModel.getTableWidth() + 1 + 1) * zLevelList.size()];
    int actualZIdx = 0;
    boolean isThereAnyData = false;
    for (int z = 0; z < zLevelList.size(); z++) {

      ZLevel zLevel = zLevelList.get(z);
      List<YLevel> yLevelsUnwinded = new ArrayList<>();
      // In column mode the list stays empty, so isThereAnyDataInZ is false and drawLines fills the
      // block.
      if (!yLevelAsColumns) {
        yLevelsUnwinded = sheetModel.getLeftHeaderModel().prepareLeftHeader(zLevel);
      }
      // A row has data when any non-null fact has a value other than "". A fact whose value is
      // null therefore also counts.
      boolean isThereAnyDataInZ = yLevelsUnwinded.stream().anyMatch(it -> it.getFactMap().values().stream().anyMatch(v -> (v != null && !("".equals(v.getValue())))));
      isThereAnyData = isThereAnyData || isThereAnyDataInZ;

      boolean needPrintZ = !exportWithDataOnly || isThereAnyDataInZ;
      if (needPrintZ) {
        // Runs before drawing because drawRows and drawLines read each YLevel's full aspect list.
        YLevel.collectFullAspectListForEachYLevel(zLevel.getYLevelList(), null);
        int zTableOffset = actualZIdx * (sheetModel.getTableWidth() + 1);
        actualZIdx++;
        // labels with period and Z
        drawGridLabels(zTableOffset, periodLevel, zLevel);
        if (CollectionUtils.isEmpty(yLevelsUnwinded)) {
          drawLines(periodLevel, zLevel, zTableOffset);
        } else {
          drawRows(periodLevel, zLevel, zTableOffset, yLevelsUnwinded);
        }
        // Заполнение верхнего заголовка
        drawTopheaderArray(zTableOffset);
      }
    }
    // When every Z level was skipped, nothing is written to the sheet for this period.
    if (actualZIdx > 0) {
      drawPeriodToExcel(periodIndex, actualZIdx);
    }
    return isThereAnyData;
  }

  /**
   * Picks the row set from the first top YLevel's node type. ASPECT gives only the leaves. RULE
   * gives each top node followed by the leaves below it. Any other type gives no rows. The first
   * node's level serves as maxLevel for the column offsets used in drawLine.
   */
  private void drawLines(PeriodLevel periodLevel, ZLevel zLevel, int leftX) {
    List<YLevel> yLevelList = zLevel.getYLevelList();
    if (CollectionUtils.isEmpty(yLevelList)) {
      return;
    }

    int cellY = sheetModel.getTopHeaderHeight() + 1;
    Integer maxLevel = yLevelList.get(0).getLevel();

    List<YLevel> yLevelLastChildList = new ArrayList<>();
    if (NodeType.ASPECT.equals(yLevelList.get(0).getNodeType())) {
      for (YLevel yLevel : yLevelList) {
        yLevelLastChildList.addAll(prepareLastChildList(yLevel));
      }
    }
    if (NodeType.RULE.equals(yLevelList.get(0).getNodeType())) {
      for (YLevel yLevel : yLevelList) {
        yLevelLastChildList.addAll(prepareRuleChildList(yLevel));
      }
    }

    for (YLevel yLevel : yLevelLastChildList) {
      drawLine(periodLevel, zLevel, leftX, yLevel, maxLevel, cellY);
      cellY++;
    }
  }

  /**
   * Returns the node itself, then the leaves under each of its children, leaving out intermediate
   * nodes. For example, rule R with children A (a leaf) and B (with children B1 and B2) gives [R,
   * A, B1, B2].
   */
  private List<YLevel> prepareRuleChildList(YLevel yLevel) {
    if (yLevel == null) {
      return Collections.emptyList();
    }
    List<YLevel> yLevelRuleChildList = new ArrayList<>();
    List<YLevel> yLevelList = yLevel.getYLevelList();
    yLevelRuleChildList.add(yLevel);
    for (YLevel level : yLevelList) {
      yLevelRuleChildList.addAll(prepareLastChildList(level));
    }
    return yLevelRuleChildList;

  }

  /**
   * Collects leaves depth-first in child order, and a node without children returns itself. For
   * example, node N with children A and B, where B has children B1 and B2, gives [A, B1, B2]. A
   * null node gives an empty list.
   */
  private List<YLevel> prepareLastChildList(YLevel yLevel) {
    if (yLevel == null) {
      return Collections.emptyList();
    }
    List<YLevel> yLevelLastChildList = new ArrayList<>();
    List<YLevel> yLevelList = yLevel.getYLevelList();
    if (CollectionUtils.isEmpty(yLevelList)) {
      yLevelLastChildList.add(yLevel);
      return yLevelLastChildList;
    }
    for (YLevel level : yLevelList) {
      yLevelLastChildList.addAll(prepareLastChildList(level));
    }
    return yLevelLastChildList;
  }

  /**
   * Fills one grid row from column leftX onward, including column 0, unlike drawFacts. Cells of
   * RULE rows are filled only from column maxLevel-level onward. For example, with maxLevel 3 and
   * level 1, columns 0 and 1 stay empty. No concept name is stored here, so these cells never get
   * a dropdown list.
   */
  private void drawLine(PeriodLevel periodLevel, ZLevel zLevel, int leftX, YLevel yLevel, Integer maxLevel, int cellY) {
    ColumnHeader[] leaves = sheetModel.getTopHeaderModel().getLeaves();
    String[] dataFields = sheetModel.getTopHeaderModel().getDataFields();
    for (int colIndex = 0; colIndex < dataFields.length; colIndex++) {
      if (yLevel.getNodeType() != NodeType.RULE || ((maxLevel - yLevel.getLevel()) <= colIndex)) {

        String dataField = dataFields[colIndex];
        int cellX = leftX + colIndex;
        try {
          periodCellsRange[cellY][cellX] = new CellRange();
        } catch (Throwable e) {
          e.printStackTrace();
        }
        String conceptName;
        if (!StringUtils.startsWith(dataField, "header_common_title_")) {
          conceptName = getConceptName(periodLevel, zLevel, yLevel, leaves, dataField);
          if (conceptName == null) {
            log.warn("Concept is null, role {}, yLevel {}, dataField {}", xbrlReportRole.getTitle(), yLevel.getTitle(), dataField);
          }
        } else {
          // On RULE rows, title columns show the fact value as a locked cell. A non-abstract node
          // with a value spans level columns, so at level 2 it merges two cells.
          conceptName = "header_common_title_";
          if (yLevel.getNodeType() == NodeType.RULE) {
            Fact fact = yLevel.getFactMap().getOrDefault(dataField, new Fact());
            String factValue = fact.getValue();
            periodCellsRange[cellY][cellX].setEditable(false);
            if (!yLevel.isAbstractNode() && !StringUtils.isBlank(factValue)) {
              periodCellsRange[cellY][cellX].setColspan(yLevel.getLevel());
            }
            periodCellsRange[cellY][cellX].setValue(factValue);
            continue;
          }
        }

        if (dataField != null) {
          Fact fact = yLevel.getFactMap().getOrDefault(dataField, new Fact());
          String factValue = fact.getValue();
          periodCellsRange[cellY][cellX].setEditable(!fact.isDisabled());
          // A blank value leaves the cell without a value, but its editable flag is still set from
          // the fact.
          if (StringUtils.isNotBlank(factValue)) {
            if (sheetModel.getEnumerations().containsKey(conceptName)) {
              Optional<EnumerateItem> enumerateItemOptional = getEnumeratedFactValueByMember(sheetModel.getEnumerations(), factValue, conceptName);
              if (!enumerateItemOptional.isPresent()) {
                log.warn("Enumeration value not present, role {}, conceptName {}, factValue {}", xbrlReportRole.getTitle(), conceptName, factValue);
              }
              String enumValue = enumerateItemOptional.isPresent() ? enumerateItemOptional.get().getLabel() : factValue;
              periodCellsRange[cellY][cellX].setValue(enumValue);
            } else {
              periodCellsRange[cellY][cellX].setValue(factValue);
            }
          }
        }
      }
    }
  }

  /**
   * Copies the grid into sheet rows shifted by the period's bias, writing (tableWidth+1)*zSize-1
   * columns so that the trailing divider is dropped. For example, with tableWidth 4 and zSize 2,
   * it writes x 0 to 8, where x 4 is the divider and x 0 and 5 are first columns. The first column
   * of each block and all header rows get the header style, and dividers get no style. Data cells
   * get the disabled style when their CellRange is locked; otherwise they get the bordered style,
   * including empty slots.
   */
  private void drawPeriodToExcel(int periodIndex, int zSize) {
    int periodBias = sheetModel.getPeriodBias(periodIndex);
    setWidths(zSize);
    // Заполнение таблицы
    for (int y = 0; y < sheetModel.getTableHeight(); y++) {
      Row row = sheet.createRow(y + periodBias);
      for (int x = 0; x < (sheetModel.getTableWidth() + 1) * zSize - 1; x++) {
        Cell cell = row.createCell(x);
        boolean isVertDivider = (x % (sheetModel.getTableWidth() + 1)) == sheetModel.getTableWidth();
        boolean isFirstColumn = (x % (sheetModel.getTableWidth() + 1)) == 0;
        boolean isTopHeader = y < sheetModel.getTopHeaderHeight() + 1;
        CellRange cellRange = periodCellsRange[y][x];

        if (isFirstColumn) { // color light gray
          cell.setCellStyle(getCellStyleHeader());
        } else if (!isVertDivider) {
          if (isTopHeader) {
            cell.setCellStyle(getCellStyleHeader());
          } else {
            if (cellRange != null && !cellRange.isEditable()) {
              cell.setCellStyle(getCellStyleDisabled());
            } else {
              cell.setCellStyle(getCellStyleBordered());
            }
          }
        }
        if (cellRange != null) {
          if (StringUtils.isNotBlank(cellRange.getValue())) {
            cell.setCellValue(cellRange.getValue());
          }

          // With aspect data on, data cells that carry a concept name show that name in place of
          // the value.
          if (BooleanUtils.isTrue(xlsxWriteAspectData) && !isTopHeader && !isFirstColumn && StringUtils.isNotBlank(cellRange.getConceptName())) {
            cell.setCellValue(cellRange.getConceptName());
          }
          String conceptName = cellRange.getConceptName();
          // Only cells whose concept is listed in the enumeration sheet receive a dropdown; see
          // addEnumConstraintsToCell.
          addEnumConstraintsToCell(cell, conceptName);

          // Merges this cell with the colspan-1 cells to its right on the same row.
          if (cellRange.getColspan() > 1) {
            try {
              addMergedRegion(
                      new CellRangeAddress(
                              y + periodBias, // first row
                              y + periodBias, // last row
                              x, // first column
                              x + cellRange.getColspan() - 1 // last column
                      ));
            } catch (Throwable e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
  }

  /**
   * Returns the existing row, or a newly created one when none exists at that index.
   */
  public Row getRow(int rowNum){
    XSSFRow row = sheet.getRow(rowNum);
    if(row == null){
      return sheet.createRow(rowNum);
    } else {
      return row;
    }
  }

  public Cell createCell(Row row, int colNum ){
    return row.createCell(colNum);
  }

  /**
   * The same as the three-argument form with no error box shown.
   */
  public void addEnumConstraintsToCell(Cell cell, String conceptName) {
    addEnumConstraintsToCell(cell, conceptName, false);
  }

  /**
   * Adds a one-cell list validation whose source is the enumeration sheet reference for the
   * concept. Blank cells are allowed. With isShowError false, Excel still offers the list but
   * accepts other typed values without an error.
   */
  public void addEnumConstraintsToCell(Cell cell, String conceptName, boolean isShowError) {
    if (StringUtils.isNotBlank(conceptName) && xlsxEnumerationDataSheet.getEnumPageItemsMap().containsKey(conceptName)) {
      // Constraint the user to choose from valid list
      CellRangeAddressList addressList = new CellRangeAddressList(cell.getRow().getRowNum(), cell.getRow().getRowNum(), cell.getColumnIndex(), cell.getColumnIndex());
      XSSFDataValidationHelper dvHelper = new XSSFDataValidationHelper(sheet);
      XSSFDataValidationConstraint constraint = (XSSFDataValidationConstraint) dvHelper.createFormulaListConstraint(
              xlsxEnumerationDataSheet.getEnumReference(conceptName));
      XSSFDataValidation dataValidation = (XSSFDataValidation) dvHelper.createValidation(constraint, addressList);
      dataValidation.setEmptyCellAllowed(true);
      dataValidation.setShowErrorBox(isShowError);
      sheet.addValidationData(dataValidation);
    }
  }

  /**
   * Uses the same column range as drawPeriodToExcel. The first column of each Z block gets 150*85
   * units, and the others, including dividers, get 60*85.
   */
  private void setWidths(int zSize) {
    for (int x = 0; x < (sheetModel.getTableWidth() + 1) * zSize - 1; x++) {
      boolean isFirstColumn = (x % (sheetModel.getTableWidth() + 1)) == 0;
      if (isFirstColumn) {
        sheet.setColumnWidth(x, 150 * 85); // 150 px
      } else {
        sheet.setColumnWidth(x, 60 * 85); // 60 px
      }
    }
  }

  /**
   * Hair borders on all four sides, wrapped text and top alignment. This is the base the other two
   * styles repeat.
   */
  public void createDefaultStyle() {
    XSSFWorkbook workbook = sheet.getWorkbook();
    CellStyle style = workbook.createCellStyle();
    style.setBorderBottom(BorderStyle.HAIR);
    style.setBorderTop(BorderStyle.HAIR);
    style.setBorderRight(BorderStyle.HAIR);
    style.setBorderLeft(BorderStyle.HAIR);
    style.setWrapText(true);
    style.setVerticalAlignment(VerticalAlignment.TOP);
    CELL_STYLE_BORDERED = style;
  }

  /**
   * Adds a solid 25% grey fill and a 10-point black Arial font to the base style. It is used for
   * header rows and for the first column of each block.
   */
  public void createBoldStyle() {
    XSSFWorkbook workbook = sheet.getWorkbook();
    CellStyle style = workbook.createCellStyle();
    style.setBorderBottom(BorderStyle.HAIR);
    style.setBorderTop(BorderStyle.HAIR);
    style.setBorderRight(BorderStyle.HAIR);
    style.setBorderLeft(BorderStyle.HAIR);
    style.setWrapText(true);
    style.setVerticalAlignment(VerticalAlignment.TOP);
    style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
    style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

    XSSFFont defaultFont = workbook.createFont();
    defaultFont.setFontHeightInPoints((short) 10);
    defaultFont.setFontName("Arial");
    defaultFont.setColor(IndexedColors.BLACK.getIndex());
    defaultFont.setItalic(false);
    style.setFont(defaultFont);

    CELL_STYLE_HEADER = style;
  }

  /**
   * Uses the same grey fill as the header style but keeps the workbook default font. It marks
   * cells whose fact is disabled.
   */
  public void createDisabledStyle() {
    XSSFWorkbook workbook = sheet.getWorkbook();
    CellStyle style = workbook.createCellStyle();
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

  public CellStyle getCellStyleBordered() {
    return CELL_STYLE_BORDERED;
  }

  public CellStyle getCellStyleHeader() {
    return CELL_STYLE_HEADER;
  }

  public CellStyle getCellStyleDisabled() {
    return CELL_STYLE_DISABLED;
  }

  /**
   * Any failure, such as a region overlapping an existing merge, is printed and that region is not
   * added.
   */
  public void addMergedRegion(CellRangeAddress region) {
    try {
      sheet.addMergedRegion(region);
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  public void setColumnWidth(int colNumber, int width) {
    sheet.setColumnWidth(colNumber, width);
  }

  public XlsxEnumerationDataSheet getEnumeratorData() {
    return xlsxEnumerationDataSheet;
  }

  /**
   * Applies the same border style to all four edges of the region through RegionUtil.
   */
  public void setRegionBorder(BorderStyle border, CellRangeAddress cra) {
    // bottom, top, left, right
    RegionUtil.setBorderBottom(border, cra, sheet);
    RegionUtil.setBorderTop(border, cra, sheet);
    RegionUtil.setBorderLeft(border, cra, sheet);
    RegionUtil.setBorderRight(border, cra, sheet);
  }

  public boolean isExportWithDataOnly() {
    return exportWithDataOnly;
  }
}
