/*
 * Groups concept pairs, sending any pair whose key appears in the given abstract-concept list to a
 * single header slot and the rest to an ordered list. toList rebuilds the group with the header
 * first, then the other pairs in insertion order.
 */
package ru.ixravik.xbrl.core.model.presentation_definition;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

import lombok.Data;

@Data
public class ConceptGroup {

    private final List<String> abstractConceptsList;
    private List<Pair<String, String>> concepts = new LinkedList<>();
    private Pair<String, String> abstractConcept;
    /**
     * Exposes the private check as a predicate for stream filtering, such as dropping groups that
     * hold only a header.
     */
    public static Predicate<ConceptGroup> hasOnlyAbstractConcept = ConceptGroup::hasOnlyAbstractConcept;

    public ConceptGroup(List<String> abstractConcepts) {
        this.abstractConceptsList = abstractConcepts;
    }

    public void add(Pair<String, String> concept) {
        if (concept == null) return;
        if (abstractConceptsList.contains(concept.getKey())) {
            // A later abstract pair replaces an earlier one, so only the last header added is
            // kept.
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
        if (abstractConcept != null) result.add(abstractConcept);
        if (CollectionUtils.isNotEmpty(concepts)) result.addAll(concepts);
        return result;
    }
}
