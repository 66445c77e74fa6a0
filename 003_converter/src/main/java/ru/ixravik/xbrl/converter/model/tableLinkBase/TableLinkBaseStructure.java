/*
 * Holds one role's table linkbase: the x, y and z axis hierarchies, periods, dimension defaults,
 * enumerations and label fields, with Lombok accessors and Jackson mapping that skips unknown
 * properties. The iteration methods walk the z and y hierarchies nested. For each pair they join
 * the aspect data of both nodes and their parents with every precomputed x-axis combination, then
 * pass each list to a consumer. The search methods merge dimension names, patterns and
 * typed-dimension aspects from all three axes, and they dereference the axis fields with no null
 * check.
 */
package ru.ixravik.xbrl.converter.model.tableLinkBase;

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
import ru.ixravik.xbrl.converter.model.XbrlDimension;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.DimensionType;

/**
 * Структура табличной НСИ
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TableLinkBaseStructure {
    private AxisMemberHierarchy xAxis;
    private AxisMemberHierarchy yAxis;
    private AxisMemberHierarchy zAxis;
    private Set<String> periods;
    private String periodAxis;
    //Измерения и их значения по умолчанию
    private Map<String, String> dimensionsDefault = new HashMap<>();

    private Map<String, List<EnumerateItem>> enumerations = new HashMap<>();

    private Map<String, List<XbrlDimension>> xbrlRoleDimensionMemberMap = new HashMap<>();

    private String label;
    private String documentation;
    private String name;
    private String roleId;
    private Set<String> dimensionsOfAspectNodes;

    private Map<String, String> dimensionPattens = new HashMap<>();

    public List<List<HeaderCell>> zGroupLists;


    /**
     * A null argument throws NullPointerException from the switch itself.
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
     * Итератор, возвращающий все возможные наборы AspectData в соответствии с НСИ
     */
    public void iterateAllAspects(Consumer<List<AspectData>> aspectDataListConsumer) {
        TableLinkBaseStructure tableLinkBaseStructure = this;
        // The x-axis combinations are built once, before the nested walk, so the x hierarchy is
        // not re-walked for every z/y pair.
        final List<List<AspectData>> xAspectDataList = prepareXAxisAspectData(tableLinkBaseStructure);
        tableLinkBaseStructure.getZAxis().iterate((zAxisMemberHierarchy, zParents) -> {
            tableLinkBaseStructure.getYAxis().iterate((yAxisMemberHierarchy, yParents) -> {
                // A node whose parent list is empty yields no combinations, on either axis.
                if (!zParents.isEmpty() && !yParents.isEmpty()) {
                    // Aspects go in this order: z parents, z node, y parents, y node, then the x
                    // combination. For example, 2 qualifying z nodes, 3 y nodes and 4 x
                    // combinations give 24 consumer calls.
                    final List<AspectData> fullAspectDataList = new ArrayList<>();
                    addAspects(fullAspectDataList, zAxisMemberHierarchy.getAspectDataList(), zParents);
                    addAspects(fullAspectDataList, yAxisMemberHierarchy.getAspectDataList(), yParents);
                    for (List<AspectData> aspectData : xAspectDataList) {
                        // This copy gives each consumer call its own list, because the z/y prefix
                        // list is shared by every x entry of this pair.
                        final List<AspectData> aspectDataList = new ArrayList<>(fullAspectDataList);
                        aspectDataList.addAll(aspectData);
                        aspectDataListConsumer.accept(aspectDataList);
                    }
                }
            });
        });
    }

    /**
     * Итератор, возвращающий все возможные наборы AspectData в соответствии с НСИ
     */
    public void iterateAllAspectsAsync(Consumer<List<AspectData>> aspectDataListConsumer) {
        TableLinkBaseStructure tableLinkBaseStructure = this;
        final List<List<AspectData>> xAspectDataList = prepareXAxisAspectData(tableLinkBaseStructure);
        tableLinkBaseStructure.getZAxis().iterate((zAxisMemberHierarchy, zParents) -> {
            tableLinkBaseStructure.getYAxis().iterate((yAxisMemberHierarchy, yParents) -> {
                if (!zParents.isEmpty() && !yParents.isEmpty()) {
                    final List<AspectData> fullAspectDataList = new ArrayList<>();
                    addAspects(fullAspectDataList, zAxisMemberHierarchy.getAspectDataList(), zParents);
                    addAspects(fullAspectDataList, yAxisMemberHierarchy.getAspectDataList(), yParents);

                    final List<CompletableFuture<Void>> voidCompletableFutureList = new ArrayList<>();

                    for (List<AspectData> aspectData : xAspectDataList) {
                        final List<AspectData> aspectDataList = new ArrayList<>(fullAspectDataList);
                        aspectDataList.addAll(aspectData);
                        // runAsync without an executor runs on the common ForkJoinPool. Up to one
                        // task per x combination may call the consumer at once, so the consumer
                        // must tolerate concurrent calls.
                        voidCompletableFutureList.add(CompletableFuture.runAsync(() -> aspectDataListConsumer.accept(aspectDataList)));
                    }

                    // join blocks until every x task of this z/y pair is done, so only one pair
                    // runs in parallel at a time. A consumer exception surfaces here as a
                    // CompletionException and ends the walk.
                    CompletableFuture.allOf(voidCompletableFutureList.toArray(new CompletableFuture[0])).join();
                }
            });
        });
    }

    /**
     * Unlike the aspect iterators, this passes every node the y hierarchy's iterate visits,
     * without a parent filter.
     */
    public void iterateYAxisMemberHierarchy(Consumer<AxisMemberHierarchy> axisMemberHierarchyConsumer) {
        TableLinkBaseStructure tableLinkBaseStructure = this;
        tableLinkBaseStructure.getYAxis().iterate((yAxisMemberHierarchy, yParents) -> {
            axisMemberHierarchyConsumer.accept(yAxisMemberHierarchy);
        });
    }

    /**
     * Visits z nodes, then y nodes, then x nodes, with no parent filter.
     */
    public void iterateAllAxisMemberHierarchy(Consumer<AxisMemberHierarchy> axisMemberHierarchyConsumer) {
        TableLinkBaseStructure tableLinkBaseStructure = this;
        tableLinkBaseStructure.getZAxis().iterate((zAxisMemberHierarchy, zParents) -> {
            axisMemberHierarchyConsumer.accept(zAxisMemberHierarchy);
        });
        tableLinkBaseStructure.getYAxis().iterate((yAxisMemberHierarchy, yParents) -> {
            axisMemberHierarchyConsumer.accept(yAxisMemberHierarchy);
        });
        tableLinkBaseStructure.getXAxis().iterate((xAxisMemberHierarchy, xParents) -> {
            axisMemberHierarchyConsumer.accept(xAxisMemberHierarchy);
        });
    }

    /**
     * Appends the aspects of each parent in the list's order, then the node's own, so the node's
     * aspects always come last.
     */
    public void addAspects(List<AspectData> result, List<AspectData> aspectDataList, List<AxisMemberHierarchy> parents) {
        parents.forEach(parent -> result.addAll(parent.getAspectDataList()));
        result.addAll(aspectDataList);
    }

    /**
     * Produces one list per x node that has parents, in iteration order; every call shown passes
     * this as the argument.
     */
    private List<List<AspectData>> prepareXAxisAspectData(TableLinkBaseStructure tableLinkBaseStructure) {
        final List<List<AspectData>> xAspectDataList = new ArrayList<>();
        tableLinkBaseStructure.getXAxis().iterate((xAxisMemberHierarchy, xParents) -> {
            if (!xParents.isEmpty()) {
                final List<AspectData> fullAspectDataList = new ArrayList<>();
                addAspects(fullAspectDataList, xAxisMemberHierarchy.getAspectDataList(), xParents);
                xAspectDataList.add(fullAspectDataList);
            }
        });
        return xAspectDataList;
    }

    /**
     * Gives the union over the three axes, so a dimension found on several axes appears once.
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
     * Entries are put in z, y, x order, so on a shared key the x-axis pattern replaces the y one,
     * which replaces the z one.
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
     * Recurses into the children of the given node but never checks that node's own aspects, so
     * the top node of each axis is skipped. Only aspects that are both DIMENSION and TYPED_MEMBER
     * are kept, and duplicates merge by AspectData equality.
     */
    private void fillTypedDimensions(AxisMemberHierarchy xAxis, Set<AspectData> typedDimensions) {
        for (AxisMemberHierarchy axisMemberHierarchy : xAxis.getAxisMemberHierarchyList()) {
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
        // Built from the full combination walk, so the cost grows with the product of the z, y and
        // x node counts. Only aspects of type DIMENSION add their aspect name.
        Set<String> stringHashSet = new HashSet<>();
        iterateAllAspects(aspectDataList -> {
            aspectDataList.forEach(aspectData -> {
                if (aspectData.getType().equals(AspectType.DIMENSION)) {
                    stringHashSet.add(aspectData.getAspect());
                }
            });
        });
        return stringHashSet;
    }

    public enum TableAxis {
        X, Y, Z;

        /**
         * Matches constant names ignoring case, so "y" gives Y. An unknown string or null gives
         * null, since equalsIgnoreCase(null) is false.
         */
        public static TableAxis search(String axis) {
            return Arrays.stream(TableAxis.values()).filter(e -> e.name().equalsIgnoreCase(axis)).findAny().orElse(null);
        }
    }

}
