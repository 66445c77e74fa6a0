/*
 * Base creator that returns its input unchanged; subclasses override filterAttrs and build a new
 * result with the shared attributeBuilder.
 */
package ru.ixravik.xbrl.lib.builders.xsd;

import ru.ixravik.xbrl.lib.model.xsd.XsAttributes;

public class XsAttributeCreator {
    XsAttributeBuilder attributeBuilder = new XsAttributeBuilder();

    public XsAttributes filterAttrs(XsAttributes attributes) {
        return attributes;
    }
}
