/*
 * An axis node whose element already carries one attribute, set from the TaxisAttribute at
 * construction, before ContextBranch places the element in the tree.
 */
package ru.ixravik.xbrl.lib.model.xml;

import org.w3c.dom.Document;

public class TaxisNode extends AxisNode {
    private final TaxisAttribute taxisAttribute;

    public TaxisNode(Document document, String taxisName, TaxisAttribute taxisAttribute) {
        super(document, taxisName);
        this.taxisAttribute = taxisAttribute;
        this.axis.setAttribute(this.getAttrName(), this.getAttrValue());
    }

    public String getAttrName() {
        return taxisAttribute.getName();
    }

    public String getAttrValue() {
        return taxisAttribute.getValue();
    }
}
