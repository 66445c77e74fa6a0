/*
 * Assembles the output XML report. The constructor creates an empty DOM document with a Header as
 * its root, and addForm registers forms by name. build then fills each registered form with its
 * facts and appends the forms under the header in the order the xsd schema lists them.
 */
package ru.ixravik.xbrl.lib.model.xml;

import java.util.HashMap;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.ixravik.xbrl.lib.builders.DocBuilder;
import ru.ixravik.xbrl.lib.exceptions.ConversionException;
import ru.ixravik.xbrl.lib.utils.XmlUtil;

public class Report implements DocBuilder {
    private final Document document;
    private final Header header;
    private final HashMap<String, Form> forms;
    private final Document schemaDoc;
    private final String reportName;
    /**
     * Any failure while creating the document builder or the header is rethrown as a
     * ConversionException with ILLEGAL_ARGS.
     */
    public Report(String reportName, String kodOrg, String namespace, Document xsdSchema) throws ConversionException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        try {
            docBuilder = docFactory.newDocumentBuilder();
            this.reportName = reportName;
            this.document = docBuilder.newDocument();
            this.schemaDoc = xsdSchema;
            this.header = new Header(reportName, document, kodOrg, namespace);
            this.forms = new HashMap<>();
        } catch (Exception ex) {
            throw new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.ILLEGAL_ARGS, ex.getMessage(), ex);
        }

    }

    @Override
    public Document build() {
        // Only complex types named like the report are read. Each xs:element descendant, nested
        // ones included, is taken in document order as a possible form name, so forms come out in
        // schema order and forms the schema does not name are left out.
        for (Node node : XmlUtil.asList(
                schemaDoc.getElementsByTagName("xs:complexType"))
                .stream()
                .filter(nd -> ((Element) nd).getAttribute("name").equals(reportName))
                .collect(Collectors.toList())) {
            for (String formName : XmlUtil.asList(((Element) node).getElementsByTagName("xs:element")).stream().
                    map(nd -> ((Element) nd).getAttribute("name")).
                    collect(Collectors.toList())) {

                if (forms.containsKey(formName)) {
                    Form form = forms.get(formName);
                    // Facts are attached to each facts node just before the form is placed under
                    // the header.
                    for (FactsNode fn : form.getFactsNodes()) fn.buildFacts();
                    header.getHeader().appendChild(form.getFormElement());
                }
            }
        }
        return document;
    }

    /**
     * A form added under an existing name replaces the earlier one in the map.
     */
    public Form addForm(String formName) {
        Form form = new Form(header, formName);
        this.forms.put(formName, form);
        return form;
    }

    public Document getDocument() {
        return document;
    }

    public Header getHeader() {
        return header;
    }

    public HashMap<String, Form> getForms() {
        return forms;
    }

    public Document getSchemaDoc() {
        return schemaDoc;
    }

    public String getReportName() {
        return reportName;
    }
}
