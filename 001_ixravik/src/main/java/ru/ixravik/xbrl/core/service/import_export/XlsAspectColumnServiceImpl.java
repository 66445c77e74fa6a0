package ru.ixravik.xbrl.core.service.import_export;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.core.exception.IncorrectXAxisException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.UnsupportedAlternativeExportRoleException;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.tableLinkBase.AspectNodeMember;
import ru.ixravik.xbrl.core.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.core.model.tableLinkBase.DimensionDTO;
import ru.ixravik.xbrl.core.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.core.model.tableLinkBase.MemberDTO;
import ru.ixravik.xbrl.core.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.Fact;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.PeriodLevel;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.TLBUiModel;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.YLevel;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.ZLevel;
import ru.ixravik.xbrl.core.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.core.service.AspectNodeService;
import ru.ixravik.xbrl.core.service.TableLinkBaseDataService;
import ru.ixravik.xbrl.core.service.XbrlReportService;
import ru.ixravik.xbrl.core.utils.LabelUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.BodyRow;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.Grid;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.TableLinkViewUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.TopHeaderModel;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.XlsxAxisStructure;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.XlsxParser;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.XslxSheet;

@Service
public class XlsAspectColumnServiceImpl implements XlsAspectColumnService {

    private final static Logger log = LoggerFactory.getLogger(XlsAspectColumnServiceImpl.class);

    /**
     * Per-row flag for the import walk. parseBody resets it to false at the start of every body
     * row. getCurrentAxisStructureItem sets it when a row header cell holds a label that is not a
     * known child but the current node has an ASPECT child, which marks the row as one that binds
     * an open axis member. Being static, it is shared by every instance of the class.
     */
    private static Boolean isRowWithOpenAxis = false;
    /**
     * Expected number of open-axis members for the current import row. parseBody resets it per
     * row; it is raised once per open row from the current node and through
     * countTypedMembersPerRow, then compared with the size of currentRowAspectNodeMemberList to
     * decide whether the row's members are kept.
     */
    private static int countTypedMemberForRow = 0;

    @Autowired
    private AspectNodeService aspectNodeService;

    @Autowired
    private TableLinkBaseDataService tableLinkBaseDataService;


    @Autowired
    private XbrlReportService xbrlReportService;


    /**
     * Result of parseAspectAsColumnsRole, with one entry per non-blank data cell read by
     * parseBody. The method clears it on entry and returns this same list, so a list returned
     * earlier is emptied and refilled by the next import on this instance.
     */
    private List<AspectCellData> editedCellList = new ArrayList<>();
    /**
     * Open-axis members from every accepted import row across all blocks; filled from
     * currentRowAspectNodeMemberList in parseBody and passed in one saveMembers call at the end of
     * parseAspectAsColumnsRole.
     */
    private List<AspectNodeMember> aspectNodeMemberList = new ArrayList<>();
    /**
     * Members created by getCurrentAxisStructureItem for the row being parsed. parseBody assigns a
     * fresh list at the start of each row, then either moves its contents into
     * aspectNodeMemberList or drops them when the row fails the open-axis checks.
     */
    private List<AspectNodeMember> currentRowAspectNodeMemberList = new ArrayList<>();

    /**
     * Maps a dimension name to its member list, loaded lazily by getDimensionMember so each
     * dimension is fetched once. Only non-empty lists are stored. parseAspectAsColumnsRole does
     * not clear it; only clearDimensionMemberCache does.
     */
    private Map<String, List<MemberDTO>> dimensionMemberCache = new HashMap<>();

    /**
     * Level given to the synthetic root of a header or axis structure tree, so its direct children
     * sit at level 0. getCurrentAxisStructureItem compares a column's offset with level + 1, which
     * for the root is 0, so a cell in a block's first column never climbs past the root.
     */
    private final int ARTIFICIAL_BASE_PARENT_LEVEL = -1;

    /**
     * Builds the shared column layout for one role. Both axes go through the same header-building
     * call, with the same period axis and default-dimension hash function and each with its own
     * level map; buildHeaderCrossing then merges the Y aspect levels into the X title column.
     * Export and import both call it, so they agree on every column position. It throws
     * UnsupportedAlternativeExportRoleException when an axis lacks exactly one aspect column or
     * the X axis lacks exactly one title column.
     */
    private Grid buildGridStructure(AxisMemberHierarchy xHierarchy, AxisMemberHierarchy yHierarchy,
                                    String periodAxis, Map<String, String> dimensionsDefault) throws UnsupportedAlternativeExportRoleException {
        ColumnHeader xAspectColumnHeader = null;
        ColumnHeader yAspectColumnHeader = null;
        Map<Integer, Set<String>> xLevelAspectColumnMap = new HashMap<>();
        Map<Integer, Set<String>> yLevelAspectColumnMap = new HashMap<>();

        Function<AspectCellData, String> calcDimensionOpenHashByAspectCellData = aspectNodeService.calcDimensionOpenHashByAspectCellData(dimensionsDefault);

        ColumnHeader xHeader = tableLinkBaseDataService.buildColumnsFromHierarchyWithAspectColumn(
                xHierarchy, periodAxis, xAspectColumnHeader, xLevelAspectColumnMap, ARTIFICIAL_BASE_PARENT_LEVEL, calcDimensionOpenHashByAspectCellData);
        ColumnHeader yHeader = tableLinkBaseDataService.buildColumnsFromHierarchyWithAspectColumn(
                yHierarchy, periodAxis, yAspectColumnHeader, yLevelAspectColumnMap, ARTIFICIAL_BASE_PARENT_LEVEL, calcDimensionOpenHashByAspectCellData);
        TopHeaderModel.buildColumnAspectsMap(xHeader.getColumnList(), null);
        return buildHeaderCrossing(xHeader, yHeader);
    }

    /**
     * Draws each period as a horizontal band of rows starting at row index 4, and each Z level in
     * it as a block to the right of the previous one, all drawn with the same crossed header.
     * Returns whether any Z block, drawn or skipped, held a data value. When the sheet is set to
     * export only data, blocks without values are skipped and the next drawn block takes their
     * column position.
     */
    @Override
    public boolean drawRoleWithYLevelColumns(XslxSheet xslxSheet,
                                             TLBUiModel tlbUiModel)
            throws UnsupportedAlternativeExportRoleException, IOException {
        TableLinkBaseStructure currentStructure = tlbUiModel.getStaticStructure();
        boolean isThereAnyData = false;
        XbrlReportRole xbrlReportRole = xbrlReportService.findReportRoleSafe(tlbUiModel.getRoleId());
        // The Y axis comes from the role's stored static structure JSON, parsed here with a new
        // ObjectMapper. The X axis, period axis and default dimensions come from the model's own
        // structure.
        TableLinkBaseStructure tableLinkBaseStructure = new ObjectMapper().readValue(xbrlReportRole.getStaticStructureJson(), TableLinkBaseStructure.class);
        Grid grid = buildGridStructure(currentStructure.getXAxis(), tableLinkBaseStructure.getYAxis(),
                currentStructure.getPeriodAxis(), currentStructure.getDimensionsDefault());
        grid.setEnumerations(tlbUiModel.getEnumerations());
        // True when the crossed header kept its X aspect column; buildHeaderCrossing removes that
        // column when no X aspect level has a hash. prepareYLevel then adds a disabled
        // aspectColumn fact with no value set to every Y level, so each body row has a cell under
        // that column.
        boolean hasAspectX = grid.getHeaderList().stream().anyMatch(columnHeader -> columnHeader.getDataField().equals("aspectColumn"));

        List<PeriodLevel> periodLevelList = tlbUiModel.getPeriodLevelList();
        int lastYOffset = 4;
        for (PeriodLevel periodLevel: periodLevelList) {
            boolean hasRows = false;
            int maxBodyRowCount = 0;
            int lastXOffset = 0;
            List<ZLevel> zLevelList = periodLevel.getZLevelList();
            List<BodyRow> bodyRowList = new ArrayList<>();
            for (ZLevel zLevel : zLevelList) {
                List<YLevel> yLevelList = new LinkedList<>();
                List<YLevel> yLevelListInitial = zLevel.getYLevelList();
                YLevel.collectFullAspectListForEachYLevel(yLevelListInitial, null);
                // The rc code column is filled for every row only when at least one top-level Y
                // level of this Z block has a non-blank rc code; nested levels are not checked
                // here.
                boolean hasYRc = yLevelListInitial.stream().anyMatch(yLevel -> StringUtils.isNotBlank(yLevel.getRcCode()));
                for (YLevel yLevel: yLevelListInitial) {
                    yLevelList.addAll(prepareYLevel(yLevel, 0, hasAspectX, hasYRc));
                }
                // prepareYLevel has already split ASPECT branches into one entry per aspect path,
                // and fillBodyRows turns that flat list into sheet rows.
                bodyRowList = fillBodyRows(yLevelList);

                if (bodyRowList.size() > 0) {
                    hasRows = true;
                }
                maxBodyRowCount = Math.max(maxBodyRowCount, bodyRowList.size());

                // A block counts as having data when some row holds a fact outside the row label
                // keys (prefix Level_) and rc code keys (prefix rcCode) whose value is not exactly
                // the empty string.
                boolean isThereAnyDataInZ = bodyRowList.size() != 0 && bodyRowList.stream().anyMatch(l -> l.getValueMap().keySet().stream().filter( k -> !k.startsWith("Level_") && !k.startsWith("rcCode")).anyMatch(v -> l.getValueMap().get(v) != null && !"".equals(l.getValueMap().get(v).getValue()) ));
                isThereAnyData = isThereAnyData || isThereAnyDataInZ;
                // A skipped block leaves lastXOffset unchanged, so no empty gap is left for it.
                if (xslxSheet.isExportWithDataOnly() && !isThereAnyDataInZ) continue;

                Grid currentGrid = new Grid(grid);
                currentGrid.setBodyRowList(bodyRowList);
                currentGrid.setYOffset(lastYOffset);
                currentGrid.setXOffset(lastXOffset);
                currentGrid.setZAxis(zLevel);
                currentGrid.setPeriod(periodLevel);

                drawGrid(xslxSheet, currentGrid);
                // Each block is followed by one empty column. Example: a block at column 0 with 7
                // columns puts the next one at column 8 and leaves column 7 empty. The import
                // finds the next block by scanning right from the last column of the previous
                // block for the T= cell.
                lastXOffset = lastXOffset + currentGrid.getColumnCount() + 1;
            }
            // Band height uses the rows of the tallest Z block, at least 1, plus one spacer row when
            // any block had rows. Example: band at row 4, headerHeight 3, 5 rows gives the next
            // band at 4 + 3 + 5 + 1 = 13.
            int bodyRowListSize = maxBodyRowCount;
            if (bodyRowListSize == 0) bodyRowListSize = 1;
            lastYOffset = lastYOffset + grid.getHeaderHeight() + bodyRowListSize + BooleanUtils.toInteger(hasRows);
        }
        return isThereAnyData;
    }

