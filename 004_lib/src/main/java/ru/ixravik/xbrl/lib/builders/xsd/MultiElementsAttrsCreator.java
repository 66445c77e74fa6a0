/*
 * Produces attributes for a repeatable element: the input name, minOccurs 1, and maxOccurs set to
 * Integer.MAX_VALUE as the upper limit.
 */
package ru.ixravik.xbrl.lib.builders.xsd;

import ru.ixravik.xbrl.lib.model.xsd.XsAttributes;

public class MultiElementsAttrsCreator extends XsAttributeCreator {
    @Override
    public XsAttributes filterAttrs(XsAttributes attributes) {
        attributeBuilder.reset();
        attributeBuilder.setName(attributes.getName());
        attributeBuilder.setMinOccurs(1);
        attributeBuilder.setMaxOccurs(Integer.MAX_VALUE);
        return attributeBuilder.getXsAttributes();
    }
}
