/*
 * Reduces the input to a new attribute set that carries only its xpath; the name and all other
 * fields stay unset.
 */
package ru.ixravik.xbrl.lib.builders.xsd;

import ru.ixravik.xbrl.lib.model.xsd.XsAttributes;

public class XpathAttrCreator extends XsAttributeCreator {
    @Override
    public XsAttributes filterAttrs(XsAttributes attributes) {
        attributeBuilder.reset();
        attributeBuilder.setXpath(attributes.getXpath());
        return attributeBuilder.getXsAttributes();
    }
}
