/*
 * Turns a parsed TableLinkBase into a TableLinkBaseStructure made of three AxisMemberHierarchy
 * trees for x, y and z. It first finds which axis carries the period aspect, and that axis gets no
 * header tree. Z is built as a flat list of combinations of its header cells. X and Y are built as
 * recursive trees from each header's parent-to-children map, leaving out cells that hold technical
 * concepts. X gets the fixed title column, and optionally an rc-code column, in front. After
 * assembly, blank concept tag selectors are inherited from ancestors, repair data is filled in,
 * and aspect nodes with rule or aspect children are marked abstract.
 */
package ru.ixravik.xbrl.core.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.core.arelle.parse.HypercubeService;
import ru.ixravik.xbrl.core.exception.SkipTlbException;
import ru.ixravik.xbrl.core.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.core.model.tableLinkBase.Group;
import ru.ixravik.xbrl.core.model.tableLinkBase.Header;
import ru.ixravik.xbrl.core.model.tableLinkBase.HeaderCell;
import ru.ixravik.xbrl.core.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBase;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.service.repair_tagselectors.RepairTagselectorsService;
import ru.ixravik.xbrl.core.utils.LabelUtils;
import ru.ixravik.xbrl.core.utils.MathUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;

@Service
public class TableLinkBaseStructureService {

    /**
     * Used only to report a stack overflow while building a structure.
     */
    private static final Logger log = LoggerFactory.getLogger(TableLinkBaseStructureService.class);

    /**
     * Compared with Header.getAspect to find which axis carries the period.
     */
    private static final String PERIOD = "period";
    /**
     * Axis names returned by getPeriodAxis and set on generated nodes and on the default X
     * columns.
     */
    private static final String X = "x";
    private static final String Y = "y";
    private static final String Z = "z";

    /**
     * Label of the single placeholder z member created when the table has no Z header.
     */
    private static final String GENERATED = "EMPTY_AXIS";


    /**
     * Called after tag selector inheritance so that its repair data sees the inherited selectors.
     */
    @Autowired
    private RepairTagselectorsService repairTagselectorsService;
    /**
     * Decides which concepts are technical; a header cell holding any such concept is dropped
     * together with its whole subtree.
     */
    @Autowired
    private HypercubeService hypercubeService;

    /**
     * Returns null for a null table, for a blank label, or when building overflows the stack, for
     * example when a header's parent map loops back on itself during recursion. A SkipTlbException
     * for a missing X or Y header still reaches the caller.
     */
    public TableLinkBaseStructure createSafetyStructure(TableLinkBase tableLinkBase) throws SkipTlbException {
        if (tableLinkBase == null) {
            return null;
        }

        TableLinkBaseStructure tableLinkBaseStructure = null;
        try {
            tableLinkBaseStructure = createStructure(tableLinkBase);
        } catch (StackOverflowError e) {
            log.error("Stack overflow for " + tableLinkBase.getLabel());
        }

        return tableLinkBaseStructure;
    }

