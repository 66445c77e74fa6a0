/*
 * Produces attributes for an element that must occur exactly once: the input name, with minOccurs
 * and maxOccurs both fixed at 1.
 */
package ru.ixravik.xbrl.lib.builders.xsd;

import ru.ixravik.xbrl.lib.model.xsd.XsAttributes;

public class LonelyElementAttrsCreator extends XsAttributeCreator {
    @Override
    public XsAttributes filterAttrs(XsAttributes attributes) {
        attributeBuilder.reset();
        attributeBuilder.setName(attributes.getName());
        attributeBuilder.setMinOccurs(1);
        attributeBuilder.setMaxOccurs(1);
        return attributeBuilder.getXsAttributes();
    }
}
