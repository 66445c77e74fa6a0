/*
 * Turns an XML file whose text content is JSON into a TemplateMapping. All character events are
 * joined in document order into one string, which Jackson then deserialises. The markup only wraps
 * the data; element names and attributes are never read.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.xml;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.converter.model.TemplateMapping;

public class MappingXmlParser {

    private static final Logger log = LoggerFactory.getLogger(MappingXmlParser.class);

    public TemplateMapping parse (InputStream inputStream) throws XMLStreamException, IOException {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        xmlInputFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        xmlInputFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

        // Text from every element is appended, including whitespace between tags, which JSON
        // parsing tolerates around values. Text split across several elements is joined with no
        // separator.
        StringBuilder json = new StringBuilder();

        // Naming the charset as a string can throw UnsupportedEncodingException, a subclass of
        // IOException, which the method declares alongside Jackson's parse errors.
        XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader (new InputStreamReader(new BOMInputStream(inputStream), "UTF-8"));
        while (xmlEventReader.hasNext()) {
            XMLEvent xmlEvent = xmlEventReader.peek();

            if (xmlEvent.isCharacters()) {
                json.append(xmlEvent.asCharacters().getData());
            }
            xmlEventReader.nextEvent();
        }


        return new ObjectMapper().readValue(json.toString(), TemplateMapping.class);
    }



}
