/*
 * Static helpers that walk the recursive column-header and y-level trees of a table view to
 * compute spans, depths, flattened lists and aspect sets. calcColspans and calcYLevelSpans write
 * into the nodes bottom-up, so a parent's span is set only after all of its children's spans are
 * final, while the depth and aspect methods only read. transpose turns a [column][row] grid, such
 * as the one TopHeaderModel builds, into rows, which is the layout printArray prints. getYLevel
 * reaches the y-level tree through the first period level and its first z level.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.core.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.PeriodLevel;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.TLBUiModel;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.YLevel;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.ZLevel;
import ru.ixravik.xbrl.core.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;

public class TableLinkViewUtils {
    /**
     * Post-order: the recursive call settles the children first, so the sum reads their final
     * values. A leaf gets 1; a node with one leaf child and one child over three leaves gets 1 + 3
     * = 4.
     */
    static void calcColspans(List<ColumnHeader> columnHeaders) {
        for (ColumnHeader columnHeader: columnHeaders) {
            calcColspans(columnHeader.getColumnList());
            Integer sumChildrenColspan = columnHeader.getColumnList().isEmpty() ? 1 :
                    columnHeader.getColumnList().stream().map(ColumnHeader::getColspan).reduce(0, Integer::sum);
            columnHeader.setColspan(sumChildrenColspan);
        }
    }

    /**
     * Returns the number of header rows: 0 for an empty list, otherwise the deepest child plus one
     * for this level. For example, a parent over two leaves gives 2.
     */
    public static int calcHeadersDepth(List<ColumnHeader> columnHeaders) {
        if (columnHeaders.isEmpty())
            return 0;
        List<Integer> depths = new ArrayList<>();
        for (ColumnHeader columnHeader : columnHeaders) {
            int depth = calcHeadersDepth(columnHeader.getColumnList());
            depths.add(depth);
        }
        Set<String> captionSet = columnHeaders.stream().map(ColumnHeader::getCaption).collect(Collectors.toSet());
        // A level whose captions all start with header_common_title_ adds no row. A null caption
        // does not match, so such a level still counts.
        if(captionSet.stream().allMatch(s -> StringUtils.startsWith(s, "header_common_title_"))) {
            return Collections.max(depths);
        }
        return Collections.max(depths) + 1;
    }

    /**
     * Sets each node's level to the depth passed in, with children one deeper. Each rowspan is the
     * sum of the children's rowspans, or 1 for a leaf, and children are done first so the sums are
     * final.
     */
    public static void calcYLevelSpans(List<YLevel> yLevels, int depth) {
        for (YLevel yLevel: yLevels) {
            calcYLevelSpans(yLevel.getYLevelList(), depth+1);
            Integer sumChildrenRowspan = yLevel.getYLevelList().isEmpty() ? 1 :
                    yLevel.getYLevelList().stream().map(c -> c.getRowspan()).reduce(0, Integer::sum);
            yLevel.setRowspan(sumChildrenRowspan);
            yLevel.setLevel(depth);
        }
    }

    /**
     * Same counting as calcHeadersDepth but with no caption rule: an empty list is 0, and a node
     * over a single leaf gives 2.
     */
    public static int calcYLevelDepth(List<YLevel> yLevelList) {
            if (yLevelList.isEmpty())
                return 0;
            List<Integer> depths = new ArrayList<>();
            for (YLevel yLevel : yLevelList) {
                int depth = calcYLevelDepth(yLevel.getYLevelList());
                depths.add(depth);
            }
            return Collections.max(depths) + 1;
        }

    /**
     * Only RULE entries at this level are measured; each one's subtree is counted by
     * calcYLevelDepth, which counts every node type below it. Callers need at least one RULE entry
     * in a non-empty list, since Collections.max throws NoSuchElementException on an empty list.
     */
    public static int calcYLevelRuleDepth(List<YLevel> yLevelList) {
        if (yLevelList.isEmpty())
            return 0;
        List<Integer> depths = new ArrayList<>();
        for (YLevel yLevel : yLevelList) {
            if (yLevel.getNodeType() == NodeType.RULE) {
                int depth = calcYLevelDepth(yLevel.getYLevelList());
                depths.add(depth);
            }
        }
        return Collections.max(depths) + 1;
    }

        /**
         * Pre-order flattening puts each node right before all its descendants. A over B and C,
         * with D under B, yields A, B, D, C.
         */
        public static List<YLevel> unwindYlevels(List<YLevel> yLevels) {
            List<YLevel> result = new ArrayList<YLevel>();
            for (YLevel yLevel: yLevels) {
                result.add(yLevel);
                result.addAll(unwindYlevels(yLevel.getYLevelList()));
            }
            return result;
        }

        public static ColumnHeader[][] transpose(ColumnHeader[][] array) {
            if (array == null || array.length == 0)//empty or unset array, nothing do to here
                return array;

            // The height comes from the first inner array, so every row must be at least that
            // long. Elements past that length are dropped.
            int width = array.length;
            int height = array[0].length;

            ColumnHeader[][] array_new = new ColumnHeader[height][width];

            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    array_new[y][x] = array[x][y];
                }
            }
            return array_new;
        }

        public static void printArray(ColumnHeader[][] array) {
        int colLength = 15;
            for (ColumnHeader[] columnRow: array) {
                // Each cell prints as "|", a two-digit index, a space and colLength right-aligned
                // characters, so it takes colLength + 4 characters. The ruler adds 1 for the
                // closing "|", so three cells give 58 dashes.
                String line = StringUtils.repeat("-", (colLength+4) * columnRow.length + 1);
                System.out.println(line);
                int i = 1;
                for (ColumnHeader col: columnRow) {
                    String v = "";
                    // In a TopHeaderModel grid, null cells are positions inside another header's
                    // span or left empty. Captions are cut to colLength characters.
                    if (col == null) {
                        v = "spanned";
                    } else
                        v = col.getCaption() != null ? StringUtils.substring(col.getCaption(), 0, colLength) : "empty";
                    String value = String.format("|%02d %" + colLength + "s", i, v);
                    System.out.print(value);
                    i++;
                }
                System.out.println("|\n" + line);
            }
        }

    public static int calcXAxisAspects(TLBUiModel tlbUiModel) { // todo реализовать
        return 0;
    }

    /**
     * Gathers the aspect strings of every ASPECT node at any depth, merging duplicates. A null or
     * empty list yields an empty set, which also ends the recursion at the leaves.
     */
    public static Set<String> calcYAxisAspects(List<YLevel> yLevelList) {
        if (CollectionUtils.isEmpty(yLevelList)){
            return Collections.emptySet();
        }
        Set<String> aspectNodeIdSet = new HashSet<>();
        for (YLevel yLevel : yLevelList) {
            if (yLevel.getNodeType() == NodeType.ASPECT) {
                aspectNodeIdSet.addAll(yLevel.getAspectDataList().stream().map(aspectData -> aspectData.getAspect()).collect(Collectors.toSet()));
            }
            aspectNodeIdSet.addAll(calcYAxisAspects(yLevel.getYLevelList()));
        }
        return aspectNodeIdSet;
    }

    /**
     * Returns the union of the childAspectNodes of this node and all its descendants. A new
     * HashSet is built, so the node's own list is not modified, and a null node adds nothing.
     */
    private static Set<String> getChildAspectSet(YLevel yLevel){

        if (yLevel == null){
            return Collections.emptySet();
        }
        Set<String> result = null;
        List<String> childAspectNodeList = yLevel.getChildAspectNodes();
        if (CollectionUtils.isEmpty(childAspectNodeList)){
            result= new HashSet<>();
        } else {
            result = new HashSet<>(childAspectNodeList);
        }
        List<YLevel> yLevelList = yLevel.getYLevelList();
        if (CollectionUtils.isEmpty(yLevelList)){
            return result;
        }
        for (YLevel level: yLevelList){
            result.addAll(getChildAspectSet(level));
        }
        return result;
    }

    /**
     * Only the first period level and its first z level are consulted. A null or empty link at any
     * step returns an empty list.
     */
    public static List<YLevel> getYLevel(TLBUiModel tlbUiModel) {

        List<PeriodLevel> periodLevelList = tlbUiModel.getPeriodLevelList();
        if (CollectionUtils.isEmpty(periodLevelList)){
            return Collections.emptyList();
        }
        PeriodLevel periodLevel = periodLevelList.get(0);
        if (periodLevel == null){
            return Collections.emptyList();
        }
        List<ZLevel> zLevelList = periodLevel.getZLevelList();
        if (CollectionUtils.isEmpty(zLevelList)){
            return Collections.emptyList();
        }
        ZLevel zLevel = zLevelList.get(0);
        if (zLevel == null){
            return Collections.emptyList();
        }
        return zLevel.getYLevelList();
    }

    private TableLinkViewUtils() {
    }

}
