/*
 * Exports a table-linkbase role to an xlsx sheet in a layout where the Y-axis aspect columns
 * become the leftmost header columns of each grid. drawRoleWithYLevelColumns builds the X and Y
 * header trees and lets buildHeaderCrossing graft the Y aspect group under the X title header,
 * which yields a template Grid. For every period and Z level it copies that grid, flattens the Y
 * levels with prepareYLevel, turns them into body rows with fillBodyRows and renders them with
 * drawGrid. drawGrid writes the coordinate row, lays out headers with drawHeaderGroup (which
 * records each header's sheet column and collects the body columns in order), and drawBody then
 * writes facts into those columns. Z grids of one period sit side by side, periods stack
 * downwards, and the header and Y level trees are modified in place along the way.
 */
package ru.ixravik.xbrl.converter.service.import_export;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.util.Pair;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.converter.exception.UnsupportedAlternativeExportRoleException;
import ru.ixravik.xbrl.converter.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.converter.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.converter.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.Fact;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.PeriodLevel;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.TLBUiModel;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.YLevel;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.ZLevel;
import ru.ixravik.xbrl.converter.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.converter.service.AspectNodeService;
import ru.ixravik.xbrl.converter.service.TableLinkBaseDataService;
import ru.ixravik.xbrl.converter.utils.LabelUtils;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.converter.xbrl.import_export.xls.BodyRow;
import ru.ixravik.xbrl.converter.xbrl.import_export.xls.Grid;
import ru.ixravik.xbrl.converter.xbrl.import_export.xls.TableLinkViewUtils;
import ru.ixravik.xbrl.converter.xbrl.import_export.xls.TopHeaderModel;
import ru.ixravik.xbrl.converter.xbrl.import_export.xls.XslxSheet;

/**
 * Сервис экспорта xlsx
 */
@Slf4j
@Service
public class XlsExportServiceImpl implements XlsExportService {

    /**
     * Supplies the function that computes dimension hashes for aspect cells from the role's
     * default dimensions; the same function is used for both axes.
     */
    @Autowired
    private AspectNodeService aspectNodeService;

    /**
     * Builds the X and Y header trees, including the aspectColumn groups that buildHeaderCrossing
     * later rearranges.
     */
    @Autowired
    private TableLinkBaseDataService tableLinkBaseDataService;


    /**
     * Throws UnsupportedAlternativeExportRoleException, via buildHeaderCrossing, unless there is
     * exactly one aspectColumn group on each axis and exactly one title column on X. The header
     * layout is computed once here and shared by every Z grid.
     */
    @Override
    public void drawRoleWithYLevelColumns(XslxSheet xslxSheet, TLBUiModel tlbUiModel) throws UnsupportedAlternativeExportRoleException {

        TableLinkBaseStructure staticStructure = tlbUiModel.getStaticStructure();
        ColumnHeader xAspectColumnHeader = null;
        ColumnHeader yAspectColumnHeader = null;

        Map<Integer, Set<String>> xLevelAspectColumnMap = new HashMap<>();
        Map<Integer, Set<String>> yLevelAspectColumnMap = new HashMap<>();

        Map<String, String> dimensionsDefault = staticStructure.getDimensionsDefault();

        Function<AspectCellData, String> calcDimensionOpenHashByAspectCellData = aspectNodeService.calcDimensionOpenHashByAspectCellData(dimensionsDefault);

        ColumnHeader xHeader = tableLinkBaseDataService.buildColumnsFromHierarchyWithAspectColumn(
                staticStructure.getXAxis(),
                staticStructure.getPeriodAxis(),
                xAspectColumnHeader, xLevelAspectColumnMap,
                -1,
                calcDimensionOpenHashByAspectCellData);

        ColumnHeader yHeader = tableLinkBaseDataService.buildColumnsFromHierarchyWithAspectColumn(
                staticStructure.getYAxis(),
                staticStructure.getPeriodAxis(),
                yAspectColumnHeader, yLevelAspectColumnMap,
                -1,
                calcDimensionOpenHashByAspectCellData);

        TopHeaderModel.buildColumnAspectsMap(xHeader.getColumnList(), null);

        Map<String, List<EnumerateItem>> enumerations = tlbUiModel.getEnumerations();

        // Преобразуем список в Map
        List<ColumnHeader> xHeaderLeafList = getLeafList(xHeader.getColumnList());
        // Keyed by header hash; on a duplicate hash a warning is logged and the later leaf
        // replaces the earlier one.
        Map<String, ColumnHeader> xColumnHeaderMap = new HashMap<>();
        for (ColumnHeader columnHeader : xHeaderLeafList) {
            String hash = columnHeader.getHash();
            ColumnHeader existingColumnHeader = xColumnHeaderMap.get(hash);
            if (existingColumnHeader != null) {
                log.warn("Несколько заголовков с одним hash");
            }
            xColumnHeaderMap.put(hash, columnHeader);
        }

        // PeriodLevel -> ZLevel -> Возможный Grid -> YLevel -> Строка грида
        Grid grid = buildHeaderCrossing(xHeader, yHeader);

        // The template carries the enumerations into every copied grid, so drawBody can translate
        // enumerated fact values.
        grid.setEnumerations(enumerations);

        List<PeriodLevel> periodLevelList = tlbUiModel.getPeriodLevelList();
        // The first grid's coordinate row is at row index 4; each later period band begins below
        // the tallest grid of the previous one.
        int lastYOffset = 4;
        for (PeriodLevel periodLevel : periodLevelList) {
            // Reset for each period, so its Z grids are laid out left to right starting at column
            // 0.
            int lastXOffset = 0;
            int maxGridHeight = 0;
            List<ZLevel> zLevelList = periodLevel.getZLevelList();
            for (ZLevel zLevel : zLevelList) {
                // Each Z level gets its own copy of the template, so offsets, body rows, period
                // and Z settings set below stay with that grid.
                final Grid currentGrid = new Grid(grid);
                List<YLevel> yLevelList = new LinkedList<>();
                List<YLevel> yLevelListInitial = zLevel.getYLevelList();
                // Runs on the tree as the Z level holds it, before prepareYLevel rearranges the
                // children.
                YLevel.collectFullAspectListForEachYLevel(yLevelListInitial, null);
                for (YLevel yLevel : yLevelListInitial) {
                    // One Y level can yield several entries, one per nested aspect branch, or none
                    // when its node type is neither ASPECT nor RULE and it has children.
                    yLevelList.addAll(prepareYLevel(yLevel, xColumnHeaderMap, 0));
                }
                final List<BodyRow> bodyRowList = fillBodyRows(xHeader, yHeader, yLevelList, tlbUiModel);
                currentGrid.setBodyRowList(bodyRowList);
                currentGrid.setYOffset(lastYOffset);
                currentGrid.setXOffset(lastXOffset);
                currentGrid.setZAxis(zLevel);
                currentGrid.setPeriod(periodLevel);
                // Called only after all setters, because drawGrid reads the offsets, period, Z
                // level and body rows from the grid.
                drawGrid(xslxSheet, currentGrid);
                // Example: headerHeight 4 and 10 body rows give 14; with a second grid of 4 + 7 =
                // 11 the maximum stays 14, so the next period starts at 4 + 14 + 1 = 19.
                maxGridHeight = Math.max(maxGridHeight, currentGrid.getHeaderHeight() + bodyRowList.size());
                // Example: grids of 5 and 3 columns start at columns 0 and 6, leaving one empty
                // column between them.
                lastXOffset = lastXOffset + currentGrid.getColumnCount() + 1;
            }
            // Uses the tallest drawn Z grid of the period (coordinate row, headers and body rows)
            // plus one empty row.
            lastYOffset = lastYOffset + maxGridHeight + 1;
        }
    }

