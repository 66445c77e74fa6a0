/*
 * Turns a tree of DimConcept nodes into DefinitionHypercube descriptions and can expand them over
 * dimension defaults. findHypercubes walks the tree depth first. Each concept that carries
 * hypercubes yields one DefinitionHypercube per hypercube, holding the non-abstract concept names
 * of that concept's subtree and the dimensions read from the hypercube's hypercube-dimension
 * children, with hypercubes found deeper nested as its children. findHypercubesPowerSet takes the
 * top-level results and strips default members from their dimensions. Per hypercube, it then adds
 * an empty-dimension copy and one copy per subset of the dimensions that kept other members after
 * their default was removed.
 */
package ru.ixravik.xbrl.core.arelle.parse.definition_hypercube;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.SerializationUtils;

import ru.ixravik.xbrl.core.arelle.parse.DimConcept;
import ru.ixravik.xbrl.core.arelle.parse.HypercubeType;
import ru.ixravik.xbrl.core.arelle.parse.definition_hypercube.dto.DefinitionHypercube;
import ru.ixravik.xbrl.core.arelle.parse.definition_hypercube.dto.DefinitionHypercubeDimension;
import ru.ixravik.xbrl.core.utils.MathUtils;

public class DefinitionHypercubeFinder {
    /**
     *
     * @param dimConcepts список дерева концептов с аспектами тесеракта(гиперкуба)
     */
    public static List<DefinitionHypercube> findHypercubes(List<DimConcept> dimConcepts) {
        // A throwaway root collects the top-level hypercubes; only its children list is returned.
        DefinitionHypercube parent = new DefinitionHypercube();
        findHypercubes(dimConcepts, parent, 0);
        return parent.getChildren();
    }

    /**
     *
     * @param dimConcepts список дерева концептов с аспектами тесеракта(гиперкуба)
     */
    public static List<DefinitionHypercube> findHypercubesPowerSet(List<DimConcept> dimConcepts, Map<String, String> dimensionsDefault) {
        return findHypercubesPowerSet(dimConcepts, 0, dimensionsDefault);
    }

    private static List<DefinitionHypercube> findHypercubesPowerSet(List<DimConcept> dimConcepts, int level, Map<String, String> dimensionsDefault) {
        // Only the top-level hypercubes are expanded; their nested children travel unchanged
        // inside each copy.
        List<DefinitionHypercube> hypercubes = findHypercubes(dimConcepts);
        List<DefinitionHypercube> multiplicationHypercubes = new ArrayList<>();
        for (DefinitionHypercube currentHypercube : hypercubes) {
            // The pool starts with the hypercube itself, which is edited in place below, so this
            // first entry ends up with defaults removed from its dimensions.
            List<DefinitionHypercube> hcPoolByCurrentHc = new ArrayList<DefinitionHypercube>() {{
                add(currentHypercube);
            }};
            //найти все размерности имеющие значения по умолчанию
            List<String> removableDimensions = new ArrayList<>();
            Map<String, DefinitionHypercubeDimension> compositeDefaultDimensions = new HashMap<>();
            for (Map.Entry<String, DefinitionHypercubeDimension> currentDimension : currentHypercube.getDimensions().entrySet()) {
                String currentDimensionKey = currentDimension.getKey();
                if (dimensionsDefault.containsKey(currentDimensionKey)) {
                    String defaultMember = dimensionsDefault.get(currentDimensionKey);
                    Set<String> currentDimensionMembers = currentDimension.getValue().getMembers();
                    // Example with default m1: members {m1} drop the whole dimension, members {m1,
                    // m2} become {m2} and the dimension is marked composite, and members without
                    // m1 stay as they are.
                    if (currentDimensionMembers.contains(defaultMember)) {
                        if (currentDimensionMembers.size() == 1) {
                            removableDimensions.add(currentDimensionKey);
                        } else {
                            // This edits the dimension object held by currentHypercube, so the
                            // pool's first entry already lacks the default member.
                            currentDimensionMembers.remove(defaultMember);
                            compositeDefaultDimensions.put(currentDimension.getKey(), currentDimension.getValue());
                        }
                    }
                }
            }
            // Single-default dimensions are removed only after the loop, since removing map
            // entries while iterating its entrySet is not allowed by the standard map
            // implementations.
            removableDimensions.forEach(dim -> currentHypercube.getDimensions().remove(dim));
            if (compositeDefaultDimensions.size() > 0) {
                //создать гиперкуб нулевой размерности
                DefinitionHypercube empty = SerializationUtils.clone(currentHypercube);
                empty.getDimensions().clear();
                hcPoolByCurrentHc.add(empty);
                DefinitionHypercube pattern;
                // Composite dimensions are a subset of the remaining dimensions, so equal sizes
                // mean every remaining dimension is composite and the pattern can be a copy of the
                // empty hypercube.
                if (currentHypercube.getDimensions().size() != compositeDefaultDimensions.size()) {
                    //создать шаблон для дальнейшего декартова произведения
                    pattern = SerializationUtils.clone(currentHypercube);
                    //удалить комплексные размерности из шаблона
                    Map<String, DefinitionHypercubeDimension> patternDimensions = pattern.getDimensions();
                    compositeDefaultDimensions.keySet().forEach(key -> {
                        if (patternDimensions.containsKey(key)) {
                            patternDimensions.remove(key);
                        }
                    });
                } else {
                    //берём заготовку empty для шаблона, чтобы лишний раз не чистить
                    pattern = SerializationUtils.clone(empty);
                }
                // Example: composite D1 {m2} plus D3 {a, b} with no default give pattern {D3}, and
                // the subset {D1} yields a copy holding {D3, D1}.
                Set<Set<DefinitionHypercubeDimension>> powerSet = MathUtils.powerSet(new HashSet<>(compositeDefaultDimensions.values()));
                powerSet.forEach(set -> {
                    // Each subset gets its own pattern clone, but the dimension objects put into
                    // it are the shared ones from compositeDefaultDimensions, not copies.
                    DefinitionHypercube clone = SerializationUtils.clone(pattern);
                    set.forEach(definitionHypercubeDimension ->
                            clone.getDimensions()
                                    .put(definitionHypercubeDimension.getDimension(), definitionHypercubeDimension));
                    hcPoolByCurrentHc.add(clone);

                });
            }
            multiplicationHypercubes.addAll(hcPoolByCurrentHc);
        }
        return multiplicationHypercubes;
    }

