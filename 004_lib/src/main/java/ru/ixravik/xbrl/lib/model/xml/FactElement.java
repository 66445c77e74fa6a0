/*
 * Creates one detached fact element in the facts node's document. The first ':' in the name and in
 * the text value becomes '_', so nfo-dic:OtchDat becomes nfo-dic_OtchDat. buildFact appends the
 * element under that node.
 */
package ru.ixravik.xbrl.lib.model.xml;

import org.w3c.dom.Element;

public class FactElement {
    private final Element fact;
    private final FactsNode parentNode;
    private String factName;
    public FactElement(FactsNode factsNode, String factName, String factValue) {
        this.parentNode = factsNode;
        this.factName = factName.replaceFirst(":", "_");
        factValue = factValue.replaceFirst(":", "_");
        this.fact = parentNode.getFactsElement().getOwnerDocument().createElement(this.factName);
        fact.setTextContent(factValue);
    }

    public void buildFact() {
        parentNode.getFactsElement().appendChild(fact);
    }

    public String getFactName() {
        return factName;
    }
}
