/*
 * Produces attributes for an optional attribute with a fixed value: it keeps the input name and
 * fixed value, forces the type to xs:string and sets use to OPTIONAL, dropping every other input
 * field.
 */
package ru.ixravik.xbrl.lib.builders.xsd;

import ru.ixravik.xbrl.lib.model.xsd.AttributeUse;
import ru.ixravik.xbrl.lib.model.xsd.XsAttributes;

public class OptionalFixedAttributeAttrsCreator extends XsAttributeCreator {
    @Override
    public XsAttributes filterAttrs(XsAttributes attributes) {
        attributeBuilder.reset();
        attributeBuilder.setName(attributes.getName());
        attributeBuilder.setType("xs:string");
        attributeBuilder.setFixed(attributes.getFixed());
        attributeBuilder.setUse(AttributeUse.OPTIONAL);
        return attributeBuilder.getXsAttributes();
    }
}