    /**
     * The period axis is computed first because it decides which headers are turned into trees. X
     * is built after Y because the default X columns depend on Y's rc-code flag.
     */
    private TableLinkBaseStructure createStructure(TableLinkBase tableLinkBase) throws SkipTlbException {
        if (org.apache.commons.lang3.StringUtils.isBlank(tableLinkBase.getLabel())) {
            return null;
        }

        TableLinkBaseStructure result = new TableLinkBaseStructure();
        // The result is "" when no header has the period aspect, so then every present header is
        // built.
        String periodAxis = getPeriodAxis(tableLinkBase);
        result.setPeriodAxis(periodAxis);

        AxisMemberHierarchy zHierarchy = new AxisMemberHierarchy();
        Header headerZ = tableLinkBase.getHeaderZ();
        // This list stays empty when the Z header is missing or when the period is on Z.
        List<List<HeaderCell>> zGroupLists = new ArrayList<>();
        if (headerZ == null) {
            //добавляем z:EMPTY_AXIS

            zHierarchy.setAxis(Z);
            AxisMemberHierarchy currentZMemberHierarchy = new AxisMemberHierarchy();
            currentZMemberHierarchy.setAxis(Z);
            currentZMemberHierarchy.setLabel(GENERATED);

            zHierarchy.getAxisMemberHierarchyList().add(currentZMemberHierarchy);
        } else {
            // When Z carries the period, zHierarchy is left bare, with no axis set and no
            // children.
            if (!org.apache.commons.lang3.StringUtils.equals(periodAxis, Z)) {

                LinkedList<AxisMemberHierarchy> zPeriodHierarchy = new LinkedList<>();
                zGroupLists = headerZ.getGroupList().stream().map(Group::getHeaderCellList).collect(Collectors.toList());
                // Each element is one list of cells, one per group, and each becomes one z member
                // in product order.
                List<List<HeaderCell>> headerCellsLists = MathUtils.cartesianProduct(zGroupLists);
                for (List<HeaderCell> headerCellsList : headerCellsLists) {
                    AxisMemberHierarchy currentZMemberHierarchy = new AxisMemberHierarchy();
                    currentZMemberHierarchy.setAxis(Z);
                    // Label wraps each cell label in parentheses and joins them with spaces,
                    // giving "(a) (b)".
                    String label = headerCellsList.stream().map(h -> String.format("(%s)", LabelUtils.calcLabel(h.getAspectDataList(), h.getLabLabel())))
                            .collect(Collectors.joining(" "));
                    currentZMemberHierarchy.setLabel(label);
                    List<List<AspectData>> aspectDataLists = headerCellsList.stream().map(HeaderCell::getAspectDataList).collect(Collectors.toList());
                    // The identity list is created once per combination and receives every cell's
                    // aspect data in cell order, so the z member carries all aspects of that
                    // combination.
                    List<AspectData> aspectDataList = aspectDataLists.stream().reduce(new ArrayList<>(), (a, b) -> {
                        a.addAll(b);
                        return a;
                    });
                    currentZMemberHierarchy.setAspectDataList(aspectDataList);

                    // The member becomes ASPECT if at least one of its cells is ASPECT; otherwise
                    // its node type is left as constructed.
                    Optional<HeaderCell> first = headerCellsList.stream().filter(it -> it.getNodeType() == NodeType.ASPECT).findFirst();
                    if (first.isPresent()) {
                        currentZMemberHierarchy.setNodeType(NodeType.ASPECT);
                    }

                    zPeriodHierarchy.add(currentZMemberHierarchy);
                }

                // Cells without a labLabel get the computed label.
                for (List<HeaderCell> list : zGroupLists) {
                    for (HeaderCell h : list) {
                        if (h.getLabLabel() == null) {
                            h.setLabLabel(LabelUtils.calcLabel(h.getAspectDataList(), h.getLabLabel()));
                        }
                    }
                }

                //окончательная сборка
                zHierarchy.setAxis(Z);

                zHierarchy.getAxisMemberHierarchyList().addAll(zPeriodHierarchy);
            }
        }

        AxisMemberHierarchy yHierarchy = new AxisMemberHierarchy();
        // When Y carries the period, Y stays an empty node with no header tree.
        if (!org.apache.commons.lang3.StringUtils.equals(periodAxis, Y)) {
            yHierarchy = buildAxisHierarchy(tableLinkBase.getHeaderY());
            // A table that has no Y header while the period is elsewhere is skipped.
            if (yHierarchy == null) {
                throw new SkipTlbException();
            }
        }

        AxisMemberHierarchy xHierarchy = new AxisMemberHierarchy();
        if (!org.apache.commons.lang3.StringUtils.equals(periodAxis, X)) {
            xHierarchy = buildAxisHierarchy(tableLinkBase.getHeaderX());
            if (xHierarchy == null) {
                throw new SkipTlbException();
            }
            // The default columns are inserted at index 0 so the title column, and the rc-code
            // column if present, come before the header columns. Y's rcCode is "true" only when
            // the Y header reports hasRcCode.
            xHierarchy.getAxisMemberHierarchyList().addAll(0, createDefaultXAxisHierarchy(yHierarchy.getRcCode()));
        } else {
            // When X carries the period, the X axis holds only the default columns.
            xHierarchy.setAxis(X);
            xHierarchy.getAxisMemberHierarchyList().addAll(createDefaultXAxisHierarchy(yHierarchy.getRcCode()));
        }

        result.setZAxis(zHierarchy);
        result.setXAxis(xHierarchy);
        result.setYAxis(yHierarchy);
        result.setRoleId(tableLinkBase.getRoleId());
        result.setDimensionsDefault(tableLinkBase.getDimensionsDefault());
        result.setEnumerations(tableLinkBase.getEnumerations());
        result.setLabel(tableLinkBase.getLabel());
        result.setDocumentation(tableLinkBase.getDocumentation());
        result.setName(tableLinkBase.getLinkrole());

        // These are derived from the finished axes, so they must run after all three axes are set.
        result.setDimensionsOfAspectNodes(result.findDimensionsOfAspectNodes());
        result.setDimensionPattens(result.findDimensionPatterns());
        // Inheritance runs before abstract marking; the marking looks only at node types, so it
        // does not depend on tag selectors.
        inheritTagSelectors(result);
        setAbstractAspectNodeIfChildRuleNode(result);
        result.setXbrlRoleDimensionMemberMap(tableLinkBase.getXbrlRoleDimensionMemberMap());

        return result;
    }

