/*
 * Streams XML from a file or a string with StAX and builds DimConcept trees for each linkrole
 * element. When a linkrole closes, it hands the consumer that role's (role, roleDefinition) key
 * and its concept list. Nested concept elements are tracked on a stack: a start tag pushes the
 * concept and its end tag pops it into the current role's list. The list therefore comes out in
 * post-order, with children before their parents. Elements named arcrole, usable and order update
 * the innermost open concept. Non-blank documentation is sent to ConceptService.saveDocs as each
 * concept is read.
 */
package ru.ixravik.xbrl.converter.arelle.parse;

import static org.apache.commons.lang3.StringUtils.equalsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.isBlank;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.converter.service.ConceptService;

public class DimParser {
    private final static Logger log = LoggerFactory.getLogger(DimParser.class);

    /**
     * Errors are printed, not rethrown, so the caller cannot tell failure from success. The
     * consumer may already have received the roles that closed before the error.
     */
    public static void parseFile(String fullFileName, BiConsumer<Pair<String, String>, List<DimConcept>> consumer, ConceptService conceptService) {
        try {
            try (FileInputStream fileInputStream = new FileInputStream(fullFileName)) {
                parse(consumer, fileInputStream, conceptService);
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XMLStreamException e) {
            e.printStackTrace();
        }
    }

    public static void parseString(String xml, BiConsumer<Pair<String, String>, List<DimConcept>> consumer, ConceptService conceptService) {
        try {
            // The string is encoded as UTF-8 bytes, which StAX then decodes from the byte stream.
            try (InputStream inputStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8.name()))) {
                parse(consumer, inputStream, conceptService);
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XMLStreamException e) {
            e.printStackTrace();
        }
    }

    private static void parse(BiConsumer<Pair<String, String>, List<DimConcept>> consumer, InputStream inputStream, ConceptService conceptService) throws XMLStreamException {

        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        // Игнорирование разделение CDATA
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        // Запрет загрузки внешних сущностей
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        // Stays null until the first linkrole starts. Concept elements must therefore sit inside a
        // linkrole, because the concept end handler appends to this list.
        Pair<Pair<String, String>, List<DimConcept>> roleItems = null;
        // Reused for every linkrole. A later linkrole that lacks a role or roledefinition
        // attribute keeps the previous role's value for it.
        MutablePair<String, String> currentRole = new MutablePair<>();
        // push, peek and pop all work at the head, so peek returns the innermost concept whose end
        // tag has not yet been read.
        Deque<DimConcept> conceptStack = new LinkedList<>();

        XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new BufferedInputStream(inputStream));
        String currentEndElement;

