/*
 * Models a tree of hypercubes. Each node carries its type, the concept names it allows and its
 * dimensions keyed by name, plus nested cubes. iterate walks the tree node-first and depth-first,
 * and the recursive checks and the dimension pruning all run through it. A cell matches a node
 * when its concept is in the node's concept set and its dimension aspects fit the node's
 * dimensions. The recursive checks report whether the last matching node visited has type ALL.
 */
package ru.ixravik.xbrl.core.arelle.parse.definition_hypercube.dto;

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

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

import ru.ixravik.xbrl.core.arelle.parse.HypercubeType;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

/**
 * Позиции в определении. Позиция имеет табличную часть
 */
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Data
public class DefinitionHypercube implements Serializable {

    /**
     * Тип гиперкуба
     */
    private HypercubeType hypercubeType;

    /**
     * Концепт-контейнер гиперкуба
     */
    private String containerConcept;

    /**
     * Уровень вглубь гиперкуба
     */
    private Integer level;

    /**
     * Раздел с простыми показателями. Элементами множества являются qName
     */
    private Set<String> concepts = new HashSet<>();

    /**
     * Раздел с измерениями таблицы. Ключом данной мапы является qName
     */
    private Map<String, DefinitionHypercubeDimension> dimensions = new HashMap<>();

    /**
     * Вложенные гиперкубы
     */
    @ToString.Exclude
    private List<DefinitionHypercube> children = new ArrayList<>();


    /**
     * Pre-order walk: for root R with children X (which holds Y) and Z, the consumer sees R, X, Y,
     * Z.
     */
    public void iterate(Consumer<DefinitionHypercube> consumer) {
        // сначала себя
        consumer.accept(this);
        // затем детей
        children.forEach(childCube -> childCube.iterate(consumer));
    }

    public boolean containsDimensions(List<AspectData> dimensionAspects) {
        // The count covers the whole list, including entries that are not dimensions, while the
        // match below checks dimension entries only.
        if (this.dimensions.size() != dimensionAspects.size()) {
            return false; // спешим с выходом, если кол-во размерностей не совпадает
        }

        // Every dimension aspect must match. A typed one only needs its dimension as a key, and an
        // explicit one also needs its member value among that dimension's members. Any other type
        // raises IllegalArgumentException. An empty list against a cube with no dimensions passes,
        // so then only the concept decides.
        boolean containsDimensions = dimensionAspects.stream()
                .filter(AspectData::isDimension)
                .allMatch(aspectData -> {
                    String dimension = aspectData.getAspect();
                    if (aspectData.getDimensionType().equals(DimensionType.TYPED_MEMBER)) {
                        return this.dimensions.containsKey(dimension);
                    } else if (aspectData.getDimensionType().equals(DimensionType.EXPLICIT_MEMBER)) {
                        String member = aspectData.getAspectValue();
                        return this.dimensions.containsKey(dimension) &&
                                this.dimensions.get(dimension).getMembers().contains(member);
                    } else {
                        throw new IllegalArgumentException("Empty aspectData.dimensionType");
                    }
                });

        return containsDimensions;
    }

    /**
     * Функция проверяет, что элемент есть в данном гиперкубе
     */
    public boolean containsConcept(String concept) {
        return concepts.contains(concept);
    }

    /**
     * Проверяет, что показатель и измерения ячейки есть в данном гиперкубе
     */
    public boolean containsAspectCellData(AspectCellData aspectCellData) {
        AspectData conceptAspect = aspectCellData.getConcept();
        // A cell with no concept aspect, or with a blank concept value, never matches.
        if (conceptAspect == null || StringUtils.isBlank(conceptAspect.getAspectValue())) {
            return false;
        }

        return this.containsConcept(conceptAspect.getAspectValue()) &&
                this.containsDimensions(aspectCellData.getDimensions());

    }

    public boolean containsAspectCellDataRecursively(AspectCellData aspectCellData) {
        final AtomicBoolean exists = new AtomicBoolean(false);
        // Every node is visited, and each match overwrites the flag, so the answer is the type of
        // the last matching node in pre-order. If the root matches and is ALL, but a later child
        // also matches with another type, the result is false.
        iterate(currentHc -> {
            if (currentHc.containsAspectCellData(aspectCellData)) {
                exists.set(currentHc.getHypercubeType() == HypercubeType.ALL);
            }
        });

        return exists.get();
    }

    /**
     * Удаляем из гиперкубов размерности, которых нет в текущем гиперкубе
     */
    public void clearUnusedChildrenDimensions() {
        // This is a live view of this cube's keys, and the root is visited first, so the root
        // keeps all its dimensions while each nested cube loses those the root lacks. For example,
        // root {A, B} and child {A, C} leave the child with {A}.
        Set<String> allowedDimensions = getDimensions().keySet();
        this.iterate(hc -> {
            Iterator<String> it = hc.getDimensions().keySet().iterator();
            while (it.hasNext()) {
                String dimension = it.next();
                if (!allowedDimensions.contains(dimension)) {
                    // Removing through the key set's iterator removes the entry from that cube's
                    // map while it is being walked.
                    it.remove();
                }
            }
        });
    }

    /**
     * Uses the same walk and last-match rule as containsAspectCellDataRecursively, but an explicit
     * dimension counts as present by its key alone, without checking its member value.
     */
    public boolean containsAspectCellDataExcludeMembersRecursively(AspectCellData aspectCellData) {
        final AtomicBoolean exists = new AtomicBoolean(false);
        iterate(currentHc -> {
            boolean containsAspectCellData = false;
            AspectData conceptAspect = aspectCellData.getConcept();
            if (conceptAspect != null && !StringUtils.isBlank(conceptAspect.getAspectValue())) {
                boolean containsConcept = currentHc.containsConcept(conceptAspect.getAspectValue());
                boolean containsDimensions = false;

                List<AspectData> dimensionAspects =  aspectCellData.getDimensions();
                if (currentHc.getDimensions().size() == dimensionAspects.size()) {
                    containsDimensions = dimensionAspects.stream()
                            .filter(AspectData::isDimension)
                            .allMatch(aspectData -> {
                                String dimension = aspectData.getAspect();
                                // Typed and explicit aspects are treated alike here; any other
                                // type raises IllegalArgumentException.
                                if (aspectData.getDimensionType().equals(DimensionType.TYPED_MEMBER) ||
                                        aspectData.getDimensionType().equals(DimensionType.EXPLICIT_MEMBER)) {
                                    return currentHc.getDimensions().containsKey(dimension);
                                } else {
                                    throw new IllegalArgumentException("Empty aspectData.dimensionType");
                                }
                            });
                }

                containsAspectCellData = containsConcept && containsDimensions;
            }

            if (containsAspectCellData) {
                exists.set(currentHc.getHypercubeType() == HypercubeType.ALL);
            }
        });

        return exists.get();
    }

}