    /**
     * Example: rcCode "true" or "TRUE" gives [title, rcCode]; "false" or null gives only [title].
     */
    private List<AxisMemberHierarchy> createDefaultXAxisHierarchy(String rcCode) {
        ArrayList<AxisMemberHierarchy> resultList = new ArrayList<>();

        AxisMemberHierarchy xTitleHeader = new AxisMemberHierarchy();
        xTitleHeader.setAxis(X);
        xTitleHeader.setLabel("Наименование показателя");
        xTitleHeader.setId("title");
        xTitleHeader.setDefinitionNodeId(X + ":title");

        resultList.add(xTitleHeader);

        // equalsIgnoreCase treats null as not equal, so a missing flag means no rc-code column.
        if (!org.apache.commons.lang3.StringUtils.equalsIgnoreCase(rcCode, "true")) {
            return resultList;
        }

        AxisMemberHierarchy xRcHeader = new AxisMemberHierarchy();
        xRcHeader.setAxis(X);
        xRcHeader.setLabel("");
        xRcHeader.setId("rcCode");
        xRcHeader.setDefinitionNodeId(X + ":rcCode");

        resultList.add(xRcHeader);

        return resultList;
    }

    /**
     * Example: an ASPECT node with children [RULE, other] becomes abstract, while an ASPECT node
     * whose children are all of other types keeps its flag. Non-ASPECT nodes are never changed
     * here.
     */
    private void setAbstractAspectNodeIfChildRuleNode(TableLinkBaseStructure result) {
        result.iterateAllAxisMemberHierarchy(axisMemberHierarchy -> {
            if (axisMemberHierarchy.getNodeType().equals(NodeType.ASPECT)) {
                boolean childRuleNode = axisMemberHierarchy.getAxisMemberHierarchyList().stream()
                        .anyMatch(
                                a -> a.getNodeType().equals(NodeType.RULE)
                        );
                boolean childAspectNode = axisMemberHierarchy.getAxisMemberHierarchyList().stream()
                    .anyMatch(
                        a -> a.getNodeType().equals(NodeType.ASPECT)
                    );
                if (childRuleNode || childAspectNode) {
                    axisMemberHierarchy.setAbstractNode(true);
                }
            }
        });
    }

