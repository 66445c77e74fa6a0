/*
 * Wraps an xs:complexType node and attaches optional parts to it: an attribute, a sequence created
 * on first request, and simple content. Each part's DOM node is appended when it is set, so the
 * order of calls decides the child order in the output. Attributes pass through the given creator
 * before the node is built.
 */
package ru.ixravik.xbrl.lib.builders.xsd.node;

import ru.ixravik.xbrl.lib.builders.xsd.XsAttributeCreator;
import ru.ixravik.xbrl.lib.builders.xsd.XsElementBuilder;
import ru.ixravik.xbrl.lib.model.xsd.XsAttributes;

public class XsdComplex extends XsdNode {
    private XsdAttribute attribute;
    private XsdSequence sequence;
    private XsdSimpleContent simpleContent;

    public XsdComplex(XsElementBuilder xsElementBuilder, XsAttributes xsAttributes, XsAttributeCreator attributeCreator) {
        super(xsElementBuilder, xsAttributes, attributeCreator);
    }

    @Override
    protected void build() {
        baseNode = xsElementBuilder.buildComplex()
                .setXsAttributes(xsAttributes)
                .getElement();
    }

    /**
     * Creates and appends the sequence on the first call only; later calls return the same
     * instance, so it is appended once.
     */
    public XsdSequence getSequence() {
        if (sequence == null) {
            addSequence();
        }
        return sequence;
    }

    public void setAttribute(XsdAttribute attribute) {
        this.attribute = attribute;
        // A null attribute clears the field without touching the DOM; an attribute node set
        // earlier stays appended, and a new one is added beside it.
        if (attribute != null) {
            baseNode.appendChild(attribute.getBaseNode());
        }
    }

    public void setSimpleContent(XsdSimpleContent simpleContent) {
        this.simpleContent = simpleContent;
        // Unlike setAttribute, a null argument throws NullPointerException here.
        baseNode.appendChild(simpleContent.getBaseNode());
    }

    private void addSequence() {
        sequence = new XsdSequence(xsElementBuilder);
        baseNode.appendChild(sequence.getBaseNode());
    }

    public XsdAttribute getAttribute() {
        return attribute;
    }

    public XsdSimpleContent getSimpleContent() {
        return simpleContent;
    }
}
