/*
 * Builds an xs:unique element named by the given name, with an xs:selector carrying the selector
 * XPath. xs:field children are added afterwards through buildFieldElement, each after the
 * selector.
 */
package ru.ixravik.xbrl.lib.builders.xsd.node;

import org.w3c.dom.Element;

import ru.ixravik.xbrl.lib.builders.xsd.XpathAttrCreator;
import ru.ixravik.xbrl.lib.builders.xsd.XsAttributeCreator;
import ru.ixravik.xbrl.lib.builders.xsd.XsElementBuilder;
import ru.ixravik.xbrl.lib.model.xsd.XsAttributes;

public class XsdUnique extends XsdNode {

    private final String selectorXpath;

    public XsdUnique(XsElementBuilder xsElementBuilder, String name, String selectorXpath) {
        this.xsElementBuilder = xsElementBuilder;
        this.xsAttributes = new XsAttributes(name);
        this.selectorXpath = selectorXpath;

        build();
    }

    /**
     * Call only after construction; each call appends one xs:field after the selector, with its
     * xpath attributes first passed through XpathAttrCreator.filterAttrs.
     */
    public void buildFieldElement(String fieldXpath) {
        XsAttributes fieldAttrs = new XsAttributes();
        fieldAttrs.setXpath(fieldXpath);

        XsAttributeCreator xsAttributeCreator = new XpathAttrCreator();

        baseNode.appendChild(
                xsElementBuilder.buildField()
                        .setXsAttributes(xsAttributeCreator.filterAttrs(fieldAttrs))
                        .getElement()
        );
    }

    @Override
    protected void build() {
        baseNode = xsElementBuilder.buildUnique()
                .setXsAttributes(xsAttributes)
                .getElement();

        Element selectorElement = xsElementBuilder.buildSelector().getElement();
        // The selector's xpath is set directly on the element, not through the attribute creator
        // used for fields.
        selectorElement.setAttribute("xpath", selectorXpath);
        baseNode.appendChild(selectorElement);
    }
}