    /**
     * Each axis is walked with the list of ancestors of every node. fillRepairData then runs on
     * the whole structure once all three axes are processed.
     */
    private void inheritTagSelectors(TableLinkBaseStructure result) {
        result.getZAxis().iterate((axisMemberHierarchy, parents) -> inheriteTagSelector(axisMemberHierarchy, parents));
        result.getYAxis().iterate((axisMemberHierarchy, parents) -> inheriteTagSelector(axisMemberHierarchy, parents));
        result.getXAxis().iterate((axisMemberHierarchy, parents) -> inheriteTagSelector(axisMemberHierarchy, parents));
        repairTagselectorsService.fillRepairData(result);
    }

    /**
     * Acts only on nodes whose aspect data yields a concept with a blank tag selector; nodes
     * without a concept are left untouched. The same value goes into both tagSelector and
     * repairTagSelector.
     */
    private void inheriteTagSelector(AxisMemberHierarchy axisMemberHierarchy, List<AxisMemberHierarchy> parents) {
        AspectCellData aspectCellData = new AspectCellData(axisMemberHierarchy.getAspectDataList());
        AspectData concept = aspectCellData.getConcept();
        //Наследуем tagSelector от ближайшего вышестоящего и возможно сформированного из nodeTagSelector для ноды
        if (concept != null && StringUtils.isBlank(concept.getTagSelector())) {
            // The walk starts at the end of the ancestor list and stops at the first non-blank
            // nodeTagSelector. If no ancestor has one, the selector stays blank.
            ListIterator<AxisMemberHierarchy> iterator = parents.listIterator(parents.size());
            while (iterator.hasPrevious()) {
                AxisMemberHierarchy previous = iterator.previous();
                String prevNodeTagSelector = previous.getNodeTagSelector();
                if (StringUtils.isNotBlank(prevNodeTagSelector)) {
                    concept.setTagSelector(prevNodeTagSelector);
                    concept.setRepairTagSelector(prevNodeTagSelector);
                    return;
                }
            }
        }
    }

    /**
     * X is checked first, then Y, then Z, so if several headers claimed the period, the earliest
     * in that order wins.
     */
    private String getPeriodAxis(TableLinkBase tableLinkBase) {
        if (tableLinkBase == null) {
            return "";
        }

        Header headerX = tableLinkBase.getHeaderX();
        if (headerX != null && org.apache.commons.lang3.StringUtils.equals(headerX.getAspect(), PERIOD)){
            return X;
        }
        Header headerY = tableLinkBase.getHeaderY();
        if (headerY != null && org.apache.commons.lang3.StringUtils.equals(headerY.getAspect(), PERIOD)){
            return Y;
        }
        Header headerZ = tableLinkBase.getHeaderZ();
        if (headerZ != null && org.apache.commons.lang3.StringUtils.equals(headerZ.getAspect(), PERIOD)){
            return Z;
        }
        return "";
    }

