/*
 * Parses an XBRL context scenario fragment with a StAX event reader and turns each explicitMember
 * and typedMember element into an XbrlContextDimension passed to a consumer, all during
 * construction. wrapScenario first puts the fragment inside a scenario root that declares the
 * namespaces. parse then feeds each event to processEvent, which dispatches start, character and
 * end events to paired handlers for explicit and typed members. Those handlers share mutable state
 * (currentElement, currentXbrlContextDimension and isTypedMemberProcessed), so one instance
 * handles one fragment. normalizePrefix rewrites dimension, member and domain prefixes to the
 * default prefix configured for their namespace URI.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.scenario;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.converter.exception.XbrlImportException;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.DimensionType;

/**
 * <br>Потоковый разбор сценария XBRL-контекста из строки.
 * <br>Найденные измерения сценария передаются потребителю по мере чтения.
 */
public class XbrlContextScenarioParser {
    private static final Logger log = LoggerFactory.getLogger(XbrlContextScenarioParser.class);
    public final static QName SCENARIO = new QName("http://www.xbrl.org/2003/instance", "scenario");
    public final static QName SCENARIO_EXPLICIT_MEMBER = new QName("http://xbrl.org/2006/xbrldi", "explicitMember");   //явная ось
    public final static QName SCENARIO_TYPED_MEMBER = new QName("http://xbrl.org/2006/xbrldi", "typedMember");  //типизированная ось
    /**
     * Has no namespace, so it matches only an unprefixed dimension attribute.
     */
    public final static QName DIMENSION_ATTR = new QName("dimension");
    public static final String MEM_INT_URI = "http://www.ixravik.ru/xbrl/udr/dom/mem-int";
    public static final String DEFAULT_MEM_INT_PREFIX = "mem-int";
    public static final String DIM_INT_URI = "http://www.ixravik.ru/xbrl/udr/dim/dim-int";
    public static final String DEFAULT_DIM_INT_PREFIX = "dim-int";
    /**
     * Root used when no scenario namespaces are given. Prefixes in the fragment's element and
     * attribute names must be among those it declares; QNames in text and attribute values are not
     * resolved by the reader.
     */
    public static final String DEFAULT_SCENARIO_NAMESPACES = "<xbrli:scenario xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xbrldi=\"http://xbrl.org/2006/xbrldi\" xmlns:xbrli=\"http://www.xbrl.org/2003/instance\" xmlns:dim-int=\"http://www.ixravik.ru/xbrl/udr/dim/dim-int\">";
    public static final String QNAME_DIVIDER = ":";
    //префиксы по умолчанию для неймспейсов и неймспейсы сценария, используются для нормализации префиксов
    private Map<String, String> defaultNamespacePrefixes = new HashMap<>();
    /**
     * Used twice: wrapScenario declares these namespaces on the root, and normalizePrefix looks up
     * a prefix's URI among them. The single-argument constructor leaves the set empty.
     */
    private Set<Namespace> scenarioNamespaces = new HashSet<>();
    /**
     * Prefix for the wrapper's scenario element when custom namespaces are given; an empty value
     * gives an unprefixed scenario element.
     */
    private String instancePrefix;
    private NamespaceContext namespaceContext;
    private final Consumer<XbrlContextDimension> consumer;
    int indent = 0;
    /**
     * Name of the most recently started element; it is cleared on every end tag, so text that
     * follows a child's end tag sees null.
     */
    private QName currentElement;
    /**
     * Replaced at each member start tag and handed to the consumer at the matching end tag.
     */
    private XbrlContextDimension currentXbrlContextDimension;

    /**
     * Parse XbrlContextScenario
     *
     * @param scenarioXml XbrlContextScenario
     * @param consumer    Consumer of XbrlContextDimension elements.
     */
    public XbrlContextScenarioParser(String scenarioXml, Consumer<XbrlContextDimension> consumer) {
        this.consumer = consumer;
        // A blank fragment produces no events and no consumer calls.
        if (StringUtils.isNotBlank(scenarioXml)) {
            parse(wrapScenario(scenarioXml));
        }
    }

