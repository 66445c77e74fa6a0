/*
 * Parses a template info XML document into a Template with JAXB, reading it from an InputStream, a
 * String or a file path. parseFromFile opens the file and hands the stream to parseFromStream,
 * which alone also sets zAxisLabelCodeMap to the JSON text of an empty map; parseFromString leaves
 * that field as unmarshalled. Each call builds its own JAXBContext and StAX factory and wraps
 * parse failures in TemplateXmlException with the original cause.
 */
package ru.ixravik.xbrl.core.service.printtemplate;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import ru.ixravik.xbrl.core.model_main.Template;
import ru.ixravik.xbrl.core.service.printtemplate.exception.TemplateXmlException;

public class TemplateXmlParser {

    // Фабрика StAX без DTD и внешних сущностей
    private static XMLInputFactory newSafeInputFactory() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }

    public static Template parseFromStream(InputStream xmlStream) throws TemplateXmlException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(Template.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            // The cast relies on the root element mapping to Template, the only class this context
            // is built for.
            Template template = (Template) jaxbUnmarshaller.unmarshal(newSafeInputFactory().createXMLStreamReader(xmlStream));

            // Поле zAxisLabelCodeMap заполняется пустой картой в виде JSON
            Map<String, String> zAxisLabelCodeMap = new HashMap<>();

            ObjectMapper mapper = new ObjectMapper();
            // Writing the empty map through Jackson leaves the field holding parseable JSON for an
            // empty object rather than null.
            String zAxisLabelCodeMapJson = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(zAxisLabelCodeMap);
            template.setZAxisLabelCodeMap(zAxisLabelCodeMapJson);

            return template;
        } catch (JsonProcessingException | JAXBException | XMLStreamException e) {
            throw new TemplateXmlException("Ошибка считывания info файла шаблона", e);
        }
    }

    public static Template parseFromString(String xmlString) throws TemplateXmlException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(Template.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            StringReader xmlStream = new StringReader(xmlString);
            Template template = (Template) jaxbUnmarshaller.unmarshal(newSafeInputFactory().createXMLStreamReader(xmlStream));
            return template;
        } catch (JAXBException | XMLStreamException e) {
            throw new TemplateXmlException("Ошибка считывания info шаблона", e);
        }
    }

    public static Template parseFromFile(String xmlFilePath) throws TemplateXmlException {
        // Try-with-resources closes the file after parsing. An IOException from opening or closing
        // becomes TemplateXmlException, while parse errors arrive already wrapped by
        // parseFromStream.
        try (InputStream fileStream = new FileInputStream(xmlFilePath)) {
            return parseFromStream(fileStream);
        } catch (IOException e) {
            throw new TemplateXmlException("Ошибка считывания info файла шаблона", e);
        }
    }
}
