/*
 * A node in a dimension tree that DimParser builds from XML. It holds the attributes read for one
 * concept, a list of direct children and a list of all ancestors. It walks its subtree depth-first
 * to collect member names or to fill a DefinitionHypercubeDimension. Its arcrole text decides
 * whether a child counts as a hypercube and which HypercubeType it maps to.
 */
package ru.ixravik.xbrl.converter.arelle.parse;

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
import ru.ixravik.xbrl.converter.arelle.parse.definition_hypercube.dto.DefinitionHypercubeDimension;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.DimensionType;

/**
 * Свойства конкретной dimension
 */
@Data
public class DimConcept implements Serializable {
    final public static String ARCROLE_AXIS = "Axis";
    final public static String ARCROLE_ALL = "all";
    final public static String ARCROLE_NOTALL = "notAll";
    final public static String ARCROLE_HYPERCUBE_DIMENSION = "hypercube-dimension";
    final public static String ARCROLE_DIMENSION_DEFAULT = "dimension-default";

    /**
     * isHypercubeArcrole matches against this array, so "hypercube-dimension" and
     * "dimension-default" do not mark a child as a hypercube.
     */
    public static String[] HYPERCUBE_ARCROLES = {ARCROLE_AXIS, ARCROLE_ALL, ARCROLE_NOTALL};

    private String label;
    private String documentation;
    private String name;
    private String arcrole;
    private Boolean abstractNode;
    /**
     * Stays true unless the parser reads a usable element whose text is "false" in any letter
     * case.
     */
    private Boolean usable = true;
    private String periodType;
    private List<DimConcept> children = new ArrayList<>();
    /**
     * The parser fills this from its concept stack, nearest ancestor first, so index 0 is the
     * direct parent and the last entry is the root.
     */
    private List<DimConcept> parents = new ArrayList<>();
    private int level;
    /**
     * Тип измерения - типизированное/явное
     */
    private DimensionType dimensionType;
    /**
     * Порядок следования элементов оси
     */
    private Double order = 0D;

    /**
     * Relies on the nearest-first order of parents. A root concept has an empty list and gets
     * null.
     */
    public DimConcept getNearParent() {
        return parents.size() > 0 ? parents.get(0) : null;
    }

    public boolean isHypercubeArcrole() {
        // Predicate.isEqual copes with a null arcrole: no array entry is null, so a concept
        // without an arcrole yields false.
        return Arrays.stream(HYPERCUBE_ARCROLES).anyMatch(Predicate.isEqual(arcrole));
    }

    /**
     * Pre-order, depth-first walk over every descendant, not this node itself. Each node is passed
     * with its direct parent. For root R with child A and grandchild B, the calls are (A,R) and
     * then (B,A).
     */
    public void iterateAll(BiConsumer<DimConcept, DimConcept> dimConceptConsumer) {
        children.forEach(dimConcept -> {
            dimConceptConsumer.accept(dimConcept, this);
            dimConcept.iterateAll(dimConceptConsumer);
        });
    }

    /**
     * Same pre-order walk as iterateAll, but passes only the visited node.
     */
    public void iterateChildren(Consumer<DimConcept> dimConceptConsumer) {
        children.forEach(dimConcept -> {
            dimConceptConsumer.accept(dimConcept);
            dimConcept.iterateChildren(dimConceptConsumer);
        });
    }

    /**
     * Collects the names of all descendants at every depth, excluding this node. Duplicate names
     * collapse into one entry.
     */
    public Set<String> getChildrenNames() {
        Set<String> memberSet = new HashSet<>();
        iterateChildren(child -> {
            String memberName = child.getName();
            memberSet.add(memberName);
        });
        return memberSet;
    }

    /**
     * Members are every descendant name, gathered as in getChildrenNames. The dimension name and
     * type are copied from this node.
     */
    public DefinitionHypercubeDimension buldHypercubeDimension() {
        DefinitionHypercubeDimension hypercubeDimension = new DefinitionHypercubeDimension();

        Set<String> memberSet = new HashSet<>();
        iterateChildren(child -> {
            String memberName = child.getName();
            memberSet.add(memberName);
        });
        hypercubeDimension.setMembers(memberSet);
        hypercubeDimension.setDimensionType(this.dimensionType);
        hypercubeDimension.setDimension(this.name);
        return hypercubeDimension;
    }

    /**
     * Непосредственные дочерние элементы с arcrole гиперкуба
     */
    public List<DimConcept> getHypercubes() {
        return children.stream()
                .filter(DimConcept::isHypercubeArcrole).collect(Collectors.toList());
    }

    /**
     * Returns the first direct child, in insertion order, that getHypercubes would include, or
     * null if there is none.
     */
    public DimConcept findHypercube() {
        Optional<DimConcept> firstHypercube = children.stream()
                .filter(DimConcept::isHypercubeArcrole).findFirst();
        return firstHypercube.orElse(null);
    }

    /**
     * Both "Axis" and "all" map to ALL. Any other text, including "hypercube-dimension", gives
     * null.
     */
    public HypercubeType getHypercubeTypeByArcrole() {
        if (arcrole == null)
            return null;

        if (arcrole.equals(ARCROLE_ALL) || arcrole.equals(ARCROLE_AXIS)) {
            return HypercubeType.ALL;
        } else if (arcrole.equals(ARCROLE_NOTALL)) {
            return HypercubeType.NOT_ALL;
        } else {
            return null;
        }

    }

}
