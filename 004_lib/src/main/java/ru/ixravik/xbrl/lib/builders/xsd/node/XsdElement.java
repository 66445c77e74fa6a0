/*
 * Wraps an xs:element node whose attributes are filtered by the given creator before the node is
 * built. A complex type and a unique constraint can be attached, and each setter appends the
 * child's node at once, so the call order sets the child order.
 */
package ru.ixravik.xbrl.lib.builders.xsd.node;

import ru.ixravik.xbrl.lib.builders.xsd.XsAttributeCreator;
import ru.ixravik.xbrl.lib.builders.xsd.XsElementBuilder;
import ru.ixravik.xbrl.lib.model.xsd.XsAttributes;

public class XsdElement extends XsdNode {
    private XsdComplex complex;
    private XsdUnique unique;

    public XsdElement(XsElementBuilder xsElementBuilder, XsAttributes xsAttributes, XsAttributeCreator xsAttributeCreator) {
        super(xsElementBuilder, xsAttributes, xsAttributeCreator);
    }

    @Override
    protected void build() {
        baseNode = xsElementBuilder.buildElement()
                .setXsAttributes(xsAttributes)
                .getElement();
    }

    public void setComplex(XsdComplex complex) {
        this.complex = complex;
        // A second call appends another complexType; the old child stays in the DOM while the
        // field points only to the new one.
        baseNode.appendChild(complex.getBaseNode());
    }

    public void setUnique(XsdUnique unique) {
        this.unique = unique;
        baseNode.appendChild(unique.getBaseNode());
    }

    public XsdComplex getComplex() {
        return complex;
    }

    public XsdUnique getUnique() {
        return unique;
    }
}
