/*
 * Collects the facts written under one element of a context branch and appends them to it on
 * buildFacts.
 */
package ru.ixravik.xbrl.lib.model.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.w3c.dom.Element;

public class FactsNode {
    private Element factsElement;
    private ContextBranch parentBranch;
    private final List<FactElement> facts = new ArrayList<>();
    public FactsNode(ContextBranch contextBranch, Element factsElement) {
        this.parentBranch = contextBranch;
        this.factsElement = factsElement;
    }

    public void addFact(String name, String value) {
        FactElement factElement = new FactElement(this, name, value);
        facts.add(factElement);
    }

    /**
     * Appends facts in the order they were added, except the first one named nfo-dic_OtchDat or
     * nfo-dic_DatNachPer, which is appended last; a second such fact keeps its place. The moved
     * fact is also removed from the list.
     */
    public void buildFacts() {
        Optional<FactElement> factElement = facts.stream().
                filter(fe -> fe.getFactName().equals("nfo-dic_OtchDat") ||
                        fe.getFactName().equals("nfo-dic_DatNachPer")).findFirst();
        factElement.ifPresent(facts::remove);
        for (FactElement fe : facts)
            fe.buildFact();
        factElement.ifPresent(FactElement::buildFact);
    }

    public Element getFactsElement() {
        return factsElement;
    }

    public ContextBranch getParentBranch() {
        return parentBranch;
    }
}