    /**
     * Lays out one block: the coordinate row at yOffset, then header groups from yOffset + 1 in
     * the order title, rc code, X aspect, data, and then the body. That order fixes the insertion
     * keys of columnHashMap. drawBody treats the first yHeaderWidth keys, which are the Y level
     * leaves under the title, as row headers. parseAspectAsColumnsGrid registers columns in the
     * same order, so both sides map keys to the same columns.
     */
    private void drawGrid(XslxSheet xslxSheet, Grid currentGrid) {
        int columnCount = currentGrid.getColumnCount();
        int xOffset = currentGrid.getXOffset();
        xslxSheet.setColumnWidth(xOffset, 12750);
        for (int i=xOffset; i<=columnCount+xOffset; i++) {
            xslxSheet.setColumnWidth(i, 5100);
        }

        List<ColumnHeader> headerList = currentGrid.getHeaderList();
        ColumnHeader titleHeader = null;
        ColumnHeader rcHeader = null;
        ColumnHeader aspectHeader = null;
        List<ColumnHeader> dataHeaderList = new LinkedList<>();
        if (CollectionUtils.isEmpty(headerList)) {
            throw new RuntimeException("Экспорт xlsx, заголовок по оси х пустой");
        }
        for (ColumnHeader columnHeader: headerList) {
            if (StringUtils.equals(columnHeader.getDataField(), "title")) {
                if (titleHeader != null) {
                    throw new RuntimeException("Экспорт xlsx, заголовок имеет более одной группы заголовка для заголовка по y");
                }
                titleHeader = columnHeader;
            } else if (StringUtils.equals(columnHeader.getDataField(), "aspectColumn")) {
                  aspectHeader = columnHeader;
            } else if (StringUtils.equals(columnHeader.getDataField(), "rcCode")) {
                rcHeader = columnHeader;
            } else {
                dataHeaderList.add(columnHeader);
            }
        }
        // Without a title group there are no row header columns, so the block cannot be laid out.
        if (titleHeader == null) {
            throw new RuntimeException();
        }

        drawGridCoordinates(xslxSheet, currentGrid);
        // Last header row. Example: a block at row 4 with headerHeight 4 (three header rows plus
        // the coordinate row) gives 4 - 1 + 4 = 7, so header rows run from 5 to 7 and the body
        // starts at row 8; leaves are padded down to row 7.
        int maxHeaderYOffset = currentGrid.getYOffset() - 1 + currentGrid.getHeaderHeight();

        Map<Integer, ColumnHeader> columnHashMap = new LinkedHashMap<>();
        drawHeaderGroup(xslxSheet, titleHeader, xOffset, currentGrid.getYOffset() + 1, columnHashMap, false, maxHeaderYOffset);
        xOffset = xOffset + titleHeader.getColspan();
        if (rcHeader != null) {
            drawHeaderGroup(xslxSheet, rcHeader, xOffset, currentGrid.getYOffset() + 1, columnHashMap, false, maxHeaderYOffset);
            xOffset = xOffset + rcHeader.getColspan();
        }
        // Each X aspect level is drawn one row lower in the same column, starting right below the
        // coordinate row; isAspectColumn keeps these items out of columnHashMap. Example: two
        // levels in a block starting at row 4 occupy rows 5 and 6.
        if (aspectHeader != null) {
            int aspectYOffset = currentGrid.getYOffset() + 1;
            for (ColumnHeader aspectHeaderItem: aspectHeader.getColumnList()) {
                drawHeaderGroup(xslxSheet, aspectHeaderItem, xOffset, aspectYOffset, columnHashMap, true, maxHeaderYOffset);
                aspectYOffset++;
            }

            aspectHeader.setX(xOffset);

            // The aspect column itself is registered once, at its own x, after its level captions
            // are drawn, so each body row gets one cell under it.
            columnHashMap.put(columnHashMap.keySet().size(), aspectHeader);
            xOffset = xOffset + aspectHeader.getColspan();
        }
        for (ColumnHeader dataHeader: dataHeaderList) {
            drawHeaderGroup(xslxSheet, dataHeader, xOffset, currentGrid.getYOffset() + 1, columnHashMap, false, maxHeaderYOffset);
            xOffset = xOffset + dataHeader.getColspan();
        }

        getLeafList(Collections.singletonList(titleHeader));

        drawBody(currentGrid, columnHashMap, xslxSheet);
    }

    /**
     * Writes the block's coordinate row: T= plus the period label in the first column, Z= plus the
     * Z title in the last column, and header-styled empty cells between them. Example: a block at
     * column 8 with 6 columns puts T at 8, Z at 13 and fillers at 9 to 12. The import relies on
     * these prefixes to find blocks and read period and Z, and searchXAxises uses them to find the
     * block width.
     */
    private void drawGridCoordinates(XslxSheet xslxSheet, Grid currentGrid) {
        int yOffset = currentGrid.getYOffset();
        int xOffset = currentGrid.getXOffset();
        Row row = xslxSheet.getRow(yOffset);
        Cell cellPeriod = xslxSheet.createCell(row, xOffset);
        cellPeriod.setCellStyle(xslxSheet.getCellStyleHeader());
        cellPeriod.setCellValue("T= " + currentGrid.getPeriod().getLabel());

        int lastColumnNumber = xOffset + currentGrid.getColumnCount() - 1;
        Cell cellZ = xslxSheet.createCell(row, lastColumnNumber);
        cellZ.setCellStyle(xslxSheet.getCellStyleHeader());
        cellZ.setCellValue("Z= " + currentGrid.getZAxis().getTitle());
        for (int columnNumber = xOffset + 1; columnNumber < lastColumnNumber; columnNumber++) {
            Cell rowEmptyCell = xslxSheet.createCell(row, columnNumber);
            rowEmptyCell.setCellStyle(xslxSheet.getCellStyleHeader());
        }
    }

    /**
     * Writes the body rows below the header, one cell per registered column in key order. The
     * aspect data of the column, row, period and Z are used to find each cell's concept. Leading
     * cells of a row that have no fact are merged upward with the cell above, so a Y label shared
     * by several rows appears once. Returns without writing when there are no rows or no columns.
     */
    private void drawBody(Grid grid, Map<Integer, ColumnHeader> columnMap, XslxSheet xslxSheet) {
        if (grid == null) {
            return;
        }
        List<BodyRow> bodyRowList = grid.getBodyRowList();

        if (CollectionUtils.isEmpty(columnMap) || CollectionUtils.isEmpty(bodyRowList)) {
            return;
        }
        //Используется для объединения ячеек
        HashMap<CellAddress, CellAddress> mergedCellMap = new HashMap<>();

        List<AspectData> gridCommonAspectDataList = new ArrayList<>();
        gridCommonAspectDataList.addAll(grid.getPeriod().getAspectDataList());
        gridCommonAspectDataList.addAll(grid.getZAxis().getAspectDataList());

        int rowYOffset = grid.getYOffset() + grid.getHeaderHeight();
        for (BodyRow bodyRow: bodyRowList) {
            boolean beforeFilledCell = true;
            for (Map.Entry<Integer, ColumnHeader> columnEntry: columnMap.entrySet()) {
                ColumnHeader columnHeader = columnEntry.getValue();
                Row row = xslxSheet.getRow(rowYOffset);
                Cell cell = xslxSheet.createCell(row, columnHeader.getX());
                // Keys below yHeaderWidth are the row header columns; a disabled fact later
                // replaces this style with the disabled one.
                if (columnEntry.getKey() < grid.getYHeaderWidth()) {
                    cell.setCellStyle(xslxSheet.getCellStyleHeader());
                }
                Fact fact = bodyRow.getValueMap().get(columnHeader.getDataField());

                List<AspectData> aspectDataList = new ArrayList<>();
                aspectDataList.addAll(columnHeader.getFullAspectDataList());
                aspectDataList.addAll(bodyRow.getAspectDataList());
                aspectDataList.addAll(gridCommonAspectDataList);

                // Aspect data are combined in the order column, row, then period and Z.
                AspectData concept = new AspectCellData(aspectDataList).getConcept();
                // Cells of concepts with an enumeration get a list constraint that shows an error
                // for values outside the list.
                if (concept != null && xslxSheet.getEnumeratorData().getEnumPageItemsMap().containsKey(concept.getAspectValue())) {
                    xslxSheet.addEnumConstraintsToCell(cell, concept.getAspectValue(), true);
                }

                // Only cells before the first fact in a row are merged; once a fact is seen, later
                // empty cells stay single. mergedCellMap maps the bottom cell of a run to its top
                // cell. Example: column 0 has a fact in row 10 and none in rows 11 and 12. Row 11
                // stores (11,0) to (10,0); row 12 finds (11,0), stores (12,0) to (10,0) and
                // removes (11,0), giving one region over rows 10 to 12.
                if (fact == null) {
                   if (beforeFilledCell) {
                       CellAddress previousRowCellAddress = new CellAddress(rowYOffset - 1, columnHeader.getX());
                       CellAddress currentCellAddress = new CellAddress(cell);
                       CellAddress parentCellAddress = mergedCellMap.get(previousRowCellAddress);
                       if (parentCellAddress != null) {
                           mergedCellMap.put(currentCellAddress, new CellAddress(parentCellAddress.getRow(), parentCellAddress.getColumn()));
                           mergedCellMap.remove(previousRowCellAddress);
                       } else {
                           mergedCellMap.put(currentCellAddress, previousRowCellAddress);
                       }
                   }
                } else {
                    beforeFilledCell = false;
                    if (fact.isDisabled()) {
                        cell.setCellStyle(xslxSheet.getCellStyleDisabled());
                    }
                    if (concept == null) {
                        cell.setCellValue(fact.getValue());
                    } else {
                        cell.setCellValue(xslxSheet.checkEnumerationValue(fact.getValue(), concept, grid.getEnumerations()));
                    }
                }
            }
            rowYOffset++;
        }

        // Regions are added only after all rows are written, when every run has its final bottom
        // cell; the map value is the top-left corner and the key is the bottom-right corner.
        for (Map.Entry<CellAddress, CellAddress> mergeCellMapEntry: mergedCellMap.entrySet()) {
            CellAddress start = mergeCellMapEntry.getValue();
            CellAddress end = mergeCellMapEntry.getKey();
            xslxSheet.addMergedRegion(new CellRangeAddress(start.getRow(), end.getRow(), start.getColumn(), end.getColumn()));
        }
    }

    /**
     * Follows the chain of bottom-to-top links in mergedCellMap. For an address that is not a key
     * it returns null. For a link from a to b where b is not a key it returns a. For a to b to c
     * where c is not a key it returns b, the last address on the chain that is itself a key.
     */
    private CellAddress getParentMergedCell(HashMap<CellAddress, CellAddress> mergedCellMap, CellAddress cellAddress) {
        CellAddress parentMergedCell = mergedCellMap.get(cellAddress);
        if (parentMergedCell == null) {
            return null;
        }
        parentMergedCell = getParentMergedCell(mergedCellMap, parentMergedCell);
        if (parentMergedCell == null) {
            return cellAddress;
        } else {
            return parentMergedCell;
        }
    }

    /**
     * Draws one header node and, recursively, its children. It writes the caption cell, adds a
     * merged and bordered range when colspan is above 1, and stores the node's x and y, which
     * drawBody later uses to place body cells. Children go one row lower, each starting after the
     * previous child's colspan, or after 1 column when that colspan is null.
     */
    private void drawHeaderGroup(XslxSheet xslxSheet, ColumnHeader columnHeader,
                                 int xOffset, int yOffset, Map<Integer, ColumnHeader> columnHashMap,
                                 boolean isAspectColumn, int maxHeaderYOffset) {
        Row row = xslxSheet.getRow(yOffset);
        Cell cell = xslxSheet.createCell(row, xOffset);
        cell.setCellStyle(xslxSheet.getCellStyleHeader());
        List<ColumnHeader> childColumnList = columnHeader.getColumnList();
        cell.setCellValue(columnHeader.getCaption());
        if (columnHeader.getColspan() > 1) {
            CellRangeAddress cr = new CellRangeAddress(yOffset, yOffset,
                    xOffset, xOffset + columnHeader.getColspan()-1);
            xslxSheet.addMergedRegion(cr);
            xslxSheet.setRegionBorder(xslxSheet.getCellStyleHeader().getBorderBottom(), cr);
        }
        columnHeader.setX(xOffset);
        columnHeader.setY(yOffset);

        // Leaves and non-abstract nodes with children become body columns and are padded down to
        // the last header row. A non-abstract parent keeps its own column, so its children start
        // one column to the right. Example: a non-abstract node at column 3, row 5 with two
        // children puts them at row 6, columns 4 and 5. Nodes under the X aspect column are never
        // registered.
        if (CollectionUtils.isEmpty(childColumnList) && !isAspectColumn) {
            fillColumnHeaderLeafToCommonHeight(xslxSheet, xOffset, yOffset, maxHeaderYOffset);
            columnHashMap.put(columnHashMap.keySet().size(), columnHeader);
            return;
        } else if (!columnHeader.isAbstractNode() && !isAspectColumn) {
            fillColumnHeaderLeafToCommonHeight(xslxSheet, xOffset, yOffset, maxHeaderYOffset);
            columnHashMap.put(columnHashMap.keySet().size(), columnHeader);
            xOffset = xOffset + 1;
        }

        yOffset++;
        for (ColumnHeader header: childColumnList) {
            drawHeaderGroup(xslxSheet, header, xOffset, yOffset, columnHashMap, isAspectColumn, maxHeaderYOffset);
            xOffset = xOffset + (header.getColspan() == null ? 1 : header.getColspan());
        }
    }

