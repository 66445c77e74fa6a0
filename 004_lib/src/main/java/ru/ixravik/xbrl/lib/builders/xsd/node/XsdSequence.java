/*
 * Wraps an xs:sequence node that holds child elements and at most one tracked choice, appending
 * each one's DOM node as soon as it is added. Elements and the choice share the node, so they
 * appear in call order. The sequence has no attributes of its own.
 */
package ru.ixravik.xbrl.lib.builders.xsd.node;

import java.util.ArrayList;
import java.util.List;

import ru.ixravik.xbrl.lib.builders.xsd.XsElementBuilder;

public class XsdSequence extends XsdNode {

    private final List<XsdElement> elements = new ArrayList<>();
    private XsdChoice choice;

    public XsdSequence(XsElementBuilder xsElementBuilder) {
        super(xsElementBuilder, null);
    }

    @Override
    protected void build() {
        baseNode = xsElementBuilder.buildSequence().getElement();
    }

    public void addElement(XsdElement element) {
        elements.add(element);
        baseNode.appendChild(element.getBaseNode());
    }

    public void setChoice(XsdChoice choice) {
        this.choice = choice;
        // A second call appends another choice node, but only the latest is kept in the field.
        baseNode.appendChild(choice.getBaseNode());
    }

    public List<XsdElement> getElements() {
        return elements;
    }

    public XsdChoice getChoice() {
        return choice;
    }
}
