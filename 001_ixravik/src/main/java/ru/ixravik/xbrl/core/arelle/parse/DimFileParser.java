/*
 * Streams a dim XML file and reports each mem-int concept found under a dim-int, together with its
 * nesting depth, through a BiConsumer. Three values carry state across events: the current
 * dim-int, a stack of open mem-ints that gives parent ids, and a pending copy of the last mem-int
 * opened. A mem-int that has children is reported when its first child concept opens, so before
 * any of its children. A leaf mem-int is reported at its own end tag.
 */
package ru.ixravik.xbrl.core.arelle.parse;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Deque;
import java.util.LinkedList;
import java.util.function.BiConsumer;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.model.XbrlDimension;

/**
 * Парсер файла dim. Найденные объекты mem-int вместе с глубиной стека
 * передаются в вызывающий код через BiConsumer.
 */
public class DimFileParser {

	private static final Logger log = LoggerFactory.getLogger(DimFileParser.class);

	public static void parse(
			String fullFileName,
			BiConsumer<Integer, XbrlDimension> xbrlDimensionConsumer
	) {
		XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
		xmlInputFactory.setProperty("javax.xml.stream.isCoalescing", Boolean.TRUE);
		// DTD and external-entity support are switched off, so the reader does not resolve them.
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		String currentRole = null;
		Pair<String, String> currentDimInt = null;
		XbrlDimension xbrlDimension = null;
		Deque<XbrlDimension> memIntStack = new LinkedList<>();
		// one entry per open concept: whether it put a mem-int on memIntStack
		Deque<Boolean> pushedMemInts = new LinkedList<>();
		XbrlDimension potentialparentMemInt = null;

		try (FileInputStream fileInputStream = new FileInputStream(fullFileName)) {
			XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new BufferedInputStream(fileInputStream));

			while (reader.hasNext()) {
				int eventType = reader.next();
				switch (eventType) {
					case XMLEvent.START_ELEMENT:
						String currentStartElement = reader.getName().toString();
						if (StringUtils.equalsIgnoreCase("linkrole", currentStartElement)) {
							// A fresh stack at each linkrole keeps one role's members from
							// becoming parents in the next role.
							memIntStack = new LinkedList<>();
							currentDimInt = null;

							int n = reader.getAttributeCount();
							for (int i = 0; i < n; ++i) {
								QName attributeName = reader.getAttributeName(i);
								String attributeValue = reader.getAttributeValue(i);
								if (StringUtils.equalsIgnoreCase("role", attributeName.toString())) {
									currentRole = attributeValue;
								}
							}

							continue;
						}

						if (StringUtils.equalsIgnoreCase("concept", currentStartElement)) {

							// A pending mem-int that has not yet ended means this concept is
							// nested inside it, so it is reported now as a parent. Its depth is
							// the stack size, which still includes it.
							if (potentialparentMemInt != null) {
								xbrlDimensionConsumer.accept(memIntStack.size(), potentialparentMemInt);
								potentialparentMemInt = null;
							}

							xbrlDimension = new XbrlDimension();

							String label = null;
							String name = null;

							int n = reader.getAttributeCount();
							for (int i = 0; i < n; ++i) {

								QName attributeName = reader.getAttributeName(i);
								String attributeValue = reader.getAttributeValue(i);

								if (StringUtils.equalsIgnoreCase("name", attributeName.toString())) {
									name = attributeValue;
								}

								if (StringUtils.equalsIgnoreCase("label", attributeName.toString())) {
									label = attributeValue;
								}
							}
							// One flag is pushed for every concept start and popped at every
							// concept end, which keeps memIntStack pops matched to pushes even for
							// dim-int and skipped concepts.
							pushedMemInts.push(currentDimInt != null && name.startsWith("mem-int:"));

							if (name.startsWith("dim-int:")) {
								xbrlDimension = null;
								currentDimInt = new ImmutablePair<>(name, label);

								continue;
							}

							if (currentDimInt == null) {
								xbrlDimension = null;
								log.trace("Current dmInt is null, name {}, label {} ", name, label);
								continue;
							}

							// Заполняем общие данные поля
							if (name.startsWith("mem-int:")) {
								xbrlDimension.setDimIntLabel(currentDimInt.getValue());
								xbrlDimension.setDimInt(currentDimInt.getKey());
								xbrlDimension.setMemInt(name);
								xbrlDimension.setMemIntLabel(label);
								// The id depends only on the dim-int and mem-int names, so the
								// same pair gets the same id in any role; parentId uses the
								// enclosing mem-int's id.
								String id = DigestUtils.md5Hex(xbrlDimension.getDimInt() + " -> " + xbrlDimension.getMemInt());
								xbrlDimension.setId(id);

								// Заполняем поле parentId для xbrl dimension
								XbrlDimension parent = memIntStack.peek();
								if (parent != null) {
									xbrlDimension.setParentId(parent.getId());
								} else {
									log.trace("Parent id is null for {}:{}", xbrlDimension.getDimInt(), xbrlDimension.getMemInt());
								}
								memIntStack.push(xbrlDimension);

								// A copy is kept because xbrlDimension is replaced at the next
								// concept start, before a parent would be reported.
								potentialparentMemInt = new XbrlDimension(
										xbrlDimension.getId(),
										xbrlDimension.getDimInt(),
										xbrlDimension.getDimIntLabel(),
										xbrlDimension.getMemInt(),
										xbrlDimension.getMemIntLabel(),
										xbrlDimension.getParentId()
								);

								continue;
							} else {
								xbrlDimension = null;
								log.trace("Wrong concept name: " + name + ". Expected dim-int or mem-int.");
								continue;
							}
						}
				}

				// Only a leaf mem-int leaves xbrlDimension set, so only its end tag reports; the end
				// tag of every accepted mem-int pops the stack.
				if (eventType == XMLEvent.END_ELEMENT) {
					String currentEndElement = reader.getName().toString();
					if (StringUtils.equalsIgnoreCase("concept", currentEndElement)) {
						if (xbrlDimension != null) {
							// The depth counts the member itself, so a mem-int directly under its
							// dim-int is reported with 1.
							xbrlDimensionConsumer.accept(memIntStack.size(), xbrlDimension);
							xbrlDimension = null;
							potentialparentMemInt = null;
						}
						if (pushedMemInts.pop()) {
							memIntStack.pop();
						}
					}
				}
			}

		} catch (IOException | XMLStreamException e) {
			// Read or parse errors are printed and the method returns normally; members read
			// before the error have already been reported.
			e.printStackTrace();
		}

	}

}
