/*
 * Wraps an xs:documentation node whose text is set after construction. The value is held both in
 * the field and as the node's text content, so getValue returns the last text set. It passes null
 * attributes to XsdNode because the node has none.
 */
package ru.ixravik.xbrl.lib.builders.xsd.node;

import ru.ixravik.xbrl.lib.builders.xsd.XsElementBuilder;

public class XsdDocumentation extends XsdNode {
    private String value;

    public XsdDocumentation(XsElementBuilder xsElementBuilder) {
        super(xsElementBuilder, null);
    }

    @Override
    protected void build() {
        baseNode = xsElementBuilder.buildDocumentation().getElement();
    }

    public void setValue(String value) {
        this.value = value;
        baseNode.setTextContent(value);
    }

    public String getValue() {
        return value;
    }
}
