/*
 * Models one node of a concept/dimension tree: child and parent lists, the arcrole of the link
 * leading to it, and descriptive attributes. Traversal helpers walk descendants depth-first,
 * pre-order. The hypercube helpers pick out children whose arcrole is Axis, all or notAll and map
 * that arcrole to a HypercubeType. buldHypercubeDimension gathers every descendant name into a DTO
 * for this node's dimension. Lombok @Data generates the accessors, equals, hashCode and toString.
 */
package ru.ixravik.xbrl.core.arelle.parse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Data;
import ru.ixravik.xbrl.core.arelle.parse.definition_hypercube.dto.DefinitionHypercubeDimension;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

@Data
public class DimConcept implements Serializable {
    public static final String ARCROLE_AXIS = "Axis";
    public static final String ARCROLE_ALL = "all";
    public static final String ARCROLE_NOTALL = "notAll";
    public static final String ARCROLE_HYPERCUBE_DIMENSION = "hypercube-dimension";
    public static final String ARCROLE_DIMENSION_DEFAULT = "dimension-default";

    /**
     * Arcroles treated as hypercube links; hypercube-dimension and dimension-default are not in
     * this list.
     */
    public static String[] HYPERCUBE_ARCROLES = new String[]{ARCROLE_AXIS, ARCROLE_ALL, ARCROLE_NOTALL};

    private String label;
    private String documentation;
    private String name;
    private String arcrole;
    private Boolean abstractNode;
    private Boolean usable = true;
    private String periodType;
    private List<DimConcept> children = new ArrayList<>();
    private List<DimConcept> parents = new ArrayList<>();
    private int level;
    private DimensionType dimensionType;

    private Double order = 0d;

    /**
     * Treats the first entry of parents as the nearest parent; returns null when there are none.
     */
    public DimConcept getNearParent() {
        return parents.size() > 0 ? parents.get(0) : null;
    }

    public boolean isHypercubeArcrole() {
        // Predicate.isEqual tolerates a null arcrole, which then matches nothing and gives false.
        return Arrays.stream(HYPERCUBE_ARCROLES).anyMatch(Predicate.isEqual(arcrole));
    }

    /**
     * Pre-order walk that passes each descendant together with its direct parent. For A→B→C
     * starting at A, the consumer sees (B, A) and then (C, B).
     */
    public void iterateAll(BiConsumer<DimConcept, DimConcept> dimConceptConsumer) {
        children.forEach(dimConcept -> {
            dimConceptConsumer.accept(dimConcept, this);
            dimConcept.iterateAll(dimConceptConsumer);
        });
    }

    /**
     * Same walk without the parent argument; the starting node itself is never passed.
     */
    public void iterateChildren(Consumer<DimConcept> dimConceptConsumer) {
        children.forEach(dimConcept -> {
            dimConceptConsumer.accept(dimConcept);
            dimConcept.iterateChildren(dimConceptConsumer);
        });
    }

    /**
     * Collects names at every depth, not only direct children. The set merges names that appear
     * more than once in the subtree.
     */
    public Set<String> getChildrenNames() {

        Set<String> memberSet = new HashSet<>();
        iterateChildren(child -> {
            String memint = child.getName();
            memberSet.add(memint);
        });

        return memberSet;
    }

    /**
     * Uses this node's name as the dimension and all descendant names as its members.
     */
    public DefinitionHypercubeDimension buldHypercubeDimension() {

        DefinitionHypercubeDimension hypercubeDimension = new DefinitionHypercubeDimension();
        Set<String> memberSet = new HashSet<>();
        iterateChildren(child -> {
            String memint = child.getName();
            memberSet.add(memint);
        });

        hypercubeDimension.setMembers(memberSet);
        hypercubeDimension.setDimensionType(dimensionType);
        hypercubeDimension.setDimension(name);

        return hypercubeDimension;
    }

    /**
     * Looks at direct children only, in list order.
     */
    public List<DimConcept> getHypercubes() {
        return children.stream().filter(DimConcept::isHypercubeArcrole).collect(Collectors.toList());
    }

    /**
     * Returns the first matching direct child in list order, or null if there is none.
     */
    public DimConcept findHypercube() {
        Optional<DimConcept> firstHypercube = children.stream().filter(DimConcept::isHypercubeArcrole).findFirst();
        return firstHypercube.orElse(null);
    }

    public HypercubeType getHypercubeTypeByArcrole() {
        if (arcrole==null) return null;
        // Axis and all both map to ALL; any other non-null arcrole yields null.
        if (arcrole.equals(ARCROLE_ALL) || arcrole.equals(ARCROLE_AXIS)) {
            return HypercubeType.ALL;
        } else if (arcrole.equals(ARCROLE_NOTALL)) {
            return HypercubeType.NOT_ALL;
        }
        return null;
    }

}
