/*
 * Reads the header of a delta XML file into the given Template, and does so during construction.
 * The constructor runs a StAX event loop that hands each event to processEvent. Only start
 * elements do work there: their namespace declarations go into a set, and an element named
 * template with no namespace has five attributes copied onto the Template. Low-level XML errors
 * are sorted by their message text into an invalid-tag error or a general import error.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xml;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.exception.DeltaTagNameNotCorrectException;
import ru.ixravik.xbrl.core.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.core.exception.XbrlImportException;
import ru.ixravik.xbrl.core.model_main.Template;

@Deprecated
public class DeltaXmlParser {

    private final static Logger log = LoggerFactory.getLogger(DeltaXmlParser.class);
    /**
     * These QName constants have no namespace URI, and QName equality compares namespace URI and
     * local part, so only a template element in no namespace matches. Unprefixed attributes also
     * have no namespace, so the attribute lookups match plain attribute names.
     */
    private static final QName TEMPLATE_QNAME = new QName("template");
    private static final QName CREATE_DATE_ATTR_QNAME = new QName("createDate");
    private static final QName NAME_ATTR_QNAME = new QName("name");
    private static final QName VERSION_ATTR_QNAME = new QName("version");
    private static final QName ENTRYPOINT_ATTR_QNAME = new QName("entryPoint");
    private static final QName TAXONOMY_VERSION_ATTR_QNAME = new QName("taxonomyVersion");

    private Set<Namespace> namespaces = new HashSet<>();
    private final Template template;

    /**
     * All parsing happens here, so a constructed instance has its template already filled from the
     * stream, or the constructor has thrown.
     */
    public DeltaXmlParser(Template template, InputStream inputStream)
            throws DeltaTagNameNotCorrectException, XbrlImportException, IncompatibleSchemaRefException {
        this.template = template;
        parseXml(inputStream);
    }

    private void parseXml(InputStream inputStream)
            throws DeltaTagNameNotCorrectException, IncompatibleSchemaRefException, XbrlImportException {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // do not resolve external entities from uploaded files
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            // BOMInputStream drops a leading UTF-8 byte order mark that would otherwise sit before
            // the prolog. Because the parser is given a Reader, bytes are decoded as UTF-8
            // whatever encoding the XML declaration names.
            XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(
                    new InputStreamReader(new BOMInputStream(inputStream), StandardCharsets.UTF_8)
            );
            while (xmlEventReader.hasNext()) {
                // The event is peeked, handled, and only then consumed, so nextEvent returns the
                // same event that was processed. If processing throws, the loop stops without
                // advancing.
                XMLEvent xmlEvent = xmlEventReader.peek();
                processEvent(xmlEvent);
                xmlEventReader.nextEvent();
            }
        } catch (XMLStreamException e) {
            log.info(ExceptionUtils.getStackTrace(e));
            // These checks match the parser's own message text, so a parser with other wording
            // matches none of them. Any other stream error is logged and reported as
            // XbrlImportException.
            if (e.getMessage().contains("The entity name must immediately follow the '&' in the entity reference.")
                    || e.getMessage().contains("must not contain")
                    || e.getMessage().contains("must be followed by either attribute specifications")
            ) {
                throw new DeltaTagNameNotCorrectException("Тег в файле дельты содержит недопустимый символ");
            }
            throw new XbrlImportException();
        } catch (Exception e){
            log.info(ExceptionUtils.getStackTrace(e));
            throw  e;
        }
    }

    private void processEvent(XMLEvent xmlEvent) throws XbrlImportException, IncompatibleSchemaRefException {
        try {
            if (xmlEvent.isStartDocument()) {
            } else if (xmlEvent.isStartElement()) {
                var startElement = xmlEvent.asStartElement();

                Iterator<Namespace> it = startElement.getNamespaces();

                while (it.hasNext()) {
                    Namespace ns = it.next();
                    namespaces.add(ns);
                }

                parseSchemeRefStartEvents(startElement);

            } else if (xmlEvent.isCharacters()) {
            } else if (xmlEvent.isEndElement()) {
            } else if (xmlEvent.isEndDocument()) {
            }
        } catch (Exception e) {
            // IncompatibleSchemaRefException passes up unchanged. Any other failure, including a
            // missing attribute or a badly formatted value, is logged with the event's location
            // and replaced by a plain XbrlImportException.
            if (e instanceof IncompatibleSchemaRefException) {
                throw (IncompatibleSchemaRefException) e;
            } else {
                log.info("Parsing error: " + xmlEvent.getLocation());
                log.info(ExceptionUtils.getStackTrace(e));
                throw new XbrlImportException();
            }
        }
    }

    private void parseSchemeRefStartEvents(StartElement startElement){
        QName elementQName = startElement.getName();

        // Each template element overwrites all five fields, so the last one wins. A missing
        // attribute makes getAttributeByName return null and getValue throw NullPointerException.
        // createDate must be in Date.valueOf's yyyy-[m]m-[d]d form. version must be a plain
        // decimal integer: "3" becomes 3, while "3.0" throws NumberFormatException.
        if (Objects.equals(elementQName, TEMPLATE_QNAME)) {
            this.template.setCreateDate(Date.valueOf(startElement.getAttributeByName(CREATE_DATE_ATTR_QNAME).getValue()));
            this.template.setName(startElement.getAttributeByName(NAME_ATTR_QNAME).getValue());
            this.template.setVersion(Integer.parseInt(startElement.getAttributeByName(VERSION_ATTR_QNAME).getValue()));
            this.template.setEntryPoint(startElement.getAttributeByName(ENTRYPOINT_ATTR_QNAME).getValue());
            this.template.setTaxonomyVersion(startElement.getAttributeByName(TAXONOMY_VERSION_ATTR_QNAME).getValue());
        }
    }
}
