/*
 * Models one XBRL table layout as three axis trees (X, Y, Z) plus per-table metadata, and walks
 * those trees to build the full aspect list for every table cell. Cell enumeration builds the
 * X-axis aspect lists once. It then pairs each qualifying Z node with each qualifying Y node and
 * hands the consumer one combined list per X list, either inline or as CompletableFuture tasks
 * joined per Z/Y pair. Other methods merge per-axis lookups of aspect-node dimensions, dimension
 * patterns and typed dimensions. Lombok generates the accessors, and Jackson ignores unknown
 * properties and the derived getters marked JsonIgnore.
 */
package ru.ixravik.xbrl.core.model.tableLinkBase;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.xbrl.core.model.XbrlDimension;
import ru.ixravik.xbrl.core.model.frontControls.DefaultValuesControl.DefaultValuesControl;
import ru.ixravik.xbrl.core.model.frontControls.controls.VisibilityControlRole;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class TableLinkBaseStructure {

    private AxisMemberHierarchy xAxis;
    private AxisMemberHierarchy yAxis;
    private AxisMemberHierarchy zAxis;
    private Set<String> periods;
    private String periodAxis;
    private Map<String, String> dimensionsDefault = new HashMap<>();
    private Map<String, List<EnumerateItem>> enumerations = new HashMap<>();
    private Map<String, List<XbrlDimension>> xbrlRoleDimensionMemberMap = new HashMap<>();
    private String label;
    private String documentation;
    private String name;
    private String roleId;
    private Set<String> dimensionsOfAspectNodes;
    private Map<String, String> dimensionPattens = new HashMap<>();
    private VisibilityControlRole visibilityControlRole;
    private DefaultValuesControl defaultValuesControl;

    /**
     * Maps the enum constant to the matching axis tree, which may itself be null if never set; a
     * null argument makes the switch throw NullPointerException.
     */
    public AxisMemberHierarchy findAxis(TableAxis tableAxis) {
        switch (tableAxis) {
            case X:
                return xAxis;
            case Y:
                return yAxis;
            case Z:
                return zAxis;
            default:
                return null;
        }
    }

    /**
     * Calls the consumer once for each Z node × Y node × X list, skipping Z and Y nodes whose
     * parent list is empty. Each list holds the Z parents' aspects, then the Z node's own, then
     * the same for Y, then the X list. For example, 2 qualifying Z nodes, 3 Y nodes and 4 X lists
     * give 24 calls.
     */
    public void iterateAllAspects(Consumer<List<AspectData>> aspectDataListConsumer) {

        TableLinkBaseStructure tableLinkBaseStructure = this;

        // The X lists do not depend on Z or Y, so they are built once and reused for every Z/Y
        // pair.
        List<List<AspectData>> xAspectDataList = prepareXAxisAspectData(tableLinkBaseStructure);

        tableLinkBaseStructure.getZAxis().iterate((zAxisMemberHierarchy, zParents) -> {
            tableLinkBaseStructure.getYAxis().iterate((yAxisMemberHierarchy, yParents) -> {
                if (!zParents.isEmpty() && !yParents.isEmpty()) {

                    List<AspectData> fullAspectDataList = new ArrayList<>();
                    addAspects(fullAspectDataList, zAxisMemberHierarchy.getAspectDataList(), zParents);
                    addAspects(fullAspectDataList, yAxisMemberHierarchy.getAspectDataList(), yParents);

                    for (List<AspectData> aspectData : xAspectDataList) {
                        // A fresh copy per call keeps each X list's aspects out of the shared Z/Y
                        // prefix and out of the lists given to other calls.
                        List<AspectData> aspectDataList = new ArrayList<>(fullAspectDataList);
                        aspectDataList.addAll(aspectData);
                        aspectDataListConsumer.accept(aspectDataList);
                    }
                }
            });
        });
    }

    /**
     * Produces the same lists as iterateAllAspects, but each consumer call runs on the common
     * ForkJoin pool. The consumer must therefore tolerate concurrent calls and any order within
     * one Z/Y pair.
     */
    public void iterateAllAspectsAsync(Consumer<List<AspectData>> aspectDataListConsumer) {

        TableLinkBaseStructure tableLinkBaseStructure = this;

        List<List<AspectData>> xAspectDataList = prepareXAxisAspectData(tableLinkBaseStructure);

        // each Z/Y combination waits for all of its X consumers before the next one starts
        tableLinkBaseStructure.getZAxis().iterate((zAxisMemberHierarchy, zParents) -> {
            tableLinkBaseStructure.getYAxis().iterate((yAxisMemberHierarchy, yParents) -> {
                if (!zParents.isEmpty() && !yParents.isEmpty()) {
                    List<AspectData> fullAspectDataList = new ArrayList<>();
                    addAspects(fullAspectDataList, zAxisMemberHierarchy.getAspectDataList(), zParents);
                    addAspects(fullAspectDataList, yAxisMemberHierarchy.getAspectDataList(), yParents);

                    List<CompletableFuture<Void>> voidCompletableFutureList = new ArrayList<>();

                    for (List<AspectData> aspectData : xAspectDataList) {
                        List<AspectData> aspectDataList = new ArrayList<>(fullAspectDataList);
                        aspectDataList.addAll(aspectData);
                        voidCompletableFutureList.add(CompletableFuture.runAsync(() -> aspectDataListConsumer.accept(aspectDataList)));
                    }

                    // Blocks until every X task for this Z/Y pair finishes. A failing consumer
                    // surfaces here as a CompletionException and ends the whole walk.
                    CompletableFuture.allOf(voidCompletableFutureList.toArray(new CompletableFuture[0])).join();
                }
            });
        });
    }

    /**
     * Visits every Y node whatever its parent list, unlike the cell enumeration, which skips nodes
     * with empty parents.
     */
    public void iterateYAxisMemberHierarchy(Consumer<AxisMemberHierarchy> axisMemberHierarchyConsumer) {
        TableLinkBaseStructure tableLinkBaseStructure = this;
        tableLinkBaseStructure.getYAxis().iterate((yAxisMemberHierarchy, yParents) -> axisMemberHierarchyConsumer.accept(yAxisMemberHierarchy));
    }

    /**
     * Visits all of Z, then all of Y, then all of X, including nodes whose parent list is empty.
     */
    public void iterateAllAxisMemberHierarchy(Consumer<AxisMemberHierarchy> axisMemberHierarchyConsumer) {
        TableLinkBaseStructure tableLinkBaseStructure = this;
        tableLinkBaseStructure.getZAxis().iterate((zAxisMemberHierarchy, zParents) -> axisMemberHierarchyConsumer.accept(zAxisMemberHierarchy));
        tableLinkBaseStructure.getYAxis().iterate((yAxisMemberHierarchy, yParents) -> axisMemberHierarchyConsumer.accept(yAxisMemberHierarchy));
        tableLinkBaseStructure.getXAxis().iterate((xAxisMemberHierarchy, xParents) -> axisMemberHierarchyConsumer.accept(xAxisMemberHierarchy));
    }

    /**
     * Appends each ancestor's aspects in the order of the parents list, then the node's own
     * aspects, so broader aspects come first. The result list is mutated in place.
     */
    public void addAspects(List<AspectData> result, List<AspectData> aspectDataList, List<AxisMemberHierarchy> parents) {

        parents.forEach(p -> result.addAll(p.getAspectDataList()));

        result.addAll(aspectDataList);
    }

    /**
     * Produces one list per X node that has a non-empty parent list, in the order the tree is
     * iterated.
     */
    private List<List<AspectData>> prepareXAxisAspectData(TableLinkBaseStructure tableLinkBaseStructure) {
        List<List<AspectData>> xAspectDataList = new ArrayList<>();
        tableLinkBaseStructure.getXAxis().iterate((xAxisMemberHierarchy, xParents) -> {
            if (!xParents.isEmpty()) {
                List<AspectData> fullAspectDataList = new ArrayList<>();
                addAspects(fullAspectDataList, xAxisMemberHierarchy.getAspectDataList(), xParents);
                xAspectDataList.add(fullAspectDataList);
            }
        });
        return xAspectDataList;
    }

    /**
     * Union of the three axes' results; every axis must be non-null.
     */
    public Set<String> findDimensionsOfAspectNodes() {
        Set<String> aspectNodesDimensions = new HashSet<>();
        aspectNodesDimensions.addAll(getZAxis().findDimensionsOfAspectNodes());
        aspectNodesDimensions.addAll(getYAxis().findDimensionsOfAspectNodes());
        aspectNodesDimensions.addAll(getXAxis().findDimensionsOfAspectNodes());
        return aspectNodesDimensions;
    }

    public boolean containsAspectNodes() {
        return !findDimensionsOfAspectNodes().isEmpty();
    }

    /**
     * Merged in Z, Y, X order, so when two axes report the same dimension key, X overrides Y and Y
     * overrides Z.
     */
    public Map<String, String> findDimensionPatterns() {
        Map<String, String> aspectNodesDimensions = new HashMap<>();
        aspectNodesDimensions.putAll(getZAxis().findDimensionPatterns());
        aspectNodesDimensions.putAll(getYAxis().findDimensionPatterns());
        aspectNodesDimensions.putAll(getXAxis().findDimensionPatterns());
        return aspectNodesDimensions;
    }

    @JsonIgnore
    public Set<AspectData> findTypedDimensions() {
        Set<AspectData> typedDimensions = new HashSet<>();
        fillTypedDimensions(getXAxis(), typedDimensions);
        fillTypedDimensions(getYAxis(), typedDimensions);
        fillTypedDimensions(getZAxis(), typedDimensions);
        return typedDimensions;
    }

    /**
     * Depth-first over the child lists, collecting dimension aspects of typed-member kind. Only
     * descendants are examined, not the aspects of the node passed in at the top level.
     */
    private void fillTypedDimensions(AxisMemberHierarchy node, Set<AspectData> typedDimensions) {
        for (AxisMemberHierarchy axisMemberHierarchy : node.getAxisMemberHierarchyList()) {
            for (AspectData aspectData : axisMemberHierarchy.getAspectDataList()) {
                if (aspectData.getType() == AspectType.DIMENSION && aspectData.getDimensionType() == DimensionType.TYPED_MEMBER) {
                    typedDimensions.add(aspectData);
                }
            }
            fillTypedDimensions(axisMemberHierarchy, typedDimensions);
        }
    }

    @JsonIgnore
    public Set<String> getDimensionsSet() {
        Set<String> stringHashSet = new HashSet<>();
        iterateAllAspects(aspectDataList -> aspectDataList.forEach(aspectData -> {
            if (aspectData.getType().equals(AspectType.DIMENSION)) {
                stringHashSet.add(aspectData.getAspect());
            }
        }));
        return stringHashSet;
    }


    public enum TableAxis {
        X, Y, Z;

        /**
         * Case-insensitive match on the constant name, e.g. "y" gives Y; unknown text or null
         * gives null.
         */
        public static TableAxis search(String axis) {
            return Arrays.stream(values()).filter(e -> e.name().equalsIgnoreCase(axis)).findAny().orElse(null);
        }
    }
}
