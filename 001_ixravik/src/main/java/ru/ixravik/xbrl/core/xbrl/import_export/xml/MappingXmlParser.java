/*
 * Treats an XML file as a carrier for JSON. Every character event is appended to one string in
 * document order, and Jackson deserializes that string into a TemplateMapping. For example, text
 * split as <m>{"k":</m><n>1}</n> is joined into {"k":1} before parsing.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xml;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.model.TemplateMapping;

public class MappingXmlParser {

   private static final Logger log = LoggerFactory.getLogger(MappingXmlParser.class);

   public TemplateMapping parse(InputStream inputStream) throws XMLStreamException, IOException {

      XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
      // no DTDs or external entities in uploaded files
      xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      StringBuilder json = new StringBuilder();
      // BOMInputStream skips a leading byte order mark, so the parser sees the XML declaration
      // first.
      XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(new InputStreamReader(new BOMInputStream(inputStream), "UTF-8"));
      while (xmlEventReader.hasNext()) {
         XMLEvent xmlEvent = xmlEventReader.peek();
         if (xmlEvent.isCharacters()) {
            json.append(xmlEvent.asCharacters().getData());
         }
         xmlEventReader.nextEvent();
      }
      // Joined text that is not valid JSON for TemplateMapping fails here with a Jackson
      // IOException.
      return new ObjectMapper().readValue(json.toString(), TemplateMapping.class);
   }
}
