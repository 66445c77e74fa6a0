/*
 * Reduces any attribute set to a new one that holds only the name, with colons turned into
 * underscores by the shared builder.
 */
package ru.ixravik.xbrl.lib.builders.xsd;

import ru.ixravik.xbrl.lib.model.xsd.XsAttributes;

public class ElementNameAttrCreator extends XsAttributeCreator {
    @Override
    public XsAttributes filterAttrs(XsAttributes attributes) {
        attributeBuilder.reset();
        attributeBuilder.setName(attributes.getName());
        return attributeBuilder.getXsAttributes();
    }
}
