/*
 * Rebuilds attributes for an element that must appear at least once, keeping only the name and the
 * input's maxOccurs while forcing minOccurs to 1.
 */
package ru.ixravik.xbrl.lib.builders.xsd;

import ru.ixravik.xbrl.lib.model.xsd.XsAttributes;

public class CountedElementAttrsCreator extends XsAttributeCreator {
    @Override
    public XsAttributes filterAttrs(XsAttributes attributes) {
        attributeBuilder.reset();
        attributeBuilder.setName(attributes.getName());
        attributeBuilder.setMinOccurs(1);
        attributeBuilder.setMaxOccurs(attributes.getMaxOccurs());
        return attributeBuilder.getXsAttributes();
    }
}
