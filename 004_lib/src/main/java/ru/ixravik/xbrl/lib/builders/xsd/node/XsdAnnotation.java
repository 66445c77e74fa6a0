/*
 * Wraps an xs:annotation DOM node holding one or more xs:documentation children, the first made
 * from the constructor's text. XsdNode reads the documentations list directly and treats entry 0
 * as the main text.
 */
package ru.ixravik.xbrl.lib.builders.xsd.node;

import java.util.ArrayList;
import java.util.List;

import ru.ixravik.xbrl.lib.builders.xsd.XsElementBuilder;

public class XsdAnnotation extends XsdNode {

    protected List<XsdDocumentation> documentations;

    public XsdAnnotation(XsElementBuilder xsElementBuilder, String docValue) {
        this.xsElementBuilder = xsElementBuilder;
        documentations = new ArrayList<>();
        // Uses the no-argument XsdNode constructor and so must call build itself, before
        // appendDocumentation, because build creates the baseNode that the child is appended to.
        build();
        appendDocumentation(docValue);
    }

    @Override
    public void build() {
        baseNode = xsElementBuilder.buildAnnotation().getElement();
    }

    public void appendDocumentation(String docValue) {
        XsdDocumentation documentation = new XsdDocumentation(xsElementBuilder);
        documentation.setValue(docValue);
        documentations.add(documentation);
        baseNode.appendChild(documentation.getBaseNode());
    }
}
