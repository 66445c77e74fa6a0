/*
 * Wraps an xs:choice node whose child elements are kept both in a list and in the DOM. Its
 * attributes are not filtered, because the two-argument XsdNode constructor does not call
 * filterAttrs.
 */
package ru.ixravik.xbrl.lib.builders.xsd.node;

import java.util.ArrayList;
import java.util.List;

import ru.ixravik.xbrl.lib.builders.xsd.XsElementBuilder;
import ru.ixravik.xbrl.lib.model.xsd.XsAttributes;

public class XsdChoice extends XsdNode{

    private final List<XsdElement> elements = new ArrayList<>();

    public XsdChoice(XsElementBuilder xsElementBuilder, XsAttributes xsAttributes) {
        super(xsElementBuilder, xsAttributes);
    }

    @Override
    protected void build() {
        baseNode = xsElementBuilder.buildChoice()
                .setXsAttributes(xsAttributes)
                .getElement();
    }

    public void addElement(XsdElement element) {
        elements.add(element);
        baseNode.appendChild(element.getBaseNode());
        // Rewritten on every add to match the child count, so after a third element it reads "3",
        // replacing any maxOccurs taken from xsAttributes.
        baseNode.setAttribute("maxOccurs", Integer.toString(elements.size()));
    }

    public List<XsdElement> getElements() {
        return elements;
    }
}
