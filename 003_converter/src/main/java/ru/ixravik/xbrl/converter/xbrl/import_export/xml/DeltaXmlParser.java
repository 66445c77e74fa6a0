/*
 * Reads a delta XML stream with StAX and copies the attributes of its template element into the
 * Template passed to the constructor, which performs the whole parse. parseXml pulls events one at
 * a time and hands each to processEvent. processEvent collects namespace declarations from start
 * elements and passes those elements to parseSchemeRefStartEvents. Failures reach the caller as
 * the constructor's checked exceptions, and illegal characters in tag names are reported as
 * DeltaTagNameNotCorrectException.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.xml;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import javax.xml.XMLConstants;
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

import ru.ixravik.xbrl.converter.exception.DeltaTagNameNotCorrectException;
import ru.ixravik.xbrl.converter.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.converter.exception.XbrlImportException;
import ru.ixravik.xbrl.converter.model_main.Template;

public class DeltaXmlParser {

    private static final Logger log = LoggerFactory.getLogger(DeltaXmlParser.class);

    /**
     * These names carry no namespace, and QName equality compares namespace URI and local part, so
     * only an unprefixed template element with unqualified attributes matches.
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
     * The parse runs here and writes into the given template, so a thrown exception may leave it
     * partly filled.
     */
    public DeltaXmlParser(Template template, InputStream delta) throws DeltaTagNameNotCorrectException, XbrlImportException, IncompatibleSchemaRefException {
        this.template = template;
        parseXml(delta);
    }

    private void parseXml(InputStream inputStream)  throws DeltaTagNameNotCorrectException, IncompatibleSchemaRefException, XbrlImportException {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        // защита от XXE при STAX-парсинге
        xmlInputFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        xmlInputFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        try {
            // BOMInputStream strips a leading byte order mark so the UTF-8 reader does not pass it
            // to the parser ahead of the prolog.
            XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader (new InputStreamReader(new BOMInputStream(inputStream), StandardCharsets.UTF_8));
            while (xmlEventReader.hasNext()) {
                // Each event is processed before it is consumed, so an exception from processEvent
                // leaves the loop with that event still unread.
                XMLEvent xmlEvent = xmlEventReader.peek();
                processEvent(xmlEvent);
                xmlEventReader.nextEvent();
            }
        } catch (XMLStreamException e) {
            log.info(ExceptionUtils.getStackTrace(e));
            // These parser error texts single out an illegal character in a tag name; a message
            // without any of these phrases falls through to the generic XbrlImportException.
            if(e.getMessage().contains("The entity name must immediately follow the '&' in the entity reference.")
                    || e.getMessage().contains("must not contain")
                    || e.getMessage().contains("must be followed by either attribute specifications")
            ) {
                throw new DeltaTagNameNotCorrectException("Тег в файле дельты содержит недопустимый символ");
            }
            throw new XbrlImportException();
        } catch (Exception e) {
            log.info(ExceptionUtils.getStackTrace(e));
            throw e;
        }
        return;
    }

    private void processEvent(XMLEvent xmlEvent) throws XbrlImportException, IncompatibleSchemaRefException {
        try {
            if (xmlEvent.isStartDocument()) {
            } else if (xmlEvent.isStartElement()) {
                StartElement startElement = xmlEvent.asStartElement();
                for (Iterator<Namespace> it = startElement.getNamespaces(); it.hasNext(); ) {
                    Namespace ns = it.next();
                    namespaces.add(ns);
                }
                parseSchemeRefStartEvents(startElement);
            } else if (xmlEvent.isCharacters()) {
            } else if (xmlEvent.isEndElement()) {

            } else if (xmlEvent.isEndDocument()) {

            }
        } catch (Exception e) {
            // IncompatibleSchemaRefException passes through as is; any other failure, such as a
            // missing or unparsable attribute, is logged with its location and becomes
            // XbrlImportException.
            if(e instanceof IncompatibleSchemaRefException) {
                throw (IncompatibleSchemaRefException) e;
            }
            log.info("Parsing error: " + xmlEvent.getLocation());
            log.info(ExceptionUtils.getStackTrace(e));
            throw new XbrlImportException();
        }
    }

    /**
     * All five template attributes are required: an absent one gives null from getAttributeByName,
     * and getValue then throws. createDate must have the form yyyy-[m]m-[d]d, and version must be
     * a decimal integer, e.g. "3" sets 3. A later template element overwrites the earlier values.
     */
    private void parseSchemeRefStartEvents (StartElement startElement) {
        QName elementQName = startElement.getName();
        if ( Objects.equals(elementQName, TEMPLATE_QNAME) ) {
            template.setCreateDate(Date.valueOf(startElement.getAttributeByName(CREATE_DATE_ATTR_QNAME).getValue()));  // Парсим форматированные даты
            template.setName(startElement.getAttributeByName(NAME_ATTR_QNAME).getValue());
            template.setVersion(Integer.parseInt(startElement.getAttributeByName(VERSION_ATTR_QNAME).getValue()));
            template.setEntryPoint(startElement.getAttributeByName(ENTRYPOINT_ATTR_QNAME).getValue());
            template.setTaxonomyVersion(startElement.getAttributeByName(TAXONOMY_VERSION_ATTR_QNAME).getValue());
        }
    }
}
