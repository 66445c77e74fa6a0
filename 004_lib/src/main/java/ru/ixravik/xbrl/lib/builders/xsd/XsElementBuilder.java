/*
 * Creates the DOM document of an XML Schema for one report, then serves as a factory for XsElement
 * nodes bound to that document. newElementBuilder derives the target namespace and report name
 * from the entry point. It writes the xs:schema root with namespace and version attributes and
 * appends a top-level element named after the report, annotated with any labels. Each build method
 * wraps a new XsElement of one ElementType over the same document, so every node built here
 * belongs to that document.
 */
package ru.ixravik.xbrl.lib.builders.xsd;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.ixravik.xbrl.lib.dto.RestrictionType;
import ru.ixravik.xbrl.lib.model.xsd.ElementType;
import ru.ixravik.xbrl.lib.model.xsd.XsAttributes;
import ru.ixravik.xbrl.lib.model.xsd.XsElement;
import ru.ixravik.xbrl.lib.utils.XmlUtil;

public class XsElementBuilder {
    /**
     * Set only by newElementBuilder; an instance made with the implicit public constructor has a
     * null document and null fields.
     */
    private Document document;
    private String name;
    private String entryPoint;
    private String version;
    private String taxonomyId;
    private String targetNS;

    public static XsElementBuilder newElementBuilder(List<String> labels,
                                                     String taxonomyId,
                                                     String version,
                                                     String entryPoint) throws ParserConfigurationException {
        XsElementBuilder xsElementBuilder = new XsElementBuilder();
        entryPoint = formatEP(entryPoint);
        // Cuts at the last "."; an entry point with no "." makes lastIndexOf return -1, and
        // substring then throws StringIndexOutOfBoundsException.
        String targetNS = entryPoint.substring(0, entryPoint.lastIndexOf("."));
        String reportName = createReportName(entryPoint);
        xsElementBuilder.entryPoint = entryPoint;
        xsElementBuilder.name = reportName;
        xsElementBuilder.taxonomyId = taxonomyId;
        xsElementBuilder.version = version;
        xsElementBuilder.targetNS = targetNS;

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document document = docBuilder.newDocument();
        // root element
        Element rootElement = document.createElement("xs:schema");
        rootElement.setAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
        rootElement.setAttribute("xmlns", targetNS);
        // Binds the target namespace twice: as the default namespace and under the prefixed name
        // formed from "xmlns" plus XmlUtil.getXPathPostfix().
        rootElement.setAttribute("xmlns" + XmlUtil.getXPathPostfix(), targetNS);
        rootElement.setAttribute("targetNamespace", targetNS);
        // Keeps taxonomyId up to and including its first "." and appends version, so "5.2" with
        // "7" gives "5.7"; with no "." indexOf is -1, so only version remains.
        rootElement.setAttribute("version", taxonomyId.substring(0, taxonomyId.indexOf(".") + 1) + version);
        rootElement.setAttribute("elementFormDefault", "qualified");

        document.appendChild(rootElement);

        // The report element gets its own xmlns:xs declaration in addition to the one on the root.
        Element element = new XsElement(document, ElementType.ELEMENT, new XsAttributes(reportName, reportName)).appendAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
        // A null list adds no annotation, but a non-null list always adds one, even when every
        // label is null or empty, which leaves the annotation without children.
        if (labels != null) {
            Element annotation = new XsElement(document, ElementType.ANNOTATION).getElement();
            for (String label : labels) {
                if (label!=null&&!label.isEmpty()) {
                    Element documentation = new XsElement(document, ElementType.DOCUMENTATION).getElement();
                    documentation.setTextContent(label);
                    annotation.appendChild(documentation);
                }
            }
            element.appendChild(annotation);
        }
        rootElement.appendChild(element);
        xsElementBuilder.document = document;
        return xsElementBuilder;
    }

    /**
     * After slashes become underscores, takes the text between the last "_" and the last "." and
     * prefixes it with "F"; the substring throws if the last underscore comes after the last dot.
     */
    private static String createReportName(String entryPoint) {
        String reportName = entryPoint.replace("/", "_");
        reportName = "F" + reportName.substring(reportName.lastIndexOf("_") + 1, reportName.lastIndexOf("."));
        return reportName;
    }

    private static String formatEP(String entryPoint) {
        if (!entryPoint.startsWith("http")) {
            entryPoint = "http://" + entryPoint;
        }
        return entryPoint;
    }

    /**
     * Each call returns a new node, so two calls give two separate elements.
     */
    public XsElement buildElement() {
        return new XsElement(document, ElementType.ELEMENT);
    }

    public XsElement buildAttribute() {
        return new XsElement(document, ElementType.ATTRIBUTE);
    }

    public XsElement buildSequence() {
        return new XsElement(document, ElementType.SEQUENCE);
    }

    public XsElement buildSimple() {
        return new XsElement(document, ElementType.SIMPLE);
    }

    public XsElement buildRestriction() {
        return new XsElement(document, ElementType.RESTRICTION);
    }

    public XsElement buildComplex() {
        return new XsElement(document, ElementType.COMPLEX);
    }

    public XsElement buildEnumeration() {
        return new XsElement(document, ElementType.ENUMERATION);
    }

    public XsElement buildSimpleContent() {
        return new XsElement(document, ElementType.SIMPLE_CONTENT);
    }

    public XsElement buildExtension() {
        return new XsElement(document, ElementType.EXTENSION);
    }

    public XsElement buildUnique() {return new XsElement(document, ElementType.UNIQUE);}

    public XsElement buildField() {return new XsElement(document, ElementType.FIELD);}

    public XsElement buildSelector() {return new XsElement(document, ElementType.SELECTOR);}

    public XsElement buildChoice() {return new XsElement(document, ElementType.CHOICE);}

    /**
     * Passes the RestrictionType straight to XsElement through a separate constructor instead of
     * an ElementType.
     */
    public XsElement buildRestrictionType(RestrictionType type) {
        return new XsElement(document, type);
    }

    public XsElement buildDocumentation() {
        return new XsElement(document, ElementType.DOCUMENTATION);
    }

    public XsElement buildAnnotation() {return new XsElement(document, ElementType.ANNOTATION);}

    public String getName() { return name; }

    public String getEntryPoint() { return entryPoint; }

    public String getVersion() { return version; }

    public String getTaxonomyId() { return taxonomyId; }

    public String getTargetNS() { return targetNS; }

    public Document getDocument() { return document; }
}