    /**
     * Parse XbrlContextScenario with own scenarioNamespaces
     *
     * @param scenarioXml               XbrlContextScenario
     * @param scenarioNamespaces
     * @param defaultNamespacePrefixes
     * @param consumer                  Consumer of XbrlContextDimension elements.
     */
    public XbrlContextScenarioParser(String scenarioXml,
                                     Set<Namespace> scenarioNamespaces,
                                     Map<String, String> defaultNamespacePrefixes,
                                     String instancePrefix,
                                     Consumer<XbrlContextDimension> consumer) {
        this.consumer = consumer;
        // This set must declare every prefix the fragment uses in element names, or the wrapped
        // XML will not parse.
        this.scenarioNamespaces = scenarioNamespaces;
        this.instancePrefix = instancePrefix;
        this.defaultNamespacePrefixes = defaultNamespacePrefixes;

        if (StringUtils.isNotBlank(scenarioXml)) {
            parse(wrapScenario(scenarioXml));
        }
    }

    private void parse(String xml) {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        xmlInputFactory.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        xmlInputFactory.setProperty("http://javax.xml.XMLConstants/property/accessExternalSchema", "");

        try {
            // Each event is peeked and processed before the reader moves past it. The first
            // failure ends the whole parse and is rethrown as IllegalStateException; dimensions
            // already passed to the consumer are not taken back.
            XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(new StringReader(xml));
            while (xmlEventReader.hasNext()) {
                XMLEvent xmlEvent = xmlEventReader.peek();
                processEvent(xmlEvent);
                xmlEventReader.nextEvent();
            }
        } catch (XMLStreamException e) {
            log.error("", e);
            throw new IllegalStateException("Failed to parse scenario " + xml, e);
        } catch (FileNotFoundException e) {
            log.error("", e);
            throw new IllegalStateException("Failed to parse scenario " + xml, e);
        } catch (IOException e) {
            log.error("", e);
            throw new IllegalStateException("Failed to parse scenario " + xml, e);
        } catch (XbrlImportException e) {
            log.error("", e);
            throw new IllegalStateException("Failed to parse scenario " + xml, e);
        }
    }

    /**
     * On a start event, indent and currentElement are updated before both start handlers run. On
     * an end event, both end handlers run before currentElement is cleared. Any exception inside,
     * such as a null pointer from a member without a dimension attribute, is logged with the
     * event's location and rethrown as XbrlImportException, which parse turns into
     * IllegalStateException.
     */
    private void processEvent(XMLEvent xmlEvent) throws IOException, XMLStreamException, XbrlImportException {
        try {
            if (xmlEvent.isStartDocument()) {
                return;
            } else if (xmlEvent.isStartElement()) {  //если стартовый элемент

                //увеличиваем уровень вложенности
                indent++;

                StartElement startElement = xmlEvent.asStartElement();
                QName elementQName = startElement.getName();
                currentElement = elementQName;
                logTreeItem(indent, "startElement " + elementQName.getLocalPart());

                // Both handlers run for every start element and each checks the name itself; the
                // typed handler also treats any child of an open typedMember as the domain.
                parseExplicitMemberStart(xmlEvent, startElement);
                parseTypedMemberStart(xmlEvent, startElement);

            } else if (xmlEvent.isCharacters()) {  //если текстовое содержимое элемента

                Characters characters = xmlEvent.asCharacters();
                if (StringUtils.isNotBlank(characters.getData())) {
                    logTreeItem(indent + 1, "characters " + characters.getData() + "///  of " + currentElement.getLocalPart());
                }
                parseExplicitMemberCharacters(xmlEvent, characters);
                parseTypedMemberCharacters(xmlEvent, characters);
            } else if (xmlEvent.isEndElement()) //если конечный элемент
            {

                EndElement endElement = xmlEvent.asEndElement();
                QName elementQName = endElement.getName();

                parseExplicitMemberEnd(xmlEvent, endElement);
                parseTypedMemberEnd(xmlEvent, endElement);

                currentElement = null;

                logTreeItem(indent, "endElement " + elementQName.getLocalPart());
                //уменьшаем уровень вложенности
                indent--;
            } else if (xmlEvent.isEndDocument()) {

            }
        } catch (Exception e) {
            log.error("Parsing error: " + xmlEvent.getLocation());
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlImportException();
        }
    }

    /**
     * True from a typedMember start tag to its end tag; while it is set, every start element sets
     * the domain and every character event extends domainValue.
     */
    private boolean isTypedMemberProcessed = false;

