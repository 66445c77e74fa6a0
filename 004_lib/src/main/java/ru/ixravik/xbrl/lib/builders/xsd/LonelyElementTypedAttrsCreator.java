/*
 * Produces attributes for an optional single element that keeps its type: name and type are copied
 * from the input, minOccurs is 0 and maxOccurs is 1.
 */
package ru.ixravik.xbrl.lib.builders.xsd;

import ru.ixravik.xbrl.lib.model.xsd.XsAttributes;

public class LonelyElementTypedAttrsCreator extends XsAttributeCreator {
    @Override
    public XsAttributes filterAttrs(XsAttributes attributes) {
        attributeBuilder.reset();
        attributeBuilder.setName(attributes.getName());
        attributeBuilder.setMinOccurs(0);
        attributeBuilder.setMaxOccurs(1);
        attributeBuilder.setType(attributes.getType());
        return attributeBuilder.getXsAttributes();
    }
}
