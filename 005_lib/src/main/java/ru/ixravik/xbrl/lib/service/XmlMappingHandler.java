/*
 * Extracts a form code, an OGRN and a period kind from an XML document during SAX parsing; callers
 * run the parse and then read the getters. The form code is the root element name and the OGRN
 * comes from the first element that carries ОГРН. Each Периодичность attribute overwrites the
 * period, so the last one wins. State is never reset, so one instance serves one document.
 */
package ru.ixravik.xbrl.lib.service;

import java.util.Objects;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import ru.ixravik.xbrl.lib.exception.XmlXbrlConverterException;

public class XmlMappingHandler extends DefaultHandler {

    private static final Logger log = LoggerFactory.getLogger(XmlMappingHandler.class);

    private boolean rootIsChecked = false;
    private String ogrn = null;
    private String formCode = null;
    private String period = null;

    // Only the first (root) element name is taken as the form code
    private void setFormCode(String formCode) {
        if (!rootIsChecked) {
            this.formCode = formCode;
            rootIsChecked = true;
        }
    }

    @SneakyThrows
    private void setPeriod(String period) {
        if (Objects.isNull(period)) return;
        if (period.startsWith("м")) {
            this.period = "m";
        } else if (period.startsWith("к")) {
            this.period = "q";
        } else if (period.startsWith("н")) {
            this.period = "nr";
        } else {
            throw new XmlXbrlConverterException("Неизвестный тип периода: " + period);
        }
    }

    public void setOgrn(String attribute) {
        // A non-null OGRN is never replaced, so later elements carrying ОГРН leave the first value
        // in place.
        if (!Objects.isNull(attribute) && Objects.isNull(this.ogrn)) {
            this.ogrn = attribute;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        this.setFormCode(qName);
        this.setOgrn(attributes.getValue("ОГРН"));
        this.setPeriod(attributes.getValue("Периодичность"));
    }

    public String getOgrn() {
        return ogrn;
    }

    public String getFormCode() {
        return formCode;
    }

    public String getPeriod() {
        return period;
    }
}
