/*
 * Wraps an xs:simpleContent element, with no attributes of its own, and lets one extension node be
 * attached beneath it.
 */
package ru.ixravik.xbrl.lib.builders.xsd.node;

import ru.ixravik.xbrl.lib.builders.xsd.XsElementBuilder;
import ru.ixravik.xbrl.lib.model.xsd.XsAttributes;

public class XsdSimpleContent extends XsdNode {

    private XsdExtension extension;

    public XsdSimpleContent(XsElementBuilder xsElementBuilder, XsAttributes xsAttributes) {
        super(xsElementBuilder, xsAttributes);
    }

    @Override
    protected void build() {
        baseNode = xsElementBuilder
                .buildSimpleContent()
                .getElement();
    }

    /**
     * Each call appends another child element, while the getter returns only the extension from
     * the latest call; baseNode must already be built.
     */
    public void setExtension(XsdExtension extension) {
        this.extension = extension;
        baseNode.appendChild(extension.getBaseNode());
    }

    public XsdExtension getExtension() {
        return this.extension;
    }
}
