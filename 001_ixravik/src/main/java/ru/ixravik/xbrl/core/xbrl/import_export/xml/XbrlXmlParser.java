/*
 * Streams an XBRL instance document with StAX and turns its contexts, units, facts and footnote
 * links into model objects, which it hands to four abstract callbacks. Each constructor stores its
 * settings and then parses; the path constructor parses only if the file opens. parseXml peeks
 * each event and passes it to processEvent. That method sends start, character and end events to
 * per-section handlers, chosen by the shared currentContentType state, and then feeds the same
 * event to the scenario and segment recorders. A context, unit or fact is delivered when its end
 * tag is read, while footnotes are gathered in several maps and resolved against fact ids when
 * footnoteLink closes.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.xbrl.core.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.XbrlImportException;
import ru.ixravik.xbrl.core.model.enums.XmlContentType;
import ru.ixravik.xbrl.core.model.validation.PositionInfo;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.xbrl.import_export.XbrlParser;
import ru.ixravik.xbrl.core.xbrl.import_export.scenario.XbrlContextScenarioParser;
import ru.ixravik.xbrl.core.xbrl.import_export.xml.enums.XbrlXmlTags;

/**
 * Subclasses supply the four process callbacks; because they are called from inside this class's
 * constructor, a subclass's own field initializers and constructor body have not yet run when the
 * first callback fires.
 */
public abstract class XbrlXmlParser implements XbrlParser {

    private static final Logger log = LoggerFactory.getLogger(XbrlXmlParser.class);
    /**
     * Instance namespace; its prefix in the document is looked up through namespaceContext and
     * passed to the scenario parser when a scenario closes.
     */
    public static final String XBRL_INSTANCE_URI = "http://www.xbrl.org/2003/instance";
    public static final String DEFAULT_XBRL_INSTANCE_PREFIX = "xbrli";
    public static final String IXBRL_INSTANCE_URI = "http://www.w3.org/1999/xhtml";
    public static final String ISO4217_URI = "http://www.xbrl.org/2003/iso4217";
    public static final String DEFAULT_ISO4217_PREFIX = "iso4217";
    public static final String MEM_INT_URI = "http://www.ixravik.ru/xbrl/udr/dom/mem-int";
    public static final String DEFAULT_MEM_INT_PREFIX = "mem-int";
    public static final String DIM_INT_URI = "http://www.ixravik.ru/xbrl/udr/dim/dim-int";
    public static final String DEFAULT_DIM_INT_PREFIX = "dim-int";
    /**
     * Joins a prefix and a local name into a fact label; for example, prefix pfx and local name
     * Assets give pfx:Assets.
     */
    public static final String QNAME_DIVIDER = ":";

    /**
     * Passed unchanged to every callback, and used as the file name that footnote loc hrefs must
     * match.
     */
    private final String xbrlFilePath;

    private Consumer<String> eventMessageConsumer;

    /**
     * Only compared against a schemaRef href, where a mismatch is just logged; it is null in the
     * path-only constructor, and a null value skips that comparison.
     */
    private String expectedEntryPoint;

    private PpedProperties.Xbrl ppedPropertiesXbrl;

    /**
     * Name of the innermost open start element; set to null at every end tag, so text that follows
     * a closing tag matches no field in the character handlers.
     */
    private QName currentElement;

    /**
     * Stack of open elements with the innermost at index 0. Handlers called during a start event
     * see the stack before that element is pushed, while character events see it afterwards, so
     * there index 0 is the element holding the text and index 1 is its parent.
     */
    private LinkedList<QName> parentElements = new LinkedList<>();

    /*
        текущий разбираемый контекст
     */
    private XbrlContext currentXbrlContext;

    /*
        текущая разбираемая единица измерения
    */
    private XbrlUnit currentXbrlUnit;

    /*
        текущее разбираемое значение факта
    */
    private XbrlValue currentXbrlValue;

    /*
        writer для тега scenario в контекстах
     */
    private XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
    /**
     * Scenario children are re-serialized into this writer as they stream by; a fresh writer pair
     * is made at every scenario start, so each context gets only its own scenario text.
     */
    private StringWriter scenarioStringWriter = new StringWriter();
    private XMLEventWriter scenarioXmlEventWriter = null;
    /**
     * True from a scenario start until its end; while set, processScenarioChildren copies events
     * into the writer.
     */
    private boolean isProcessingScenario = false;

    /*
        writer для тега segment в контекстах
     */
    private StringWriter segmentStringWriter = new StringWriter();
    /**
     * Segment counterpart of the scenario writer: recreated at each segment start and read back as
     * raw XML when the segment ends.
     */
    private XMLEventWriter segmentXmlEventWriter = null;
    private boolean isProcessingSegment = false;

    /*
       map пометок по значениям фактов
        ключ - id значения факта
        значение - список пометок по значению факта
    */
    private Map<String, List<XbrlFootnote>> footnoteMap = new HashMap<>();

    /*
      label элемента <loc> -> href элемента <loc>
   */
    private Map<String, String> footnoteIdMap = new HashMap<>();

    /*
        label элемента <footnote> -> текст пометки
   */
    private Map<String, String> footnoteValueMap = new HashMap<>();

    /*
         from арки <footnoteArc> ->
             {
                 order -> to
             }
   */
    private Map<String, Map<String, String>> footnoteArcMap = new HashMap<>();

    private boolean isProcessingFootnotes = false;

    /*
        при обработке тега footnote для чтения значения пометки
    */
    private boolean processingFootnoteLabel = false;

    /**
     * Label of the footnote whose text is awaited; reset to an empty string as soon as the first
     * text chunk is stored.
     */
    private String cuurentFootnoteValueLabel;

    private String cuurentFootnoteValueLang;


    /* Пропускается ли информация по единице измерения*/
    private boolean skipCurrentUnit = false;

    /**
     * When true, parsing stops right after the first schemaRef, because that handler sets
     * isCheckedEntryPoint, which ends the read loop in parseXml.
     */
    private boolean checkOnlyEntryPoint = false;

    private boolean isCheckedEntryPoint = false;

    /**
     * Period dates must be a four-digit year, two-digit month and two-digit day joined by hyphens;
     * anything else becomes a null date in parseDate.
     */
    private DateTimeFormatter periodDateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    /**
     * schemaRef href after optional xml:base prefixing; each schemaRef overwrites it, so the last
     * one wins and is what getEntryPoint returns.
     */
    private String entryPoint;

    /**
     * Namespace context of the most recent start element, refreshed at every start tag and used to
     * find the document's prefix for a URI.
     */
    private NamespaceContext namespaceContext;

    private int indent = 0;

    private int counter = 0;

    private int scenarioEventCounter = 0;

