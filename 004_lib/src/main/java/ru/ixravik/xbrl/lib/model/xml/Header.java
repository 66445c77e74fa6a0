/*
 * Creates the report's root element, named after the report, with OGRN set to kodOrg and xmlns set
 * to namespace.
 */
package ru.ixravik.xbrl.lib.model.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Header {
    private final Document document;
    private final Element header;
    public Header(String reportName, Document document, String kodOrg, String namespace) {
        this.document = document;
        this.header = document.createElement(reportName);
        // A DOM document takes only one document element, so a second Header on the same document
        // fails here.
        document.appendChild(header);
        this.header.setAttribute("OGRN", kodOrg);
        this.header.setAttribute("xmlns", namespace);
    }

    public Document getDocument() {
        return document;
    }

    public Element getHeader() {
        return header;
    }
}