        // Holds the stack top as it was when the latest concept started, which is that concept's
        // parent. The order scaling below uses the right parent only if the order element comes
        // before any nested concept.
        DimConcept parentForOrder = null;
        while (reader.hasNext()) {
            switch (reader.next()) {
                case XMLStreamConstants.START_ELEMENT: {
                    // QName.toString gives "{uri}local" for a namespaced element, so the name
                    // checks below match only elements in no namespace.
                    String currentStartElement = reader.getName().toString();

                    if (equalsIgnoreCase("linkrole", currentStartElement)) {
                        int attributeCount = reader.getAttributeCount();
                        for (int i = 0; i < attributeCount; i++) {
                            QName attributeName = reader.getAttributeName(i);
                            String attributeValue = reader.getAttributeValue(i);
                            if (equalsIgnoreCase("role", attributeName.toString())) {
                                currentRole.setLeft(attributeValue);
                            }
                            if (equalsIgnoreCase("roledefinition", attributeName.toString())) {
                                currentRole.setRight(attributeValue);
                            }
                        }
                        // Copies the current role into an immutable key, so later changes to
                        // currentRole do not alter a key already handed to the consumer.
                        roleItems = new ImmutablePair<>(ImmutablePair.of(currentRole.getLeft(), currentRole.getRight()), new ArrayList<>());
                    } else if (equalsIgnoreCase("concept", currentStartElement)) {
                        DimConcept concept = new DimConcept();
                        int attributeCount = reader.getAttributeCount();
                        for (int i = 0; i < attributeCount; i++) {
                            QName attributeName = reader.getAttributeName(i);
                            String attributeValue = reader.getAttributeValue(i);
                            if (equalsIgnoreCase("name", attributeName.toString())) {
                                concept.setName(attributeValue);
                            }
                            if (equalsIgnoreCase("label", attributeName.toString()))
                                concept.setLabel(attributeValue);
                            if (equalsIgnoreCase("documentation", attributeName.toString()))
                                concept.setDocumentation(attributeValue);
                            if (equalsIgnoreCase("abstract", attributeName.toString()))
                                concept.setAbstractNode(BooleanUtils.toBoolean(attributeValue));
                            if (equalsIgnoreCase("periodType", attributeName.toString()))
                                concept.setPeriodType(attributeValue);

                        }
                        // Выделение содержимого в таблицу описаний
                        if (!isBlank(concept.getDocumentation())) {
                            // Called once for each concept element with documentation, so a name
                            // that repeats is saved again each time.
                            conceptService.saveDocs(concept.getName(), concept.getDocumentation());
                        }
                        DimConcept parent = conceptStack.peek();
                        parentForOrder = parent;
                        if (parent != null) {
                            // The whole open stack, innermost first, becomes this concept's
                            // parents, which is the order getNearParent relies on.
                            concept.getParents().addAll(conceptStack);
                            parent.getChildren().add(concept);
                        }

                        // Pushed only after linking, so nested concept elements see this concept
                        // as their parent.
                        conceptStack.push(concept);
                    } else if (equalsIgnoreCase("arcrole", currentStartElement)) {
                        // getElementText reads up to and consumes the element's end tag, so the
                        // END_ELEMENT case never sees "arcrole".
                        conceptStack.peek().setArcrole(reader.getElementText());
                    } else if (equalsIgnoreCase("usable", currentStartElement)) {
                        // Only the text "false", in any letter case, clears usable. Empty or other
                        // text leaves it true.
                        conceptStack.peek().setUsable(!equalsIgnoreCase(reader.getElementText(), "false"));
                    } else if (equalsIgnoreCase("order", currentStartElement)) {
                        double order = 0;
                        String text = reader.getElementText();
                        // Empty or unparsable text leaves the order at 0.
                        if (text != null && text.length() > 0) {
                            try {
                                order = Double.parseDouble(text);
                            } catch (Exception e) {
                                order = 0;
                            }
                        }

                        DimConcept concept = conceptStack.peek();
                        concept.setOrder(order);
                        //компенсация потери порядкового номера в xbrl, т.к. результаты все отсортированы в общем списке
                        //поэтому фактически этот order=0 равен порядку first или last в группе items
                        int level = conceptStack.size();
                        // If either the parent's order or the concept's own order is 0, the raw
                        // value set above is kept.
                        if (parentForOrder != null && parentForOrder.getOrder() != 0 && order != 0) {
                            concept.setOrder(parentForOrder.getOrder() + (order / (level * 1000)));
                        }


                    }
                    break;
                }
                case XMLStreamConstants.END_ELEMENT:
                    currentEndElement = reader.getName().toString();

                    // The pop removes the concept that this end tag closes. Appending here adds
                    // children to the list before their parents.
                    if (equalsIgnoreCase("concept", currentEndElement)) {
                        //Сохраняем вложенный элемент
                        //Заносим dimConcept в список элементов линка
                        roleItems.getValue().add(conceptStack.pop());
                    } else if (equalsIgnoreCase("linkrole", currentEndElement)) {
                        //Сохраняем весь линк на ключ - Список элементов по роли
                        consumer.accept(roleItems.getKey(), roleItems.getValue());
                    }
            }
        }

    }

}