    private static void findHypercubes(List<DimConcept> dimConcepts, DefinitionHypercube parentDefinitionHypercube, int level) {
        for (DimConcept childConcept : dimConcepts) {
            List<DimConcept> hypercubes = childConcept.getHypercubes();
            if (hypercubes.size() > 0) {
                //обработка гиперкубов concepts
                for (DimConcept hypercube : hypercubes) {
                    // Every hypercube of the same concept gets its own DefinitionHypercube and its
                    // own walk of the concept's children, so hypercubes found below appear under
                    // each of them.
                    HypercubeType hypercubeType = hypercube.getHypercubeTypeByArcrole();
                    DefinitionHypercube newDefinitionHypercube = addHypercube(childConcept, hypercube, hypercubeType);
                    findHypercubes(childConcept.getChildren(), newDefinitionHypercube, level + 1);
                    parentDefinitionHypercube.getChildren().add(newDefinitionHypercube);
                }
            } else {
                //переходим к дочерним узлам не меняя текущий гиперкуб
                findHypercubes(childConcept.getChildren(), parentDefinitionHypercube, level + 1);
            }
        }
    }

    private static DefinitionHypercube addHypercube(DimConcept rootHcConcept, DimConcept hcConcept, HypercubeType hypercubeType) {
        // The concept set comes from the concept owning the hypercube, while the dimensions come
        // from the hypercube node.
        Set<String> concepts = findConcepts(rootHcConcept);
        Map<String, DefinitionHypercubeDimension> dimensionsWithMembers = findDimensionsAndMembers(hcConcept);
        return new DefinitionHypercube(hypercubeType, hcConcept.getName(), hcConcept.getLevel(), concepts, dimensionsWithMembers, new ArrayList<DefinitionHypercube>());
    }

    /**
     *  собрать имена non-abstract concepts: корневого и всех дочерних
     */
    public static Set<String> findConcepts(DimConcept rootConcept) {
        Set<String> concepts = new HashSet<>();
        // isNotTrue treats a null abstract flag like false, so nodes without the flag are counted
        // as non-abstract.
        if (BooleanUtils.isNotTrue(rootConcept.getAbstractNode())) {
            concepts.add(rootConcept.getName());
        }
        rootConcept.iterateChildren(dimConcept -> {
            if (BooleanUtils.isNotTrue(dimConcept.getAbstractNode())) {
                concepts.add(dimConcept.getName());
            }
        });
        return concepts;
    }

    /**
     *
     * @param hypercube dimConcept с гиперкубом - его дочерние узлы имеющие arc-role hypercube-dimension
     * @return Map с аспектами гиперкуба (dimensions) и аспектами первого уровня (members)
     */
    public static Map<String, DefinitionHypercubeDimension> findDimensionsAndMembers(DimConcept hypercube) {
        // Only direct children whose arcrole equals hypercube-dimension are kept; each becomes a
        // map entry keyed by its name.
        List<DimConcept> dimNodes = hypercube.getChildren().stream()
                .filter(dimConcept ->
                        dimConcept.getArcrole().equals("hypercube-dimension")).collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException if two kept children share a name.
        Map<String, DefinitionHypercubeDimension> membersSetMap = dimNodes.stream()
                .collect(Collectors.toMap(DimConcept::getName, DimConcept::buldHypercubeDimension));
        return membersSetMap;
    }
}
