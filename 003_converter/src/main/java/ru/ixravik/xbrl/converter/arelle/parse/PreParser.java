/*
 * Streams an XML file with StAX and groups concept elements under their enclosing linkrole, then
 * passes each role and its collected concepts to a consumer the caller supplies. The parse method
 * keeps a stack of open concept elements, so nesting becomes ancestor links on each
 * ConceptHierarchy. The text of the type, pref.Label and references child elements fills in the
 * concept on top of that stack. A concept is added to its role's list when it closes, and the list
 * is handed over when the linkrole closes. ConceptHierarchy is a mutable holder whose member and
 * aspect lists this parser leaves untouched.
 */
package ru.ixravik.xbrl.converter.arelle.parse;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;
import static org.apache.commons.lang3.StringUtils.equalsIgnoreCase;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;

/**
 * Парсит файл со структурой форм.
 * Для каждого тэга linkrole собирает вложенные тэги concept (с их type, pref.Label и references)
 * и по закрытию linkrole передаёт роль и список концептов в consumer.
 */
public class PreParser {

    private static final Logger log = LoggerFactory.getLogger(PreParser.class);

    /**
     * Errors while opening, reading or parsing the file are logged and end the parse without being
     * rethrown, so the consumer may already have received some roles by then.
     */
    public static void parse(String fullFileName, BiConsumer<String, List<ConceptHierarchy>> consumer) {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        // These four settings turn off DTD support and external entities, and give empty
        // allowed-protocol lists for external DTD and schema access, so the reader loads no
        // external resources.
        xmlInputFactory.setProperty("javax.xml.stream.supportDTD", false);
        xmlInputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
        xmlInputFactory.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        xmlInputFactory.setProperty("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
        // Coalescing merges adjacent character data into one event, so getElementText returns each
        // child element's whole text.
        xmlInputFactory.setProperty("javax.xml.stream.isCoalescing", java.lang.Boolean.TRUE);
        // Holds the role and concept list of the latest linkrole; it stays null until the first
        // linkrole starts, and END_ELEMENT handling does nothing while it is null.
        Pair<String, List<ConceptHierarchy>> roleItems = null;
        String currentRole = null;
        // Used as a stack through push, pop and peek, so the head is always the innermost open
        // concept element.
        Deque<ConceptHierarchy> conceptStack = new LinkedList<>();
        try (FileInputStream fileInputStream = new FileInputStream(fullFileName)) {
            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new BufferedInputStream(fileInputStream));
            while (reader.hasNext()) {
                int eventType = reader.next();
                switch (eventType) {
                    case START_ELEMENT -> {
                        // QName.toString yields {namespace}local for a namespaced name, so these
                        // case-insensitive comparisons match only elements that have no namespace.
                        String currentStartElement = reader.getName().toString();
                        if (equalsIgnoreCase("linkrole", currentStartElement)) {
                            for (int i = 0, n = reader.getAttributeCount(); i < n; i++) {
                                QName attributeName = reader.getAttributeName(i);
                                String attributeValue = reader.getAttributeValue(i);
                                if (equalsIgnoreCase("role", attributeName.toString())) {
                                    currentRole = attributeValue;
                                }
                            }
                            // Each linkrole gets a fresh list, so each consumer call receives only
                            // that role's concepts.
                            roleItems = new ImmutablePair<>(currentRole, new ArrayList<>());
                        } else if (equalsIgnoreCase("concept", currentStartElement)) {
                            ConceptHierarchy conceptHierarchy = new ConceptHierarchy();
                            for (int i = 0, n = reader.getAttributeCount(); i < n; i++) {
                                QName attributeName = reader.getAttributeName(i);
                                String attributeValue = reader.getAttributeValue(i);
                                if (equalsIgnoreCase("name", attributeName.toString())) {
                                    conceptHierarchy.setName(attributeValue);
                                }
                                if (equalsIgnoreCase("label", attributeName.toString())) {
                                    conceptHierarchy.setLabel(attributeValue);
                                }
                            }

                            ConceptHierarchy parent = conceptStack.peek();
                            if (parent != null) {
                                // Copies every open ancestor, innermost first, because the deque
                                // iterates from its head; for A containing B containing C, C's
                                // parents are [B, A].
                                conceptHierarchy.getParents().addAll(conceptStack);
                            }
                            conceptStack.push(conceptHierarchy);
                        } else if (equalsIgnoreCase("type", currentStartElement)) {
                            // getElementText reads up to and consumes this element's end tag, so
                            // no END_ELEMENT event arrives for it. It needs text-only content, or
                            // it throws. peek returns null when no concept is open.
                            conceptStack.peek().setType(reader.getElementText());
                        } else if (equalsIgnoreCase("pref.Label", currentStartElement)) {
                            conceptStack.peek().setPrefLabel(reader.getElementText());
                        } else if (equalsIgnoreCase("references", currentStartElement)) {
                            conceptStack.peek().setReferences(reader.getElementText());
                        }
                    }

                    case END_ELEMENT -> {
                        if (roleItems != null) {
                            String currentEndElement = reader.getName().toString();
                            if (equalsIgnoreCase("concept", currentEndElement)) {
                                // Concepts are added as they close, so children come before their
                                // parents; A containing B gives the list [B, A].
                                roleItems.getValue().add(conceptStack.pop());
                            } else if (equalsIgnoreCase("linkrole", currentEndElement)) {
                                // Hands over the same mutable list that was filled here, not a
                                // copy.
                                consumer.accept(roleItems.getKey(), roleItems.getValue());
                            }
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            log.error("", e);
        } catch (IOException e) {
            log.error("", e);
        } catch (XMLStreamException e) {
            log.error("", e);
        }
    }

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ConceptHierarchy {
        /**
         * label and name come from the concept element's attributes, while type, prefLabel and
         * references come from the text of its child elements.
         */
        private String label;
        private String name;
        private String type;
        private String prefLabel;
        private String references;
        /**
         * parse does not fill this list or aspectDataList, but the Lombok-generated equals,
         * hashCode and toString include all of these lists.
         */
        private List<ConceptHierarchy> memberHierarchyList = new LinkedList<>();
        private List<ConceptHierarchy> parents = new LinkedList<>();
        private List<AspectData> aspectDataList = new ArrayList<>();
    }
}
