/*
 * Reads an XML listing of link roles with StAX and hands each role, with its tree of dimension
 * concepts, to a consumer supplied by the caller. parseFile and parseString only open a stream and
 * turn checked failures into unchecked ones; parse does all the work in one forward pass. Inside
 * parse, a stack of open concept elements gives each new concept its parent and ancestors. A depth
 * counter marks which concepts are roots of the role. The role object reaches the consumer when
 * its linkrole element closes. Element and attribute names are compared, ignoring case, against
 * the QName's string form.
 */
package ru.ixravik.xbrl.core.arelle.parse.definition_hypercube;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.arelle.parse.DimConcept;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

public class DimParserV2 {

    private static final Logger log = LoggerFactory.getLogger(DimParserV2.class);

    /**
     * Mutable holder for one role: the role attribute, the roledefinition attribute and the root
     * concepts found under it, with nested concepts reachable through each root's children.
     */
    public static class DimRoleData {
        private String roleSystemId;
        private String roleDefinition;
        private List<DimConcept> dimConcepts = new ArrayList<>();

        public String getRoleSystemId() {
            return roleSystemId;
        }

        public String getRoleDefinition() {
            return roleDefinition;
        }

        public List<DimConcept> getDimConcepts() {
            return dimConcepts;
        }

        public void setRoleSystemId(final String roleSystemId) {
            this.roleSystemId = roleSystemId;
        }

        public void setRoleDefinition(final String roleDefinition) {
            this.roleDefinition = roleDefinition;
        }

        public void setDimConcepts(final List<DimConcept> dimConcepts) {
            this.dimConcepts = dimConcepts;
        }