    /**
     * Обработка начала чтения "явной оси"
     *
     * @param xmlEvent
     * @param startElement
     */
    private void parseExplicitMemberStart(XMLEvent xmlEvent, StartElement startElement) {
        QName elementQName = startElement.getName();
        if (Objects.equals(elementQName, SCENARIO_EXPLICIT_MEMBER)) {
            currentXbrlContextDimension = new XbrlContextDimension();
            currentXbrlContextDimension.setDimensionType(DimensionType.EXPLICIT_MEMBER);
            Attribute dimensionAttr = startElement.getAttributeByName(DIMENSION_ATTR);
            String parsedDimension = dimensionAttr.getValue();
            // Example: with no default prefixes configured, dimension="dim-int:Axis" is kept as it
            // is; with a mapping for the namespace behind dim-int, only the prefix is swapped.
            String normalizedDimension = normalizePrefix(parsedDimension, DEFAULT_DIM_INT_PREFIX);
            currentXbrlContextDimension.setDimension(normalizedDimension);
        }
    }

    /**
     * Returns the input unchanged when no default prefixes are configured or no scenario namespace
     * has the value's prefix. Otherwise the prefix becomes defaultNamespacePrefixes[uri], or
     * normalizedPrefix when that URI has no entry. Example: with p bound to URI U and U mapped to
     * "dim-int", "p:Axis" becomes "dim-int:Axis"; if U has no entry and normalizedPrefix is
     * "mem-int", it becomes "mem-int:Axis".
     */
    private String normalizePrefix(String parsedQname, String normalizedPrefix) {

        if (defaultNamespacePrefixes.isEmpty()) {
            return parsedQname;
        }

        //найдем неймспейс с совпадающем префиксом
        String xmlPrefix = parsedQname.contains(QNAME_DIVIDER) ? parsedQname.split(QNAME_DIVIDER)[0] : "";
        Optional<Namespace> namespaceOptional = scenarioNamespaces.stream().filter(candidate ->
                candidate.getPrefix().equals(xmlPrefix)).findFirst();
        String defaultNamespacePrefix = null;
        if (namespaceOptional.isPresent()) {
            Namespace namespace = namespaceOptional.get();
            String namespaceUri = namespace.getNamespaceURI();

            //по неймспейсу узнаем префикс с которым его нужно заменить
            defaultNamespacePrefix = defaultNamespacePrefixes.getOrDefault(namespaceUri, normalizedPrefix);
            String xmlSuffix = parsedQname.contains(QNAME_DIVIDER) ? parsedQname.split(QNAME_DIVIDER)[1] : parsedQname;
            //нормализуем неймспейс с префиксом в дефолтный для этого неймспейса
            return defaultNamespacePrefix + QNAME_DIVIDER + xmlSuffix;
        }
        return parsedQname;
    }

    /**
     * Уточнение к "явной оси"
     *
     * @param xmlEvent
     * @param characters
     */
    private void parseExplicitMemberCharacters(XMLEvent xmlEvent, Characters characters) {
        if (Objects.equals(currentElement, SCENARIO_EXPLICIT_MEMBER)) {
            // Each characters event inside explicitMember replaces the member with its own
            // normalized text.
            String parsedMember = characters.getData();
            String normalizedMember = normalizePrefix(parsedMember, DEFAULT_MEM_INT_PREFIX);
            currentXbrlContextDimension.setMember(normalizedMember);
        }
    }

    /**
     * Обработка окончания чтения для "явной оси"
     *
     * @param xmlEvent
     * @param endElement
     */
    private void parseExplicitMemberEnd(XMLEvent xmlEvent, EndElement endElement) {
        if (Objects.equals(endElement.getName(), SCENARIO_EXPLICIT_MEMBER)) {
            // Each explicitMember end tag delivers the dimension once.
            consumer.accept(currentXbrlContextDimension);
        }
    }

