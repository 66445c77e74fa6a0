/*
 * Lays out a table's column-header tree as a grid of header cells. The constructor first rewrites
 * the tree so each non-abstract node with children hands its dataField to a new first child, and
 * then recomputes colspans. It then sizes a [column][row] grid from the top-level colspans and the
 * header depth, places every header at its x and y, and gives each node its full aspect list from
 * its ancestors. The order matters because the width, positions and leaves all depend on the
 * children and colspans added in the first step.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import ru.ixravik.xbrl.core.model.tableLinkBase.ui.TLBUiModel;
import ru.ixravik.xbrl.core.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;

public class TopHeaderModel {

    private final Integer TABLE_WIDTH;
    private int TOP_HEADER_HEIGHT;

    /**
     * Indexed [column][row]. Only the top-left cell of each header is set; cells covered by its
     * span stay null.
     */
    private ColumnHeader[][] topHeaderModel;
    private ColumnHeader[] leaves;
    /**
     * One entry per grid column, holding the rcCode of the header placed last in that column, or
     * null.
     */
    private String[] rcCodes;
    private final TLBUiModel tlbUiModel;

    private Map<ColumnHeader, List<AspectData>> columnAspectMap = new HashMap<>();


    public TopHeaderModel(TLBUiModel tlbUiModel, boolean yLevelAsColumns) {
        this.tlbUiModel = tlbUiModel;
        prepareNonAbstractParents(tlbUiModel.getColumnList()); // добавляем к неабстрактным элементам дочерние с область значения
        int headersDepth = TableLinkViewUtils.calcHeadersDepth(tlbUiModel.getColumnList()) + 1;
        List<ColumnHeader> leavesList = getLeaves(tlbUiModel.getColumnList(), false);
        // Height is the header depth plus one, plus one more row when y levels go into a header
        // deeper than two, or when x rc codes are present. For example, an abstract parent over
        // two leaves gives 2 + 1 = 3 rows, or 4 with yLevelAsColumns.
        if (yLevelAsColumns && headersDepth > 2) {  //use y-level in head
            TOP_HEADER_HEIGHT = headersDepth + 1;
        } else if (tlbUiModel.isXRcCodePresent()) {
            TOP_HEADER_HEIGHT = headersDepth + 1;
        } else {
            TOP_HEADER_HEIGHT = headersDepth;
        }
        // Width relies on the colspans recomputed in prepareNonAbstractParents: two top headers
        // spanning 3 and 1 give 4 columns.
        TABLE_WIDTH = tlbUiModel.getColumnList().stream().map(ColumnHeader::getColspan).reduce(0, Integer::sum);
        topHeaderModel = new ColumnHeader[TABLE_WIDTH][TOP_HEADER_HEIGHT];
        rcCodes = new String[TABLE_WIDTH];
        fillTopHeaderCoords(topHeaderModel, rcCodes, tlbUiModel.getColumnList(), 0, 0);
        buildColumnAspectsMap(tlbUiModel.getColumnList(), null);
        leaves = leavesList.toArray(new ColumnHeader[leavesList.size()]);
    }

    private void prepareNonAbstractParents(List<ColumnHeader> columnHeaders){
        iterateColumns(columnHeaders, (columnHeader) -> {
            // Example: a non-abstract node over two children becomes a parent without a dataField
            // over three children. Its copy comes first with colspan 1, and the parent's colspan
            // grows from 2 to 3 after calcColspans.
            if ( !columnHeader.isAbstractNode() && !columnHeader.getColumnList().isEmpty()) {
                // переносим dataField неабстрактных узлов в новый дочерний узел
                ColumnHeader newColumnHeader = new ColumnHeader();
                newColumnHeader.setCaption(columnHeader.getCaption());
                newColumnHeader.setDataField(columnHeader.getDataField());
                newColumnHeader.setAbstractNode(false);
                newColumnHeader.setColspan(1);
                columnHeader.setDataField(null);
                columnHeader.getColumnList().add(0, newColumnHeader);
            }
        });
        // Colspans are recomputed over the whole tree because an inserted child widens every
        // ancestor.
        TableLinkViewUtils.calcColspans(tlbUiModel.getColumnList());
    }

    /**
     * Pre-order: the consumer runs on a node before its children are walked, so children the
     * consumer adds are visited in the same pass.
     */
    private void iterateColumns(List<ColumnHeader> columnHeaders, Consumer<ColumnHeader> consumer){
        columnHeaders.forEach((c) -> {
            consumer.accept(c);
            iterateColumns(c.getColumnList(), consumer);
        });
    }


    public ColumnHeader[][] getTopHeaderModel() {
        return topHeaderModel;
    }

    public String[] getRcCodes() {
        return rcCodes;
    }
    /**
     * A header sits at (left, y). Its children start in the same column one row down.
     * header_common_title_ nodes are skipped with their subtrees; their columns stay empty.
     */
    public static void fillTopHeaderCoords(ColumnHeader[][] topHeaderModel, String[] rcCodes, List<ColumnHeader> columnHeaders, int x, int y) {
        int left = x;
        for (ColumnHeader columnHeader : columnHeaders) {
            if (StringUtils.startsWith(columnHeader.getCaption(), "header_common_title_")) {
                // A skipped node still moves left by its colspan, so later siblings keep their
                // columns.
                left += columnHeader.getColspan();
                continue;
            }
            // Children are placed before their parent, which shares their first column. A parent's
            // non-blank rcCode therefore overwrites its first child's in rcCodes[left].
            fillTopHeaderCoords(topHeaderModel, rcCodes, columnHeader.getColumnList(), left, y+1);
            columnHeader.setX(left);
            columnHeader.setY(y);
            topHeaderModel[left][y] = columnHeader;
            String rcCode = columnHeader.getRcCode();
            if (!StringUtils.isBlank(rcCode)) {
                rcCodes[left] = rcCode;
            }
            left += columnHeader.getColspan();
        }
    }

    /**
     * @return массив соответствия номеров колонок их identifier значениям
     */
    public String[] getDataFields() {
        //массив идентификаторов для ячеек заголовка таблицы, берём dataField листьев на последнем уровне
        List<ColumnHeader> topHeaderLeaves = TopHeaderModel.getLeaves(tlbUiModel.getColumnList(), false);
        // getLeaves does not skip header_common_title_ nodes, so their leaves also take positions.
        // Index i holds the dataField of the i-th leaf from the left.
        ColumnHeader[] topHeaderLeavesArray = topHeaderLeaves.toArray(new ColumnHeader[topHeaderLeaves.size()]);
        String[] dataFields = Arrays
                .stream(topHeaderLeavesArray)
                .map(columnHeader -> columnHeader != null ? columnHeader.getDataField() : null)
                .toArray(String[]::new);
        return dataFields;
    }

    /**
     * Depth-first from left to right. With isUnitsConfig, each parent is appended after its own
     * leaves: P over A and B gives A, B, P, and without the flag only A, B.
     */
    public static List<ColumnHeader> getLeaves(List<ColumnHeader> columnHeaders, boolean isUnitsConfig) {
        List<ColumnHeader> result = new ArrayList<>();
        for(ColumnHeader columnHeader : columnHeaders) {
            if (columnHeader.getColumnList().size() > 0)
            {
                result.addAll(TopHeaderModel.getLeaves(columnHeader.getColumnList(), isUnitsConfig));
                if (isUnitsConfig) {
                    result.add(columnHeader);
                }
            } else {
                result.add(columnHeader);
            }
        }
        return result;
    }


    public ColumnHeader[] getLeaves() {
        return leaves;
    }

    // собрать полный список AspectData для всех узлов columnHeaders рекурсивно по columnList
    public static void buildColumnAspectsMap(List<ColumnHeader> columnHeaders, ColumnHeader parent) {

        // The walk is top-down, so a parent's full list is set before its children read it. Each
        // node ends up with aspects ordered from the root down to itself, and duplicates are kept.
        for (ColumnHeader columnHeader : columnHeaders) {
            List<AspectData> newAspectDataList = new ArrayList<>();
            if (parent != null) { // добавляем AspectData родительских узлов
                newAspectDataList.addAll(parent.getFullAspectDataList());
            }
            // добавляем AspectData текущего узла
            newAspectDataList.addAll(columnHeader.getAspectDataList());
            // записываем полный список в fullAspectDataList
            columnHeader.setFullAspectDataList(newAspectDataList);
            buildColumnAspectsMap(columnHeader.getColumnList(), columnHeader);
        }

    }

    public Map<ColumnHeader, List<AspectData>> getColumnAspectMap() {
        return columnAspectMap;
    }
}
