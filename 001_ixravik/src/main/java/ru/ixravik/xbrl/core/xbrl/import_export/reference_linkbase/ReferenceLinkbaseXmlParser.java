/*
 * Streams a reference linkbase XML file with StAX and builds one ReferenceLinkbase per concept
 * element, handing each to a consumer when that concept closes. A linkrole element sets a role and
 * its definition, which the concepts after it copy until the next linkrole. Resource elements
 * inside a concept add its text and, through the escaped innerXml attribute, further fields that
 * are unmarshalled with JAXB and copied over when non-null. The JAXB context is a static field set
 * by the constructor, so unmarshalReferenceLinkbase needs an instance to have been built first.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.reference_linkbase;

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

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

import ru.ixravik.xbrl.core.model.reference_linkbase.ReferenceLinkbase;

public class ReferenceLinkbaseXmlParser {

    private static final Logger log = LoggerFactory.getLogger(ReferenceLinkbaseXmlParser.class);

    /**
     * Shared by all instances and replaced on each construction; it is null until a constructor
     * has created it successfully.
     */
    private static JAXBContext jaxbContext; // JAXB контекст

    public ReferenceLinkbaseXmlParser() {
        try {
            jaxbContext = JAXBContext.newInstance(ReferenceLinkbase.class);
        } catch (JAXBException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Парсит xml-файл reference linkbase
     * @param fullFileName полный путь к файлу
     * @param referenceLinkbaseConsumer потребитель
     */
    public void parse(String fullFileName, Consumer<ReferenceLinkbase> referenceLinkbaseConsumer) {

        // Any failure, including one thrown by the consumer, is logged, ends this file and is
        // rethrown unchecked. Items already handed to the consumer stay delivered.
        try(FileInputStream fileInputStream = new FileInputStream(fullFileName)) {
            parse(referenceLinkbaseConsumer, fileInputStream);
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new IllegalStateException("Failed to parse reference linkbase file " + fullFileName, e);
        }

    }

    /**
     * Element and attribute names are matched by QName.toString ignoring case, and that string is
     * "{uri}local" for a namespaced name, so only names in no namespace match, e.g. "Concept" but
     * not a concept element that has a namespace.
     */
    private void parse(Consumer<ReferenceLinkbase> referenceLinkbaseConsumer, FileInputStream fileInputStream) throws XMLStreamException {
        // инициализиуем stax
        final XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        String currentStartElement = null;
        String currentEndElement = null;
        // Holds the role and definition of the latest linkrole and is made anew at each linkrole.
        // Each concept takes the last linkrole's values, and a linkrole lacking one attribute
        // leaves it null.
        MutablePair<String, String> currentRole = new MutablePair();
        // создаем reader
        final XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new BufferedInputStream(fileInputStream));
        // Null until the first concept starts, so a resource with a text attribute before any
        // concept throws NullPointerException, which ends the file through the public parse.
        ReferenceLinkbase currentReferenceLinkbase = null;
        // цикл по событиям
        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamReader.START_ELEMENT:
                    currentStartElement = reader.getName().toString();
                    if (StringUtils.equalsIgnoreCase("linkrole", currentStartElement)) {
                        currentRole = new MutablePair<>();
                        int n = reader.getAttributeCount();
                        for (int i = 0; i < n; ++i) {
                            QName attributeName = reader.getAttributeName(i);
                            String attributeValue = reader.getAttributeValue(i);
                            if (StringUtils.equalsIgnoreCase("role", attributeName.toString())) {
                                currentRole.setLeft(attributeValue);
                            }
                            if (StringUtils.equalsIgnoreCase("roledefinition", attributeName.toString())) {
                                currentRole.setRight(attributeValue);
                            }
                        }
                    } else if (StringUtils.equalsIgnoreCase("concept", currentStartElement)) {
                        // начало элемента concept
                        currentReferenceLinkbase = new ReferenceLinkbase();
                        // Role values are copied when the concept starts, so a linkrole that
                        // appears between a concept's start and end does not affect that concept.
                        currentReferenceLinkbase.setLinkrole(currentRole.getLeft());
                        currentReferenceLinkbase.setLinkroleLabel(currentRole.getRight());
                        int n = reader.getAttributeCount();
                        for (int i = 0; i < n; ++i) {
                            QName attributeName = reader.getAttributeName(i);
                            String attributeValue = reader.getAttributeValue(i);
                            // Вчитываем аттрибуты
                            if (StringUtils.equalsIgnoreCase("name", attributeName.toString())) {
                                currentReferenceLinkbase.setName(attributeValue);
                            }
                            if (StringUtils.equalsIgnoreCase("label", attributeName.toString())) {
                                currentReferenceLinkbase.setLabel(attributeValue);
                            }
                        }
                    } else if (StringUtils.equalsIgnoreCase("resource", currentStartElement)) {
                        int n = reader.getAttributeCount();
                        for (int i = 0; i < n; ++i) {
                            QName attributeName = reader.getAttributeName(i);
                            String attributeValue = reader.getAttributeValue(i);
                            // innerXml is taken as HTML-escaped cbr-ref elements. They are
                            // unescaped, wrapped in a root that declares the cbr-ref prefix, and
                            // unmarshalled. For example, "&lt;cbr-ref:a&gt;1&lt;/cbr-ref:a&gt;"
                            // becomes "<cbr-ref:a>1</cbr-ref:a>". replaceAll only adds line breaks
                            // before opening tags.
                            if (StringUtils.equalsIgnoreCase("innerXml", attributeName.toString())) {
                                String unescaped = StringEscapeUtils.unescapeHtml4(attributeValue);
                                // A blank innerXml is skipped, so the concept keeps only the
                                // fields set so far.
                                if (StringUtils.isNotBlank(unescaped)) {
                                    String unescapedXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                                            "<referenceLinkbase xmlns:cbr-ref=\"http://www.ixravik.ru/xbrl/ext/cbr-ref\">" +
                                            unescaped.replaceAll("<cbr-ref:", "\n    <cbr-ref:") +
                                            "\n</referenceLinkbase>";
                                    // Returns null when the wrapped XML cannot be unmarshalled;
                                    // the copy then fails for each property on the null source,
                                    // logs each error, and leaves the concept unchanged.
                                    ReferenceLinkbase unmarshalledReferenceLinkbase = unmarshalReferenceLinkbase(unescapedXml);
                                    // Any property, including ones already set from the concept or
                                    // linkrole, is overwritten when the unmarshalled object has it
                                    // non-null; with several resources in one concept, later
                                    // resources overwrite earlier values.
                                    copyNotNullProperies(unmarshalledReferenceLinkbase, currentReferenceLinkbase);
                                }
                            }
                            // Attributes are applied in document order, so if innerXml also yields
                            // a text value, whichever of the two comes later on the element wins.
                            if (StringUtils.equalsIgnoreCase("text", attributeName.toString())) {
                                currentReferenceLinkbase.setText(attributeValue);
                            }
                        }
                    } else if (StringUtils.equalsIgnoreCase("arcrole", currentStartElement)) {
                        // пока не используем
                    }
                    break;
                case XMLStreamReader.END_ELEMENT:
                    currentEndElement = reader.getName().toString();
                    if (StringUtils.equalsIgnoreCase("concept", currentEndElement)) {
                        // The object built since this concept's start is delivered; an exception
                        // from the consumer stops the loop and reaches the public parse.
                        referenceLinkbaseConsumer.accept(currentReferenceLinkbase);
                    } else if (StringUtils.equalsIgnoreCase("linkrole", currentEndElement)) {

                    }
                    break;

                default: break;
            }
        }
    }

    /**
     * Copies every writable property of ReferenceLinkbase whose value in src is non-null, found
     * through Spring's property descriptors, so null fields in src never clear values in dst.
     */
    private void copyNotNullProperies(ReferenceLinkbase src, ReferenceLinkbase dst) {
        Arrays.asList(BeanUtils.getPropertyDescriptors(ReferenceLinkbase.class))
                .forEach(pd -> {
                    try {
                        Method writeMethod = pd.getWriteMethod();
                        // Descriptors without a setter, such as the read-only class property from
                        // getClass, are skipped.
                        if (writeMethod != null) {
                            Method readMethod = pd.getReadMethod();
                            Object value = readMethod.invoke(src); // получить значение из src
                            if (value != null) {
                                writeMethod.invoke(dst, value); // установить значение в dst
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one property is logged and the loop goes on with the rest,
                        // so dst may end up only partly updated.
                        log.error(ExceptionUtils.getStackTrace(e));
                    }
                });
    }


    /**
     * Builds a new unmarshaller from the shared context on each call; it throws
     * NullPointerException if no parser instance has created that context yet, since only JAXB and
     * stream errors are caught.
     */
    public static ReferenceLinkbase unmarshalReferenceLinkbase(String xml) {
        try {
            // Создаем Unmarshaller
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            // Создаем StringReader для чтения заданной строки
            StringReader stringReader = new StringReader(xml);
            // внешние сущности не разрешаются
            XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            // Выполняем демаршализацию строки в объект ReferenceLinkbase
            ReferenceLinkbase referenceLinkbase = (ReferenceLinkbase) unmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(stringReader));
            // Возвращаем демаршализованный объект
            return referenceLinkbase;
        } catch (JAXBException e) {
            e.printStackTrace();
            // В случае ошибки возвращаем null
            return null;
        } catch (XMLStreamException e) {
            e.printStackTrace();
            // В случае ошибки возвращаем null
            return null;
        }
    }
}