    /**
     * Draws one grid in a fixed order: the coordinate row, then the title, aspect and data header
     * groups, then the body. Headers must come before drawBody, because drawHeaderGroup stores
     * each header's column through setX and fills columnHashMap, and drawBody reads both. A
     * RuntimeException is thrown when the header list is empty, has more than one title group, or
     * lacks a title or any data group.
     */
    private void drawGrid(XslxSheet xslxSheet, Grid currentGrid) {
        // Линии и отрисовка заголовков
        int columnCount = currentGrid.getColumnCount();
        int xOffset = currentGrid.getXOffset();

        // The grid's first column gets width 12750 and each of the remaining columnCount - 1
        // columns gets 5100.
        xslxSheet.setColumnWidth(xOffset, 12750);
        for (int i = xOffset + 1; i < xOffset + columnCount; i++) {
            xslxSheet.setColumnWidth(i, 5100);
        }

        // Расстановка заголовков
        List<ColumnHeader> headerList = currentGrid.getHeaderList();
        ColumnHeader titleHeader = null;
        ColumnHeader aspectHeader = null;
        List<ColumnHeader> dataHeaderList = new LinkedList<>();

        if (CollectionUtils.isEmpty(headerList)) {
            throw new RuntimeException("Экспорт xlsx, заголовок по оси х пустой");
        }

        for (ColumnHeader columnHeader : headerList) {
            if (StringUtils.equals(columnHeader.getDataField(), "title")) {
                if (titleHeader != null) {
                    throw new RuntimeException("Экспорт xlsx, заголовок имеет более одной группы заголовка для заголовка по y");
                }
                titleHeader = columnHeader;
            } else if (StringUtils.equals(columnHeader.getDataField(), "aspectColumn")) {
                // Это заголовки у аспектных нод.  Смотрите на поле caption для подписей в первый уровень и свойство abstractNode - это абстрактный родитель или это значение
                aspectHeader = columnHeader;
            } else {
                dataHeaderList.add(columnHeader);
            }
        }
        // Both a title group and at least one data group are required; this exception carries no
        // message.
        if (titleHeader == null || CollectionUtils.isEmpty(dataHeaderList)) {
            throw new RuntimeException();
        }
        // Maps a sequential index (0, 1, 2 …) to each body column header in drawing order, and
        // LinkedHashMap keeps that order for drawBody. Because the title group is drawn first, the
        // first yHeaderWidth entries are the Y-header columns.
        final Map<Integer, ColumnHeader> columnHashMap = new LinkedHashMap<>();

        drawGridCoordinates(xslxSheet, currentGrid);

        // The coordinate row sits at yOffset and header rows follow it, so leaf headers are padded
        // down to yOffset + headerHeight.
        final int maxHeaderYOffset = currentGrid.getYOffset() + (currentGrid.getHeaderHeight());
        // Example: yOffset 4 and headerHeight 4 put the title on row 5 and pad its leaves through
        // row 8.
        drawHeaderGroup(xslxSheet, titleHeader, xOffset, currentGrid.getYOffset()+1, columnHashMap, false, maxHeaderYOffset);
        xOffset = xOffset + titleHeader.getColspan();
        if (aspectHeader != null) {

            // Aspect header items share one column, each drawn one row lower than the previous
            // one, so each aspect level has its own header row. With isAspectColumn set, their
            // leaves are not registered as body columns.
            int aspectYOffset = currentGrid.getYOffset() + 1;
            for (ColumnHeader aspectHeaderItem : aspectHeader.getColumnList()) {
                drawHeaderGroup(xslxSheet, aspectHeaderItem, xOffset, aspectYOffset, columnHashMap, true, maxHeaderYOffset);
                aspectYOffset++;
            }

            xOffset = xOffset + aspectHeader.getColspan();
        }
        // Data groups follow left to right, each moving x on by its colspan.
        for (ColumnHeader dataHeader : dataHeaderList) {
            drawHeaderGroup(xslxSheet, dataHeader, xOffset, currentGrid.getYOffset() + 1, columnHashMap, false, maxHeaderYOffset);
            xOffset = xOffset + dataHeader.getColspan();
        }

        List<ColumnHeader> dataLeafColumnHeaderList = getLeafList(Collections.singletonList(titleHeader));

        // Заполняем строки
        drawBody(currentGrid, columnHashMap, xslxSheet);
    }

