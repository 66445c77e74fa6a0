/*
 * Parses the XBRL scenario fragment of a context into XbrlContextDimension objects, handing each
 * to a consumer as its member element closes, all during construction. The fragment is first
 * wrapped in a scenario root that carries either the given namespace declarations or a fixed
 * default set. It is then read with a StAX event reader whose events go to paired start, text and
 * end handlers for explicit and typed members. Those handlers share the current dimension, the
 * current element and a typed-member flag as instance state, and rewrite dimension, member and
 * domain prefixes through the caller's URI-to-prefix map.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.scenario;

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

import ru.ixravik.xbrl.core.exception.XbrlImportException;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

/**
 *
 * Парсит значения измерений
 *
 */
public class XbrlContextScenarioParser {

    private static final Logger log = LoggerFactory.getLogger(XbrlContextScenarioParser.class);

    public final static QName SCENARIO = new QName("http://www.xbrl.org/2003/instance","scenario"); // для хранения scenario в xbrl context
    public final static QName SCENARIO_EXPLICIT_MEMBER = new QName("http://xbrl.org/2006/xbrldi","explicitMember"); // явное значение измерения
    public final static QName SCENARIO_TYPED_MEMBER = new QName("http://xbrl.org/2006/xbrldi","typedMember"); // типизированное значение измерения, задаваемое вложенным элементом
    /**
     * A QName with no namespace, so getAttributeByName finds an unprefixed dimension attribute,
     * which is how it is read whatever prefix the element uses.
     */
    public final static QName DIMENSION_ATTR = new QName("dimension"); // локальное имя атрибута dimension (можно использовать с несколькими разными  prefix-ами)

    // =================================================================================================================
    public final static String MEM_INT_URI = "http://www.ixravik.ru/xbrl/udr/dom/mem-int";
    public final static String DEFAULT_MEM_INT_PREFIX = "mem-int";
    public final static String DIM_INT_URI = "http://www.ixravik.ru/xbrl/udr/dim/dim-int";
    public final static String DEFAULT_DIM_INT_PREFIX = "dim-int";
    /**
     * Root used when no namespaces are supplied; it declares the xbrli, xbrldi, xsi and dim-int
     * prefixes, so SCENARIO_EXPLICIT_MEMBER and SCENARIO_TYPED_MEMBER match elements written with
     * the xbrldi prefix.
     */
    public final static String DEFAULT_SCENARIO_NAMESPACES = "<xbrli:scenario xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xbrldi=\"http://xbrl.org/2006/xbrldi\" xmlns:xbrli=\"http://www.xbrl.org/2003/instance\" xmlns:dim-int=\"http://www.ixravik.ru/xbrl/udr/dim/dim-int\">";
    public final static String QNAME_DIVIDER = ":"; // разделитель между префиксом и локальным именем QName
    /**
     * Maps a namespace URI to the prefix that names are rewritten to; while it is empty,
     * normalizePrefix returns names unchanged.
     */
    private Map<String, String> defaultNamespacePrefixes = new HashMap<>();
    /**
     * Declarations placed on the wrapper root, and the only source normalizePrefix consults to
     * resolve a written prefix; declarations inside the fragment itself are not looked at.
     */
    private Set<Namespace> scenarioNamespaces = new HashSet<>();
    private String instancePrefix;
    private NamespaceContext namespaceContext;

    private final Consumer<XbrlContextDimension> consumer;

    /**
     * Nesting depth, raised at each start element and lowered at each end; it only feeds
     * logTreeItem.
     */
    int indent = 0;

    /**
     * Set at each start and cleared at each end, so text that follows a nested element's end is
     * seen with a null currentElement.
     */
    private QName currentElement; // для хранения текущего qname

    /**
     * The dimension being built; it is replaced at each explicitMember or typedMember start and
     * handed to the consumer at that element's end.
     */
    private XbrlContextDimension currentXbrlContextDimension;

    //==================================================================================================================

    public XbrlContextScenarioParser(String scenarioXml, Consumer<XbrlContextDimension> consumer) {

        // Инициализация префиксами и неймспейсами по умолчанию
        this.consumer = consumer;
        // A blank scenario produces no dimensions and the consumer is never called.
        if (StringUtils.isNotBlank(scenarioXml)) {
            String scenarioXmlWrapper = wrapScenario(scenarioXml);
            parse(scenarioXmlWrapper);
        }
    }

    /**
     * Fields are assigned before wrapScenario and parse run, because both read the namespaces, the
     * prefix map and the instance prefix.
     */
    public XbrlContextScenarioParser(String scenarioXml, Set<Namespace> scenarioNamespaces, Map<String, String> defaultNamespacePrefixes, String instancePrefix, Consumer<XbrlContextDimension> consumer) {

        this.consumer = consumer;
        this.scenarioNamespaces = scenarioNamespaces;
        this.instancePrefix = instancePrefix;
        this.defaultNamespacePrefixes = defaultNamespacePrefixes;
        if (StringUtils.isNotBlank(scenarioXml)) {
            String scenarioXmlWrapper = wrapScenario(scenarioXml);
            parse(scenarioXmlWrapper);
        }
    }