    /**
     * Обработка начала чтения "типизированной оси"
     *
     * @param xmlEvent
     * @param startElement
     */
    private void parseTypedMemberStart(XMLEvent xmlEvent, StartElement startElement) {
        QName elementQName = startElement.getName();
        // Example: <xbrldi:typedMember
        // dimension="dim-int:ID"><dim-int:Key>42</dim-int:Key></xbrldi:typedMember>, with no
        // default prefixes, gives dimension "dim-int:ID", domain "dim-int:Key" and domainValue
        // "42". The domain is always normalized with the dimension default prefix.
        if (Objects.equals(elementQName, SCENARIO_TYPED_MEMBER)) {
            currentXbrlContextDimension = new XbrlContextDimension();
            currentXbrlContextDimension.setDimensionType(DimensionType.TYPED_MEMBER);
            Attribute dimensionAttr = startElement.getAttributeByName(DIMENSION_ATTR);
            String parsedDimension = dimensionAttr.getValue();
            currentXbrlContextDimension.setDimension(normalizePrefix(parsedDimension, DEFAULT_DIM_INT_PREFIX));
            //Чтобы не было нулла в поле domainValue
            currentXbrlContextDimension.setDomainValue("");
            isTypedMemberProcessed = true;
        } else if (isTypedMemberProcessed) {
            // An unprefixed child has an empty prefix, so the domain string starts with the colon,
            // for example ":Key".
            String normalizedDomain = normalizePrefix(
                    elementQName.getPrefix() + QNAME_DIVIDER + elementQName.getLocalPart()
                    , DEFAULT_DIM_INT_PREFIX);
            String domain = elementQName.getPrefix() + QNAME_DIVIDER + elementQName.getLocalPart();
            currentXbrlContextDimension.setDomain(normalizedDomain);
        }
    }

    /**
     * Уточнение к "типизированной оси"
     *
     * @param xmlEvent
     * @param characters
     */
    private void parseTypedMemberCharacters(XMLEvent xmlEvent, Characters characters) {
        if (isTypedMemberProcessed) {
            // All text inside the typedMember is appended, including whitespace between tags, so
            // an indented typed member keeps its newlines and spaces in domainValue.
            String value = currentXbrlContextDimension.getDomainValue() + characters.getData();
            currentXbrlContextDimension.setDomainValue(value);
        }
    }

    /**
     * Обработка окончания чтения для "типизированной оси"
     *
     * @param xmlEvent
     * @param endElement
     */
    private void parseTypedMemberEnd(XMLEvent xmlEvent, EndElement endElement) {
        if (Objects.equals(endElement.getName(), SCENARIO_TYPED_MEMBER)) {
            // The flag is cleared before delivery, so text after the typedMember no longer reaches
            // domainValue.
            isTypedMemberProcessed = false;
            consumer.accept(currentXbrlContextDimension);
        }
    }

    private void logTreeItem(int indent, String message) {
    }

    /**
     * Wraps the fragment in a scenario root so that it parses as one document with its prefixes
     * declared. With no scenario namespaces, the fixed default root is used. With namespaces and a
     * non-empty instancePrefix, for example "xbrli", the result is <xbrli:scenario
     * ...>fragment</xbrli:scenario>. Otherwise the root is an unprefixed scenario element.
     */
    public String wrapScenario(String scenarioContent) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        if (CollectionUtils.isEmpty(scenarioNamespaces)) {
            stringBuilder.append(DEFAULT_SCENARIO_NAMESPACES);
            stringBuilder.append(scenarioContent);
            stringBuilder.append("</xbrli:scenario>");
        } else if (StringUtils.isNotEmpty(instancePrefix)) {
            stringBuilder.append("<" + instancePrefix + ":scenario " + namespase() + ">");
            stringBuilder.append(scenarioContent);
            stringBuilder.append("</" + instancePrefix + ":scenario>");
        } else {
            stringBuilder.append("<scenario " + namespase() + ">");
            stringBuilder.append(scenarioContent);
            stringBuilder.append("</scenario>");
        }
        return stringBuilder.toString();
    }

    private String namespase() {
        // Joins one declaration per scenario namespace with spaces. An entry with an empty prefix
        // is written from its name's prefix and URI; every other entry relies on the event's
        // toString. Single quotes are then turned into double quotes.
        return scenarioNamespaces.stream()
                .map(scenarioNamespace -> "".equals(scenarioNamespace.getPrefix()) ? (scenarioNamespace.getName().getPrefix() + "=\"" + scenarioNamespace.getNamespaceURI() + "\"") : scenarioNamespace.toString())
                .collect(Collectors.joining(" ")).replace('\'', '\"');
    }
}
