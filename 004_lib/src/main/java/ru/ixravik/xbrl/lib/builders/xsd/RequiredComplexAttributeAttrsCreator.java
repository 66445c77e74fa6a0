/*
 * Produces attributes for a required attribute by copying the input name and type and setting use
 * to REQUIRED; occurrence counts, value, fixed value and xpath are not carried over.
 */
package ru.ixravik.xbrl.lib.builders.xsd;

import ru.ixravik.xbrl.lib.model.xsd.AttributeUse;
import ru.ixravik.xbrl.lib.model.xsd.XsAttributes;

public class RequiredComplexAttributeAttrsCreator extends XsAttributeCreator {
    @Override
    public XsAttributes filterAttrs(XsAttributes attributes) {
        attributeBuilder.reset();
        attributeBuilder.setName(attributes.getName());
        attributeBuilder.setType(attributes.getType());
        attributeBuilder.setUse(AttributeUse.REQUIRED);
        return attributeBuilder.getXsAttributes();
    }
}