    /**
     * Fills row yOffset across the full grid width: "T=" plus the period label in the first
     * column, "Z=" plus the Z title in the last column, and header-styled empty cells between.
     * Example: xOffset 6 with 3 columns puts T in column 6, Z in column 8 and an empty cell in
     * column 7.
     */
    private void drawGridCoordinates(XslxSheet xslxSheet, Grid currentGrid) {
        int yOffset = currentGrid.getYOffset();
        int xOffset = currentGrid.getXOffset();
        Row row = xslxSheet.getRow(yOffset);
        Cell cellPeriod = xslxSheet.createCell(row, xOffset);
        cellPeriod.setCellStyle(xslxSheet.getCellStyleHeader());
        cellPeriod.setCellValue("T=" + currentGrid.getPeriod().getLabel());
        int lastColumnNumber = xOffset + currentGrid.getColumnCount() - 1;

        Cell cellZ = xslxSheet.createCell(row, lastColumnNumber);
        cellZ.setCellStyle(xslxSheet.getCellStyleHeader());
        cellZ.setCellValue("Z=" + currentGrid.getZAxis().getTitle());

        for (int i = xOffset + 1; i < (xOffset + currentGrid.getColumnCount() - 1); i++) {
            Cell rowEmptyCell = xslxSheet.createCell(row, i);
            rowEmptyCell.setCellStyle(xslxSheet.getCellStyleHeader());
        }

    }

    /**
     * Отрисовка строк данных
     * @param grid      Данные для отрисовки
     * @param columnMap Мапа заголовков столбцов таблицы
     * @param xslxSheet Лист Excel
     */
    private void drawBody(Grid grid, Map<Integer, ColumnHeader> columnMap, XslxSheet xslxSheet) {
        // Returns without writing when the grid, the columns or the body rows are missing.
        // Otherwise body rows start at yOffset + headerHeight, one sheet row per BodyRow, and each
        // cell takes the fact keyed by its leaf header's dataField, at the column recorded by
        // drawHeaderGroup.
        if (grid == null) {
            return;
        }
        final List<BodyRow> bodyRowList = grid.getBodyRowList();
        if (CollectionUtils.isEmpty(columnMap) || CollectionUtils.isEmpty(bodyRowList)) {
            return;
        }
        // Links leading empty cells to the cells above them. Only the lowest empty cell of a
        // vertical run is kept, pointing at the cell just above the run.
        HashMap<CellAddress, CellAddress> mergedCellMap = new HashMap<>();
        Map<CellAddress, CellAddress> mergedCellMap2 = new HashMap<>();
        // Period and Z aspects apply to every cell of this grid.
        List<AspectData> gridCommonAspectDataList = new ArrayList<>();
        gridCommonAspectDataList.addAll(grid.getPeriod().getAspectDataList());
        gridCommonAspectDataList.addAll(grid.getZAxis().getAspectDataList());
        int rowYOffset = grid.getYOffset() + grid.getHeaderHeight();
        for (BodyRow bodyRow : bodyRowList) {
            boolean beforeFilledCell = true; // При заполнении ячеек нужно оповещать следующие ячейки, что предыдущя заполнена
            for (Map.Entry<Integer, ColumnHeader> columnEntry : columnMap.entrySet()) {
                final ColumnHeader columnHeader = columnEntry.getValue();
                final Row row = xslxSheet.getRow(rowYOffset);
                // A cell is created for every column even without a fact, so empty cells still
                // carry their style.
                Cell cell = xslxSheet.createCell(row, columnHeader.getX());
                // Keys below yHeaderWidth are the Y-header columns drawn under the title group, so
                // they get header style.
                if (columnEntry.getKey() < grid.getYHeaderWidth()) {
                    cell.setCellStyle(xslxSheet.getCellStyleHeader());
                }
                final Fact fact = bodyRow.getValueMap().get(columnHeader.getDataField());
                if (fact == null) {
                    // Example: column 0 is empty in rows 10 and 11. After row 10 the map holds
                    // (10,0)->(9,0); after row 11 it holds (11,0)->(9,0), and (10,0) has been
                    // removed.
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
                    continue;
                }
                // After the first filled cell of a row, later empty cells in that row are no
                // longer linked.
                beforeFilledCell = false;
                // The aspects are combined in order: column aspects, then row aspects, then the
                // grid-wide period and Z aspects. The concept is taken from this combined list.
                List<AspectData> aspectDataList = new ArrayList<>();
                aspectDataList.addAll(columnHeader.getFullAspectDataList());
                aspectDataList.addAll(bodyRow.getAspectDataList());
                aspectDataList.addAll(gridCommonAspectDataList);
                AspectData concept = new AspectCellData(aspectDataList).getConcept();
                // Without a concept the raw value is written; with one, checkEnumerationValue gets
                // the concept's aspect value and the grid's enumerations.
                if (concept == null) {
                    cell.setCellValue(fact.getValue());
                } else {
                    cell.setCellValue(xslxSheet.checkEnumerationValue(fact.getValue(), concept.getAspectValue(), grid.getEnumerations()));
                }
            }
            rowYOffset++;
        }
    }