    /**
     * Import counterpart of drawHeaderGroup. It walks the same tree with the same position and
     * registration rules, so column x values and columnHashMap keys match the exported layout.
     * Captions in the sheet are only compared with the expected ones and a mismatch is logged,
     * never rejected; a missing cell compares as an empty string.
     */
    private void parseHeaderGroup(XSSFSheet xslxSheet, ColumnHeader columnHeader,
                                  int xOffset, int yOffset, Map<Integer, ColumnHeader> columnHashMap,
                                  boolean isAspectColumn, int maxHeaderYOffset) {
        Row row = xslxSheet.getRow(yOffset);
        Cell cell = row.getCell(xOffset);
        List<ColumnHeader> childColumnList = columnHeader.getColumnList();

        String cellValue = cell != null ? cell.getStringCellValue() : "";
        String caption = columnHeader.getCaption() != null ? columnHeader.getCaption() : "";
        if (!StringUtils.equals(caption, cellValue)) {
            log.info("Импорт xlsx. Ожидалось {}, загружается {}", caption, cellValue);
        }

        columnHeader.setX(xOffset);
        columnHeader.setY(yOffset);

        if (CollectionUtils.isEmpty(childColumnList) && !isAspectColumn) {
            checkColumnHeaderLeafToCommonHeight(xslxSheet, xOffset, yOffset, maxHeaderYOffset);
            columnHashMap.put(columnHashMap.keySet().size(), columnHeader);
            return;
        } else if (!columnHeader.isAbstractNode() && !isAspectColumn) {
            checkColumnHeaderLeafToCommonHeight(xslxSheet, xOffset, yOffset, maxHeaderYOffset);
            columnHashMap.put(columnHashMap.keySet().size(), columnHeader);
            xOffset = xOffset + 1;
        }

        yOffset++;
        for (ColumnHeader header: childColumnList) {
            parseHeaderGroup(xslxSheet, header, xOffset, yOffset, columnHashMap, isAspectColumn, maxHeaderYOffset);
            xOffset = xOffset + (header.getColspan() == null ? 1 : header.getColspan());
        }
    }

    /**
     * Reads the cells below a leaf header down to the last header row, passing over blank ones and
     * stopping at the first missing or non-blank cell. It returns nothing and stores nothing; each
     * visited cell only goes through XlsxParser.getStringCellValue.
     */
    private void checkColumnHeaderLeafToCommonHeight(XSSFSheet xslxSheet, int xOffset,
                                                     int yOffset, int maxHeaderYOffset) {
        if (yOffset >= maxHeaderYOffset) {
            return;
        }

        for (int i = yOffset + 1; i <= maxHeaderYOffset; i++) {
            Row currentRow = xslxSheet.getRow(i);
            Cell currentCell = currentRow.getCell(xOffset);
            if (currentCell == null) {
                return;
            }


            currentCell = XlsxParser.getStringCellValue(currentCell);
            String stringCellValue = currentCell.getStringCellValue();
            if (StringUtils.isBlank(stringCellValue)) {
                continue;
            }
            return;
        }
    }

    /**
     * Gives the cells below a leaf header the header style down to the last header row, so leaves
     * shallower than the deepest ones still fill the header block. Example: a leaf at row 5 with
     * last header row 7 styles rows 6 and 7; a leaf already on the last row styles nothing.
     */
    private void fillColumnHeaderLeafToCommonHeight(XslxSheet xslxSheet, int xOffset,
                                                    int yOffset, int maxHeaderYOffset) {
        if (yOffset >= maxHeaderYOffset) {
            return;
        }

        for (int i = yOffset + 1; i <= maxHeaderYOffset; i++) {
            Row currentRow = xslxSheet.getRow(i);
            Cell currentCell = xslxSheet.createCell(currentRow, xOffset);
            currentCell.setCellStyle(xslxSheet.getCellStyleHeader());
        }
    }


    /**
     * Stores the row header facts on a Y level and flattens its subtree for fillBodyRows. Every
     * level gets a disabled fact under Level_ plus its depth, holding its member label (ASPECT) or
     * its title. It also gets disabled rcCode and aspectColumn facts when those are requested. A
     * leaf returns itself; ASPECT and RULE nodes are reshaped as described at their branches.
     */
    private List<YLevel> prepareYLevel(YLevel yLevel, int nestLevel, boolean hasAspectX, boolean hasYRc) {
        List<YLevel> yLevelList = yLevel.getYLevelList();
        Fact fact = new Fact();
        NodeType nodeType = yLevel.getNodeType();
        if (nodeType == NodeType.ASPECT) {
            fact.setValue(LabelUtils.calcMemberValueLabel(yLevel.getAspectDataList()));
        } else {
            // An empty title is written as empty row header. prepareXlsxAxisStructure labels blank
            // RULE nodes the same way, so the import can match those rows again.
            fact.setValue(!yLevel.getTitle().equals("") ? yLevel.getTitle() : "empty row header");
        }
        fact.setDisabled(true);
        yLevel.getFactMap().put("Level_" + nestLevel, fact);

        if (hasYRc) {
            Fact rcCodeFact = new Fact();
            rcCodeFact.setDisabled(true);
            rcCodeFact.setValue(yLevel.getRcCode());
            yLevel.getFactMap().put("rcCode", rcCodeFact);
        }

        if (hasAspectX) {
            Fact aspectXFact = new Fact();
            aspectXFact.setDisabled(true);
            yLevel.getFactMap().put("aspectColumn", aspectXFact);
        }


        if (CollectionUtils.isEmpty(yLevelList)) {
            return Collections.singletonList(yLevel);
        }


        List<YLevel> result = new ArrayList<>();
        // Each ASPECT item returned by a child becomes its own copy of this node holding only that
        // item, so each aspect path yields a separate branch. Example: ASPECT A with ASPECT leaves
        // B1 and B2 and a RULE child R returns A holding B1, A holding B2, then A itself holding
        // only R.
        if (nodeType == NodeType.ASPECT) {
            for (YLevel level: yLevelList) {
                List<YLevel> childLevelList = prepareYLevel(level, nestLevel + 1, hasAspectX, hasYRc);
                for (YLevel yLevelAdditional: childLevelList) {
                    if (yLevelAdditional.getNodeType() == NodeType.ASPECT) {
                        YLevel modifiedYLevel = new YLevel(yLevel);
                        modifiedYLevel.setYLevelList(new ArrayList<>(Collections.singletonList(yLevelAdditional)));
                        result.add(modifiedYLevel);
                    }
                }
            }
            // Removes the ASPECT children from this node's own child list, so the node itself is
            // kept only when RULE or other children remain.
            yLevelList.removeIf( level -> level.getNodeType() == NodeType.ASPECT);
            if (!CollectionUtils.isEmpty(yLevelList)) {
                result.add(yLevel);
            }
            return result;
        }

        // A RULE node keeps its place and takes the flattened results of its children as its new
        // child list.
        if (nodeType == NodeType.RULE) {
            for (YLevel level: yLevelList) {
                result.addAll(prepareYLevel(level, nestLevel + 1, hasAspectX, hasYRc));
            }
            yLevel.setYLevelList(result);
            return Collections.singletonList(yLevel);
        }
        // A node of any other type that has children returns an empty list, so neither it nor its
        // subtree reaches the body rows.
        return result;
    }

    private List<BodyRow> fillBodyRows(List<YLevel> yLevelList) {
        return fillBodyRows1(yLevelList);
    }

    private List<BodyRow> fillBodyRows1(List<YLevel> yLevelList) {
        return fillBodyRows1(yLevelList, null);
    }

    /**
     * Turns flattened Y levels into body rows. When curBodyRow is given, the first level of the
     * list adds its facts to that row instead of opening a new one, so a parent and its first
     * child share a sheet row. Later siblings open new rows that lack the parent's Level_ fact,
     * and drawBody merges those cells upward. Each row keeps the full aspect data of the deepest
     * level written into it.
     */
    private List<BodyRow> fillBodyRows1(List<YLevel> yLevelList, BodyRow curBodyRow) {
        List<BodyRow> bodyRowList = new ArrayList<>();
        int i = 0;
        for (YLevel yLevel: yLevelList) {
            BodyRow bodyRow = null;
            Map<String, Fact> valueMap = null;
            if (i == 0 && curBodyRow != null) {
                bodyRow = curBodyRow;
                valueMap = bodyRow.getValueMap();
            } else {
                bodyRow = new BodyRow();
                valueMap = bodyRow.getValueMap();
                valueMap.putAll(getHeaderFactMap(yLevel.getFactMap()));
                bodyRowList.add(bodyRow);
            }
            i++;
            valueMap.putAll(yLevel.getFactMap());
            bodyRow.setAspectDataList(yLevel.getFullAspectDataList());
            List<YLevel> yLevelChildList = yLevel.getYLevelList();
            if (CollectionUtils.isEmpty(yLevelChildList)) {
                continue;
            }

            NodeType nodeType = yLevel.getNodeType();
            // Children of an ASPECT node, and of an abstract RULE node, continue the parent's row.
            // Children of a non-abstract RULE node each start a new row, leaving the parent on a
            // row of its own. Example: abstract RULE R with children C1 and C2 gives one row with
            // Level_0 R and Level_1 C1, then a row with only Level_1 C2.
            if (nodeType == NodeType.RULE) {
                if (yLevel.isAbstractNode()) {
                    bodyRowList.addAll(fillBodyRows1(yLevelChildList, bodyRow));
                } else {
                    bodyRowList.addAll(fillBodyRows1(yLevelChildList));
                }
            }
            if (nodeType == NodeType.ASPECT) {
                bodyRowList.addAll(fillBodyRows1(yLevelChildList, bodyRow));
            }
        }

        return bodyRowList;
    }

    /**
     * Keeps only the entries whose key starts with Level_, the row header labels.
     */
    private Map<String, Fact> getHeaderFactMap(Map<String, Fact> factMap) {
        HashMap<String, Fact> result = new HashMap<>();
        for (Map.Entry<String, Fact> stringFactEntry: factMap.entrySet()) {
            if (StringUtils.startsWith(stringFactEntry.getKey(),"Level_")) {
                result.put(stringFactEntry.getKey(), stringFactEntry.getValue());
            }
        }
        return result;
    }

    /**
     * For an ASPECT node, gathers the Level_ facts down the chain of first children while they are
     * ASPECT nodes, plus all facts of the node where the chain ends; any other node type yields an
     * empty map.
     */
    private Map<String, Fact> collectAspectNodeRowFactMap(YLevel yLevel) {
        Map<String, Fact> factMap = new HashMap<>();

        if (yLevel.getNodeType() == NodeType.ASPECT) {
            factMap.putAll(getHeaderFactMap(yLevel.getFactMap()));
            List<YLevel> yLevelChildList = yLevel.getYLevelList();
            if (CollectionUtils.isEmpty(yLevelChildList)) {
                factMap.putAll(yLevel.getFactMap());
                return factMap;
            }

            YLevel level = yLevelChildList.get(0);
            if (level != null && level.getNodeType() == NodeType.ASPECT) {
                factMap.putAll(collectAspectNodeRowFactMap(level));
            } else {
                factMap.putAll(yLevel.getFactMap());
            }
        }
        return factMap;
    }


    /**
     * Lists the non-abstract headers of the given trees in pre-order, leaving out any header whose
     * hash starts with aspectColumn, together with its subtree.
     */
    private List<ColumnHeader> getLeafList(List<ColumnHeader> columnHeaders) {
        List<ColumnHeader> result = new ArrayList<>();
        for (ColumnHeader columnHeader: columnHeaders) {
            if (StringUtils.startsWith(columnHeader.getHash(),"aspectColumn")){
                continue;
            }
            if (!columnHeader.isAbstractNode()) {
                result.add(columnHeader);
            }
            if (!CollectionUtils.isEmpty(columnHeader.getColumnList())) {
                result.addAll(getLeafList(columnHeader.getColumnList()));
            }
        }
        return result;
    }

    /**
     * Collects depth and header pairs: every header without children at its depth, plus
     * non-abstract headers with children when the depth is 0 or more, so a root passed at depth -1
     * that has children is not listed. buildHeaderCrossing uses it to find the bottom X columns
     * that carry rc codes.
     */
    private static void collectLastByDepth(List<Map.Entry<Integer, ColumnHeader>> result, ColumnHeader columnHeader, int depth) {
        if (columnHeader.getColumnList().size() > 0) {
            int nextDepth = depth + 1;
            if (!columnHeader.isAbstractNode() && depth > -1) {
                result.add(new AbstractMap.SimpleEntry<>(depth, columnHeader));
            }
            columnHeader.getColumnList().forEach(child -> collectLastByDepth(result, child, nextDepth));
        } else {
            result.add(new AbstractMap.SimpleEntry<>(depth, columnHeader));
        }
    }