        /**
         * Compares all three fields by value, a null field being equal only to another null;
         * canEqual lets a subclass refuse equality with this type.
         */
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof DimRoleData)) return false;
            final DimRoleData other = (DimRoleData) o;
            if (!other.canEqual(this)) return false;
            final Object this$roleSystemId = this.getRoleSystemId();
            final Object other$roleSystemId = other.getRoleSystemId();
            if (this$roleSystemId == null ? other$roleSystemId != null : !this$roleSystemId.equals(other$roleSystemId))
                return false;
            final Object this$roleDefinition = this.getRoleDefinition();
            final Object other$roleDefinition = other.getRoleDefinition();
            if (this$roleDefinition == null ? other$roleDefinition != null : !this$roleDefinition.equals(other$roleDefinition))
                return false;
            final Object this$dimConcepts = this.getDimConcepts();
            final Object other$dimConcepts = other.getDimConcepts();
            if (this$dimConcepts == null ? other$dimConcepts != null : !this$dimConcepts.equals(other$dimConcepts))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof DimRoleData;
        }

        /**
         * Mixes the same three fields as equals, using multiplier 59 and 43 for a null field, so
         * objects that are equal also hash equally.
         */
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $roleSystemId = this.getRoleSystemId();
            result = result * PRIME + ($roleSystemId == null ? 43 : $roleSystemId.hashCode());
            final Object $roleDefinition = this.getRoleDefinition();
            result = result * PRIME + ($roleDefinition == null ? 43 : $roleDefinition.hashCode());
            final Object $dimConcepts = this.getDimConcepts();
            result = result * PRIME + ($dimConcepts == null ? 43 : $dimConcepts.hashCode());
            return result;
        }

        public String toString() {
            return "DimParserV2.DimRoleData(roleSystemId=" + this.getRoleSystemId() + ", roleDefinition=" + this.getRoleDefinition() + ", dimConcepts=" + this.getDimConcepts() + ")";
        }

    }

    /**
     * Парсим xml с помощью StAX
     *
     * @param fullFileName full file name
     * @param consumer     callback
     */
    public static void parseFile(String fullFileName, Consumer<DimParserV2.DimRoleData> consumer) {
        // Failures are rethrown as unchecked exceptions; roles whose linkrole closed before the
        // failure have already been passed to the consumer.
        try (FileInputStream fileInputStream = new FileInputStream(fullFileName)) {
            parse(consumer, fileInputStream);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (XMLStreamException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void parseString(String xml, Consumer<DimParserV2.DimRoleData> consumer) {
        // The named-charset overload of getBytes declares UnsupportedEncodingException, which is
        // an IOException and so lands in the catch below.
        try (InputStream inputStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8.name()))) {
            parse(consumer, inputStream);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (XMLStreamException e) {
            // As in parseFile, malformed XML comes out as an IllegalStateException wrapping the
            // XMLStreamException.
            throw new IllegalStateException(e);
        }
    }

    private static void parse(final Consumer<DimParserV2.DimRoleData> consumer, final InputStream inputStream) throws XMLStreamException {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        // Coalescing makes the reader join adjacent text and CDATA into a single character event.
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
        // External entities are not resolved while reading.
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // Role currently being filled; it is replaced at each linkrole start and passed on at that
        // linkrole's end.
        DimRoleData currentRole = null;
        int n;
        // Open concept elements, innermost on top; push, peek and pop all work on the head of the
        // LinkedList.
        Deque<DimConcept> conceptStack = new LinkedList<>();

        XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new BufferedInputStream(inputStream));

        String currentStartElement;
        String currentEndElement;

        // Depth of the innermost open concept: null before the first concept, 0 for a root. It is
        // not reset per role. When a root closes the counter falls to -1, and the next concept's
        // increment brings it back to 0. Trace: root A gets 0, child B gets 1, closing B leaves 0,
        // closing A adds A to the role and leaves -1.
        Integer level = null;
        DimConcept lastConcept = null;
        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLEvent.START_ELEMENT:
                    currentStartElement = reader.getName().toString();
                    // A new linkrole starts a fresh DimRoleData. Only attributes named role and
                    // roledefinition are kept, and a later duplicate overwrites an earlier one.
                    if (StringUtils.equalsIgnoreCase("linkrole", currentStartElement)) {
                        currentRole = new DimRoleData();
                        n = reader.getAttributeCount();
                        for (int i = 0; i < n; ++i) {
                            QName attributeName = reader.getAttributeName(i);
                            String attributeValue = reader.getAttributeValue(i);
                            if (StringUtils.equalsIgnoreCase("role", attributeName.toString())) {
                                currentRole.setRoleSystemId(attributeValue);
                            }
                            if (StringUtils.equalsIgnoreCase("roledefinition", attributeName.toString())) {
                                currentRole.setRoleDefinition(attributeValue);
                            }
                        }
                    }
                    else if (StringUtils.equalsIgnoreCase("concept", currentStartElement)) {
                        // The first concept ever seen starts at depth 0; each later one is one
                        // deeper than the counter's current value.
                        if (level == null) {
                            level = 0;
                        }
                        else {
                            level++;
                        }

                        DimConcept concept = new DimConcept();
                        concept.setLevel(level);

                        n = reader.getAttributeCount();
                        for (int i = 0; i < n; ++i) {
                            QName attributeName = reader.getAttributeName(i);
                            String attributeValue = reader.getAttributeValue(i);
                            if (StringUtils.equalsIgnoreCase("name", attributeName.toString())) {
                                concept.setName(attributeValue);
                            }
                            if (StringUtils.equalsIgnoreCase("label", attributeName.toString())) {
                                concept.setLabel(attributeValue);
                            }
                            if (StringUtils.equalsIgnoreCase("abstract", attributeName.toString())) {
                                // BooleanUtils accepts forms such as true, yes or on; any other
                                // value gives false.
                                concept.setAbstractNode(BooleanUtils.toBoolean(attributeValue));
                            }

                            if (StringUtils.equalsIgnoreCase("dimensionType", attributeName.toString())) {
                                // Only the exact values explicit and typed set a dimension type,
                                // and any other value leaves it unset. Unlike the attribute names,
                                // these values are compared with case.
                                if (attributeValue.equals("explicit")) {
                                    concept.setDimensionType(DimensionType.EXPLICIT_MEMBER);
                                } else if (attributeValue.equals("typed")) {
                                    concept.setDimensionType(DimensionType.TYPED_MEMBER);
                                }
                            }
                        }

                        // Before the push, the stack holds exactly the ancestors of the new
                        // concept, innermost first. For C inside B inside A, parents receives B
                        // then A, while only B records C as a child.
                        DimConcept parent = conceptStack.peek();
                        if (parent != null) {
                            concept.getParents().addAll(conceptStack);
                            parent.getChildren().add(concept);
                        }
                        conceptStack.push(concept);
                    }
                    else if (StringUtils.equalsIgnoreCase("arcrole", currentStartElement)) {
                        // The arcrole element's text goes to the innermost open concept;
                        // getElementText reads through the matching end element, so no END_ELEMENT
                        // event for arcrole reaches the switch.
                        conceptStack.peek().setArcrole(reader.getElementText());
                    }
                    break;
                case XMLEvent.END_ELEMENT:
                    currentEndElement = reader.getName().toString();
                    if (StringUtils.equalsIgnoreCase("concept", currentEndElement)) {
                        // Closing a concept pops it. At depth 0 it is a root and joins the role's
                        // list; deeper concepts are reachable only through their parents'
                        // children.
                        lastConcept = conceptStack.pop();
                        if (level == 0) {
                            currentRole.getDimConcepts().add(lastConcept);
                        }
                        level--;
                    } else if (StringUtils.equalsIgnoreCase("linkrole", currentEndElement)) {
                        // The role is delivered only when its linkrole closes, by which time all
                        // its roots are in place.
                        consumer.accept(currentRole);
                    }
                    break;

            }
        }
    }


}
