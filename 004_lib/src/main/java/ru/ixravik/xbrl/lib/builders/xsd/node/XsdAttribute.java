/*
 * Wraps an xs:attribute DOM node. The superclass constructor first passes the given attributes
 * through the creator's filterAttrs and then calls build, so the node carries only the filtered
 * attributes.
 */
package ru.ixravik.xbrl.lib.builders.xsd.node;

import ru.ixravik.xbrl.lib.builders.xsd.XsAttributeCreator;
import ru.ixravik.xbrl.lib.builders.xsd.XsElementBuilder;
import ru.ixravik.xbrl.lib.model.xsd.XsAttributes;

public class XsdAttribute extends XsdNode {

    public XsdAttribute(XsElementBuilder xsElementBuilder, XsAttributes xsAttributes, XsAttributeCreator xsAttributeCreator) {
        super(xsElementBuilder, xsAttributes, xsAttributeCreator);
    }

    @Override
    protected void build() {
        baseNode = xsElementBuilder.buildAttribute()
                .setXsAttributes(xsAttributes)
                .getElement();
    }
}
