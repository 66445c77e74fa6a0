/*
 * Streams a reference linkbase XML file with StAX and builds one ReferenceLinkbase per concept
 * element, handing each to a caller-supplied consumer when the concept's end tag is read. The role
 * and roledefinition attributes of the latest linkrole are remembered and stamped onto every later
 * concept. Resource elements add text and, through an escaped innerXml fragment, extra fields that
 * JAXB binds into a temporary ReferenceLinkbase; copyNotNullProperies then merges those fields
 * over the current concept. The JAXB context is static and only the constructor sets it, so an
 * instance must be created before unmarshalReferenceLinkbase is called.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.reference_linkbase;

import java.beans.PropertyDescriptor;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

import ru.ixravik.xbrl.converter.model.reference_linkbase.ReferenceLinkbase;

public class ReferenceLinkbaseXmlParser {
    private static final Logger log = LoggerFactory.getLogger(ReferenceLinkbaseXmlParser.class);
    /**
     * Shared by all instances and reassigned by every construction; it stays null until a
     * constructor has created it successfully.
     */
    private static JAXBContext jaxbContext;

    public ReferenceLinkbaseXmlParser() {
        try {
            jaxbContext = JAXBContext.newInstance(ReferenceLinkbase.class);
        } catch (JAXBException e) {
        }
    }

    /**
     * Streams the file and passes each concept to the consumer as soon as its end tag is read. An
     * exception stops the scan and is rethrown unchecked; concepts already delivered stay delivered.
     */
    public void parse(String fullFileName, Consumer<ReferenceLinkbase> referenceLinkbaseConsumer) {

        try (final FileInputStream fileInputStream = new FileInputStream(fullFileName)
        ) {
            // The file stream is closed by try-with-resources even when the streaming loop throws.
            parse(referenceLinkbaseConsumer, fileInputStream);
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new IllegalStateException("Failed to parse reference linkbase file " + fullFileName, e);
        }
    }

    private void parse(Consumer<ReferenceLinkbase> referenceLinkbaseConsumer, FileInputStream fileInputStream) throws XMLStreamException {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        // DTD processing, external entities and external DTD or schema access are switched off, so
        // nothing outside the file is loaded while reading.
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        xmlInputFactory.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        xmlInputFactory.setProperty("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
        xmlInputFactory.setProperty("javax.xml.stream.isCoalescing", true);

        // Left holds the role and right the role definition of the most recent linkrole. Nothing
        // resets the pair when a linkrole closes, so a concept after a closed linkrole still gets
        // its values, and a concept before the first linkrole gets nulls.
        MutablePair<String, String> currentRole = new MutablePair<>();
        XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new BufferedInputStream(fileInputStream));
        int eventType;
        // Replaced by a fresh object at every concept start tag.
        ReferenceLinkbase currentReferenceLinkbase = null;
        while (reader.hasNext()) {
            eventType = reader.next();
            switch (eventType) {
                case XMLEvent.START_ELEMENT:
                    // QName.toString gives "{uri}local" for a namespaced name, so these
                    // case-insensitive matches, and the attribute matches below, only hit names
                    // that have no namespace.
                    String currentStartElement = reader.getName().toString();

                    if (StringUtils.equalsIgnoreCase("linkrole", currentStartElement)) {
                        int n = reader.getAttributeCount();
                        for (int i = 0; i < n; i++) {
                            final QName attributeName = reader.getAttributeName(i);
                            final String attributeValue = reader.getAttributeValue(i);
                            if (StringUtils.equalsIgnoreCase("role", attributeName.toString())) {
                                currentRole.setLeft(attributeValue);
                            }
                            if (StringUtils.equalsIgnoreCase("roledefinition", attributeName.toString())) {
                                currentRole.setRight(attributeValue);
                            }
                        }
                    } else if (StringUtils.equalsIgnoreCase("concept", currentStartElement)) {
                        // The concept takes the current linkrole values first, then its own name
                        // and label attributes.
                        currentReferenceLinkbase = new ReferenceLinkbase();
                        currentReferenceLinkbase.setLinkrole(currentRole.getLeft());
                        currentReferenceLinkbase.setLinkroleLabel(currentRole.getRight());
                        int n = reader.getAttributeCount();
                        for (int i = 0; i < n; i++) {
                            final QName attributeName = reader.getAttributeName(i);
                            final String attributeValue = reader.getAttributeValue(i);
                            if (StringUtils.equalsIgnoreCase("name", attributeName.toString())) {
                                currentReferenceLinkbase.setName(attributeValue);
                            }
                            if (StringUtils.equalsIgnoreCase("label", attributeName.toString())) {
                                currentReferenceLinkbase.setLabel(attributeValue);
                            }
                        }
                    } else if (StringUtils.equalsIgnoreCase("resource", currentStartElement)) {
                        int n = reader.getAttributeCount();
                        for (int i = 0; i < n; i++) {
                            final QName attributeName = reader.getAttributeName(i);
                            final String attributeValue = reader.getAttributeValue(i);
                            if (StringUtils.equalsIgnoreCase("innerXml", attributeName.toString())) {
                                // innerXml holds an HTML-escaped fragment, for example
                                // "&lt;cbr-ref:a&gt;1&lt;/cbr-ref:a&gt;" becomes
                                // "<cbr-ref:a>1</cbr-ref:a>". It is wrapped in a root element that
                                // declares the cbr-ref prefix, because JAXB cannot bind an
                                // undeclared prefix.
                                String unescaped = StringEscapeUtils.unescapeHtml4(attributeValue);
                                if (StringUtils.isNotBlank(unescaped)) {
                                    // Each prefixed start tag is put on its own line inside the
                                    // wrapper root; the added whitespace sits only between
                                    // elements.
                                    String unescapedXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                                            "<referenceLinkbase xmlns:cbr-ref=\"http://www.ixravik.ru/xbrl/ext/cbr-ref\">" +
                                            unescaped.replaceAll("<cbr-ref:", "\n    <cbr-ref:") +
                                            "\n</referenceLinkbase>";
                                    ReferenceLinkbase unmarshalledReferenceLinkbase = unmarshalReferenceLinkbase(unescapedXml);
                                    // Fields the fragment binds overwrite those already on the
                                    // concept, including name or label; fields it leaves null keep
                                    // their values. If unmarshalling failed and returned null,
                                    // each property read fails, is logged, and the concept stays
                                    // unchanged.
                                    copyNotNullProperies(unmarshalledReferenceLinkbase, currentReferenceLinkbase);
                                }
                            }
                            if (StringUtils.equalsIgnoreCase("text", attributeName.toString())) {
                                // Text that appears before any concept has started is dropped.
                                if (currentReferenceLinkbase != null) {
                                    currentReferenceLinkbase.setText(attributeValue);
                                }
                            }
                        }
                    } else if (StringUtils.equalsIgnoreCase("arcrole", currentStartElement)) {
                    }
                    break;

                case XMLEvent.END_ELEMENT:
                    // При закрытии элемента concept передаём собранный объект потребителю
                    String currentEndElement = reader.getName().toString();
                    if (StringUtils.equalsIgnoreCase("concept", currentEndElement)) {
                        referenceLinkbaseConsumer.accept(currentReferenceLinkbase);
                    } else if (StringUtils.equalsIgnoreCase("linkrole", currentEndElement)) {
                    }

                    break;
            }
        }
    }

    /**
     * Переносит поля src в поля dst, если они не null в src
     *
     * @param src
     * @param dst
     */
    private void copyNotNullProperies(ReferenceLinkbase src, ReferenceLinkbase dst) {
        // Visits every bean property of ReferenceLinkbase that has a setter and copies it from src
        // through its getter. A failure on one property is logged and the loop moves on to the
        // next, so a single bad property does not stop the others from being copied.
        Arrays.asList(BeanUtils.getPropertyDescriptors(ReferenceLinkbase.class)).forEach((PropertyDescriptor pd) -> {
            try {
                Method writeMethod = pd.getWriteMethod();
                if (writeMethod != null) {
                    Method readMethod = pd.getReadMethod();
                    Object value = readMethod.invoke(src);
                    if (value != null) {
                        writeMethod.invoke(dst, value);
                    }
                }
            } catch (Exception e) {
                log.error(ExceptionUtils.getStackTrace(e));
            }
        });
    }

    /**
     * Binds an XML string to a ReferenceLinkbase using the shared static context. A JAXBException
     * is logged and null is returned, so malformed input gives the caller null rather than an
     * exception.
     */
    public static ReferenceLinkbase unmarshalReferenceLinkbase(String xml) {
        try {
            // A new Unmarshaller is created for each call, because JAXB unmarshallers are not
            // meant to be shared between threads, while the context can be.
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            StringReader stringReader = new StringReader(xml);
            ReferenceLinkbase referenceLinkbase = (ReferenceLinkbase) unmarshaller.unmarshal(stringReader);
            return referenceLinkbase;
        } catch (JAXBException e) {
            log.error("", e);
        }
        return null;
    }
}