    private int segmentEventCounter = 0;

    /**
     * Every namespace declaration seen so far, from any element; handed to the scenario parser so
     * that it can resolve prefixes used inside scenarios.
     */
    private Set<Namespace> namespaces = new HashSet<>();

    /**
     * Maps a namespace URI to the predefined prefix used in fact labels; facts are recognized only
     * in URIs that have a non-blank entry here. Only the six-argument constructor fills it, so the
     * other constructors leave it empty and read no facts.
     */
    private Map<String, String> defaultNamespacePrefixes = new HashMap<>();

    /**
     * Section being read (CONTEXT, UNIT, VALUE or FOOTNOTE), or null between sections; character
     * events are routed by it, and a fact can only start while it is null.
     */
    private XmlContentType currentContentType = null;

    //счетчик (индекс) элемента по порядку в файле xml (начинается с 1)
    private Integer elementCounter = 1;

    /**
     * Opens the file and parses it. A missing file is reported through addError, while an
     * IOException from closing the stream is only logged. No expected entry point and no namespace
     * prefixes are set here.
     */
    public XbrlXmlParser(PpedProperties.Xbrl ppedPropertiesXbrl, String xbrlFilePath) throws IncompatibleSchemaRefException {
        this.ppedPropertiesXbrl = ppedPropertiesXbrl;
        this.xbrlFilePath = xbrlFilePath;

        try (FileInputStream fileInputStream = new FileInputStream(xbrlFilePath)) {
            this.parseXml(fileInputStream);
        } catch (FileNotFoundException e) {
            log.info(ExceptionUtils.getStackTrace(e));
            addError("Файл отчета XBRL не найден");
        } catch (IOException e) {
            log.info(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Parses the given stream without closing it; xbrlFilePath is not opened and only labels
     * results and footnote href checks.
     */
    public XbrlXmlParser(PpedProperties.Xbrl ppedPropertiesXbrl, InputStream inputStream, String expectedEntryPoint, String xbrlFilePath)
            throws IncompatibleSchemaRefException {
        this.ppedPropertiesXbrl = ppedPropertiesXbrl;
        this.expectedEntryPoint = expectedEntryPoint;
        this.xbrlFilePath = xbrlFilePath;
        parseXml(inputStream);
    }

    /**
     * With checkOnlyEntryPoint true, reading stops after the first schemaRef, so contexts, units
     * and facts after it are never read.
     */
    public XbrlXmlParser(PpedProperties.Xbrl ppedPropertiesXbrl, InputStream inputStream, String expectedEntryPoint, boolean checkOnlyEntryPoint, String xbrlFilePath) throws IncompatibleSchemaRefException {
        this.ppedPropertiesXbrl = ppedPropertiesXbrl;
        this.expectedEntryPoint = expectedEntryPoint;
        this.checkOnlyEntryPoint = checkOnlyEntryPoint;
        this.xbrlFilePath = xbrlFilePath;
        this.parseXml(inputStream);
    }

    /**
     * The only constructor that sets defaultNamespacePrefixes, and so the only one under which
     * facts and footnotes can be read; the map is kept by reference, not copied.
     */
    public XbrlXmlParser(PpedProperties.Xbrl configPropetiesXbrl, InputStream inputStream, Map<String, String> defaultNamespacePrefixes, String expectedEntryPoint, Consumer<String> eventMessageConsumer, String xbrlFilePath) throws IncompatibleSchemaRefException {
        this.ppedPropertiesXbrl = configPropetiesXbrl;
        this.expectedEntryPoint = expectedEntryPoint;
        this.defaultNamespacePrefixes = defaultNamespacePrefixes;
        this.xbrlFilePath = xbrlFilePath;
        this.eventMessageConsumer = eventMessageConsumer;
        parseXml(inputStream);
    }

    /**
     * Counts schemaRef start elements; reset at the start of each parse and checked once the loop
     * ends.
     */
    private int schemaRefElementCounter = 0;

    /**
     * Reads until the stream ends or isCheckedEntryPoint is set. Stream and processing failures
     * become one generic read error through addError; IncompatibleSchemaRefException is not caught
     * here and leaves the constructor.
     */
    private void parseXml(InputStream inputStream) throws IncompatibleSchemaRefException {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // Turns off resolving external entities, so entity declarations in the report do not pull
        // in outside content.
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            // BOMInputStream drops a leading byte order mark before decoding; the input is always
            // decoded as UTF-8, whatever encoding the XML declaration names, since the parser is
            // handed a Reader.
            XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(new InputStreamReader(
                    new BOMInputStream(inputStream), "UTF-8"));
            schemaRefElementCounter = 0;

            //читаем файл по событиям
            while (xmlEventReader.hasNext() && !isCheckedEntryPoint) {
                // peek lets processEvent see the event before nextEvent consumes it; if
                // processEvent throws, the loop is left with that event unconsumed.
                XMLEvent xmlEvent = xmlEventReader.peek();
                processEvent(xmlEvent);
                counter++;
                xmlEventReader.nextEvent();
            }
            // Checked only after the loop ends normally; an exception jumps straight to the catch
            // blocks and skips this check.
            if (schemaRefElementCounter == 0) {
                addError("Отчет XBRL должен содержать, как минимум, один элемент <schemaRef>");
            }
        } catch (XMLStreamException e) {
            log.info(ExceptionUtils.getStackTrace(e));
            addError("Ошибка чтения отчета XBRL");
        } catch (IOException e) {
            log.info(ExceptionUtils.getStackTrace(e));
            addError("Ошибка чтения отчета XBRL");
        } catch (XbrlImportException e) {
            log.info(ExceptionUtils.getStackTrace(e));
            addError("Ошибка чтения отчета XBRL");
        }
    }

    /**
     * Any failure other than IncompatibleSchemaRefException is logged with the event location and
     * rethrown as XbrlImportException. parseXml catches that, reports it through addError and ends
     * the whole parse, so everything delivered before the failing event stays delivered.
     */
    private void processEvent(XMLEvent xmlEvent) throws IOException, XMLStreamException, XbrlImportException, IncompatibleSchemaRefException {
        try {
            if(xmlEvent.toString().contains("purcb-dictionary")) {
                int i = 0;
            }

            // StartDocument events only reach the scenario and segment recorders below, which
            // ignore them unless a capture is open.
            if (!xmlEvent.isStartDocument()) {
                if (xmlEvent.isStartElement()) {
                    indent++;
                    // Refreshed before any handler runs, so prefix lookups for this element and
                    // its text use the declarations in scope at this element.
                    namespaceContext = xmlEvent.asStartElement().getNamespaceContext();

                    StartElement startElement = xmlEvent.asStartElement();
                    // Namespaces declared on this element are added to the document-wide set.
                    Iterator<Namespace> it = startElement.getNamespaces();
                    while (it.hasNext()) {
                        Namespace ns = it.next();
                        namespaces.add(ns);
                    }
                    QName elementQName = startElement.getName();
                    currentElement = elementQName;
                    logTreeItem(indent, "startElement " + elementQName.getLocalPart());
                    // schemaRef is checked first and may set isCheckedEntryPoint; in that case the
                    // other handlers are skipped for this same event and the element is not
                    // pushed.
                    this.parseSchemRefStartEvents(startElement);
                    if (!isCheckedEntryPoint) {
                        this.parseContextStartEvents(startElement);
                        this.parseUnitStartEvents(startElement);
                        // Facts and footnote links are considered only after the first context has
                        // closed, since valueAllowed starts false and is set in
                        // parseContextEndEvents.
                        if (valueAllowed) {
                            this.parseValueStartEvents(startElement);
                            this.parseFootnoteStartEvents(startElement);
                        }
                        parentElements.push(elementQName);
                    }

                } else if (xmlEvent.isCharacters()) {
                    processCharacters(xmlEvent);
                } else if (xmlEvent.isEndElement()) {
                    // Popped before the end handlers run, so they, like later character events,
                    // see the stack of the enclosing element.
                    parentElements.poll();
                    indent--;
                    EndElement endElement = xmlEvent.asEndElement();
                    QName elementQName = endElement.getName();
                    currentElement = null;
                    logTreeItem(indent, "endElement " + elementQName.getLocalPart());

                    // Each end handler returns early unless its own section is the current one.
                    this.parseContextEndEvents(endElement);
                    this.parseUnitEndEvents(endElement);
                    if (valueAllowed) {
                        this.parseValueEndEvents();
                        this.parseFootnoteEndEvents(endElement);
                    }
                } else if (xmlEvent.isEndDocument()) {

                    if (scenarioXmlEventWriter != null) {
                        scenarioXmlEventWriter.close();
                    }
                    if (segmentXmlEventWriter != null) {
                        segmentXmlEventWriter.close();
                    }
                }
            }
            // The order matters: a scenario or segment start has just turned recording on, and its
            // end has just turned it off. The end tag is therefore never recorded, and the
            // recorder excludes the start tag by name.
            this.processScenarioChildren(xmlEvent);
            this.processSegmentChildren(xmlEvent);
        } catch (Exception e) {
            // IncompatibleSchemaRefException passes through unchanged; any other failure,
            // including a NullPointerException from a missing required attribute, becomes
            // XbrlImportException.
            if (e instanceof IncompatibleSchemaRefException) {
                throw (IncompatibleSchemaRefException) e;
            }
            log.info("Parsing error: " + xmlEvent.getLocation());
            log.info(ExceptionUtils.getStackTrace(e));
            throw new XbrlImportException();
        } finally {
            // Closing a StringWriter has no effect in Java, so the capture writers keep working
            // across events.
            if (scenarioStringWriter != null) {
                scenarioStringWriter.close();
            }
            if (segmentStringWriter != null) {
                segmentStringWriter.close();
            }
        }
    }

    private void processCharacters(XMLEvent xmlEvent) throws Exception {
        Characters characters = xmlEvent.asCharacters();

        if (StringUtils.isNotBlank(characters.getData())) {
            logTreeItem(indent + 1, "characters " + characters.getData() + "///  of " + (currentElement != null ? currentElement.getLocalPart() : null));
        }

        // Text outside any section, such as whitespace between top-level elements, is dropped.
        if (currentContentType == null) {
            return;
        }
        switch (currentContentType) {
            case CONTEXT:
                this.parseContextCharacters(characters);
                break;
            case UNIT:
                this.parseUnitCharacters(characters);
                break;
            case VALUE:
                this.parseValueCharacters(characters);
                break;
            case FOOTNOTE:
                this.parseFootnoteCharacters(characters);
                if (processingFootnoteLabel) {
                    this.parseFootnoteCharacters(characters);
                }
                break;
        }
    }

    /**
     * Start event единицы измерения
     */
    private void parseUnitStartEvents(StartElement startElement) {
        QName elementQName = startElement.getName();
        if (Objects.equals(elementQName, XbrlXmlTags.UNIT)) {
            currentContentType = XmlContentType.UNIT;
            elementCounter++;
            skipCurrentUnit = false;
            currentXbrlUnit = new XbrlUnit();
            // The id attribute is required: without it getValue throws a NullPointerException,
            // which processEvent turns into an import failure.
            Attribute unitIdAttr = startElement.getAttributeByName(XbrlXmlTags.UNIT_ID_ATTR);
            currentXbrlUnit.getXbrlUnitId().setUnitId(unitIdAttr.getValue());
        }
    }

    /**
     * End event единицы измерения
     */
    private void parseUnitEndEvents(EndElement endElement) {
        // Only the closing unit tag triggers work; the measure text inside it has already been
        // handled as characters.
        if (currentContentType == null | currentContentType != XmlContentType.UNIT) {
            return;
        }
        QName elementQName = endElement.getName();
        if (Objects.equals(elementQName, XbrlXmlTags.UNIT)) {
            currentContentType = null;
            // The unit is delivered with level 0 at its closing tag, unless skipCurrentUnit was
            // set for it.
            if (!skipCurrentUnit) {
                processXbrlUnit(currentXbrlUnit, xbrlFilePath, 0);
            }
        } else if (Objects.equals(elementQName, XbrlXmlTags.UNIT_MEASURE)) {

        }
    }

    /**
     * Measure text is assigned by the measure's parent: a direct child of unit is a simple
     * measure, and under unitNumerator or unitDenominator it fills that side of a divide.
     */
    private void parseUnitCharacters(Characters characters) throws Exception {
        String xbrliPrefix = namespaceContext.getPrefix(XBRL_INSTANCE_URI);
        String xhtmliPrefix = namespaceContext.getPrefix(IXBRL_INSTANCE_URI);
        String iso4217Prefix = namespaceContext.getPrefix(ISO4217_URI);

        if (Objects.equals(currentElement, XbrlXmlTags.UNIT_MEASURE)) {

            // Index 1, because during a character event index 0 is the measure element itself.
            QName parentElementQName = parentElements.get(1);

            String charactersData = characters.getData();

            if (Objects.equals(parentElementQName, XbrlXmlTags.UNIT)) {
                currentXbrlUnit.setMeasure(charactersData);
            } else if (Objects.equals(parentElementQName, XbrlXmlTags.UNIT_NUMERATOR)) {
                currentXbrlUnit.setNumeratorMeasure(charactersData);
            } else if (Objects.equals(parentElementQName, XbrlXmlTags.UNIT_DENOMINATOR)) {
                currentXbrlUnit.setDenominatorMeasure(charactersData);
            }
        }
    }

    /**
     * Start event пометок
     */
    private void parseFootnoteStartEvents(StartElement startElement) {
        // Collects the three parts of a footnote link separately: loc label to href, footnote
        // label to text, and arc source label to its ordered targets. They are joined only when
        // the link closes.
        QName elementQName = startElement.getName();
        // footnoteLink only switches the section; it carries no data of its own.
        if (Objects.equals(elementQName, XbrlXmlTags.FOOTNOTE_LINK)) {
            currentContentType = XmlContentType.FOOTNOTE;
            elementCounter++;
            return;
        } else if (Objects.equals(elementQName, XbrlXmlTags.FOOTNOTE_LOC)) {
            // A loc without href, without label, or with a blank label is ignored.
            Attribute href = startElement.getAttributeByName(XbrlXmlTags.FOOTNOTE_HREF_ATTR);
            if (href == null) {
                return;
            }
            String hrefStr = href.getValue();
            Attribute label = startElement.getAttributeByName(XbrlXmlTags.FOOTNOTE_LABEL_ATTR);
            if (label == null) {
                return;
            }
            String labelStr = label.getValue();
            if (StringUtils.isBlank(labelStr)) {
                return;
            }
            // A repeated label replaces the earlier href.
            footnoteIdMap.put(labelStr, hrefStr);
        } else if (Objects.equals(elementQName, XbrlXmlTags.FOOTNOTE)) {
            Attribute label = startElement.getAttributeByName(XbrlXmlTags.FOOTNOTE_LABEL_ATTR);
            if (label == null) {
                return;
            }
            String labelStr = label.getValue();
            if (StringUtils.isBlank(labelStr)) {
                return;
            }
            Attribute lang = startElement.getAttributeByName(XbrlXmlTags.FOOTNOTE_LANG_ATTR);
            if (lang != null) {
                cuurentFootnoteValueLang = lang.getValue();
            }
            // Marks the footnote whose text the next character event supplies.
            cuurentFootnoteValueLabel = labelStr;
            processingFootnoteLabel = true;
        }
        if ((Objects.equals(elementQName, XbrlXmlTags.FOOTNOTE_ARC))) {
            Attribute from = startElement.getAttributeByName(XbrlXmlTags.FOOTNOTE_FROM_ATTR);
            Attribute to = startElement.getAttributeByName(XbrlXmlTags.FOOTNOTE_TO_ATTR);
            Attribute order = startElement.getAttributeByName(XbrlXmlTags.FOOTNOTE_ORDER_ATTR);
            // An arc without from or to, or with a blank value for either, is dropped; order is
            // optional.
            if (from == null || to == null) {
                return;
            }
            String fromStr = from.getValue();
            String toStr = to.getValue();
            String orderStr = null;
            if (order != null) {
                orderStr = order.getValue();
            }

            if (StringUtils.isBlank(fromStr) || StringUtils.isBlank(toStr)) {
                return;
            }
            // The first arc from a label is always stored under order 1.0, whatever its own order
            // attribute says.
            Map<String, String> currentFootnoteArcMap = footnoteArcMap.get(fromStr);
            if (currentFootnoteArcMap == null) {
                currentFootnoteArcMap = new HashMap<>();
                currentFootnoteArcMap.put("1.0", toStr);
                footnoteArcMap.put(fromStr, currentFootnoteArcMap);
            } else {
                // A later arc keeps its order unless that order is blank or already taken. Then it
                // gets the next whole number after the largest integer part among existing keys:
                // keys 1.0 and 2.5 have integer parts 1 and 2, so the new key is 3.0.
                if (StringUtils.isBlank(orderStr) || currentFootnoteArcMap.get(orderStr) != null) {
                    Set<String> orderSet = currentFootnoteArcMap.keySet();
                    Integer maxOrder = 0;
                    for (String currentOrder : orderSet) {
                        if (StringUtils.isBlank(currentOrder)) {
                            continue;
                        }
                        // Only the part before the first dot is compared; keys that are not
                        // integers there are skipped with a warning.
                        if (StringUtils.contains(currentOrder, ".")) {
                            currentOrder = StringUtils.split(currentOrder, ".")[0];
                        }
                        Integer currentOrderInt;
                        try {
                            currentOrderInt = Integer.valueOf(currentOrder);
                        } catch (NumberFormatException e) {
                            log.warn("Парсинг xml, комментарии. Некорректный формат order");
                            continue;
                        }

                        if (currentOrderInt > maxOrder) {
                            maxOrder = currentOrderInt;
                        }
                    }
                    currentFootnoteArcMap.put(++maxOrder + ".0", toStr);
                } else {
                    currentFootnoteArcMap.put(orderStr, toStr);
                }
            }
        }
    }

    /**
     * Every character event in the footnote section reaches here, but only the first one after a
     * footnote start finds a label waiting, so only that first text chunk is stored. Whitespace
     * between loc and arc elements finds a blank label and is ignored.
     */
    private void parseFootnoteCharacters(Characters characters) {
        if (characters == null) {
            return;
        }
        processingFootnoteLabel = false;

        if (StringUtils.isBlank(cuurentFootnoteValueLabel)) {
            return;
        }
        footnoteValueMap.put(cuurentFootnoteValueLabel, characters.getData());
        cuurentFootnoteValueLabel = "";
    }

    /**
     * On the closing footnoteLink, joins the collected maps. It warns about footnotes that no arc
     * points to and about broken loc references, builds one XbrlFootnote per arc target of each
     * referenced fact, delivers them and clears the per-link maps.
     */
    private void parseFootnoteEndEvents(EndElement endElement) {
        if (currentContentType == null | currentContentType != XmlContentType.FOOTNOTE) {
            return;
        }
        QName elementQName = endElement.getName();
        // Closing tags of loc, footnote and arc inside the link are ignored; all work waits for
        // the link itself.
        if (!Objects.equals(elementQName, XbrlXmlTags.FOOTNOTE_LINK)) {
            return;
        }
        currentContentType = null;

        // набор всех значений to из арок <footnoteArc>
        Map<String, String> currentFootnoteArcToMap = new HashMap<>();
        // Gathers every arc target label across all sources, so that footnotes no arc reaches can
        // be found.
        for (Map.Entry<String, Map<String, String>> currentFootnoteArcEntry : footnoteArcMap.entrySet()) {
            Map<String, String> currentFootnoteArcMap = currentFootnoteArcEntry.getValue();
            if (CollectionUtils.isEmpty(currentFootnoteArcMap)) {
                continue;
            }
            for (Map.Entry<String, String> currentFootnote : currentFootnoteArcMap.entrySet()) {
                if (currentFootnote == null) {
                    continue;
                }
                String v = currentFootnote.getValue();
                if (currentFootnoteArcToMap.get(v) == null) {
                    currentFootnoteArcToMap.put(v, v);
                }
            }
        }
        for (Map.Entry<String, String> currentFootnoteValueEntry : footnoteValueMap.entrySet()) {
            String currentFNLabel = currentFootnoteValueEntry.getKey();
            // пометка, на которую не указывает ни одна арка
            if (currentFootnoteArcToMap.get(currentFNLabel) == null) {
                addWarning(String.format("На элемент <footnote> label = %s в <footnoteLink> " +
                        "не указывает ни одна арка <footnoteArc>.", currentFNLabel));
            }
        }


        // Each arc source label must resolve through a loc to a fact of this same report.
        for (Map.Entry<String, Map<String, String>> currentFootnoteArcEntry : footnoteArcMap.entrySet()) {
            String currentFactLabel = currentFootnoteArcEntry.getKey();
            String footnoteFactHrefFull = footnoteIdMap.get(currentFactLabel);
            if (StringUtils.isBlank(footnoteFactHrefFull)) {
                addWarning(String.format("Атрибут from = %s арки <footnoteArc> в <footnoteLink> " +
                        "не указываает на элемент <loc>.", currentFactLabel));
            } else {
                //loc может указывать на другой xml

                //get file
                if (!StringUtils.contains(footnoteFactHrefFull, "#")) {
                    addWarning(String.format("Некорректное значение аттрибута href элемента <loc> href = %s",
                            footnoteFactHrefFull));
                } else {
                    // The part before '#' may be empty, meaning this document; otherwise its file
                    // name must equal that of xbrlFilePath, ignoring case. For example,
                    // report.xml#f1 is accepted while reading dir/REPORT.xml.
                    String fileName = StringUtils.substringBefore(footnoteFactHrefFull, "#");
                    if (!StringUtils.isBlank(fileName)) {
                        if (!StringUtils.equalsIgnoreCase(FilenameUtils.getName(fileName), FilenameUtils.getName(xbrlFilePath))) {
                            addWarning(String.format("Элемент <loc> при использовании в <footnoteLink>" +
                                    " должен ссылаться только на элементы (items)" +
                                    " того же самого отчета XBRL, который содержит элемент <loc> href = %s", footnoteFactHrefFull));
                            continue;
                        }
                    }

                    //get section after #
                    String footnoteFactHref = StringUtils.substringAfter(footnoteFactHrefFull, "#");
                    // The fragment after '#' is the fact id; an empty fragment, as in report.xml#,
                    // is rejected.
                    if (StringUtils.isBlank(footnoteFactHref)) {
                        addWarning(String.format("Некорректное значение аттрибута href элемента <loc> href = %s",
                                footnoteFactHrefFull));
                        continue;
                    }

                    // Only facts that carried an id attribute have an entry here, so a loc
                    // pointing at any other id is reported and skipped.
                    List<XbrlFootnote> currentXbrlFootnoteList = footnoteMap.get(footnoteFactHref);
                    if (currentXbrlFootnoteList == null) {
                        addWarning(String.format("Элемент <loc> при использовании в <footnoteLink>" +
                                " должен только ссылаться на элементы (items)" +
                                " того же самого отчета XBRL, который содержит элемент <loc> href = %s", footnoteFactHref));
                        continue;
                    }

                    Map<String, String> currentFootnoteArcMap = currentFootnoteArcEntry.getValue();
                    if (CollectionUtils.isEmpty(currentFootnoteArcMap)) {
                        continue;
                    }
                    // One footnote per order entry; entries come in HashMap order, so footnoteNo,
                    // not list position, carries the sequence.
                    for (Map.Entry<String, String> currentFootnote : currentFootnoteArcMap.entrySet()) {
                        if (currentFootnote == null) {
                            continue;
                        }
                        String order = currentFootnote.getKey();
                        String value = currentFootnote.getValue();
                        // A blank order is skipped silently; only a blank target gets a warning.
                        if (StringUtils.isBlank(order) || StringUtils.isBlank(value)) {
                            if (StringUtils.isBlank(value)) {
                                addWarning(String.format("Атрибут to = %s арки <footnoteArc> в <footnoteLink> " +
                                        "не указываает на элемент <footnote>.", value));
                            }
                            continue;
                        }

                        XbrlFootnote currentXbrlFootnote = new XbrlFootnote();
                        currentXbrlFootnote.setFootnoteFactId(footnoteFactHref);
                        // Text is looked up by the arc target label; a target with no matching
                        // footnote element gives null content, since StringUtils.trim returns null
                        // for null.
                        currentXbrlFootnote.setContent(StringUtils.trim(footnoteValueMap.get(value)));
                        currentXbrlFootnote.setLanguage("ru"); //Hardcoded value
                        currentXbrlFootnote.setFootnoteNo(order);
                        currentXbrlFootnoteList.add(currentXbrlFootnote);
                    }
                }
            }
        }

        // Delivers the footnotes of every registered fact and then empties each list. Fact ids
        // stay as keys, so a later footnoteLink can still point at them without footnotes already
        // delivered being delivered again.
        for (Map.Entry<String, List<XbrlFootnote>> stringXbrlFootnoteEntry : footnoteMap.entrySet()) {
            List<XbrlFootnote> xbrlFootnoteList = stringXbrlFootnoteEntry.getValue();
            if (CollectionUtils.isEmpty(xbrlFootnoteList)) {
                continue;
            }
            for (XbrlFootnote xbrlFootnote : xbrlFootnoteList) {
                processXbrlFootnote(xbrlFootnote, xbrlFilePath, 0);
            }
            xbrlFootnoteList.clear();
        }
        // Labels are scoped to one link, so these maps start empty for the next footnoteLink.
        footnoteIdMap.clear();
        footnoteValueMap.clear();
        footnoteArcMap.clear();

    }

    /**
     * A name qualifies only when its namespace URI is non-blank and maps to a non-blank predefined
     * prefix; with no prefixes configured, nothing qualifies.
     */
    private boolean isNamespaceAllowed(QName elementName) {
        if (CollectionUtils.isEmpty(defaultNamespacePrefixes) || elementName == null) {
            return false;
        }
        String namespaceURI = elementName.getNamespaceURI();
        if (StringUtils.isBlank(namespaceURI)) {
            return false;
        }
        return !StringUtils.isBlank(defaultNamespacePrefixes.get(namespaceURI));
    }

    /**
     * True between the start and end of entity; a segment that ends while it is false is reported
     * as a structure error of its context.
     */
    private boolean isEntity = false;

    /**
     * Starts false and becomes true when the first context closes; nothing resets it, so facts and
     * footnote links before the first context are ignored.
     */
    private boolean valueAllowed;

    /**
     * Start event факта или значения элемента объекта XBRL
     */
    private void parseValueStartEvents(StartElement startElement) {
        // A fact starts only at an element in a configured namespace while no section is open; its
        // children are not facts, because the section stays VALUE until the next end tag.
        QName elementQName = startElement.getName();
        if ((currentContentType == null) && isNamespaceAllowed(elementQName)) {
            // footnoteLink is left to parseFootnoteStartEvents, which runs right after this in
            // processEvent, even when its namespace is configured.
            if (Objects.equals(elementQName, XbrlXmlTags.FOOTNOTE_LINK)) {
                return;
            }
            currentContentType = XmlContentType.VALUE;
            elementCounter++;

            // contextRef and unitRef are reset for every fact, so a fact without them passes null
            // to processXbrlValue rather than the previous fact's ids.
            Attribute contextRefAttr = startElement.getAttributeByName(XbrlXmlTags.VALUE_CONTEXT_REF_ATTR);
            currentValueContextId = null;
            if (contextRefAttr != null) {
                currentValueContextId = contextRefAttr.getValue();
            }

            String localPart = elementQName.getLocalPart();
            currentXbrlValue = new XbrlValue();
            String namespaceURI = elementQName.getNamespaceURI();
            currentXbrlValue.setElementUri(namespaceURI);
            currentXbrlValue.setElementName(localPart);
            // The label uses the configured prefix for the URI, not the one written in the report;
            // for example, URI U mapped to pfx with element Revenue gives pfx:Revenue even when
            // the report writes ab:Revenue.
            String prefix = defaultNamespacePrefixes.get(namespaceURI);
            if (StringUtils.isBlank(prefix)) {
                prefix = elementQName.getPrefix();
                log.warn("Загрузка фактов. Для очередного факта {} с namespace {} не найден префикс среди предопределенных. " +
                        "Используется представленный в отчете {}", localPart, namespaceURI, prefix);
            }
            String elementLabel = prefix + QNAME_DIVIDER + localPart;
            currentXbrlValue.getXbrlValueId().setElementLabel(elementLabel);

            Attribute unitRefAttr = startElement.getAttributeByName(XbrlXmlTags.VALUE_UNIT_REF_ATTR);
            currentValueUnitId = null;
            if (unitRefAttr != null) {
                currentValueUnitId = unitRefAttr.getValue();
            }


            // Non-numeric decimals or precision, such as INF, are stored as null by safeParseInt.
            Attribute decimalsAttr = startElement.getAttributeByName(XbrlXmlTags.VALUE_DECIMALS_ATTR);
            if (decimalsAttr != null) {
                currentXbrlValue.setDecimals(safeParseInt(decimalsAttr.getValue()));
            }


            Attribute precisionAttr = startElement.getAttributeByName(XbrlXmlTags.VALUE_PRECISION_ATTR);
            if (precisionAttr != null) {
                currentXbrlValue.setPrecision(safeParseInt(precisionAttr.getValue()));
            }

            // An id attribute registers the fact for footnote linking with an empty list; a
            // duplicate id replaces the earlier list.
            Attribute footnoteId = startElement.getAttributeByName(XbrlXmlTags.VALUE_FOOTNOTE_ID_ATTR);
            if (footnoteId != null) {
                String id = footnoteId.getValue();
                currentXbrlValue.setId(id);
                footnoteMap.put(id, new ArrayList<>());
            }
        }
    }

    /**
     * Returns null instead of throwing for any input Integer.parseInt rejects, including null,
     * blank text and values beyond the int range.
     */
    public static Integer safeParseInt(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void parseValueCharacters(Characters characters) throws Exception {
        // Text is kept only for a fact that is a direct child of the root, where the stack holds
        // exactly the fact and the root; text of elements nested inside a fact is not appended.
        if (parentElements.size() == 2) {
            QName parentElementQName;

            parentElementQName = parentElements.get(0);

            if (isNamespaceAllowed(parentElementQName)) {
                String value = characters.getData();
                if (currentXbrlValue != null) {
                    // Starts from an empty string so that text split over several character events
                    // is concatenated; for example, chunks 12 and 34 give 1234. A fact with no
                    // text keeps a null value.
                    if(currentXbrlValue.getValue() == null) {
                        currentXbrlValue.setValue("");
                    }
                    String currentValue = currentXbrlValue.getValue() + value;
                    currentXbrlValue.setValue(currentValue);
                }
            }
        }
    }

    private String normalizePrefix(String parsedQname, String normalizedPrefix) {

        boolean hasNamespacePrefix = ((parsedQname.contains(QNAME_DIVIDER)) && (
                namespaces.stream()
                        .anyMatch(
                                namespace -> namespace.getPrefix().equals(parsedQname.split(QNAME_DIVIDER)[0]))));
        return (hasNamespacePrefix) ? normalizedPrefix + QNAME_DIVIDER + parsedQname.split(QNAME_DIVIDER)[1] : parsedQname;
    }

    /**
     * Delivers the open fact at the first end tag seen while the section is VALUE, then closes the
     * section.
     */
    private void parseValueEndEvents() throws NotFoundException {
        if (currentContentType == XmlContentType.VALUE) {
            PositionInfo positionInfo = new PositionInfo();
            // elementCounter starts at 1 and is raised at each context, unit, footnoteLink and
            // fact start; a fact preceded by one context and one unit is therefore numbered 1 + 3
            // = 4.
            positionInfo.setElementNumber(elementCounter);
            processXbrlValue(currentValueContextId, currentValueUnitId, currentXbrlValue, xbrlFilePath, positionInfo);
            currentContentType = null;
        }
    }

    private String currentValueContextId;
    private String currentValueUnitId;

    /**
     * Copies each event into the scenario writer while a scenario is open. Whitespace-only text is
     * dropped, so the captured XML carries no formatting, and the scenario start tag is skipped
     * because recording is already on when this runs.
     */
    private void processScenarioChildren(XMLEvent xmlEvent) throws XMLStreamException {
        boolean isScenarioStartEvent = xmlEvent.isStartElement()
                && xmlEvent.asStartElement().getName().equals(XbrlXmlTags.CONTEXT_SCENARIO);
        boolean isEmptyCharactersEvent = xmlEvent.isCharacters()
                && StringUtils.isBlank(xmlEvent.asCharacters().getData());

        if (isProcessingScenario && !isScenarioStartEvent && !isEmptyCharactersEvent) {
            scenarioXmlEventWriter.add(xmlEvent);
            scenarioEventCounter++;
        }
    }

    /**
     * Same recording for segments; the captured text becomes the context's segment as it is.
     */
    private void processSegmentChildren(XMLEvent xmlEvent) throws XMLStreamException {
        boolean isSegmentStartEvent = xmlEvent.isStartElement()
                && xmlEvent.asStartElement().getName().equals(XbrlXmlTags.CONTEXT_SEGMENT);
        boolean isEmptyCharactersEvent = xmlEvent.isCharacters()
                && StringUtils.isBlank(xmlEvent.asCharacters().getData());

        if (isProcessingSegment && !isSegmentStartEvent && !isEmptyCharactersEvent) {
            segmentXmlEventWriter.add(xmlEvent);
            segmentEventCounter++;
        }
    }

    /**
     * Text is matched on the innermost element: instant, startDate and endDate become dates, and
     * identifier becomes the entity identifier. Blank date text makes parseDate throw, which ends
     * the whole parse through processEvent.
     */
    private void parseContextCharacters(Characters characters) throws Exception {

        if (Objects.equals(currentElement, XbrlXmlTags.CONTEXT_PERIOD_INSTANT)) {
            currentXbrlContext.setInstantDate(parseDate(characters.getData()));
        } else if (Objects.equals(currentElement, XbrlXmlTags.CONTEXT_PERIOD_STARTDATE)) {
            currentXbrlContext.setStartDate(parseDate(characters.getData()));
        } else if (Objects.equals(currentElement, XbrlXmlTags.CONTEXT_PERIOD_ENDDATE)) {
            currentXbrlContext.setEndDate(parseDate(characters.getData()));
        } else if (Objects.equals(currentElement, XbrlXmlTags.CONTEXT_IDENTIFIER)) {
            currentXbrlContext.setIdentifier(characters.getData());
        } else if (Objects.equals(currentElement, XbrlXmlTags.CONTEXT_SCENARIO)) {
        }
    }


    /**
     * xml:base of the root element, if present; it is prefixed to a schemaRef href that contains
     * no slash.
     */
    String baseValue = null;

    /**
     * Start event корневого элемента и элемента schemaRef
     */
    private void parseSchemRefStartEvents(StartElement startElement) throws IncompatibleSchemaRefException {
        QName elementQName = startElement.getName();

        if (Objects.equals(elementQName, XbrlXmlTags.XBRL_ROOT)) {
            Attribute baseAttr = startElement.getAttributeByName(XbrlXmlTags.BASE_ATTR);
            if (baseAttr != null) {
                baseValue = baseAttr.getValue();
                return;
            }
        }
        // Each schemaRef is counted and must have an href; without one, getValue throws and the
        // parse fails.
        if (Objects.equals(elementQName, XbrlXmlTags.SCHEMA_REF)) {
            schemaRefElementCounter++;
            Attribute hrefAttr = startElement.getAttributeByName(XbrlXmlTags.SCHEMA_REF_HREF_ATTR);
            entryPoint = hrefAttr.getValue();

            boolean isError = false;
            // Only an href with no '/' gets the base; for example, base dir/ and href ep.xsd give
            // dir/ep.xsd, which is then still warned about as relative below.
            if (baseValue != null && !entryPoint.contains("/")) {
                entryPoint = baseValue + entryPoint;
            }

            // xlink:type must be present and equal to simple; either problem is only a warning.
            Attribute hrefType = startElement.getAttributeByName(XbrlXmlTags.SCHEMA_REF_TYPE_ATTR);
            if (hrefType == null) {
                log.warn("Incompatible schemaRefs {}", entryPoint);
                addWarning("Атрибут xlink:type должен быть объявлен");
            } else if (hrefType.getValue() == null || !"simple".equals(hrefType.getValue())) {
                log.warn("Incompatible schemaRefs {}", entryPoint);
                addWarning("Атрибут xlink:type должен иметь значение \"simple\"");
            }
            // Only http and https hrefs count as absolute; any other href gets a warning and skips
            // the expected-entry-point comparison.
            if (!entryPoint.startsWith("http://") && !entryPoint.startsWith("https://")) {
                log.warn("Incompatible schemaRefs {}", entryPoint);
                addWarning("Элемент <schemaRef> содержит относительный URI: " + entryPoint);
            } else if (expectedEntryPoint != null) {
                String currentEntryPoint = "http://" + expectedEntryPoint.substring(3);
                if (!entryPoint.equals(currentEntryPoint)) {
                    log.warn("Incompatible schemaRefs expected=" + expectedEntryPoint + "; got " + currentEntryPoint);
                }
            }

            // Ends the read loop in parseXml after this event.
            if (checkOnlyEntryPoint) {
                isCheckedEntryPoint = true;
            }
        }
    }

    /**
     * The base bodies of these three reporting methods ignore their message; being public and
     * non-final, they can be overridden by a subclass to collect errors, warnings and per-context
     * errors.
     */
    public void addError(String message) {

    }

    public void addWarning(String message) {

    }

    public void addContextError(String key, String message) {

    }

    private void checkEntryPoint(String ep) throws IncompatibleSchemaRefException {
        String expectedSchema = FilenameUtils.getBaseName(expectedEntryPoint);
        String parsedXmlSchema = FilenameUtils.getBaseName(ep);
        if (!Objects.equals(expectedSchema, parsedXmlSchema)) {
            log.warn("Incompatible schemaRefs, expected {}, current {}", expectedSchema, parsedXmlSchema);
            throw new IncompatibleSchemaRefException();
        }
    }

    /**
     * Start event контекста
     */
    private void parseContextStartEvents(StartElement startElement) throws XMLStreamException {
        QName elementQName = startElement.getName();

        // context opens the section and a new XbrlContext; the other tags fill or prepare parts of
        // the open context.
        if (Objects.equals(elementQName, XbrlXmlTags.CONTEXT)) {
            currentContentType = XmlContentType.CONTEXT;
            elementCounter++;
            currentXbrlContext = new XbrlContext();
            Attribute contextIdAttr = startElement.getAttributeByName(XbrlXmlTags.CONTEXT_ID_ATTR);
            // The id attribute is required; without it the parse fails.
            currentXbrlContext.getXbrlContextId().setContextId(contextIdAttr.getValue());
        } else if (Objects.equals(elementQName, XbrlXmlTags.CONTEXT_ENTITY)) {
            isEntity = true;
        } else if (Objects.equals(elementQName, XbrlXmlTags.CONTEXT_PERIOD)) {

        } else if (Objects.equals(elementQName, XbrlXmlTags.CONTEXT_PERIOD_INSTANT)) {
            // The period type comes from the child that appears: instant gives INSTANT, startDate
            // gives DURATION.
            currentXbrlContext.setPeriodType(PeriodType.INSTANT);
        } else if (Objects.equals(elementQName, XbrlXmlTags.CONTEXT_PERIOD_STARTDATE)) {
            currentXbrlContext.setPeriodType(PeriodType.DURATION);
        } else if (Objects.equals(elementQName, XbrlXmlTags.CONTEXT_PERIOD_STARTDATE)) {
            currentXbrlContext.setPeriodType(PeriodType.DURATION);
        } else if (Objects.equals(elementQName, XbrlXmlTags.CONTEXT_SCENARIO)) {
            // Any previous scenario writer is closed and a new pair is created, so each scenario
            // is captured on its own.
            if (scenarioXmlEventWriter != null) {
                scenarioXmlEventWriter.close();
            }
            try {
                if (scenarioStringWriter != null) {
                    scenarioStringWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            scenarioStringWriter = new StringWriter();
            scenarioXmlEventWriter = xmlOutputFactory.createXMLEventWriter(scenarioStringWriter);
            scenarioEventCounter = 0;
            isProcessingScenario = true;
        } else if (Objects.equals(elementQName, XbrlXmlTags.CONTEXT_SEGMENT)) {
            if (segmentXmlEventWriter != null) {
                segmentXmlEventWriter.close();
            }
            try {
                if (segmentStringWriter != null) {
                    segmentStringWriter.close();
                }
            } catch (IOException e) {
                log.error(ExceptionUtils.getStackTrace(e));
            }
            segmentStringWriter = new StringWriter();
            segmentXmlEventWriter = xmlOutputFactory.createXMLEventWriter(segmentStringWriter);
            segmentEventCounter = 0;
            isProcessingSegment = true;
        } else if (Objects.equals(elementQName, XbrlXmlTags.CONTEXT_IDENTIFIER)) {
            Attribute contextSchemeAttr = startElement.getAttributeByName(XbrlXmlTags.CONTEXT_SCHEME_ATTR);
            if (contextSchemeAttr != null) {
                currentXbrlContext.setScheme(contextSchemeAttr.getValue());
            }
        }
    }


    /**
     * End event контекста
     */
    private void parseContextEndEvents(EndElement endElement) throws XMLStreamException {
        // Inner end tags are handled only while a context section is open.
        if (currentContentType == null | currentContentType != XmlContentType.CONTEXT) {
            return;
        }
        QName elementQName = endElement.getName();

        // The context is delivered with level 0 at its closing tag, and from then on facts and
        // footnote links may be read.
        if (Objects.equals(elementQName, XbrlXmlTags.CONTEXT)) {
            currentContentType = null;
            processXbrlContext(currentXbrlContext, xbrlFilePath, 0);
            valueAllowed = true;
        } else if (Objects.equals(elementQName, XbrlXmlTags.CONTEXT_SCENARIO)) {
            // Recording stops before the scenario end event reaches processScenarioChildren, so
            // the closing tag is not captured; flush pushes buffered events into the string before
            // it is read.
            isProcessingScenario = false;
            scenarioXmlEventWriter.flush();
            String scenario = scenarioStringWriter.toString();
            List<XbrlContextDimension> xbrlContextDimensions = new ArrayList<>();
            // The document's own prefix for the instance namespace, which need not be xbrli; a
            // report that binds xi to that URI yields xi.
            String instancePrefix = namespaceContext.getPrefix(XbrlXmlParser.XBRL_INSTANCE_URI);
            // xbrlContextDimensions is filled only through the callback given here. buildScenario
            // then turns the collected dimensions into the stored scenario string. A scenario that
            // fails to parse is a structure error of this context, as a misplaced segment is below.
            try {
                XbrlContextScenarioParser xbrlContextScenarioParser =
                        new XbrlContextScenarioParser(scenario, namespaces, defaultNamespacePrefixes, instancePrefix, (xbrlContextDimension) -> {
                            xbrlContextDimensions.add(xbrlContextDimension);
                        });
            } catch (IllegalStateException e) {
                addContextError(currentXbrlContext.getXbrlContextId().getContextId(),
                        "Контекст " + currentXbrlContext.getXbrlContextId().getContextId() + " имеет не правильную структуру");
            }
            // Runs even after a scenario parse error; in that case the dimensions collected so
            // far, possibly none, are stored.
            String preparedScenario = XbrlContextDimension.buildScenario(xbrlContextDimensions);
            currentXbrlContext.setScenario(preparedScenario);
            scenarioXmlEventWriter.close();
        } else if (Objects.equals(elementQName, XbrlXmlTags.CONTEXT_SEGMENT)) {
            segmentXmlEventWriter.flush();
            // A segment outside entity is reported as a structure error but is still stored below.
            if (!isEntity) {
                isProcessingSegment = false;
                segmentXmlEventWriter.close();
                addContextError(currentXbrlContext.getXbrlContextId().getContextId(),
                        "Контекст " + currentXbrlContext.getXbrlContextId().getContextId() + " имеет не правильную структуру");
            }
            isProcessingSegment = false;
            currentXbrlContext.setSegment(segmentStringWriter.toString());
            segmentXmlEventWriter.close();
        } else if (Objects.equals(elementQName, XbrlXmlTags.CONTEXT_ENTITY)) {
            isEntity = false;
        }
    }

    /**
     * Blank text throws and aborts the parse; text that does not match the pattern is logged and
     * returns null, so the context keeps a null date.
     */
    public Date parseDate(String stringDate) throws Exception {
        if (StringUtils.isBlank(stringDate)) {
            throw new Exception("Date is blank");
        }
        try {
            DateTime dt = periodDateFormatter.parseDateTime(stringDate);
            return dt.toDate();
        } catch (IllegalArgumentException e) {
            log.info("Загрузка xml. Значение периода в контексте имеет некорректный формат {}", stringDate);
            return null;
        }
    }


    private void logTreeItem(int indent, String message) {
    }

    /**
     * Callbacks that receive each finished context, fact, unit and footnote; they are called from
     * inside the constructor while parsing is still running.
     */
    @Override
    public abstract void processXbrlContext(XbrlContext xbrlContext, String xbrlFilePath, Integer level);

    @Override
    public abstract void processXbrlValue(String contextId, String unitId, XbrlValue xbrlValue, String xbrlFilePath, PositionInfo positionInfo) throws NotFoundException;

    @Override
    public abstract void processXbrlUnit(XbrlUnit xbrlUnit, String xbrlFilePath, Integer level);

    @Override
    public abstract void processXbrlFootnote(XbrlFootnote xbrlFootnote, String xbrlFilePath, Integer level);

    /**
     * Href of the last schemaRef read, with xml:base applied; null if none was found.
     */
    public String getEntryPoint() {
        return entryPoint;
    }
}
