/*
 * Gathers the concepts of one presentation group, keeping as the abstract concept any pair whose
 * key is in the constructor's list and the rest as ordinary concepts. Callers feed pairs through
 * add, then read them back through toList with the abstract concept first, or filter groups with
 * the static predicate that matches groups holding only an abstract concept.
 */
package ru.ixravik.xbrl.converter.model.presentation_definition;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

import lombok.Data;

@Data
public class ConceptGroup {
    public static Predicate<ConceptGroup> hasOnlyAbstractConcept = ConceptGroup::hasOnlyAbstractConcept;

    private final List<String> abstractConceptsList;
    // Все концепты группы, кроме абстрактных.
    private List<Pair<String, String>> concepts = new LinkedList<>();
    private Pair<String, String> abstractConcept;

    public ConceptGroup(List<String> abstractConcepts) {
        this.abstractConceptsList = abstractConcepts;
    }

    public void add(Pair<String, String> concept) {
        // Null pairs are skipped, so they never reach either slot.
        if (concept == null) {
            return;
        }

        if (abstractConceptsList.contains(concept.getKey())) {
            // A later abstract pair overwrites an earlier one, so only the last is kept.
            abstractConcept = concept;
        } else {
            concepts.add(concept);
        }
    }

    private boolean hasOnlyAbstractConcept() {
        return abstractConcept != null && CollectionUtils.isEmpty(concepts);
    }

    public List<Pair<String, String>> toList() {
        List<Pair<String, String>> result = new LinkedList<>();
        if (abstractConcept != null) {
            result.add(abstractConcept);
        }
        if (CollectionUtils.isNotEmpty(concepts)) {
            result.addAll(concepts);
        }
        return result;
    }
}
