/*
 * Base for wrappers that pair a DOM element with the builders that produce it. Subclasses
 * implement build to create baseNode through the shared XsElementBuilder, and both argument
 * constructors call it last. The three-argument constructor first replaces xsAttributes with the
 * creator's filtered result, while the two-argument one keeps them as given. An optional
 * annotation can be attached, and later edited through its first documentation.
 */
package ru.ixravik.xbrl.lib.builders.xsd.node;

import org.w3c.dom.Element;

import ru.ixravik.xbrl.lib.builders.xsd.XsAttributeCreator;
import ru.ixravik.xbrl.lib.builders.xsd.XsElementBuilder;
import ru.ixravik.xbrl.lib.model.xsd.XsAttributes;

public abstract class XsdNode {
    private XsdAnnotation annotation;
    protected Element baseNode;
    protected XsElementBuilder xsElementBuilder;
    protected XsAttributes xsAttributes;
    protected XsAttributeCreator xsAttributeCreator;

    /**
     * Sets nothing; subclasses using it must assign xsElementBuilder and call build themselves, as
     * XsdAnnotation and XsdExtension do.
     */
    public XsdNode() {
    }

    public XsdNode(XsElementBuilder xsElementBuilder, XsAttributes xsAttributes) {
        this.xsElementBuilder = xsElementBuilder;
        this.xsAttributeCreator = new XsAttributeCreator();
        this.xsAttributes = xsAttributes;
        // build runs inside the superclass constructor, before subclass field initializers, so
        // overrides must not use subclass fields.
        build();
    }

    public XsdNode(XsElementBuilder xsElementBuilder, XsAttributes xsAttributes, XsAttributeCreator xsAttributeCreator) {
        this.xsElementBuilder = xsElementBuilder;
        this.xsAttributeCreator = xsAttributeCreator;
        this.xsAttributes = xsAttributes;
        // Filtering comes before build, so the DOM node is created from the filtered attributes
        // rather than the raw input.
        filterAttrs();
        build();
    }

    protected abstract void build();

    protected void filterAttrs() {
        this.xsAttributes = xsAttributeCreator.filterAttrs(xsAttributes);
    }

    public String getName() {
        // Reads the name from the DOM node, so it reflects later appendAttribute calls; a missing
        // name gives an empty string, per the DOM API.
        return baseNode.getAttribute("name");
    }

    public void appendAttribute(String attributeName, String attributeValue) {
        baseNode.setAttribute(attributeName, attributeValue);
    }

    /**
     * The first call creates and appends the annotation; later calls overwrite only the first
     * documentation's text instead of adding another annotation.
     */
    public void setAnnotation(String value) {
        if (annotation == null) {
            annotation = new XsdAnnotation(xsElementBuilder, value);
            baseNode.appendChild(annotation.getBaseNode());
        } else {
            annotation.documentations.get(0).setValue(value);
        }
    }

    public String getAnnotation() {
        if (annotation != null) {
            return annotation.documentations.get(0).getValue();
        }
        // Returns an empty string, not null, when there is no annotation.
        return "";
    }

    public void appendAnnotation(String value) {
        // Without an earlier setAnnotation this does nothing, and the value is dropped.
        if (annotation != null) {
            annotation.appendDocumentation(value);
        }
    }

    public Element getBaseNode() {
        return baseNode;
    }
}
