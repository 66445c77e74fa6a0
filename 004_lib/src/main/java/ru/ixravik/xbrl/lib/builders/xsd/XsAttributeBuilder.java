/*
 * Wraps one mutable XsAttributes that callers fill field by field and read back with
 * getXsAttributes. reset must be called before any setter, because the object is only created
 * there and the setters would otherwise hit a null reference.
 */
package ru.ixravik.xbrl.lib.builders.xsd;

import ru.ixravik.xbrl.lib.model.xsd.AttributeUse;
import ru.ixravik.xbrl.lib.model.xsd.XsAttributes;

public class XsAttributeBuilder {

    private XsAttributes xsAttributes;

    /**
     * Creates a new object instead of clearing the old one, so attributes returned by earlier
     * builds are not changed by later setters.
     */
    public void reset() {
        xsAttributes = new XsAttributes();
    }

    public void setName(String name) {
        // Colons become underscores, so a prefixed name such as "ns:item" is stored as "ns_item";
        // a null name throws NullPointerException.
        xsAttributes.setName(name.replace(":", "_"));
    }

    public void setType(String type) {
        xsAttributes.setType(type);
    }

    public void setUse(AttributeUse use) {
        xsAttributes.setUse(use);
    }

    public void setMinOccurs(Integer minOccurs) {
        xsAttributes.setMinOccurs(minOccurs);
    }

    public void setMaxOccurs(Integer maxOccurs) {
        xsAttributes.setMaxOccurs(maxOccurs);
    }

    public void setValue(String value) {
        xsAttributes.setValue(value);
    }

    public void setFixed(String fixed) {
        xsAttributes.setFixed(fixed);
    }

    public void setXpath(String xpath) {
        xsAttributes.setXpath(xpath);
    }

    public XsAttributes getXsAttributes() {
        return xsAttributes;
    }
}
