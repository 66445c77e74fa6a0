/*
 * Models one hypercube from a definition linkbase as a tree: each node has a type, a set of
 * concepts, a map of dimensions to their members, and child cubes. Every tree-wide operation goes
 * through iterate, which visits the nodes depth first, parent before children. The match checks
 * build up in layers: the concept and dimension tests feed containsAspectCellData, and the
 * recursive variants run a test on each node while keeping a flag. clearUnusedChildrenDimensions
 * uses the same walk to edit the descendants in place.
 */
package ru.ixravik.xbrl.converter.arelle.parse.definition_hypercube.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import ru.ixravik.xbrl.converter.arelle.parse.HypercubeType;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.DimensionType;

@Getter
@Setter
@EqualsAndHashCode
@ToString(exclude = "children")
@AllArgsConstructor
@NoArgsConstructor
public class DefinitionHypercube implements Serializable {

    private HypercubeType hypercubeType;
    private String containerConcept;
    private Integer level;
    private Set<String> concepts = new HashSet<>();
    private Map<String, DefinitionHypercubeDimension> dimensions = new HashMap<>();
    private List<DefinitionHypercube> children = new ArrayList<>();

    /**
     * Pre-order traversal: the consumer sees this node first, then each child subtree in list
     * order, so recursion depth equals tree depth.
     */
    public void iterate(Consumer<DefinitionHypercube> consumer){
        consumer.accept(this);
        children.forEach(childCube->childCube.iterate(consumer));
    }

    /**
     * Requires the same number of entries as this cube has dimensions. That count includes any
     * non-dimension entries in the list, which the filter then skips.
     */
    public boolean containsDimensions(List<AspectData> dimensionAspects){
        if (dimensions.size() != dimensionAspects.size())
            return false;
        return dimensionAspects.stream()
                .filter(AspectData::isDimension)
                .allMatch(aspectData -> {
                    String dimension = aspectData.getAspect();
                    // Typed dimensions only need the key to exist, because their values are not
                    // listed among members.
                    if (aspectData.getDimensionType().equals(DimensionType.TYPED_MEMBER))
                        return dimensions.containsKey(dimension);
                    // Explicit dimensions also need the member. With a map {D1: [m1]}, the list
                    // [D1=m1] matches and [D1=m2] does not.
                    if (aspectData.getDimensionType().equals(DimensionType.EXPLICIT_MEMBER)){
                        String member = aspectData.getAspectValue();
                        return dimensions.containsKey(dimension) && dimensions.get(dimension).getMembers().contains(member);
                    }
                    throw new IllegalArgumentException("Empty aspectData.dimensionType");
                });
    }

    public boolean containsConcept(String concept){
        return concepts.contains(concept);
    }

    public boolean containsAspectCellData(AspectCellData aspectCellData){
        AspectData conceptAspect = aspectCellData.getConcept();
        // A missing or blank concept fails at once, and the dimensions are not examined.
        if (conceptAspect == null || StringUtils.isBlank(conceptAspect.getAspectValue()))
            return false;
        return containsConcept(conceptAspect.getAspectValue()) &&
                containsDimensions(aspectCellData.getDimensions());
    }

    // Результат определяет тип последнего подходящего гиперкуба в обходе
    public boolean containsAspectCellDataRecursively(AspectCellData aspectCellData){
        // Holder for a value that the lambda must change, since captured locals must be
        // effectively final.
        AtomicBoolean exists = new AtomicBoolean(false);
        iterate(currentHc->{
            if (currentHc.containsAspectCellData(aspectCellData))
                exists.set(currentHc.getHypercubeType()==HypercubeType.ALL);

        });
        return exists.get();
    }

    public void clearUnusedChildrenDimensions(){
        // Holds the dimension keys of the node this is called on.
        Set<String> allowedDimensions = getDimensions().keySet();
        // The walk starts with this node, whose keys are all allowed, so only descendants lose
        // entries. For example, root {A,B} and child {A,C} leave the child with {A}.
        iterate(hc -> {
            Iterator<String> it = hc.getDimensions().keySet().iterator();
            while (it.hasNext()) {
                String dimension = it.next();
                if (!allowedDimensions.contains(dimension)) {
                    // Removing through the iterator avoids ConcurrentModificationException while
                    // walking the key set.
                    it.remove();
                }
            }
        });
    }

    // То же, что containsAspectCellDataRecursively, но без проверки членов измерений
    public boolean containsAspectCellDataExcludeMembersRecursively(AspectCellData aspectCellData){
        AtomicBoolean exists = new AtomicBoolean(false);
        iterate(currentHc->{
            boolean containsAspectCellData = false;
            AspectData conceptAspect = aspectCellData.getConcept();
            if (conceptAspect != null && !StringUtils.isBlank(conceptAspect.getAspectValue())) {
                 boolean containsConcept = currentHc.containsConcept(conceptAspect.getAspectValue());
                 boolean containsDimensions = false;
                 List<AspectData> dimensionAspects = aspectCellData.getDimensions();
                 // Same size rule as containsDimensions. When the sizes differ, the dimension test
                 // stays false.
                 if (currentHc.getDimensions().size() == dimensionAspects.size())
                    containsDimensions = dimensionAspects.stream()
                                                         .filter(AspectData::isDimension)
                                                         .allMatch(aspectData -> {
                                                                    String dimension = aspectData.getAspect();
                                                                    // Both typed and explicit dimensions are matched
                                                                    // only by key here.
                                                                    if (aspectData.getDimensionType().equals(DimensionType.TYPED_MEMBER)
                                                                        || aspectData.getDimensionType().equals(DimensionType.EXPLICIT_MEMBER))
                                                                        return currentHc.getDimensions().containsKey(dimension);
                                                                    throw new IllegalArgumentException("Empty aspectData.dimensionType");
                                                         });
                containsAspectCellData = containsConcept && containsDimensions;
            }
            if (containsAspectCellData)
                exists.set(currentHc.getHypercubeType()==HypercubeType.ALL);
        });
        return exists.get();
    }

}
