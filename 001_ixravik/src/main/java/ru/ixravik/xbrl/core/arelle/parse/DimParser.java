/*
 * Parses a dimensional XML document, from a file or a string, into DimConcept trees, one list per
 * linkrole. A stack of open concepts links each new concept to its parent and ancestors. The
 * arcrole, usable and order child elements apply to the innermost open concept. At each linkrole
 * end the consumer gets the role pair, with role and roledefinition, and every concept of that
 * role. Documentation attributes are passed to ConceptService while parsing.
 */
package ru.ixravik.xbrl.core.arelle.parse;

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
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.service.ConceptService;

public class DimParser {

	private static final Logger log = LoggerFactory.getLogger(DimParser.class);

	public static void parseFile(
			String fullFileName,
			// role, concepts
			BiConsumer<Pair<String, String>, List<DimConcept>> consumer,
			ConceptService conceptService) {

		// Errors are printed rather than thrown, so a caller cannot tell a failed parse from an
		// empty one.
		try (FileInputStream fileInputStream = new FileInputStream(fullFileName)) {
			parse(consumer, fileInputStream, conceptService);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	public static void parseString(
			String xml,
			BiConsumer<Pair<String, String>, List<DimConcept>> consumer,
			ConceptService conceptService) {

		// The string is encoded as UTF-8 bytes before it reaches the XML reader.
		try (InputStream inputStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8.name()))) {
			parse(consumer, inputStream, conceptService);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}


	private static void parse(BiConsumer<Pair<String, String>, List<DimConcept>> consumer, InputStream inputStream, ConceptService conceptService) throws XMLStreamException {

		XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
		xmlInputFactory.setProperty("javax.xml.stream.isCoalescing", Boolean.TRUE);
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

		Pair<Pair<String, String>, List<DimConcept>> roleItems = null;
		// A new pair object is made at each linkrole, so a consumer that keeps it sees that role's
		// values.
		MutablePair<String, String> currentRole = new MutablePair<>();
		Deque<DimConcept> conceptStack = new LinkedList<>();

		XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new BufferedInputStream(inputStream));
		DimConcept parentForOrder = null;

		while (reader.hasNext()) {
			int eventType = reader.next();
			switch (eventType) {
				case XMLEvent.START_ELEMENT:
					String currentStartElement = reader.getName().toString();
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
						// The list starts empty at each linkrole; concepts are added to it as they
						// close.
						roleItems = new ImmutablePair<>(currentRole, new ArrayList<>());
						continue;
					}

					if (StringUtils.equalsIgnoreCase("concept", currentStartElement)) {
						DimConcept concept = new DimConcept();
						int n = reader.getAttributeCount();
						for (int i = 0; i < n; ++i) {

							QName attributeName = reader.getAttributeName(i);
							String attributeValue = reader.getAttributeValue(i);

							if (StringUtils.equalsIgnoreCase("name", attributeName.toString())) {
								concept.setName(attributeValue);
							}

							if (StringUtils.equalsIgnoreCase("label", attributeName.toString())) {
								concept.setLabel(attributeValue);
							}

							if (StringUtils.equalsIgnoreCase("documentation", attributeName.toString())) {
								concept.setDocumentation(attributeValue);
							}

							if (StringUtils.equalsIgnoreCase("abstract", attributeName.toString())) {
								concept.setAbstractNode(BooleanUtils.toBoolean(attributeValue));
							}

							if (StringUtils.equalsIgnoreCase("periodType", attributeName.toString())) {
								concept.setPeriodType(attributeValue);
							}

						}

						// Документация сохраняется после чтения всех атрибутов, порядок атрибутов не важен
						if (concept.getName() != null && !StringUtils.isBlank(concept.getDocumentation())) {
							// Documentation is saved for every named concept with non-blank text,
							// in every role in which it appears.
							conceptService.saveDocs(concept.getName(), concept.getDocumentation());
						}

						DimConcept parent = conceptStack.peek();
						parentForOrder = parent;
						if (parent != null) {
							// Parents gets the whole stack, nearest ancestor first, because push
							// adds at the head of the deque.
							concept.getParents().addAll(conceptStack);
							parent.getChildren().add(concept);
						}

						conceptStack.push(concept);
						continue;
					}

					if (StringUtils.equalsIgnoreCase("arcrole", currentStartElement)) {
						// getElementText reads up to the element's end tag, so arcrole, usable and
						// order never reach the END_ELEMENT branch.
						conceptStack.peek().setArcrole(reader.getElementText());
						continue;
					}

					if (StringUtils.equalsIgnoreCase("usable", currentStartElement)) {
						// Any text except "false" (in any case) makes the concept usable.
						conceptStack.peek().setUsable(!StringUtils.equalsIgnoreCase(reader.getElementText(), "false"));
						continue;
					}

					if (StringUtils.equalsIgnoreCase("order", currentStartElement)) {
						// Empty or unparsable text leaves the order at 0.
						double order = 0;
						String text = reader.getElementText();

						if (text != null && text.length() > 0) {
							try {
								order = Double.parseDouble(text);
							} catch (Exception e) {
							}
						}

						DimConcept concept = conceptStack.peek();
						concept.setOrder(order);

						int level = conceptStack.size();

						// parentForOrder is the parent of the last concept opened. It is the
						// current concept's parent only while no child concept has opened before
						// this element. With a parent order of 3 and an own order of 2 at stack
						// depth 2, the order becomes 3 + 2/2000 = 3.001.
						if ((parentForOrder != null && parentForOrder.getOrder() != 0 && order != 0)) {
							concept.setOrder(parentForOrder.getOrder() + (order / (level * 1_000)));
						}
						continue;
					}
					break;
				case XMLEvent.END_ELEMENT:
					String currentEndElement = reader.getName().toString();
					if (StringUtils.equalsIgnoreCase("concept", currentEndElement)) {
						// Concepts are added as they close, so the list holds every level in
						// post-order, with children before their parents.
						roleItems.getValue().add(conceptStack.pop());
						continue;
					}

					if (StringUtils.equalsIgnoreCase("linkrole", currentEndElement)) {
						// The consumer gets the same list object that the parser filled.
						consumer.accept(roleItems.getKey(), roleItems.getValue());
					}

			}
		}
	}

}