    /**
     * Builds a synthetic root with a random id, the axis name, and rcCode "true" or "false" taken
     * from the header. The visible header cells hang under this root.
     */
    private AxisMemberHierarchy buildAxisHierarchy(Header axisHeader) {
        if (axisHeader == null) {
            return null;
        }
        AxisMemberHierarchy axisMemberHierarchy = new AxisMemberHierarchy();
        String axis = axisHeader.getAxis();
        axisMemberHierarchy.setAxis(axis);
        axisMemberHierarchy.setId(UUID.randomUUID().toString());
        axisMemberHierarchy.setRcCode(String.valueOf(axisHeader.isHasRcCode()));
        axisMemberHierarchy.setDefinitionNodeId(axis + ":root");
        List<Group> groupList = axisHeader.getGroupList();
        // With no groups, the root is returned with no children.
        if (CollectionUtils.isEmpty(groupList)) {
            return axisMemberHierarchy;
        }
        Map<String, List<HeaderCell>> headerByParentMap = axisHeader.getHeaderByParentMap();
        Map<String, HeaderCell> headerMap = axisHeader.getHeaderMap();
        // Root parents are parent ids that are not ids of any cell. Example: parent map {P:[a,b],
        // a:[c]} and cells {a,b,c} give root parents {P}, so a and b are the top-level cells and c
        // hangs under a.
        Set<String> rootParentIdSet = new HashSet<>(headerByParentMap.keySet());
        rootParentIdSet.removeAll(headerMap.keySet());
        LinkedList<HeaderCell> rootHeaderCellList = new LinkedList<>();
        // HashSet iteration order is not defined, so when several root parents exist, the order of
        // their groups of top-level cells is not fixed.
        for (String rootParentId : rootParentIdSet) {
            rootHeaderCellList.addAll(headerByParentMap.get(rootParentId));
        }
        for (HeaderCell rootHeaderCell : rootHeaderCellList) {
            if (CollectionUtils.isEmpty(headerByParentMap) || rootHeaderCell.getConcepts().stream().anyMatch(s -> hypercubeService.isTechnicalConcept(s))) {
                continue;
            }
            // The root's unitRole is overwritten by each kept top-level cell, so the last one kept
            // wins.
            axisMemberHierarchy.setUnitRole(rootHeaderCell.getUnitRole());
            AxisMemberHierarchy currentRootMemberAxisHierarchy = buildAxisHeaderHierarchy(rootHeaderCell, headerByParentMap, axis);
            axisMemberHierarchy.getAxisMemberHierarchyList().add(currentRootMemberAxisHierarchy);
        }
        return axisMemberHierarchy;
    }

    /**
     * Copies one cell's fields into a new node and recurses into its children by looking up the
     * cell's id in the parent map. Recursion depth equals tree depth.
     */
    private AxisMemberHierarchy buildAxisHeaderHierarchy(HeaderCell currentRootHeaderCell, Map<String, List<HeaderCell>> headerByParentMap,
                                                                String axis) {
        String id = currentRootHeaderCell.getId();
        List<HeaderCell> headerCellList = headerByParentMap.get(id);
        AxisMemberHierarchy axisMemberHierarchy = new AxisMemberHierarchy();
        axisMemberHierarchy.setId(currentRootHeaderCell.getId());
        axisMemberHierarchy.setNodeType(currentRootHeaderCell.getNodeType());
        axisMemberHierarchy.setAxis(axis);
        axisMemberHierarchy.setLabel(currentRootHeaderCell.getLabLabel());
        axisMemberHierarchy.setRcCode(currentRootHeaderCell.getRcCode());
        axisMemberHierarchy.setAbstractNode(currentRootHeaderCell.isAbstractNode());
        axisMemberHierarchy.setNodeTagSelector(currentRootHeaderCell.getNodeTagSelector());
        axisMemberHierarchy.setDefinitionNodeId(currentRootHeaderCell.getDefinitionNodeId());
        axisMemberHierarchy.setParentDefinitionNodeId(currentRootHeaderCell.getParentDefinitionNodeId());
        axisMemberHierarchy.setAspectDataList(currentRootHeaderCell.getAspectDataList());
        axisMemberHierarchy.setUnitRole(currentRootHeaderCell.getUnitRole());
        // A cell with no entry in the parent map is a leaf.
        if (CollectionUtils.isEmpty(headerCellList)) {
            return axisMemberHierarchy;
        }
        for (HeaderCell headerCell : headerCellList) {
            // A child holding any technical concept is skipped, and so are all of its descendants.
            if (headerCell.getConcepts().stream().anyMatch(s -> hypercubeService.isTechnicalConcept(s))) {
                continue;
            }

            axisMemberHierarchy.getAxisMemberHierarchyList().add(buildAxisHeaderHierarchy(headerCell, headerByParentMap, axis));
        }
        return axisMemberHierarchy;
    }

}
