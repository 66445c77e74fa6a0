/*
 * Records attribute values from elements as a SAX parser walks a document. Each setter ignores
 * null, so an element that lacks the attribute keeps the earlier value, and the last value present
 * wins.
 */
package ru.ixravik.xbrl.lib.service;

import java.util.Objects;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XbrlMappingHandler extends DefaultHandler {

    private String schemaRef;
    private String period;

    public String getSchemaRef() {
        return schemaRef;
    }

    private void setSchemaRef(String schemaRef) {
        if (!Objects.isNull(schemaRef)) this.schemaRef = schemaRef;
    }

    public String getPeriod() {
        return period;
    }

    private void setPeriod(String period) {
        if (!Objects.isNull(period)) this.period = period;
    }


    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Every element is checked for xlink:href, not only the root.
        this.setSchemaRef(attributes.getValue("xlink:href"));
        this.setPeriod(attributes.getValue(""));
    }



}