    /**
     * Follows links recursively and returns the last address in the chain whose target has no link
     * of its own, or null when the start has no link. Example: A->B->C returns B, A->B returns A,
     * and an address without a link returns null.
     */
    private CellAddress getParentMergedCell(HashMap<CellAddress, CellAddress> mergedCellMap, CellAddress cellAddress) {
        CellAddress parentMergedCell = mergedCellMap.get(cellAddress);
        if (parentMergedCell == null) {
            return null;
        }
        parentMergedCell = getParentMergedCell(mergedCellMap, parentMergedCell);
        if (parentMergedCell == null) {
            return cellAddress;
        }
        return parentMergedCell;
    }

    /**
     * Отрисовка коллонок заголовков таблицы
     * @param xslxSheet       лист Excel
     * @param columnHeader    заголовок колонки из общего списка заголовков
     * @param xOffset         смещение по оси x
     * @param yOffset         смещение по оси y
     * @param columnHashMap   мапа заголовков по порядковому номеру
     * @param isAspectColumn  является колонкой аспекта
     * @param maxHeaderYOffset смещение для пустой ячейки перед данными
     */
    private void drawHeaderGroup(XslxSheet xslxSheet, ColumnHeader columnHeader, int xOffset, int yOffset,
                                 Map<Integer, ColumnHeader> columnHashMap, boolean isAspectColumn, int maxHeaderYOffset) {
        // Writes the caption at (yOffset, xOffset) and merges it across the columns of its colspan
        // when that is greater than one.
        final Row row = xslxSheet.getRow(yOffset);
        Cell cell = xslxSheet.createCell(row, xOffset);
        cell.setCellStyle(xslxSheet.getCellStyleHeader());
        final List<ColumnHeader> childColumnList = columnHeader.getColumnList();
        cell.setCellValue(columnHeader.getCaption());
        if (columnHeader.getColspan() > 1) {
            xslxSheet.addMergedRegion(new CellRangeAddress(yOffset, yOffset, xOffset, xOffset + columnHeader.getColspan() - 1));
        }
        // drawBody reads this X to place body cells, so it must be set before drawBody runs.
        columnHeader.setX(xOffset);
        columnHeader.setY(yOffset);
        // A plain leaf is padded down to the last header row and registered as the next body
        // column.
        if (CollectionUtils.isEmpty(childColumnList) && !isAspectColumn) {
            fillColumnHeaderLeafToCommonHeight(xslxSheet, xOffset, yOffset, maxHeaderYOffset);
            columnHashMap.put(columnHashMap.keySet().size(), columnHeader);
        } else if (columnHeader.isAbstractNode() || isAspectColumn) {
            yOffset++;
            for (ColumnHeader header : childColumnList) {
                drawHeaderGroup(xslxSheet, header, xOffset, yOffset, columnHashMap, isAspectColumn, maxHeaderYOffset);
                xOffset = xOffset + (header.getColspan() == null ? 1 : header.getColspan());
            }
        } else {
            // A non-abstract parent is itself a body column and is registered before its children,
            // so it gets the lower index. Its children start one column right and one row down,
            // leaving its own column free for padding. Example: a parent at (5,2) with two
            // one-wide children puts them at (6,3) and (6,4).
            fillColumnHeaderLeafToCommonHeight(xslxSheet, xOffset, yOffset, maxHeaderYOffset);
            columnHashMap.put(columnHashMap.keySet().size(), columnHeader);
            xOffset++;
            yOffset++;
            for (ColumnHeader header : childColumnList) {
                drawHeaderGroup(xslxSheet, header, xOffset, yOffset, columnHashMap, isAspectColumn, maxHeaderYOffset);
                xOffset = xOffset + (header.getColspan() == null ? 1 : header.getColspan());
            }
        }
    }

