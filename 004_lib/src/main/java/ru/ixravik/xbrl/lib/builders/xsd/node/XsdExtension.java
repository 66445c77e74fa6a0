/*
 * Wraps an xs:extension node with a base attribute and keeps its attribute declarations both in a
 * list and as DOM children. It assigns its fields itself instead of using an XsdNode constructor,
 * because build reads base, which must be set before build runs.
 */
package ru.ixravik.xbrl.lib.builders.xsd.node;

import java.util.ArrayList;
import java.util.List;

import ru.ixravik.xbrl.lib.builders.xsd.XsElementBuilder;

public class XsdExtension extends XsdNode {
    private final List<XsdAttribute> attributes;
    private final String base;
    public XsdExtension(XsElementBuilder xsElementBuilder, String base) {
        this.xsElementBuilder = xsElementBuilder;
        this.base = base;
        build();
        this.attributes = new ArrayList<>();
    }

    @Override
    protected void build() {
        // XsElement.appendAttribute returns the DOM element, which becomes baseNode directly.
        baseNode = xsElementBuilder.buildExtension()
                .appendAttribute("base", base);
    }

    public void addAttribute(XsdAttribute attribute) {
        attributes.add(attribute);
        baseNode.appendChild(attribute.getBaseNode());
    }

    public List<XsdAttribute> getAttributes() {
        return attributes;
    }

    public String getBase() {
        return base;
    }
}
