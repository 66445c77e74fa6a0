/*
 * Streams an XML file with StAX and groups its concept elements by the linkrole element that
 * encloses them, handing each group to a caller-supplied consumer. A single pass keeps a stack of
 * open concepts. A concept start tag pushes a new ConceptHierarchy that records every open
 * ancestor, child elements such as type fill in the concept on top, and a concept end tag pops it
 * into the current role's list. When a linkrole ends, the consumer receives that role and its
 * list, so callbacks arrive in document order, one per closed linkrole.
 */
package ru.ixravik.xbrl.core.arelle.parse;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;

public class PreParser {
    private static final Logger log = LoggerFactory.getLogger(PreParser.class);

    /**
     * Lombok generates accessors, equals, hashCode and toString; parse fills only the scalar
     * fields and parents, and the list fields start empty rather than null.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ConceptHierarchy {
        private String label;
        private String name;
        private String type;
        private String prefLabel;
        private String references;
        private List<ConceptHierarchy> memberHierarchyList = new LinkedList<>();
        /**
         * Ancestors of this concept, nearest first: for nesting A > B > C, C's list is [B, A],
         * because the stack pushes onto its head and addAll copies from head to tail.
         */
        private List<ConceptHierarchy> parents = new LinkedList<>();
        private List<AspectData> aspectDataList = new ArrayList<>();
    }

    public static void parse(String fullFileName, BiConsumer<String, List<ConceptHierarchy>> consumer) {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        // Coalescing makes the reader report adjacent character data as a single event.
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        // external entities are not resolved
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        Pair<String, List<ConceptHierarchy>> roleItems = null;
        ConceptHierarchy conceptHierarchy;
        // Not reset between linkroles, so a linkrole without a role attribute reuses the previous
        // role value, or null if none was read yet.
        String currentRole = null;
        String currentStartElement;
        String currentEndElement;
        Deque<ConceptHierarchy> conceptStack = new LinkedList<>();

        try (FileInputStream fileInputStream = new FileInputStream(fullFileName)) {
            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new BufferedInputStream(fileInputStream));
            while (reader.hasNext()) {
                int eventType = reader.next();
                switch (eventType) {
                    case XMLEvent.START_ELEMENT: {
                        // The QName string form is "{namespace}local" when a namespace is bound,
                        // so the case-insensitive matches below only hit elements in no namespace.
                        currentStartElement = reader.getName().toString();
                        if (StringUtils.equalsIgnoreCase("linkrole", currentStartElement)) {
                            int n = reader.getAttributeCount();
                            for (int i = 0; i < n; i++) {
                                QName attributeName = reader.getAttributeName(i);
                                String attributeValue = reader.getAttributeValue(i);
                                if (StringUtils.equalsIgnoreCase("role", attributeName.toString())) {
                                    currentRole = attributeValue;
                                }
                            }
                            // Each linkrole starts a fresh, empty concept list paired with the
                            // role just read.
                            roleItems = new ImmutablePair<>(currentRole, new ArrayList<ConceptHierarchy>());
                        } else if (StringUtils.equalsIgnoreCase("concept", currentStartElement)) {
                            conceptHierarchy = new ConceptHierarchy();
                            int n = reader.getAttributeCount();
                            for (int i = 0; i < n; i++) {
                                QName attributeName = reader.getAttributeName(i);
                                String attributeValue = reader.getAttributeValue(i);
                                if (StringUtils.equalsIgnoreCase("name", attributeName.toString())) {
                                    conceptHierarchy.setName(attributeValue);
                                }
                                if (StringUtils.equalsIgnoreCase("label", attributeName.toString())) {
                                    conceptHierarchy.setLabel(attributeValue);
                                }
                            }
                            // Copying the whole stack before pushing gives the new concept all
                            // open ancestors, not just its direct parent; a top-level concept
                            // keeps an empty parents list.
                            ConceptHierarchy parent = conceptStack.peek();
                            if (parent != null) {
                                conceptHierarchy.getParents().addAll(conceptStack);
                            }
                            conceptStack.push(conceptHierarchy);
                        } else if (StringUtils.equalsIgnoreCase("type", currentStartElement)) {
                            // getElementText reads the text and leaves the reader on this
                            // element's end tag, so that end event never reaches the switch; it
                            // throws XMLStreamException if the element contains child elements.
                            conceptStack.peek().setType(reader.getElementText());
                        } else if (StringUtils.equalsIgnoreCase("pref.Label", currentStartElement)) {
                            conceptStack.peek().setPrefLabel(reader.getElementText());
                        } else if (StringUtils.equalsIgnoreCase("references", currentStartElement)) {
                            conceptStack.peek().setReferences(reader.getElementText());
                        }
                        break;
                    }
                    case XMLEvent.END_ELEMENT: {
                        currentEndElement = reader.getName().toString();
                        if (StringUtils.equalsIgnoreCase("concept", currentEndElement)) {
                            // Concepts are added when they close, so a nested concept lands in the
                            // flat list before its enclosing concept, e.g. A > B is stored as [B,
                            // A].
                            roleItems.getValue().add(conceptStack.pop());
                        } else if (StringUtils.equalsIgnoreCase("linkrole", currentEndElement)) {
                            // The list handed over is the one created at this linkrole's start;
                            // the next linkrole gets a new list, so parse does not touch this one
                            // again.
                            consumer.accept(roleItems.getKey(), roleItems.getValue());
                            break;
                        }
                        break;
                    }
                }

            }
        } catch (FileNotFoundException e) {
            // Failures are rethrown as unchecked exceptions. The caller keeps whatever consumer calls
            // happened before the failure.
            throw new UncheckedIOException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (XMLStreamException e) {
            // Parse errors carry the file name in the message, while the I/O cases wrap only the
            // original exception.
            throw new IllegalStateException("Failed to parse " + fullFileName, e);
        }
    }
}