    /**
     * Errors are printed and rethrown as IllegalStateException. Dimensions delivered before the
     * error stay delivered.
     */
    private void parse(String xml) {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        try {
            XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(
                    new StringReader(xml)
            );
            while (xmlEventReader.hasNext()) {
                // The event is peeked, handled, then consumed with nextEvent; the nextEvent call
                // is what moves the loop forward.
                XMLEvent xmlEvent = xmlEventReader.peek();
                processEvent(xmlEvent);
                xmlEventReader.nextEvent();
            }
        } catch (XMLStreamException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to parse scenario " + xml, e);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to parse scenario " + xml, e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to parse scenario " + xml, e);
        } catch (XbrlImportException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to parse scenario " + xml, e);
        }
    }

    /**
     * Every handler runs for every start, text or end event and filters by element name or flag
     * itself. Any exception inside is logged with its location and replaced by
     * XbrlImportException, which parse turns into IllegalStateException.
     */
    private void processEvent(XMLEvent xmlEvent) throws IOException, XMLStreamException, XbrlImportException {


        try {

            if (xmlEvent.isStartDocument()) {

            } else if (xmlEvent.isStartElement()) {
                indent++;
                StartElement startElement = xmlEvent.asStartElement();
                QName elementQName = startElement.getName();
                currentElement = elementQName;
                logTreeItem(indent, "startElement " + elementQName.getLocalPart());
                parseExplicitMemberStart(xmlEvent, startElement);
                parseTypedMemberStart(xmlEvent,startElement);

            } else if (xmlEvent.isCharacters()) {
                Characters characters = xmlEvent.asCharacters();
                if (StringUtils.isNotBlank(characters.getData())) {
                    // Non-blank text after a nested element has closed finds currentElement null
                    // here and throws, which ends the parse with XbrlImportException.
                    logTreeItem(indent + 1, "characters " + characters.getData() + "///  of " + currentElement.getLocalPart());
                }
                parseExplicitMemberCharacters(xmlEvent,characters);
                parseTypedMemberCharacters(xmlEvent,characters);
            } else if (xmlEvent.isEndElement()) {

                EndElement endElement = xmlEvent.asEndElement();
                QName elementQName = endElement.getName();
                parseExplicitMemberEnd(xmlEvent, endElement);
                parseTypedMemberEnd(xmlEvent,endElement);
                currentElement = null;
                logTreeItem(indent, "endElement " + elementQName.getLocalPart());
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
     * True from a typedMember start to its end; while it is set, nested start elements set the
     * domain and all text is appended to the domain value.
     */
    private boolean isTypedMemberProcessed = false;

    private void parseExplicitMemberStart(XMLEvent xmlEvent, StartElement startElement) {

        QName elementQName =  startElement.getName();

        if (Objects.equals(elementQName, SCENARIO_EXPLICIT_MEMBER)) {

            currentXbrlContextDimension = new XbrlContextDimension();
            currentXbrlContextDimension.setDimensionType(DimensionType.EXPLICIT_MEMBER);

            // Обработать атрибут dimension
            Attribute dimensionAttr = startElement.getAttributeByName(DIMENSION_ATTR);
            // A missing dimension attribute leaves dimensionAttr null and throws here, which
            // processEvent reports as XbrlImportException.
            String parsedDimension = dimensionAttr.getValue();
            String normalizedDimension = normalizePrefix(parsedDimension, DEFAULT_DIM_INT_PREFIX);
            currentXbrlContextDimension.setDimension(normalizedDimension);

        }
    }

    /**
     * Replaces the written prefix with the one mapped to its namespace URI. For example, "d:X"
     * with d bound to DIM_INT_URI and that URI mapped to "dim-int" gives "dim-int:X". A name
     * without a colon is looked up under the empty prefix. An unbound prefix throws
     * NoSuchElementException, and an unmapped URI uses normalizedPrefix. Only the text between the first
     * and second colon is kept.
     */
    private String normalizePrefix(String parsedQname, String normalizedPrefix) {

        // With no prefix map, names keep the prefix as written, which is always the case with the
        // two-argument constructor.
        if(defaultNamespacePrefixes.isEmpty()) {
            return parsedQname;
        }

        String xmlPrefix = parsedQname.contains(QNAME_DIVIDER) ? parsedQname.split(QNAME_DIVIDER)[0] : ""; // xml prefix до :
        // получить url по prefix
        Optional<Namespace> namespaceOptional =  scenarioNamespaces.stream().filter(namespace1 -> namespace1.getPrefix().equals(xmlPrefix)).findFirst();
        Namespace namespace = namespaceOptional.get();
        String namespaceUri = namespace.getNamespaceURI();
        String defaultNamespacePrefix = defaultNamespacePrefixes.getOrDefault(namespaceUri, normalizedPrefix);
        String xmlSuffix = parsedQname.contains(QNAME_DIVIDER) ? parsedQname.split(QNAME_DIVIDER)[1] : parsedQname;
        return defaultNamespacePrefix + QNAME_DIVIDER + xmlSuffix;


    }

    /**
     * Only text whose direct parent is the explicitMember element sets the member, and each such
     * text event replaces the previous value rather than appending to it.
     */
    private void parseExplicitMemberCharacters(XMLEvent xmlEvent, Characters characters) {

        if (Objects.equals(currentElement, SCENARIO_EXPLICIT_MEMBER)) {
            String parsedMember = characters.getData();
            // todo: заменить на нужный prefix
            String normalizedMember = normalizePrefix(parsedMember, DEFAULT_MEM_INT_PREFIX);

            currentXbrlContextDimension.setMember(normalizedMember);
        }
    }

    private void parseExplicitMemberEnd(XMLEvent xmlEvent, EndElement endElement) {

        if (Objects.equals(endElement.getName(), SCENARIO_EXPLICIT_MEMBER)) {
            // Delivered even when no text was seen, with the member left as the new object had it.
            consumer.accept(currentXbrlContextDimension);
        }
    }

    private void parseTypedMemberStart(XMLEvent xmlEvent, StartElement startElement) {

        QName elementQName =  startElement.getName();

        if (Objects.equals(elementQName, SCENARIO_TYPED_MEMBER)) {
            currentXbrlContextDimension = new XbrlContextDimension();
            currentXbrlContextDimension.setDimensionType(DimensionType.TYPED_MEMBER);
            // Обработать атрибут dimension
            Attribute dimensionAttr = startElement.getAttributeByName(DIMENSION_ATTR);
            String parsedDimension = dimensionAttr.getValue();
            String normalizedDimension = normalizePrefix(parsedDimension, DEFAULT_DIM_INT_PREFIX);
            currentXbrlContextDimension.setDimension(normalizedDimension);
            // Starts from an empty string so text can be appended below without a null check.
            currentXbrlContextDimension.setDomainValue(""); // инициализация
            isTypedMemberProcessed = true;
            return;
        } else
        if (isTypedMemberProcessed) {

            // вложенный элемент типизированного мембера задает домен
            String normalizedDomain = normalizePrefix(elementQName.getPrefix() + QNAME_DIVIDER +  elementQName.getLocalPart(), DEFAULT_DIM_INT_PREFIX);
            String domain = elementQName.getPrefix() + QNAME_DIVIDER +  elementQName.getLocalPart();
            // The domain is built from the child's written prefix and local name, e.g. <d:Y> gives
            // "d:Y" and an unprefixed <Y> gives ":Y", which is looked up under the empty prefix;
            // with several child elements the last one wins.
            currentXbrlContextDimension.setDomain(normalizedDomain);
        }
    }

    private void parseTypedMemberCharacters(XMLEvent xmlEvent, Characters characters) {

        // Every text event while the flag is set is appended, including whitespace between
        // elements, e.g. a newline and a space before <d:Y>5</d:Y> and a newline after it give a
        // domain value of newline, space, 5, newline.
        if (isTypedMemberProcessed) {
            // установить значение типизированного мембера
            String value = currentXbrlContextDimension.getDomainValue() + characters.getData();
            currentXbrlContextDimension.setDomainValue(value);
        }
    }

    private void parseTypedMemberEnd(XMLEvent xmlEvent, EndElement endElement) {

        if (Objects.equals(endElement.getName(), SCENARIO_TYPED_MEMBER)) {
            // The flag is cleared before delivery so later elements in the scenario are not
            // treated as part of this member.
            isTypedMemberProcessed = false;
            consumer.accept(currentXbrlContextDimension);
        }
    }

    private void logTreeItem(int indent, String s) {
    }


    /**
     * Builds the XML given to parse: the XML declaration, a scenario root, the fragment unchanged,
     * and the matching end tag. With no namespaces the fixed default root is used; otherwise the
     * root carries the given declarations and is prefixed with instancePrefix when that is
     * non-empty, e.g. prefix "xbrli" gives <xbrli:scenario ...>.
     */
    public String wrapScenario(String scenarioContent) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        // CollectionUtils.isEmpty is also true for a null set.
        if(CollectionUtils.isEmpty(scenarioNamespaces)) {
            stringBuilder.append(DEFAULT_SCENARIO_NAMESPACES);
            stringBuilder.append(scenarioContent);
            stringBuilder.append("</xbrli:scenario>");

        } else
        if(StringUtils.isNotEmpty(instancePrefix)) {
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

    /**
     * Joins each Namespace's toString text with spaces for use inside the root start tag, turning
     * single quotes into double quotes.
     */
    private String namespase() {
        return scenarioNamespaces.stream().map(Namespace::toString).collect(Collectors.joining(" ")).replace('\'', '\"');
    }

}