    /**
     * Merges the Y aspect levels into the X header and returns the Grid that fixes block size and
     * header height. It requires exactly one X aspect column, one Y aspect column and one X title
     * column, and throws UnsupportedAlternativeExportRoleException otherwise. xHeaderDepth counts
     * X header rows and grows by one for an rc code row. It sets the length of the filler chain
     * under the title and also headerHeight, which adds one for the coordinate row.
     */
    private static Grid buildHeaderCrossing(ColumnHeader xHeader, ColumnHeader yHeader) throws UnsupportedAlternativeExportRoleException {
        List<ColumnHeader> aspectXColumnList = xHeader.getColumnList()
                .stream()
                .filter((ColumnHeader item) -> StringUtils.equals(item.getDataField(), "aspectColumn"))
                .collect(Collectors.toList());
        boolean hasXAspect = true;
        boolean isLastXLevelAspect = true;
        boolean isLastYLevelAspect = true;
        ColumnHeader aspectXColumnHeader = new ColumnHeader();
        if ((CollectionUtils.isEmpty(aspectXColumnList) || aspectXColumnList.size() != 1)) {
            log.warn("Экспорт xlsx в новом формате. По оси Х более одного aspect столбца.");
            throw new UnsupportedAlternativeExportRoleException();
        } else {
            if (!CollectionUtils.isEmpty(aspectXColumnList) && aspectXColumnList.size() == 1) {
                aspectXColumnHeader = aspectXColumnList.get(0);
                // When no X aspect level has a hash, the X aspect column is removed and the depth
                // comes from the remaining X columns instead.
                if (aspectXColumnHeader.getColumnList().stream().allMatch(item -> StringUtils.isBlank(item.getHash()))) {
                    hasXAspect = false;
                    xHeader.getColumnList().removeIf((ColumnHeader next) -> StringUtils.equals(next.getDataField(), "aspectColumn"));
                }
            }
            List<ColumnHeader> aspectYColumnList = yHeader.getColumnList()
                    .stream()
                    .filter((ColumnHeader item) -> StringUtils.equals(item.getDataField(), "aspectColumn"))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(aspectYColumnList) || aspectYColumnList.size() != 1) {
                log.warn("Экспорт xlsx в новом формате. По оси Y более одного aspect столбца.");
                throw new UnsupportedAlternativeExportRoleException();
            } else {
                ColumnHeader aspectYColumnHeader = aspectYColumnList.get(0);
                int xHeaderDepth;
                if (hasXAspect) {
                    xHeaderDepth = aspectXColumnHeader.getColumnList().size();
                    ColumnHeader column = aspectXColumnHeader.getColumnList().get(xHeaderDepth - 1);
                    if (StringUtils.isBlank(column.getHash())) {
                        isLastXLevelAspect = false;
                    }

                    // With an X aspect column, an abstract item with the aspect column's colspan
                    // is appended to its level list, which makes the aspect column one row taller
                    // when drawn or parsed. aspectYColumnList holds exactly one entry here, so
                    // this step always runs in this branch.
                    if (aspectYColumnList.size() != 0){
                        ColumnHeader columnHeader = new ColumnHeader();
                        columnHeader.setAbstractNode(true);
                        columnHeader.setColspan(aspectXColumnHeader.getColspan());
                        aspectXColumnHeader.getColumnList().add(columnHeader);
                    }

                } else {
                    xHeaderDepth = TableLinkViewUtils.calcHeadersDepth(xHeader.getColumnList());
                    isLastXLevelAspect = false;
                }

                List<Map.Entry<Integer, ColumnHeader>> lastLevelX = new ArrayList<>();
                collectLastByDepth(lastLevelX, xHeader, -1);

                boolean hasRcCodeX = lastLevelX.stream()
                        .map(Map.Entry::getValue)
                        .anyMatch(columnHeader -> StringUtils.isNotBlank(columnHeader.getRcCode()));

                // When any bottom X column carries an rc code, that column is made abstract. A
                // chain of abstract one-column fillers is put in front of its children down to the
                // deepest level, ending in a copy that keeps the data field, hash and aspect data
                // and shows the rc code as its caption. Example: such a column at depth 0 with
                // maximum depth 2 gets two fillers, and the copy lands at depth 3, one row below
                // the deepest existing leaves, which is why the depth grows by one.
                if (hasRcCodeX) {
                    if (hasXAspect) {
                        ColumnHeader columnHeader = new ColumnHeader();
                        columnHeader.setAbstractNode(true);
                        columnHeader.setColspan(aspectXColumnHeader.getColspan());
                        aspectXColumnHeader.getColumnList().add(columnHeader);
                    }

                    int maxDepth = lastLevelX.stream()
                            .mapToInt(Map.Entry::getKey)
                            .max()
                            .orElse(0);


                    for (Map.Entry<Integer, ColumnHeader> level: lastLevelX) {
                        ColumnHeader levelHeaderElement = level.getValue();
                        if (StringUtils.isNotBlank(levelHeaderElement.getRcCode())) {
                            levelHeaderElement.setAbstractNode(true);
                            ColumnHeader lastElement = levelHeaderElement;
                            for (int i = level.getKey(); i < maxDepth; i++) {
                                ColumnHeader columnHeader = new ColumnHeader();
                                columnHeader.setAbstractNode(true);
                                columnHeader.setColspan(1);
                                lastElement.getColumnList().add(0, columnHeader);
                                lastElement = columnHeader;
                            }
                            ColumnHeader rcPart = new ColumnHeader();
                            rcPart.setDataField(levelHeaderElement.getDataField());
                            rcPart.setCaption(levelHeaderElement.getRcCode());
                            rcPart.setRcCode(levelHeaderElement.getRcCode());
                            rcPart.setAbstractNode(levelHeaderElement.isAbstractNode());
                            rcPart.setHash(levelHeaderElement.getHash());
                            rcPart.setAspectDataList(levelHeaderElement.getAspectDataList());
                            rcPart.setFullAspectDataList(levelHeaderElement.getFullAspectDataList());
                            rcPart.setColspan(1);
                            lastElement.getColumnList().add(0, rcPart);
                        }
                    }

                    xHeaderDepth = xHeaderDepth + 1;
                }

                // One row header column is used per Y aspect level; with no levels, a single
                // column is still reserved.
                int yHeaderWidth = aspectYColumnHeader.getColumnList().size();
                if (yHeaderWidth > 0) {
                    ColumnHeader column = aspectYColumnHeader.getColumnList().get(yHeaderWidth - 1);
                    if (StringUtils.isBlank(column.getHash())) {
                        isLastYLevelAspect = false;
                    }
                } else {
                    yHeaderWidth = 1;
                    isLastYLevelAspect = false;
                }

                List<ColumnHeader> xTitleColumnList = xHeader.getColumnList()
                        .stream()
                        .filter((ColumnHeader item) -> StringUtils.equals(item.getDataField(), "title"))
                        .collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(xTitleColumnList) && xTitleColumnList.size() == 1) {
                    if (aspectYColumnHeader.getColumnList()
                            .stream()
                            .anyMatch(columnHeader -> columnHeader.getCaption() != null)) {
                        // When any Y level has a caption, a one-row X header is deepened to two
                        // rows, and an rc code row adds one more, leaving room for the Y level
                        // captions under the title.
                        if (xHeaderDepth == 1) {
                            xHeaderDepth = xHeaderDepth + 1;
                        }
                        if (hasRcCodeX) {
                            xHeaderDepth = xHeaderDepth + 1;
                        }
                    }
                    ColumnHeader xTitleHeader = xTitleColumnList.get(0);
                    xTitleHeader.setColspan(yHeaderWidth);
                    xTitleHeader.setAbstractNode(true);
                    // The title spans all row header columns, with xHeaderDepth - 2 abstract
                    // fillers below it (none for depths up to 2) and the Y aspect levels at the
                    // bottom as the row header leaves. Example: depth 3 and two Y levels give the
                    // title, one filler, then the two levels across two columns, three header rows
                    // in all.
                    for (int i = 1; i < xHeaderDepth - 1; i++) {
                        ColumnHeader columnHeader = new ColumnHeader();
                        columnHeader.setAbstractNode(true);
                        columnHeader.setColspan(yHeaderWidth);
                        xTitleHeader.getColumnList().add(columnHeader);
                        xTitleHeader = columnHeader;
                    }
                    xTitleHeader.setColumnList(aspectYColumnHeader.getColumnList());

                    // The block's width is the sum of the top-level colspans, including the
                    // title's colspan set above. Example: title 2, aspect 1 and data groups of 3
                    // and 2 give 8 columns.
                    xHeader.setColspan(xHeader.getColumnList().stream().map(ColumnHeader::getColspan).reduce(0, Integer::sum));

                    yHeader.getColumnList().removeIf((ColumnHeader next) -> StringUtils.equals(next.getDataField(), "aspectColumn"));

                    Grid grid = new Grid();
                    grid.setColumnCount(xHeader.getColspan());
                    grid.setRowCount(yHeader.getColspan() + xHeaderDepth);
                    grid.setHeaderList(xHeader.getColumnList());
                    grid.setYHeaderWidth(yHeaderWidth);
                    grid.setHeaderHeight(xHeaderDepth + 1);
                    grid.setTitleLeafList(xTitleHeader.getColumnList());

                    return grid;
                } else {
                    log.warn("Экспорт xlsx в новом формате. По оси X более одного столбца title (Наименование показателя)");
                    throw new UnsupportedAlternativeExportRoleException();
                }
            }
        }
    }

    /**
     * For every period and Z level, marks the model's first column abstract and adds generated
     * columns for its Y levels through addDynamicColumn. checkOneHeaderForRule then collapses the
     * result to a single column when no real caption was generated.
     */
    private static void prepareTlbUiModelForYLevelAsColumn(TLBUiModel tlbUiModel) throws UnsupportedAlternativeExportRoleException {
        List<PeriodLevel> periodLevelList = tlbUiModel.getPeriodLevelList();
        for(PeriodLevel periodLevel : periodLevelList){
            List<ZLevel> zLevelList = periodLevel.getZLevelList();
            for (ZLevel zLevel : zLevelList) {
                List<YLevel> yLevelList = zLevel.getYLevelList();
                tlbUiModel.getColumnList().get(0).setAbstractNode(true);
                for (YLevel yLevel: yLevelList) {
                    addDynamicColumn(tlbUiModel.getColumnList().get(0), yLevel, 0, null);
                }
            }
        }
        checkOneHeaderForRule(tlbUiModel.getColumnList().get(0));
    }

    /**
     * Adds a generated column for the Y level's axis, and a disabled fact holding its member label
     * under the key header_common_title_ plus colNum, then recurses into the children with colNum
     * + 1. Returns a pair of rows spanned and depth: a leaf returns (1, 1), an ASPECT level with
     * no aspect data returns (0, 0), and any node that is not ASPECT throws
     * UnsupportedAlternativeExportRoleException.
     */
    private static Pair<Integer, Integer> addDynamicColumn(ColumnHeader columnHeader, YLevel yLevel, Integer colNum, Map<String, Fact> aspectFactMap) throws UnsupportedAlternativeExportRoleException {
        ColumnHeader columnHeaderNested = new ColumnHeader();
        columnHeaderNested.setAbstractNode(false);

        NodeType nodeType = yLevel.getNodeType();
        if (nodeType != NodeType.ASPECT) {
            throw new UnsupportedAlternativeExportRoleException();
        }
        List<String> columnHeaderGeneratedTitleList = columnHeader.getColumnList().stream().map(ColumnHeader :: getCaption).collect(Collectors.toList());

        if (nodeType == NodeType.ASPECT) {
            List<AspectData> aspectDataList = yLevel.getAspectDataList();
            if (CollectionUtils.isEmpty(aspectDataList)) {
                return Pair.of(0, 0);
            } else {
                AspectData aspectDataItem = aspectDataList.get(0);
                if (aspectDataItem == null) {
                    return Pair.of(0, 0);
                } else {
                    String title = aspectDataItem.getAxisLabel();
                    // A column is added only once per axis label, so Y levels of the same axis
                    // share one column.
                    if (!CollectionUtils.contains(columnHeaderGeneratedTitleList.iterator(), title)) {
                        columnHeaderNested.setCaption(title);
                        columnHeaderNested.setDataField("header_common_title_" + colNum);
                        columnHeader.getColumnList().add(columnHeaderNested);
                    }

                    Fact fact = new Fact();
                    fact.setDisabled(true);
                    fact.setValue(yLevel.getAspectDataList().get(0).getAxisValueLabel());

                    // Facts of the parent's generated columns are copied onto this level, so a
                    // leaf carries the labels of all its ancestors.
                    if (!CollectionUtils.isEmpty(aspectFactMap)) {
                        Set<Map.Entry<String, Fact>> yHeaderMapEntry = aspectFactMap.entrySet();
                        for (Map.Entry<String, Fact> stringFactEntry :yHeaderMapEntry) {
                            if (StringUtils.startsWith(stringFactEntry.getKey(),"header_common_title_")) {
                                yLevel.getFactMap().put(stringFactEntry.getKey(), stringFactEntry.getValue());
                            }
                        }
                    }
                    yLevel.getFactMap().put("header_common_title_" + colNum, fact);
                }
            }
        } if (nodeType == NodeType.RULE) {
            if (!CollectionUtils.contains(columnHeaderGeneratedTitleList.iterator(), "header_common_title_" + colNum)) {
                columnHeaderNested.setCaption("header_common_title_" + colNum);
                columnHeaderNested.setDataField("header_common_title_" + colNum);
                columnHeader.getColumnList().add(columnHeaderNested);
            }

            Fact fact = new Fact();
            fact.setDisabled(true);
            fact.setValue(yLevel.getTitle());
            yLevel.getFactMap().put("header_common_title_" + colNum, fact);
        }

        if (!yLevel.isAbstractNode() && yLevel.getNodeType() != NodeType.ASPECT) {
            yLevel.setRowspan(1);
        } else {
            yLevel.setRowspan(0);
        }

        List<YLevel> yLevelList = yLevel.getYLevelList();


        // A level without children spans one row and one level, whatever was set just above.
        if (CollectionUtils.isEmpty(yLevelList)) {
            yLevel.setLevel(1);
            yLevel.setRowspan(1);
            return Pair.of(1, 1);
        }

        yLevel.setLevel(1);

        Pair<Integer, Integer> resultPair = Pair.of(0, 0);
        // Each child's row span is added, and the level becomes at least one more than the child's
        // depth; the depth returned comes from the last child. Example: an ASPECT level with two
        // leaf children starts at 0 rows, adds 1 and 1, takes level max(1, 2) = 2 and returns (2,
        // 2).
        for (YLevel level: yLevelList) {
            resultPair = addDynamicColumn(columnHeader, level, colNum + 1, yLevel.getNodeType() == NodeType.RULE ? null : yLevel.getFactMap());
            yLevel.setLevel(Math.max(yLevel.getLevel(), resultPair.getValue() + 1));
            yLevel.setRowspan(yLevel.getRowspan() + resultPair.getKey());
        }

        return Pair.of(yLevel.getRowspan(), resultPair.getValue() + 1 );
    }

    /**
     * Collapses the generated columns to the single data field header_common_title_0 when there
     * are no generated columns, or when their only distinct caption starts with
     * header_common_title_.
     */
    private static void checkOneHeaderForRule(ColumnHeader columnHeader){
            Set<String> ruleTitleSet = columnHeader.getColumnList().stream().map(ColumnHeader :: getCaption).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(ruleTitleSet)) {
                columnHeader.getColumnList().clear();
                columnHeader.setDataField("header_common_title_0");
                return;
            }
            if (ruleTitleSet.size() == 1 && StringUtils.startsWith(ruleTitleSet.iterator().next(), "header_common_title_")) {
                columnHeader.getColumnList().clear();
                columnHeader.setDataField("header_common_title_0");
            }
    }

    /**
     * Reads the X header of the first block to bind open X axis members. It finds the column whose
     * header cells spell out the X aspect level captions, turns the header cells to its right into
     * a column-by-level matrix, and walks each column through an XlsxAxisStructure tree of the X
     * axis. Members found are saved and the role's UI model is rebuilt. Returns null when the role
     * has no captioned X aspect column, no header could be read, or no member was found.
     * XlsxParser.isRoleWithCorrectXAxis is set to false before every IncorrectXAxisException.
     */
    private TLBUiModel searchXAxises(XbrlReportRole xbrlReportRole, TableLinkBaseStructure structure, XSSFSheet xlsxSheet) throws UnsupportedAlternativeExportRoleException, NotFoundException, IncorrectXAxisException {
        XlsxParser.isRoleWithCorrectXAxis = true;
        ColumnHeader xAspectColumnHeader = null;
        Map<Integer, Set<String>> xLevelAspectColumnMap = new HashMap<>();
        Function<AspectCellData, String> calcDimensionOpenHashByAspectCellData = aspectNodeService.calcDimensionOpenHashByAspectCellData(structure.getDimensionsDefault());
        ColumnHeader xHeader = tableLinkBaseDataService.buildColumnsFromHierarchyWithAspectColumn(
                structure.getXAxis(), structure.getPeriodAxis(), xAspectColumnHeader, xLevelAspectColumnMap, ARTIFICIAL_BASE_PARENT_LEVEL, calcDimensionOpenHashByAspectCellData);
        List<ColumnHeader> aspectXColumnList = xHeader.getColumnList()
                .stream()
                .filter((ColumnHeader item) -> StringUtils.equals(item.getDataField(), "aspectColumn"))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(aspectXColumnList) || aspectXColumnList.size() != 1 || aspectXColumnList.get(0).getColumnList().stream().allMatch(item -> StringUtils.isBlank(item.getCaption()))) {
            return null;
        }

        ColumnHeader aspectXColumnHeader = aspectXColumnList.get(0);
        XlsxAxisStructure xStructure = new XlsxAxisStructure(structure.getXAxis());
        xStructure.setAbstractNode(true);
        xStructure.setLevel(ARTIFICIAL_BASE_PARENT_LEVEL);
        // Collectors.toMap throws IllegalStateException if two X columns share a data field.
        Map<String, ColumnHeader> xMap = xHeader.getColumnList().stream().collect(Collectors.toMap(ColumnHeader :: getDataField, o -> o));
        for (AxisMemberHierarchy axisMemberHierarchy : structure.getXAxis().getAxisMemberHierarchyList()) {
            prepareXlsxAxisStructure(xStructure, axisMemberHierarchy, xMap, 0);
        }

        // The X aspect levels sit one per row starting at row index 5, right below the coordinate
        // row at index 4, where the export puts the first band.
        int xHeaderDepth = aspectXColumnHeader.getColumnList().size();
        List<Row> headerRows = new ArrayList<>();
        for (int i = 0; i < xHeaderDepth; i++) {
            headerRows.add(xlsxSheet.getRow(i + 5));
        }


        int Y_WIDTH = 0;

        XSSFRow labelsRow = xlsxSheet.getRow(4);
        Iterator<Cell> cellIterator = labelsRow.iterator();

        // The width to read is the column index of the first cell in the coordinate row that
        // starts with Z=, which is the last column of the first block; without such a cell, or
        // when it is at column 0, nothing is read.
        while (cellIterator.hasNext()) {
            Cell cell = cellIterator.next();

            if (cell.getStringCellValue().startsWith("Z=")) {
                Y_WIDTH = cell.getColumnIndex();
                break;
            }
        }

        if (headerRows.size() <= 0 || Y_WIDTH <= 0) {
            return null;
        }


        List<String> captionList = aspectXColumnHeader.getColumnList().stream()
                .map(columnHeader -> columnHeader.getCaption() == null ? "" : columnHeader.getCaption())
                .collect(Collectors.toList());

        int aspectColumnIndex = Y_WIDTH;

        // Picks the first column, up to that width, whose header cells equal the aspect level
        // captions level by level. If none matches, the width itself is used, which leaves no
        // columns to read.
        for (int i = 0; i <= Y_WIDTH; i++) {
            boolean isAspectColumn = true;
            for (int j = 0; j < headerRows.size(); j++) {
                Cell cell = headerRows.get(j).getCell(i);
                if (cell != null)
                    cell.setCellType(CellType.STRING);
                isAspectColumn = cell != null && captionList.get(j).equals(cell.getStringCellValue());
                if (!isAspectColumn) {
                    break;
                }
            }
            
            if (isAspectColumn) {
                aspectColumnIndex = i;
                break;
            }
        }

        List<CellRangeAddress> mergedRegions = xlsxSheet.getMergedRegions();

        // One array per column to the right of the aspect column, holding one value per header
        // row. Example: aspect column 3 and width 9 give six columns, with sheet columns 4 to 9
        // stored at indexes 0 to 5.
        String[][] normalizedHeader = new String[Y_WIDTH - aspectColumnIndex][headerRows.size()];

        for (int i = 0; i < headerRows.size(); i++) {
            Row headerRow = headerRows.get(i);
            for (int j = aspectColumnIndex + 1; j <= Y_WIDTH; j++) {
                Cell cell = headerRow.getCell(j);
                if (cell != null) {
                    cell.setCellType(CellType.STRING);
                    String value = cell.getStringCellValue();
                    if (!StringUtils.isBlank(value)) {
                        List<CellRangeAddress> currentRegions = mergedRegions.stream()
                                .filter(mergedRegion -> mergedRegion.containsRow(headerRow.getRowNum())
                                        && mergedRegion.containsColumn(cell.getColumnIndex())
                                ).collect(Collectors.toList());

                        // A value in a merged region is copied into every column of that region,
                        // so each column sees its full path. Example: Alpha merged over sheet
                        // columns 5 to 7, with aspect column 3, fills indexes 1 to 3 at that
                        // level. Blank cells outside a region stay null.
                        if (currentRegions.size() > 0) {
                            for (CellRangeAddress currentRegion : currentRegions) {
                                for (int k = currentRegion.getFirstColumn() - aspectColumnIndex-1; k <= currentRegion.getLastColumn() - aspectColumnIndex - 1; k++) {
                                    normalizedHeader[k][i] = value;
                                }
                            }
                        } else {
                            normalizedHeader[j - aspectColumnIndex-1][i] = value;
                        }

                    }
                }
            }
        }

        List<AspectNodeMember> foundAxises = new ArrayList<>();
        // Each column is walked from the root down, one header row per level; blank levels are
        // skipped and the current node stays where it was.
        for (int i = 0; i < normalizedHeader.length; i++) {
            String[] branch = normalizedHeader[i];
            XlsxAxisStructure root = xStructure;
            for (int j = 0; j < branch.length; j++) {
                String levelCaption = captionList.get(j);
                String itemValue = normalizedHeader[i][j];

                String itemKey;
                // Choosing the child key: under a captioned level, a value that is a known child
                // label is used as is unless that value repeats. An unknown value under a
                // captioned level maps to the empty label, which prepareXlsxAxisStructure gives to
                // blank ASPECT nodes. Under an uncaptioned level, the value itself is the key.
                if (!StringUtils.isBlank(itemValue)) {
                    if (!levelCaption.equals("") && root.getXlsxAxisStructureMap().containsKey(itemValue)) {
                        List<String> items = new ArrayList<>(root.getXlsxAxisStructureMap().keySet());
                        Integer[] sameValueIndexes = new Integer[2];
                        for (int k = 0; k < normalizedHeader.length; k++) {
                            if (normalizedHeader[k][j] == null) {
                                XlsxParser.isRoleWithCorrectXAxis = false;
                                throw new IncorrectXAxisException();
                            }
                            if (normalizedHeader[k][j].equals(itemValue)) {
                                sameValueIndexes[(sameValueIndexes[0] == null) ? 0 : 1] = k;
                            }
                        }
                        // When the value occurs in two or more columns at this level, the first
                        // such column and the others get different keys, one the value itself and
                        // one the empty label, depending on which of the two comes first in the
                        // node's label map order. A null at this level in any column aborts the
                        // read with IncorrectXAxisException.
                        if (sameValueIndexes[0] != null && sameValueIndexes[1] != null) {
                            if (items.indexOf(itemValue) > items.indexOf("")) {
                                itemKey = (sameValueIndexes[0] == i) ? itemValue : "";
                            } else {
                                itemKey = (sameValueIndexes[0] == i) ? "" : itemValue;
                            }
                        } else {
                            itemKey = itemValue;
                        }
                    } else {
                        itemKey = (levelCaption.equals("") ? itemValue : "");
                    }
                } else {
                    continue;
                }

                String normalizedHeaderStr = Arrays.deepToString(normalizedHeader);

                // The whole matrix is checked after each key choice: a cell no header value
                // reached is still null, its text form then contains null, and the role is
                // rejected.
                if (normalizedHeaderStr.contains("null")) {
                    XlsxParser.isRoleWithCorrectXAxis = false;
                    throw new IncorrectXAxisException();
                }

                List<XlsxAxisStructure> itemStructureList = root.getXlsxAxisStructureMap().get(itemKey);
                if (itemStructureList == null) {
                    XlsxParser.isRoleWithCorrectXAxis = false;
                    throw new IncorrectXAxisException();
                }
                XlsxAxisStructure xlsxAxisStructure = new XlsxAxisStructure(itemStructureList.get(0));

                // For an ASPECT node, the parent's aspect data are put in front, and every
                // dynamically bound dimension whose label appears in the level caption is bound to
                // the header value. Explicit dimensions get the member whose label equals the
                // text; other dimensions get the text itself. Each binding yields an
                // AspectNodeMember for saving.
                if (xlsxAxisStructure.getNodeType().equals(NodeType.ASPECT)) {
                    xlsxAxisStructure.getAspectDataList().addAll(0, root.getAspectDataList());
                    List<AspectData> aspectDataList = xlsxAxisStructure.getAspectDataList();

                    for (AspectData aspectData : aspectDataList) {
                        if (aspectData.getType() == AspectType.DIMENSION && StringUtils.contains(levelCaption, aspectData.getLabel()) && StringUtils.equals(aspectData.getAspectValue(), "(bound dynamically)")) {
                            String aspect = aspectData.getAspect();
                            if (aspectData.getDimensionType() == DimensionType.EXPLICIT_MEMBER) {
                                aspectData.setAspectValue(getDimensionMember(aspect, itemValue));
                            } else {
                                aspectData.setAspectValue(itemValue);
                            }
                            aspectData.setAxisLabel(aspectData.getLabel());
                            aspectData.setLabel(aspectData.getAxisLabel() + "-" + itemValue);
                            aspectData.setAxisValueLabel(itemValue);
                            AspectNodeMember aspectNodeMember = new AspectNodeMember();
                            aspectNodeMember.setDimension(aspect);

                            aspectNodeMember.setHash(StringUtils.isBlank(root.getHash()) ? root.getId() : root.getHash());

                            // The new node's hash joins four parts with # signs: the parent's hash
                            // (or its id when the hash is blank), the definition node id, the
                            // dimension, and the MD5 hex of the value. The same hash also becomes
                            // the member's common id.
                            xlsxAxisStructure.setHash(aspectNodeMember.getHash() + "#" + xlsxAxisStructure.getDefinitionNodeId() + "#" + aspect + "#" + DigestUtils.md5Hex(itemValue));

                            aspectNodeMember.setCommonId(xlsxAxisStructure.getHash());

                            aspectNodeMember.setClosedMemberLabel(itemValue);
                            foundAxises.add(aspectNodeMember);
                        }
                    }
                }
                root = xlsxAxisStructure;
            }
        }

        // Each found member is saved on its own; a NotFoundException is printed and the loop goes
        // on. The model is then reloaded from the role so the new members appear in its axes.
        if (foundAxises.size() > 0) {
            for (AspectNodeMember aspectNodeMember : foundAxises) {
                try {
                    aspectNodeService.saveMember(xbrlReportRole.getId(), aspectNodeMember.getDimension(), aspectNodeMember.getClosedMemberLabel(), aspectNodeMember.getHash(), null, aspectNodeMember.getCommonId());
                } catch (NotFoundException e) {
                    e.printStackTrace();
                }
            }
            return tableLinkBaseDataService.getTableLinkBaseUIFrom(xbrlReportRole);
        }

        return null;
    }

    /**
     * Imports the sheet of one role laid out by drawRoleWithYLevelColumns. After searchXAxises
     * binds open X members, it builds the same grid as the export and the Y axis structure tree.
     * It then parses block after block, bands top to bottom and blocks within a band left to
     * right, until no further coordinate cell is found. Returns the edited cells and saves the
     * accepted open Y members in one call; an empty Y axis hierarchy returns an empty list without
     * parsing.
     */
    @Override
    public List<AspectCellData> parseAspectAsColumnsRole(XbrlReportRole xbrlReportRole,
                                                         TLBUiModel processedTlbUiModel,
                                                         XSSFSheet xlsxSheet)
            throws UnsupportedAlternativeExportRoleException, IOException, NotFoundException, IncorrectXAxisException {



        // Results of an earlier import on this instance, and the shared list of incorrect line
        // numbers, are cleared first; the dimension member cache is kept.
        editedCellList.clear();
        aspectNodeMemberList.clear();
        XlsxParser.incorrectImportedAxisLines.clear();

        ObjectMapper mapper = new ObjectMapper();
        TableLinkBaseStructure structure = mapper.readValue(xbrlReportRole.getStaticStructureJson(), TableLinkBaseStructure.class);

        //Определение содержимого по оси x
        log.info("searchXAxises>start");
        // When searchXAxises found open X members, the model it reloaded replaces the one passed
        // in, so the grid below is built from the reloaded structure.
        Optional<TLBUiModel> importedXModel = Optional.ofNullable(searchXAxises(xbrlReportRole, structure, xlsxSheet));
        if (importedXModel.isPresent()) {
            processedTlbUiModel = importedXModel.get();
        }
        log.info("searchXAxises>end");

        AxisMemberHierarchy yAxis = structure.getYAxis();
        TableLinkBaseStructure processedStructure = processedTlbUiModel.getStaticStructure();
        if (CollectionUtils.isEmpty(processedStructure.getYAxis().getAxisMemberHierarchyList())) {
            mergeStructures(yAxis, processedStructure.getYAxis());
        }

        Grid grid = buildGridStructure(processedStructure.getXAxis(), yAxis, processedStructure.getPeriodAxis(), processedStructure.getDimensionsDefault());
        List<AxisMemberHierarchy> axisMemberHierarchyList = yAxis.getAxisMemberHierarchyList();


        if (CollectionUtils.isEmpty(axisMemberHierarchyList)) {
            return Collections.emptyList();
        }

        XlsxAxisStructure xlsxAxisStructure = new XlsxAxisStructure(yAxis);
        xlsxAxisStructure.setAbstractNode(true);
        xlsxAxisStructure.setLevel(ARTIFICIAL_BASE_PARENT_LEVEL);


        // Maps the row header columns by data field, so each Y axis node can find its column by
        // Level_ plus its level; duplicate data fields make Collectors.toMap throw
        // IllegalStateException.
        Map<String, ColumnHeader> columnHeaderMap = grid.getTitleLeafList().stream().collect(Collectors.toMap(ColumnHeader :: getDataField, o2 -> o2));

        for (AxisMemberHierarchy axisMemberHierarchy : axisMemberHierarchyList) {
            prepareXlsxAxisStructure(xlsxAxisStructure, axisMemberHierarchy, columnHeaderMap, 0);
        }

        boolean nextGridExists = true;
        // Parsing starts at row index 4, where the export puts the first coordinate row.
        int maxYOffset = 4;
        int currentRowYOffset = maxYOffset;
        Integer xOffset = 0;
        Map<Integer, Integer> gridXOffsetMap = new HashMap<>();
        gridXOffsetMap.put(0, xOffset);

        int currentGridNumInRow = 0;
        grid.setEnumerations(structure.getEnumerations());
        while (nextGridExists) {

            Grid currentGrid = new Grid(grid);
            currentGrid.setYOffset(currentRowYOffset);
            currentGrid.setXOffset(xOffset);
            CellAddress lastParsedCellAddress = parseAspectAsColumnsGrid(currentGrid, xlsxAxisStructure, structure.getZAxis(),
                    processedTlbUiModel.getPeriodLevelList(), xlsxSheet);

            if (lastParsedCellAddress == null) {
                throw new UnsupportedAlternativeExportRoleException();
            }
            maxYOffset = Math.max(lastParsedCellAddress.getRow(), maxYOffset);

            // The x offset of each block position in a band is remembered, so later bands reuse
            // the positions found earlier without scanning. An unknown next position is found by
            // scanning right from the last column of the block just parsed.
            gridXOffsetMap.put(currentGridNumInRow, xOffset);
            currentGridNumInRow++;
            xOffset = gridXOffsetMap.get(currentGridNumInRow);
            if (xOffset == null) {
                xOffset = skipEmptyColumns(lastParsedCellAddress.getColumn() + 1, currentGrid.getYOffset(), xlsxSheet);
            }

            // An offset of 0 means no block follows in this band. The next band is looked for
            // below the lowest row reached so far, and a result of 0 ends the loop. Column 0 and
            // row 0 can stand for none because the scans start to the right of, or below, a parsed
            // block.
            if (xOffset == 0) {
                currentGridNumInRow = 0;
                maxYOffset = skipEmptyRows(maxYOffset, xlsxSheet);
                currentRowYOffset = maxYOffset;
                if (maxYOffset == 0) {
                    nextGridExists = false;
                }
            }
        }

        log.info("saveMember>start");
        long saveMembersStart = System.currentTimeMillis();
        // All accepted open Y members of every block are saved together, after all rows have been
        // read.
        aspectNodeService.saveMembers(xbrlReportRole, aspectNodeMemberList);
        log.info("saveMember>end" + (System.currentTimeMillis() - saveMembersStart));

        return editedCellList;
    }

    /**
     * Drops every cached dimension member list, so the next lookup loads members again.
     */
    @Override
    public void clearDimensionMemberCache() {
        dimensionMemberCache.clear();
    }

    public List<AspectCellData> parseGrid() {


        return Collections.emptyList();
    }

    /**
     * Builds the import tree for one axis node under its parent. The node is stored in the
     * parent's map under its label: the blank label for a blank ASPECT node, or empty row header
     * for a blank RULE node, matching what the export writes. It also gets its level and the row
     * header column for that depth, looked up as Level_ plus the level, then recurses with level +
     * 1.
     */
    private void prepareXlsxAxisStructure(XlsxAxisStructure xlsxAxisStructure, AxisMemberHierarchy axisMemberHierarchy, Map<String, ColumnHeader> columnHeaderMap, int level) {
        if (axisMemberHierarchy == null) {
            log.info("Импорт xlsx. Построение информации по заголовку оси y. Структура не определена.");
            return;
        }
        List<AxisMemberHierarchy> axisMemberHierarchyList = axisMemberHierarchy.getAxisMemberHierarchyList();

        XlsxAxisStructure currentAxisStructure = new XlsxAxisStructure(axisMemberHierarchy);
        currentAxisStructure.setParentStructure(xlsxAxisStructure);

        String label = StringUtils.isBlank(currentAxisStructure.getLabel()) ? "" : currentAxisStructure.getLabel();
        if (label.equals("") && axisMemberHierarchy.getNodeType().equals(NodeType.RULE)) {
            label = "empty row header";
        }

        xlsxAxisStructure.getXlsxAxisStructureLabelSet().add(label);
        // Several children with the same label are kept in a list in hierarchy order;
        // getCurrentAxisStructureItem takes them from the front as rows repeat that label.
        if (xlsxAxisStructure.getXlsxAxisStructureMap().containsKey(label)) {
            xlsxAxisStructure.getXlsxAxisStructureMap().get(label).add(currentAxisStructure);
        } else {
            xlsxAxisStructure.getXlsxAxisStructureMap().put(label, new ArrayList<XlsxAxisStructure>() {{add(currentAxisStructure);}});
        }

        // The parent is marked as having an ASPECT child, and the first such child becomes the
        // node used for labels the parent does not know; a second ASPECT child is only logged.
        if (axisMemberHierarchy.getNodeType() == NodeType.ASPECT) {
            xlsxAxisStructure.setHasChildListAspect(true);
            if (xlsxAxisStructure.getChildAspectStructure() != null) {
                log.error("Импорт xlsx. Формирование структуры заголовка. На уровне {} определено более, чем одна аспект нода", level);
            } else {
                xlsxAxisStructure.setChildAspectStructure(currentAxisStructure);
            }
        }

        currentAxisStructure.setColumnHeader(columnHeaderMap.get("Level_" + (level ) ));
        currentAxisStructure.setLevel(level);

        if (CollectionUtils.isEmpty(axisMemberHierarchyList)) {
            return;
        }

        for (AxisMemberHierarchy childAxisMemberHierarchy: axisMemberHierarchyList) {
            prepareXlsxAxisStructure(currentAxisStructure, childAxisMemberHierarchy, columnHeaderMap, level + 1);
        }
    }

    /**
     * Scans down from the given row, up to but not including the last row index, for a row whose
     * first cell starts with T= and returns its index. Missing rows are passed over, and 0 is
     * returned when none is found.
     */
    private int skipEmptyRows(int maxYOffset, XSSFSheet xlsxSheet) {
        int lastRowNum = xlsxSheet.getLastRowNum();

        while (maxYOffset < lastRowNum) {
            XSSFRow row = xlsxSheet.getRow(maxYOffset);
            if (row == null) {
                maxYOffset = maxYOffset + 1;
                continue;
            }
            XSSFCell cell = row.getCell(0);
            if (cell != null && StringUtils.startsWith(cell.getStringCellValue(), "T= ")) {
                return maxYOffset;
            } else {
                maxYOffset = maxYOffset + 1;
                continue;
            }
        }

        return 0;
    }

    /**
     * Scans the given row to the right, up to its last cell number (one past the last cell index),
     * for a cell starting with T= and returns its column; 0 means none was found.
     */
    private int skipEmptyColumns(int column, int yOffset, XSSFSheet xlsxSheet) {
        XSSFRow row = xlsxSheet.getRow(yOffset);
        short lastCellNum = row.getLastCellNum();

        while (column < lastCellNum) {
            XSSFCell cell = row.getCell(column);
            if (cell != null && StringUtils.startsWith(cell.getStringCellValue(), "T= ")) {
                return column;
            } else {
                column++;
            }
        }

        return 0;
    }

    private void mergeStructures(AxisMemberHierarchy yAxis, AxisMemberHierarchy processedYAxis) {
        String yAxisLabel = yAxis.getLabel();
        String processedAxislabel = processedYAxis.getLabel();

    }

    private Map<String, ColumnHeader> prepareRuleNodeTitle(AxisMemberHierarchy yAxis, List<ColumnHeader> columnHeaderList) {
        AspectCellData aspectCellData = new AspectCellData(yAxis.getAspectDataList());
        List<AxisMemberHierarchy> axisMemberHierarchyList = yAxis.getAxisMemberHierarchyList();
        if (CollectionUtils.isEmpty(axisMemberHierarchyList)) {
            return null;
        }
        for (AxisMemberHierarchy axisMemberHierarchy: axisMemberHierarchyList) {
            prepareRuleNodeTitle(axisMemberHierarchy, columnHeaderList);
        }
        return null;
    }

    /**
     * Import counterpart of drawGrid for one block. It reads the block's period and Z from the
     * coordinate row, then registers header columns in the same title, rc code, X aspect, data
     * order so the keys match the export, comparing captions along the way. It then hands over to
     * parseBody and returns the last row and rightmost registered column of the block, or null
     * when the body could not be placed.
     */
    private CellAddress parseAspectAsColumnsGrid(Grid grid,
                                                 XlsxAxisStructure xlsxAxisStructure,
                                                 AxisMemberHierarchy zAxis,
                                                 List<PeriodLevel> periodLevelList,
                                                 XSSFSheet xssfSheet)
        throws UnsupportedAlternativeExportRoleException {

        int columnCount = grid.getColumnCount();
        int xOffset = grid.getXOffset();
        xssfSheet.setColumnWidth(xOffset, 12750);
        for (int i=xOffset; i<=columnCount; i++) {
            xssfSheet.setColumnWidth(i, 5100);
        }

        List<ColumnHeader> headerList = grid.getHeaderList();
        ColumnHeader titleHeader = null;
        ColumnHeader rcHeader = null;
        ColumnHeader aspectHeader = null;
        List<ColumnHeader> dataHeaderList = new LinkedList<>();
        if (CollectionUtils.isEmpty(headerList)) {
            throw new RuntimeException("Экспорт xlsx, заголовок по оси х пустой");
        }
        for (ColumnHeader columnHeader: headerList) {
            if (StringUtils.equals(columnHeader.getDataField(), "title")) {
                if (titleHeader != null) {
                    throw new RuntimeException("Экспорт xlsx, заголовок имеет более одной группы заголовка для заголовка по y");
                }
                titleHeader = columnHeader;
            } else if (StringUtils.equals(columnHeader.getDataField(), "rcCode")) {
                rcHeader = columnHeader;
            } else if (StringUtils.equals(columnHeader.getDataField(), "aspectColumn")) {
                aspectHeader = columnHeader;
            } else {
                dataHeaderList.add(columnHeader);
            }
        }
        if (titleHeader == null) {
            throw new RuntimeException();
        }

        Map<Integer, ColumnHeader> columnHashMap = new LinkedHashMap<>();

        // The copied grid's period and Z are set from the sheet before the body is read; when a
        // coordinate cell is missing or blank, they keep what the copy had.
        parseGridCoordinates(xssfSheet, grid, zAxis);
        int maxHeaderYOffset = grid.getYOffset() - 1 + grid.getHeaderHeight();
        parseHeaderGroup(xssfSheet, titleHeader, xOffset, grid.getYOffset() + 1, columnHashMap, false, maxHeaderYOffset);
        xOffset = xOffset + titleHeader.getColspan();
        if (rcHeader != null) {
            parseHeaderGroup(xssfSheet, rcHeader, xOffset, grid.getYOffset() + 1, columnHashMap, false, maxHeaderYOffset);
            xOffset = xOffset + rcHeader.getColspan();
        }
        if (aspectHeader != null) {
            int aspectYOffset = grid.getYOffset() + 1;
            for (ColumnHeader aspectHeaderItem: aspectHeader.getColumnList()) {
                parseHeaderGroup(xssfSheet, aspectHeaderItem, xOffset, aspectYOffset, columnHashMap, true, maxHeaderYOffset);
                aspectYOffset++;
            }

            xOffset = xOffset + aspectHeader.getColspan();
        }
        for (ColumnHeader dataHeader: dataHeaderList) {
            parseHeaderGroup(xssfSheet, dataHeader, xOffset, grid.getYOffset() + 1, columnHashMap, false, maxHeaderYOffset);
            xOffset = xOffset + dataHeader.getColspan();
        }

        return parseBody(grid, xlsxAxisStructure, columnHashMap, periodLevelList, xssfSheet);
    }

    /**
     * Reads body rows from the first row below the header until a row is missing, or until none of
     * the registered columns other than rc code has a cell in it. Row header cells move a cursor
     * through the Y axis structure tree. Each non-blank data cell becomes an AspectCellData
     * carrying the aspect data of its column, period, Z and the cursor's path from the root.
     * Returns the last row read and the rightmost registered column.
     */
    private CellAddress parseBody(Grid grid, XlsxAxisStructure xlsxAxisStructure, Map<Integer, ColumnHeader> columnMap, List<PeriodLevel> periodLevelList, XSSFSheet xssfSheet) throws UnsupportedAlternativeExportRoleException {
        if (grid == null) {
            log.error("Импорт xlsx. Ошибка обработки таблицы листа. Не удалось определить положение последней ячейки");
            return null;
        }

        if (CollectionUtils.isEmpty(columnMap)) {
            log.error("Импорт xlsx. Ошибка обработки таблицы листа. Не удалось определить положение последней ячейки");
            return null;
        }
        List<AspectData> gridCommonAspectDataList = new ArrayList<>();
        if (grid.getPeriod() != null) {
            gridCommonAspectDataList.addAll(grid.getPeriod().getAspectDataList());
        }
        if (grid.getZAxis() != null) {
            gridCommonAspectDataList.addAll(grid.getZAxis().getAspectDataList());
        }

        // The cursor is not reset between rows, so a row whose leading header cells are blank
        // keeps the node chosen by the rows above.
        XlsxAxisStructure currentAxisStructureItem = xlsxAxisStructure;
        int rowYOffset = grid.getYOffset() + grid.getHeaderHeight();
        boolean rowHasValue = true;


        while (rowHasValue) {
            boolean isNewRow = true;
            Row row = xssfSheet.getRow(rowYOffset);
            if (row == null || rowYOffset > xssfSheet.getLastRowNum()) {
                break;
            } else {
                // rowHasValue starts false for each row and turns true on any present cell in a
                // registered column, blank or not, so a row of blank cells still continues the
                // loop.
                rowHasValue = false;
            }
            currentRowAspectNodeMemberList = new ArrayList<>();
            isRowWithOpenAxis = false;
            int countPrecedingEmptyCells = 0;
            countTypedMemberForRow = 0;
            boolean isRowFirstTime = true;

            for (Map.Entry<Integer, ColumnHeader> columnEntry: columnMap.entrySet()) {
                ColumnHeader columnHeader = columnEntry.getValue();
                if (columnHeader.getDataField().equals("rcCode")) {
                    continue;
                }
                Cell cell = row.getCell(columnHeader.getX());
                if (cell == null) {
                    continue;
                }

                cell = XlsxParser.getStringCellValue(cell);
                String cellValue = cell.getStringCellValue();

                // Blank cells before the first value in a row, such as the lower part of a merged
                // row header, are skipped and counted.
                if (isNewRow && StringUtils.isBlank(cellValue)) {
                    countPrecedingEmptyCells++;
                    if (rowYOffset <= xssfSheet.getLastRowNum()) {
                        rowHasValue = true;
                    }
                    continue;
                } else {
                    rowHasValue = true;
                }

                // Keys below yHeaderWidth are row header columns. Their value selects the next
                // node, and a failure there aborts the import with
                // UnsupportedAlternativeExportRoleException.
                if (columnEntry.getKey() < grid.getYHeaderWidth()) {
                    try {
                        currentAxisStructureItem = getCurrentAxisStructureItem(currentAxisStructureItem, columnHeader, cell, grid.getXOffset());
                    } catch (Exception e) {
                        log.error("Импорт xlsx. Ошибка определения очередного узла заголовка.");
                        log.warn(ExceptionUtils.getStackTrace(e));
                        throw new UnsupportedAlternativeExportRoleException();
                    }
                    // On the row header cell where an open-axis label is first seen, the expected
                    // member count is taken once: one for the current node when it is an ASPECT
                    // node with aspect data, plus the typed and dynamically bound members of its
                    // subtree.
                    if (isRowWithOpenAxis && isRowFirstTime) {
                        if (currentAxisStructureItem.getAspectDataList() != null) {
                            boolean isAspectNode = currentAxisStructureItem.getNodeType() == NodeType.ASPECT;
                            if (isAspectNode) {
                                countTypedMemberForRow++;
                            }
                        }

                        countTypedMembersPerRow(currentAxisStructureItem.getXlsxAxisStructureMap());
                        isRowFirstTime = false;
                    }
                    cell.getCellStyle();

                } else {
                    List<AspectData> aspectDataList = new ArrayList<>();
                    aspectDataList.addAll(columnHeader.getFullAspectDataList());
                    aspectDataList.addAll(gridCommonAspectDataList);

                    //Собираем полный список аспект данных текущей строки
                    List<AspectData> fullAxisData = new ArrayList<>();
                    // The cursor's aspect data and those of all its ancestors are added, with the
                    // root's first.
                    XlsxAxisStructure axis = currentAxisStructureItem;
                    while (axis != null) {
                        fullAxisData.addAll(0,axis.getAspectDataList());
                        axis = axis.getParentStructure();
                    }
                    aspectDataList.addAll(fullAxisData);

                    // Z aspect data of the model are added when a model period has the block's
                    // period label and holds a Z level with the block's Z title.
                    // parseGridCoordinates has already added the Z data from the axis itself.
                    for (PeriodLevel periodLevel : periodLevelList) {
                        if (periodLevel.getLabel() != null && grid.getPeriod() != null && grid.getPeriod().getLabel() != null && periodLevel.getLabel().equals(grid.getPeriod().getLabel())) {
                            Optional<ZLevel> currentZLevel = periodLevel.getZLevelList().stream().filter(x -> x.getTitle().equals(grid.getZAxis().getTitle())).findFirst();
                            //Z аспекты
                            if (currentZLevel.isPresent()) {
                                aspectDataList.addAll(currentZLevel.get().getAspectDataList());
                            }
                        }
                    }

                    AspectData concept = new AspectCellData(aspectDataList).getConceptByTag(currentAxisStructureItem.getTagSelector());
                    AspectData tagLabel = null;
                    if (currentAxisStructureItem.getTagSelector() != null && !currentAxisStructureItem.getTagSelector().equals("")) {
                        tagLabel = new AspectData();
                        tagLabel.setType(AspectType.TAG_LABEL);
                        tagLabel.setTagSelector(currentAxisStructureItem.getTagSelector());
                    }

                    AspectCellData aspectCellData = new AspectCellData(aspectDataList);
                    Map<String, List<EnumerateItem>> enumerations = grid.getEnumerations();

                    // For a concept with an enumeration, the cell text is taken as a label and
                    // turned into its value; an unknown label is logged and the text is kept as
                    // is.
                    if (StringUtils.isNotBlank(cellValue) && concept != null && !CollectionUtils.isEmpty(enumerations) && enumerations.containsKey(concept.getAspectValue())) {
                        String enumerateItem = XslxSheet.getEnumeratedFactValueByLabel(enumerations, cellValue, concept);

                        if (enumerateItem == null) {
                            log.warn("Импорт xlsx. Не удалось определить значение из списка по указанному ярлыку. {} Концепт {}, ярлык {}", "", concept.getLabel(), cellValue);
                        }
                        String enumValue = enumerateItem != null ? enumerateItem : cellValue;
                        aspectCellData.setCellValue(enumValue);
                    } else {
                        aspectCellData.setCellValue(cellValue);
                    }

                    // The address is written in A1 form; for example, row index 6 and column index
                    // 2 give C7.
                    CellReference cellReference = new CellReference(cell);
                    aspectCellData.setAddress(cellReference.formatAsString());

                    // Only non-blank values are kept. Aspect data still marked as bound
                    // dynamically are removed, so an unbound open dimension is left out of the
                    // cell's aspects.
                    if (StringUtils.isNotBlank(aspectCellData.getCellValue())) {
                        if(tagLabel != null){
                            aspectCellData.getAspectDataList().add(tagLabel);
                        }
                        List<AspectData> aspectCellDataListNoBD = aspectCellData.getAspectDataList().stream().filter(d -> !"(bound dynamically)".equals(d.getAspectValue())).collect(Collectors.toList());
                        aspectCellData.setAspectDataList(aspectCellDataListNoBD);
                        editedCellList.add(aspectCellData);
                    }
                }
                isNewRow = false;
            }

            // When the leading blank cells reach the number of row header columns, no row header
            // value was given in this row, and its 1-based sheet row number is recorded as an
            // incorrect line. Example: with two header columns, a row with both header cells blank
            // counts 2 and is recorded.
            if (countPrecedingEmptyCells >= grid.getYHeaderWidth()) {
                int lineNumber = rowYOffset + 1;
                log.error("Не заполнено значение оси. Строка: " + lineNumber);
                XlsxParser.incorrectImportedAxisLines.add(lineNumber);
            }

            long countEmptyLabelRowMembers = currentRowAspectNodeMemberList.stream().filter(x -> StringUtils.isBlank(x.getClosedMemberLabel())).count();
            // An open-axis row is recorded as incorrect when a created member has a blank label,
            // or when the number of created members differs from the expected count. Its members
            // are then dropped; otherwise they join aspectNodeMemberList.
            if (isRowWithOpenAxis && (countEmptyLabelRowMembers != 0 || countTypedMemberForRow != currentRowAspectNodeMemberList.size())) {
                int lineNumber = rowYOffset + 1;
                log.error("Не заполнено значение открытой оси. Строка: " + lineNumber);
                XlsxParser.incorrectImportedAxisLines.add(lineNumber);
            } else {
                aspectNodeMemberList.addAll(currentRowAspectNodeMemberList);
            }

            rowYOffset++;
        }

        // Example: a block whose body ends at row 20, with registered columns up to 13, returns
        // row 20, column 13; when the first body row is missing, the last header row is returned.
        Optional<Integer> maxValue = columnMap.values().stream().map(ColumnHeader::getX).reduce(Integer::max);
        if (maxValue.isPresent()) {
            return new CellAddress(rowYOffset - 1, maxValue.get());
        } else {
            log.error("Импорт xlsx. Ошибка обработки таблицы листа. Не удалось определить положение последней ячейки таблицы.");
            return null;
        }
    }

    /**
     * For every node of the subtree, adds to countTypedMemberForRow the number of aspect data that
     * are typed-member dimensions, or explicit-member dimensions that are bound dynamically or
     * belong to an ASPECT node.
     */
    private void countTypedMembersPerRow(Map<String, List<XlsxAxisStructure>> structureMap) {
        if (structureMap != null) {
            for (Map.Entry<String, List<XlsxAxisStructure>> entry : structureMap.entrySet()) {
                for (XlsxAxisStructure value: entry.getValue()) {
                    List<AspectData> aspectDataList = value.getAspectDataList();
                    if (aspectDataList != null) {
                        boolean isAspectNode = value.getNodeType() == NodeType.ASPECT;
                        countTypedMemberForRow += aspectDataList.stream().filter(x -> ("(bound dynamically)".equals(x.getAspectValue()) || isAspectNode) && DimensionType.EXPLICIT_MEMBER.equals(x.getDimensionType()) || DimensionType.TYPED_MEMBER.equals(x.getDimensionType())).count();
                    }
                    countTypedMembersPerRow(value.getXlsxAxisStructureMap());
                }
            }
        }
    }

    /**
     * Moves the row cursor for one row header cell. The cursor first climbs to the node whose
     * children belong to this column, then the cell text picks a child by label; a blank cell
     * returns the node it climbed to. An unknown label opens a new member under the node's ASPECT
     * child, or throws when there is none. Returns null when a column position is missing or the
     * climb passes the root.
     */
    private XlsxAxisStructure getCurrentAxisStructureItem(XlsxAxisStructure currentAxisStructureItem, ColumnHeader columnHeader, Cell cell, int xOffset) throws Exception {
        if (currentAxisStructureItem == null || columnHeader == null || cell == null) {
            return null;
        }

        // Climbs while the node's level is not below the column's offset within the block.
        // Example: block at column 8, cursor at level 2, cell in column 9 (offset 1). The level 2
        // and level 1 nodes are climbed past, and the level 0 node, whose children are at level 1,
        // is kept.
        while (columnHeader.getX() != null && columnHeader.getX() - xOffset < currentAxisStructureItem.getLevel() + 1) {
            currentAxisStructureItem = currentAxisStructureItem.getParentStructure();
            if (currentAxisStructureItem == null) {
                return null;
            }
        }
        if (columnHeader.getX() == null) {
            return null;
        }


        Set<String> xlsxAxisStructureLabelSet = currentAxisStructureItem.getXlsxAxisStructureLabelSet();

        boolean hasChildListAspect = currentAxisStructureItem.isHasChildListAspect();

        //Парсинг значения ячейки
        cell.setCellType(CellType.STRING);
        String cellValue = cell.getStringCellValue();
        if (cellValue != null && !cellValue.equals("")) {
            if (xlsxAxisStructureLabelSet.contains(cellValue)) {
                List<XlsxAxisStructure> list = currentAxisStructureItem.getXlsxAxisStructureMap().get(cellValue);
                XlsxAxisStructure res = list.get(0);

                XlsxAxisStructure parent = res.getParentStructure();
                // A RULE node directly under an ASPECT node is not used as is. A copy of the
                // cursor takes the rule's aspect values instead, replacing values of the same
                // aspect and adding new ones.
                if (parent != null && parent.getNodeType() == NodeType.ASPECT && res.getNodeType() == NodeType.RULE) {
                    XlsxAxisStructure xlsxAxisStructure = new XlsxAxisStructure(currentAxisStructureItem);
                    for (AspectData aspectData: res.getAspectDataList()) {
                        Optional<AspectData> existingAspectData = xlsxAxisStructure.getAspectDataList().stream().filter(p -> p.getAspect().equals(aspectData.getAspect())).findFirst();
                        if (existingAspectData.isPresent()) {
                            existingAspectData.get().setAspectValue(aspectData.getAspectValue());
                        } else {
                            xlsxAxisStructure.getAspectDataList().add(aspectData);
                        }
                    }
                    res = xlsxAxisStructure;
                }

                // When several nodes share one label, the one just used is removed unless it is
                // the last, so the next row with that label gets the next node; the tree changes
                // for the rest of the import. Example: two children labelled Total serve the first
                // and second such rows, and every later such row gets the second.
                if (list.size() > 1) {
                    list.remove(0);
                }
                return res;
            } else {
                // The open-axis node is a copy of the ASPECT child with the cursor's aspect data
                // in front. A dynamically bound dimension is bound when its stripped label appears
                // in the column caption: explicit dimensions by member label, others by the text.
                // Each binding adds a member using the same hash scheme as searchXAxises.
                if (hasChildListAspect) {
                    isRowWithOpenAxis = true;
                    XlsxAxisStructure xlsxAxisStructure = new XlsxAxisStructure(currentAxisStructureItem.getChildAspectStructure());
                    xlsxAxisStructure.getAspectDataList().addAll(0, currentAxisStructureItem.getAspectDataList());
                    List<AspectData> aspectDataList = xlsxAxisStructure.getAspectDataList();
                    for (AspectData aspectData: aspectDataList) {
                        if (aspectData.getType() == AspectType.DIMENSION
                                && StringUtils.contains(columnHeader.getCaption(), StringUtils.strip(aspectData.getLabel()))
                                && StringUtils.equals(aspectData.getAspectValue(), "(bound dynamically)")) {
                            String aspect = aspectData.getAspect();
                            if (aspectData.getDimensionType() == DimensionType.EXPLICIT_MEMBER) {
                                aspectData.setAspectValue(getDimensionMember(aspect, cellValue));
                            } else {
                                aspectData.setAspectValue(cellValue);
                            }
                            aspectData.setAxisLabel(aspectData.getLabel());
                            aspectData.setLabel(aspectData.getAxisLabel() + "-" + cellValue);
                            aspectData.setAxisValueLabel(cellValue);
                            AspectNodeMember aspectNodeMember = new AspectNodeMember();
                            aspectNodeMember.setDimension(aspect);

                            aspectNodeMember.setHash(StringUtils.isBlank(currentAxisStructureItem.getHash()) ? currentAxisStructureItem.getId() : currentAxisStructureItem.getHash());
                            xlsxAxisStructure.setHash(aspectNodeMember.getHash() + "#" + xlsxAxisStructure.getDefinitionNodeId() + "#" + aspect + "#" + DigestUtils.md5Hex(cellValue));

                            aspectNodeMember.setCommonId(xlsxAxisStructure.getHash());
                            aspectNodeMember.setClosedMemberLabel(cellValue);
                            currentRowAspectNodeMemberList.add(aspectNodeMember);
                        }
                    }
                    return xlsxAxisStructure;
                } else {
                    log.error("Импорт xlsx. Ошибка получения дочернего элемента заголовка.");
                    throw new Exception();
                }
            }
        } else {
            return currentAxisStructureItem;
        }
    }

    /**
     * Resolves a member of an explicit dimension by its label, comparing trimmed labels exactly,
     * and returns the member value, or null when none matches or no members exist. The list is
     * loaded through aspectNodeService only when the cache has no non-empty list for the
     * dimension, so a dimension without members is requested again on every call.
     */
    private String getDimensionMember(String dimension, String memberValue) {
        List<MemberDTO> memberDTOList = dimensionMemberCache.get(dimension);
        if (CollectionUtils.isEmpty(memberDTOList)) {
            DimensionDTO dimensionMemberDTO = aspectNodeService.getMembersForDimension(dimension);
            if (dimensionMemberDTO != null && !CollectionUtils.isEmpty(dimensionMemberDTO.getMembers())) {
                memberDTOList = dimensionMemberDTO.getMembers();
                dimensionMemberCache.put(dimension, memberDTOList);
            }
        }
        if (memberDTOList == null) {
            return null;
        }

        for (MemberDTO memberDTO: memberDTOList) {
            if (StringUtils.equals(memberDTO.getLabel().trim(), memberValue.trim())) {
                return memberDTO.getValue();
            }
        }
        return null;
    }

    /**
     * Reads the block's coordinate row: the text after T= in the first column becomes the period,
     * and the trimmed text after Z= in the last column becomes the Z title. A missing cell or
     * blank text logs a warning and returns before anything is set on the grid.
     */
    private void parseGridCoordinates(XSSFSheet xssfSheet, Grid grid, AxisMemberHierarchy zAxis) {
        int yOffset = grid.getYOffset();
        int xOffset = grid.getXOffset();
        XSSFRow row = xssfSheet.getRow(yOffset);
        XSSFCell periodCell = row.getCell(xOffset);
        if (periodCell == null) {
            log.warn("Импорт xlsx. Ошибка чтения периода, ячейка не найдена");
            return;
        }
        periodCell.setCellType(CellType.STRING);
        String stringCellValue = periodCell.getStringCellValue();
        String period = StringUtils.substringAfter(stringCellValue,"T= ");
        if (StringUtils.isBlank(period)) {
            log.warn("Импорт xlsx. Ошибка чтения периода");
            return;
        }

        xOffset = xOffset + grid.getColumnCount() - 1;
        XSSFCell zCell = row.getCell(xOffset);
        if (zCell == null) {
            log.warn("Импорт xlsx. Ошибка чтения значения показателя оси z, ячейка не найдена");
            return;
        }
        zCell.setCellType(CellType.STRING);
        stringCellValue = zCell.getStringCellValue();
        String zValue = StringUtils.trim(StringUtils.substringAfter(stringCellValue,"Z= "));
        if (StringUtils.isBlank(zValue)) {
            log.warn("Импорт xlsx. Ошибка чтения значения показателя оси z");
            return;
        }

        PeriodLevel periodLevel = new PeriodLevel();
        period = StringUtils.trim(period);
        periodLevel.setLabel(StringUtils.trim(period));
        // For the text EMPTY_AXIS, the period level gets its label but no period aspect; the same
        // text in the Z cell gives a Z level with a title and no aspect data.
        if (!StringUtils.equals(period, "EMPTY_AXIS")) {
            AspectData globalPeriodAspectData = new AspectData();
            globalPeriodAspectData.setAspect(AspectType.PERIOD.toValue());
            globalPeriodAspectData.setType(AspectType.PERIOD);
            globalPeriodAspectData.setAspectValue(period);
            periodLevel.getAspectDataList().add(globalPeriodAspectData);
        }
        grid.setPeriod(periodLevel);

        ZLevel zLevel = new ZLevel();
        if (!StringUtils.equals(zValue, "EMPTY_AXIS")) {
            List<AxisMemberHierarchy> axisMemberHierarchyList = zAxis.getAxisMemberHierarchyList();
            // Aspect data of every Z axis member whose label equals the Z text are added, not only
            // the first match.
            for (AxisMemberHierarchy axisMemberHierarchy: axisMemberHierarchyList) {
                if (!StringUtils.equals(axisMemberHierarchy.getLabel(), zValue)) {
                    continue;
                }
                zLevel.getAspectDataList().addAll(axisMemberHierarchy.getAspectDataList());
            }
        }
        zLevel.setTitle(StringUtils.trim(zValue));
        grid.setZAxis(zLevel);
    }
}