    /**
     * Заполнение листовых заголовков абстрактных до общей высоты заголовков с помощью пустых ячеек
     * @param xslxSheet        лист Excel
     * @param xOffset          смещение по оси x
     * @param yOffset          смещение по оси y
     * @param maxHeaderYOffset смещение для следующей ячейки от заголовков
     */
    private void fillColumnHeaderLeafToCommonHeight(XslxSheet xslxSheet, int xOffset, int yOffset, int maxHeaderYOffset) {
        // Nothing is added when the header already reaches the last header row. Otherwise rows
        // yOffset + 1 through maxHeaderYOffset inclusive get header-styled empty cells in this
        // column, without merging. Example: yOffset 6 and maximum 8 fill rows 7 and 8.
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
     * Построение списка строк данных
     * @param yLevel       Y строка
     * @param xHeaderLeafList заголовки по hash
     * @return сформированный список YLevel
     */
    private List<YLevel> prepareYLevel(YLevel yLevel, Map<String, ColumnHeader> xHeaderLeafList, int nestLevel) {
        List<YLevel> yLevelList = yLevel.getYLevelList();
        // Each level stores its label as a disabled fact under "Level_" plus its nesting depth, so
        // levels merged into one body row keep their labels under distinct keys. Aspect nodes use
        // the member label from their aspect data; other nodes use their title.
        Fact fact = new Fact();
        NodeType nodeType = yLevel.getNodeType();
        if (nodeType == NodeType.ASPECT) {
            fact.setValue(LabelUtils.calcMemberValueLabel(yLevel.getAspectDataList()));
        } else {
            fact.setValue(yLevel.getTitle());
        }
        fact.setDisabled(true);
        yLevel.getFactMap().put("Level_" + nestLevel, fact);
        String hash = yLevel.getHash();
        ColumnHeader columnHeader = xHeaderLeafList.get(hash);
        // Если нет вложенных строк то возвращается текущая строка.  Это закрывающий случай рекурсии
        if (CollectionUtils.isEmpty(yLevelList)) {
            return Collections.singletonList(yLevel);
        }
        List<YLevel> result = new ArrayList<>();
        // Случай когда на текущем уровне есть аспект и заголовок.
        // Нужно вложенные элементы свернуть в одну строку при наличии аспекта в первом элементе
        if (nodeType == NodeType.ASPECT) {
            for (YLevel level : yLevelList) {
                List<YLevel> childLevelList = prepareYLevel(level, xHeaderLeafList, nestLevel + 1);
                for (YLevel yLevelAdditional : childLevelList) {
                    if (yLevelAdditional.getNodeType() != NodeType.ASPECT) {
                        continue;
                    }
                    YLevel modifiedYLevel = new YLevel(yLevel);
                    modifiedYLevel.setYLevelList(new ArrayList<>(Collections.singletonList(yLevelAdditional)));
                    result.add(modifiedYLevel);
                }

            }
            // This edits the original child list. The aspect children were already emitted through
            // copies, so the original is kept only if non-aspect children remain.
            yLevelList.removeIf(level -> level.getNodeType() == NodeType.ASPECT);
            if (!CollectionUtils.isEmpty(yLevelList)) {
                result.add(yLevel);
            }

        } else if (nodeType == NodeType.RULE) {
            for (YLevel level : yLevelList) {
                result.addAll(prepareYLevel(level, xHeaderLeafList, nestLevel + 1));
            }
            yLevel.setYLevelList(result);

            result = Collections.singletonList(yLevel);
        }

        // For node types other than ASPECT and RULE that have children, the result stays empty and
        // the level is dropped from the export.
        return result;
    }

    /**
     * Заполнение ячеек в строках
     * @param xHeader     заголовок
     * @param yHeader     строки
     * @param yLevelList  Данные таблицы
     * @param tlbUiModel  модель
     * @return список строк данных
     */
    private List<BodyRow> fillBodyRows(ColumnHeader xHeader, ColumnHeader yHeader, List<YLevel> yLevelList, TLBUiModel tlbUiModel) {
        // Each level yields one row with its own facts, followed recursively by rows for its
        // remaining children. xHeader, yHeader and tlbUiModel are only passed down, and child
        // lists are modified in place.
        List<BodyRow> bodyRowList = new ArrayList<>();


        for (YLevel yLevel : yLevelList) {
            BodyRow bodyRow = new BodyRow();
            Map<String, Fact> valueMap = bodyRow.getValueMap();

            valueMap.putAll(yLevel.getFactMap());
            List<YLevel> yLevelChildList = yLevel.getYLevelList();
            // A leaf row carries the level's full aspect list.
            if (CollectionUtils.isEmpty(yLevelChildList)) {
                bodyRow.setAspectDataList(yLevel.getFullAspectDataList());
                bodyRowList.add(bodyRow);
                continue;
            }
            NodeType nodeType = yLevel.getNodeType();
            YLevel yLevelFirstChild = yLevelChildList.get(0);
            if (nodeType == NodeType.RULE) {
                // An abstract rule shares its row with its first child: the child's facts and
                // aspects are merged in, the child is removed and its children move to the front
                // so they still get rows next. Example: abstract R with [A[a1], B] yields a row
                // R+A, then rows for a1 and B.
                if (yLevel.isAbstractNode()) {
                    valueMap.putAll(yLevelFirstChild.getFactMap());
                    bodyRow.getAspectDataList().addAll(yLevelFirstChild.getFullAspectDataList());
                    yLevelChildList.remove(0);
                    if (!CollectionUtils.isEmpty(yLevelFirstChild.getYLevelList())) {
                        yLevelChildList.addAll(0, yLevelFirstChild.getYLevelList());
                    }
                } else {
                    // A non-abstract rule gets its own row with its own aspects, and all of its
                    // children get rows below it.
                    bodyRow.getAspectDataList().addAll(yLevel.getFullAspectDataList());
                }
            }

            // The facts of the first aspect child and of its first-child aspect chain are merged
            // into this row. The row keeps this level's aspects, and that first child gets no row
            // of its own.
            if (nodeType == NodeType.ASPECT && yLevelFirstChild.getNodeType() == NodeType.ASPECT) {
                Map<String, Fact> aspectFactMap = collectAspectNodeRowFactMap(yLevelFirstChild);
                valueMap.putAll(aspectFactMap);
                bodyRow.setAspectDataList(yLevel.getFullAspectDataList());
                yLevelChildList.remove(0);
            }
            bodyRowList.add(bodyRow);
            bodyRowList.addAll(fillBodyRows(xHeader, yHeader, yLevelChildList, tlbUiModel));

        }
        return bodyRowList;
    }

    /**
     * Сбор аспектных строк с вложенностью по Y в тело таблицы
     * @param yLevel строка
     * @return карта заголовка по индексу
     */
    public Map<String, Fact> collectAspectNodeRowFactMap(YLevel yLevel) {
        // Follows the first-child chain while the nodes are ASPECT; deeper facts are put later, so
        // for equal keys the deepest one wins. A non-ASPECT input returns an empty map, and
        // siblings after a first child are never visited.
        Map<String, Fact> factMap = new HashMap<>();
        if (yLevel.getNodeType() == NodeType.ASPECT) {
            factMap.putAll(yLevel.getFactMap());
            List<YLevel> yLevelChildList = yLevel.getYLevelList();
            if (CollectionUtils.isEmpty(yLevelChildList)) {
                return factMap;
            }
            YLevel level = yLevelChildList.get(0);
            if (level != null && level.getNodeType() == NodeType.ASPECT) {
                factMap.putAll(collectAspectNodeRowFactMap(level));
            }
        }
        return factMap;
    }

    /**
     * Поиск листовых заголовков по заголовкам с гнездованием
     * @param columnHeaders список заголовков с подзаголовками
     * @return список листовых заголовков
     */
    public List<ColumnHeader> getLeafList(List<ColumnHeader> columnHeaders) {
        // Walks the tree in pre-order and includes every non-abstract header, so non-abstract
        // parents come before their children. Abstract headers are left out but their children are
        // still visited. Headers whose hash starts with "aspectColumn" are skipped together with
        // their whole subtree.
        List<ColumnHeader> result = new ArrayList<>();
        for (ColumnHeader columnHeader : columnHeaders) {
            if (StringUtils.startsWith(columnHeader.getHash(), "aspectColumn")) {
                // Это дочерние fict заголовки aspectColumn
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
     * Приводит таблицу к виду для экспорта
     * @param xHeader  заголовки
     * @param yHeader  строки
     * @return Грид для формирования xslxSheet файла
     */
    private static Grid buildHeaderCrossing(ColumnHeader xHeader, ColumnHeader yHeader) throws UnsupportedAlternativeExportRoleException {
        // Any deviation from one aspectColumn group on X, one on Y and one title column on X logs
        // a warning and throws UnsupportedAlternativeExportRoleException.
        List<ColumnHeader> aspectXColumnList = xHeader.getColumnList().stream()
                .filter(item -> StringUtils.equals(item.getDataField(), "aspectColumn"))
                .collect(Collectors.toList());
        boolean hasXAspect = true;
        boolean isLastXLevelAspect = true;
        boolean isLastYLevelAspect = true;
        ColumnHeader aspectXColumnHeader = new ColumnHeader();

        if (!CollectionUtils.isEmpty(aspectXColumnList) && aspectXColumnList.size() == 1) {
            if (!CollectionUtils.isEmpty(aspectXColumnList) && aspectXColumnList.size() == 1) {
                aspectXColumnHeader = aspectXColumnList.get(0);
                // If every child of the X aspect group has a blank hash, the group carries no
                // aspect and is removed from the X headers, and the header depth then comes from
                // the remaining X tree.
                boolean isAllColumnsNotAspect = aspectXColumnHeader.getColumnList().stream().allMatch(item -> StringUtils.isBlank(item.getHash()));
                if (isAllColumnsNotAspect) {
                    hasXAspect = false;
                    xHeader.getColumnList().removeIf(next -> StringUtils.equals(next.getDataField(), "aspectColumn"));
                }
            }
            List<ColumnHeader> aspectYColumnList = yHeader.getColumnList().stream()
                    .filter(item -> StringUtils.equals(item.getDataField(), "aspectColumn"))
                    .collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(aspectYColumnList) && aspectYColumnList.size() == 1) {
                ColumnHeader aspectYColumnHeader = aspectYColumnList.get(0);
                int xHeaderDepth;
                if (hasXAspect) {
                    // With an X aspect group, the header depth equals its number of children,
                    // which matches drawGrid placing each child on its own row.
                    xHeaderDepth = aspectXColumnHeader.getColumnList().size();
                    ColumnHeader column = aspectXColumnHeader.getColumnList().get(xHeaderDepth - 1);
                    if (StringUtils.isBlank(column.getHash())) {
                        isLastXLevelAspect = false;
                    }
                } else {
                    xHeaderDepth = TableLinkViewUtils.calcHeadersDepth(xHeader.getColumnList());
                    isLastXLevelAspect = false;
                }
                // The Y header width is the number of children in the Y aspect group; each child
                // becomes a leaf column under the title header.
                int yHeaderWidth = aspectYColumnHeader.getColumnList().size();
                if (yHeaderWidth > 0) {
                    ColumnHeader column = aspectYColumnHeader.getColumnList().get(yHeaderWidth - 1);
                    if (StringUtils.isBlank(column.getHash())) {
                        isLastYLevelAspect = false;
                    }
                } else {
                    isLastYLevelAspect = false;
                }
                // Проверка заголовка по X
                List<ColumnHeader> xTitleColumnList = xHeader.getColumnList().stream()
                        .filter(item -> StringUtils.equals(item.getDataField(), "title"))
                        .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(xTitleColumnList) || xTitleColumnList.size() != 1) {
                    log.warn("Экспорт xlsx в новом формате. По оси X более одного столбца title (Наименование показателя)");
                    throw new UnsupportedAlternativeExportRoleException();
                }
                if (xHeaderDepth == 1) { // Значит только заголовок по аспекту y (только колонка отдельного аспекта), а должно быть абстрактная родитель
                    xHeaderDepth = 2;
                }
                // The title header becomes abstract with colspan yHeaderWidth and gets
                // xHeaderDepth - 2 empty abstract intermediate headers, so the Y aspect leaves
                // land on the last header row. Example: depth 3 and width 2 give title, one
                // intermediate, then two leaves; at depth 2 the Y aspect children hang directly
                // under the title.
                ColumnHeader xTitleHeader = xTitleColumnList.get(0);
                xTitleHeader.setColspan(yHeaderWidth);
                xTitleHeader.setAbstractNode(true);
                for (int i = 1; i < xHeaderDepth - 1; i++) {
                    ColumnHeader columnHeader = new ColumnHeader();
                    columnHeader.setAbstractNode(true);
                    columnHeader.setColspan(yHeaderWidth);
                    xTitleHeader.getColumnList().add(columnHeader);
                    xTitleHeader = columnHeader;
                }
                xTitleHeader.setColumnList(aspectYColumnHeader.getColumnList());

                // The total X width is the sum of the top-level colspans, which now includes the
                // title's new colspan.
                xHeader.setColspan(xHeader.getColumnList().stream().map(ColumnHeader::getColspan).reduce(0, Integer::sum));
                // The Y aspect group is removed because its columns now live under the X title.
                yHeader.getColumnList().removeIf(next -> StringUtils.equals(next.getDataField(), "aspectColumn"));
                Grid grid = new Grid();
                grid.setColumnCount(xHeader.getColspan());
                grid.setRowCount(yHeader.getColspan() + xHeaderDepth);
                grid.setHeaderList(xHeader.getColumnList());
                grid.setYHeaderWidth(yHeaderWidth);
                // Adds one row for the coordinate row drawn by drawGridCoordinates above the
                // header rows.
                grid.setHeaderHeight(xHeaderDepth + 1);
                return grid;
            } else {
                log.warn("Экспорт xlsx в новом формате. По оси Y более одного aspect столбца.");
                throw new UnsupportedAlternativeExportRoleException();
            }


        } else {
            log.warn("Экспорт xlsx в новом формате. По оси Х более одного aspect столбца.");
            throw new UnsupportedAlternativeExportRoleException();
        }
    }


    /**
     * Marks the model's first column as abstract, then lets addDynamicColumn add caption columns
     * under it and write per-level facts for every Y level of every period and Z level.
     * checkOneHeaderForRule then collapses the generated columns when a single generic caption
     * remains. The model is changed in place.
     */
    private static void prepareTlbUiModelForYLevelAsColumn(TLBUiModel tlbUiModel) throws UnsupportedAlternativeExportRoleException {
        List<PeriodLevel> periodLevelList = tlbUiModel.getPeriodLevelList();
        for (PeriodLevel periodLevel : periodLevelList) {
            List<ZLevel> zLevelList = periodLevel.getZLevelList();
            for (ZLevel zLevel : zLevelList) {
                List<YLevel> yLevelList = zLevel.getYLevelList();
                tlbUiModel.getColumnList().get(0).setAbstractNode(true);
                for (YLevel yLevel : yLevelList) {
                    Pair<Integer, Integer> resultPair = addDynamicColumn(tlbUiModel.getColumnList().get(0), yLevel, 0, null);
                }

            }
        }
        checkOneHeaderForRule(tlbUiModel.getColumnList().get(0));

    }


    /**
     * Returns the pair (rowspan, depth) for the subtree. Only ASPECT levels are accepted, and any
     * other node type throws UnsupportedAlternativeExportRoleException. colNum is the nesting
     * depth and picks the fact key "header_common_title_" plus colNum.
     */
    private static Pair<Integer, Integer> addDynamicColumn(ColumnHeader columnHeader, YLevel yLevel, Integer colNum, Map<String, Fact> aspectFactMap) throws UnsupportedAlternativeExportRoleException {
        ColumnHeader columnHeaderNested = new ColumnHeader();
        columnHeaderNested.setAbstractNode(false);
        final NodeType nodeType = yLevel.getNodeType();
        if (nodeType != NodeType.ASPECT) {
            throw new UnsupportedAlternativeExportRoleException();
        }
        List<String> columnHeaderGeneratedTitleList = columnHeader.getColumnList().stream().map(ColumnHeader::getCaption).collect(Collectors.toList());
        if (nodeType == NodeType.ASPECT) {
            List<AspectData> aspectDataList = yLevel.getAspectDataList();
            // A level with no aspect data, or with a null first entry, contributes (0,0).
            if (CollectionUtils.isEmpty(aspectDataList)) {
                return new Pair<>(0, 0);
            }
            AspectData aspectDataItem = aspectDataList.get(0);
            if (aspectDataItem == null) {
                return new Pair<>(0, 0);
            }
            final String title = aspectDataItem.getAxisLabel();
            // One child column is added per distinct axis label; a label already present as a
            // caption is not added again.
            if (!CollectionUtils.contains(columnHeaderGeneratedTitleList.iterator(), title)) {
                columnHeaderNested.setCaption(title);
                columnHeaderNested.setDataField("header_common_title_" + colNum);
                columnHeader.getColumnList().add(columnHeaderNested);
            }
            Fact fact = new Fact();
            fact.setDisabled(true);
            fact.setValue(yLevel.getAspectDataList().get(0).getAxisValueLabel());
            // Copies the ancestors' header_common_title_ facts into this level, so each level
            // carries the values of every level above it as well as its own.
            if (CollectionUtils.isEmpty(aspectFactMap) == false) {
                Set<Map.Entry<String, Fact>> yHeaderMapEntry = aspectFactMap.entrySet();
                for (Map.Entry<String, Fact> stringFactEntry : yHeaderMapEntry) {
                    if (StringUtils.startsWith(stringFactEntry.getKey(), "header_common_title_")) {
                        yLevel.getFactMap().put(stringFactEntry.getKey(), stringFactEntry.getValue());
                    }
                }
            }
            yLevel.getFactMap().put("header_common_title_" + colNum, fact);
        }
        if (nodeType == NodeType.RULE) {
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
        if (yLevel.isAbstractNode() || yLevel.getNodeType() == NodeType.ASPECT) {
            yLevel.setRowspan(0);
        } else {
            yLevel.setRowspan(1);
        }
        List<YLevel> yLevelList = yLevel.getYLevelList();
        // A leaf gets level 1 and rowspan 1 and returns (1,1).
        if (CollectionUtils.isEmpty(yLevelList)) {
            yLevel.setLevel(1);
            yLevel.setRowspan(1);
            return new Pair<>(1, 1);
        }
        yLevel.setLevel(1);
        Pair<Integer, Integer> resultPair = new Pair<>(0, 0);
        // Example: an aspect node with two leaf children gets (1,1) from each, so its rowspan goes
        // 0+1+1 = 2, its level becomes 2, and it returns (2,2). The returned depth is based on the
        // last child only.
        for (YLevel level : yLevelList) {
            resultPair = addDynamicColumn(columnHeader, level, colNum + 1, yLevel.getNodeType() == NodeType.RULE ? null : yLevel.getFactMap());
            yLevel.setLevel(Math.max(yLevel.getLevel(), resultPair.getValue() + 1));
            yLevel.setRowspan(yLevel.getRowspan() + resultPair.getKey());
        }

        return new Pair<>(yLevel.getRowspan(), resultPair.getValue() + 1);

    }

    /**
     * With no children, or when all children share one caption starting with
     * "header_common_title_", the children are cleared and the header itself takes dataField
     * "header_common_title_0".
     */
    private static void checkOneHeaderForRule(ColumnHeader columnHeader) {
        Set<String> ruleTitleSet = columnHeader.getColumnList().stream().map(ColumnHeader::getCaption).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(ruleTitleSet)) {
            columnHeader.getColumnList().clear();
            columnHeader.setDataField("header_common_title_0");
            return;
        }
        if (ruleTitleSet.size() == 1 && StringUtils.startsWith(ruleTitleSet.iterator().next(), "header_common_title_")) {
            // Урезаю коллекцию заголовков
            columnHeader.getColumnList().clear();
            columnHeader.setDataField("header_common_title_0");
        }
    }
}
