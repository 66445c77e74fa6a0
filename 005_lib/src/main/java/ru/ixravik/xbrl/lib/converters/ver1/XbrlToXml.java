/*
 * Rebuilds the report XML from an XBRL instance, driven entirely by the mapping JSON fixed at
 * construction. transform takes a set order of steps. It parses the instance with external
 * entities and DTDs switched off, then builds the root from the instance's first period,
 * identifier and the mapping's constants. Next it indexes every context by id and sorts the facts
 * into section rows. Last it serializes the document, indented, into memory. Every failure, from
 * bad mapping fields to unknown contextRefs, ends as an XbrlXmlConverterException with a fixed
 * message.
 */
package ru.ixravik.xbrl.lib.converters.ver1;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.ixravik.xbrl.lib.exception.XbrlXmlConverterException;
import ru.ixravik.xbrl.lib.model.ReportXmlContextInfo;
import ru.ixravik.xbrl.lib.service.NameService;

/**
 * Converts an XBRL instance back into report XML using the JSON mapping that XmlToXbrl reads. The
 * report's root element is mapping "root", with ОтчДата (the first context's instant or end date),
 * ОГРН (its identifier) and one attribute per "constants" entry, where "${NAME}" takes the name
 * given to transform. Each section under "data" becomes an element named by its key, holding one
 * "tag" row per distinct set of row attributes. Element names are matched literally, with the
 * prefixes XmlToXbrl writes.
 */
public class XbrlToXml implements ru.ixravik.xbrl.lib.converters.XbrlToXml {

    /**
     * Shared by the constructor and by every convertValue call in fillRazdels and resolveEnum.
     */
    private ObjectMapper mapper;
    /**
     * Read-only once the constructor has set it; every method reads the same tree.
     */
    private JsonNode mapping;

    /**
     * JSON that cannot be parsed fails here, before any instance is read.
     */
    public XbrlToXml(String mappingJson) throws XbrlXmlConverterException {
        mapper = new ObjectMapper();
        try {
            mapping = mapper.readTree(mappingJson);
        } catch (IOException e) {
            throw new XbrlXmlConverterException("Failed to read mapping");
        }
    }

    /**
     * The factory is left non-namespace-aware, so later getElementsByTagName calls match the
     * literal "prefix:local" names.
     */
    private Element parseXBRL(InputStream source) throws XbrlXmlConverterException {
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs from the input document
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // This is a Xerces feature; a parser without it makes setFeature throw, which also
            // ends in "Failed to parse XBRL".
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            return dBuilder.parse(source).getDocumentElement();
        } catch (Exception e) {
            throw new XbrlXmlConverterException("Failed to parse XBRL");
        }
    }

    /**
     * Reads every context by id: its explicit members as "dimension|member" axis entries and its
     * typed member as taxis "dimension|elementName" with taxisValue.
     */
    private Map<String, ReportXmlContextInfo> readContexts(Element xbrl) {
        Map<String, ReportXmlContextInfo> contexts = new HashMap<>();
        // Matches the literal prefix only, so contexts written under a different prefix are not
        // found.
        NodeList contextList = xbrl.getElementsByTagName("xbrli:context");
        for (int i = 0; i < contextList.getLength(); i++) {
            Element context = (Element) contextList.item(i);
            List<String> axis = new ArrayList<>();
            NodeList explicitMembers = context.getElementsByTagName("xbrldi:explicitMember");
            for (int j = 0; j < explicitMembers.getLength(); j++) {
                Element explicitMember = (Element) explicitMembers.item(j);
                // For example, dimension test-dim:VidAxis with the text test-mem:Bank becomes
                // "test-dim:VidAxis|test-mem:Bank".
                axis.add(explicitMember.getAttribute("dimension") + "|" + explicitMember.getTextContent().trim());
            }
            String taxis = null;
            String taxisValue = null;
            // Only the first typed member of a context is read.
            Element typedMember = (Element) context.getElementsByTagName("xbrldi:typedMember").item(0);
            if (typedMember != null) {
                // If the typed member has several element children, the last one sets taxis and
                // taxisValue.
                for (Node child = typedMember.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        taxis = typedMember.getAttribute("dimension") + "|" + child.getNodeName();
                        taxisValue = child.getTextContent();
                    }
                }
            }
            // A repeated context id replaces the earlier entry.
            contexts.put(context.getAttribute("id"), ReportXmlContextInfo.builder()
                    .axis(axis)
                    .taxis(taxis)
                    .taxisValue(taxisValue)
                    .build());
        }
        return contexts;
    }

    private Element makeXML(Element xbrl, String name) throws XbrlXmlConverterException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // A mapping without "root" throws a RuntimeException here, which is reported as
            // "Failed to make XML document".
            Element root = doc.createElement(mapping.get("root").asText());
            doc.appendChild(root);

            // The first period in the document sets ОтчДата. endDate is preferred and startDate is
            // ignored, so a duration 2024-12-31..2024-12-31 gives 2024-12-31. A period with
            // neither endDate nor instant fails below.
            Element period = (Element) xbrl.getElementsByTagName("xbrli:period").item(0);
            Node endDate = period.getElementsByTagName("xbrli:endDate").item(0);
            if (endDate == null) {
                endDate = period.getElementsByTagName("xbrli:instant").item(0);
            }
            root.setAttribute("ОтчДата", endDate.getTextContent().trim());
            root.setAttribute("ОГРН", xbrl.getElementsByTagName("xbrli:identifier").item(0).getTextContent().trim());

            // findValue searches the whole mapping tree depth-first, so the first "constants"
            // found at any level is used.
            JsonNode constants = mapping.findValue("constants");
            if (constants != null) {
                Map<String, String> nameMap = NameService.resolveName(name, mapping);
                Iterator<String> it = constants.fieldNames();
                while (it.hasNext()) {
                    String constant = it.next();
                    // A value from nameMap wins; otherwise the constant's own text from the
                    // mapping is written.
                    root.setAttribute(constant, nameMap.getOrDefault(constant, constants.get(constant).asText()));
                }
            }
            return root;
        } catch (XbrlXmlConverterException e) {
            // Rethrown as it is, so its own message is not replaced by the generic one below.
            throw e;
        } catch (ParserConfigurationException | RuntimeException e) {
            throw new XbrlXmlConverterException("Failed to make XML document");
        }
    }

    /**
     * Sections are the keys containing razdel, sorted as in XmlToXbrl. A fact goes to the first
     * "varible" entry with its name whose "axis" its context has; the context's other explicit
     * members must be exactly those of one value per "axiss_y_synthetic" attribute (the value
     * with the most members), and its typed member must be one of the section's "taxis". These
     * values make the row; the fact's text, mapped back through "enum2" or "enum", fills the
     * entry's attribute in it.
     */
    @SuppressWarnings("unchecked")
    private void fillRazdels(Element root, Element xbrl, Map<String, ReportXmlContextInfo> contexts) {
        // Only direct children of the root that carry contextRef count as facts, so contexts and
        // units stay out.
        List<Element> facts = new ArrayList<>();
        for (Node node = xbrl.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && ((Element) node).hasAttribute("contextRef")) {
                facts.add((Element) node);
            }
        }

        List<String> keys = new ArrayList<>();
        mapping.get("data").fieldNames().forEachRemaining(key -> {
            if (key.contains("razdel")) keys.add(key);
        });
        // Plain string order, so "razdel10" would come before "razdel2".
        Collections.sort(keys);

        for (String key : keys) {
            JsonNode mappingRazdel = mapping.get("data").get(key);
            String tag = mappingRazdel.get("tag").asText();

            Map<String, Map<String, List<String>>> axissYsynthetic = new LinkedHashMap<>();
            // Each key loses its first character before use. A section without axiss_y_synthetic,
            // varible or taxis makes convertValue return null, so forEach throws and the whole
            // transform fails.
            mapper.convertValue(mappingRazdel.get("axiss_y_synthetic"),
                    new TypeReference<LinkedHashMap<String, Map<String, List<String>>>>() {
                    }).forEach((k, value) -> axissYsynthetic.put(k.substring(1), value));

            Map<String, Map<String, Object>> varible = new LinkedHashMap<>();
            mapper.convertValue(mappingRazdel.get("varible"),
                    new TypeReference<LinkedHashMap<String, Map<String, Object>>>() {
                    }).forEach((k, value) -> varible.put(k.substring(1), value));

            Map<String, String> taxis = new LinkedHashMap<>();
            mapper.convertValue(mappingRazdel.get("taxis"),
                    new TypeReference<LinkedHashMap<String, String>>() {
                    }).forEach((k, value) -> taxis.put(k.substring(1), value));

            // The section element is appended even when no fact lands in it.
            Element razdel = root.getOwnerDocument().createElement(key);
            root.appendChild(razdel);
            // Rows are keyed by the content of their attribute map, so facts with equal attributes
            // share one row. Insertion order keeps rows in the order they were first seen.
            Map<Map<String, String>, Element> rows = new LinkedHashMap<>();

            for (Element fact : facts) {
                // An unknown contextRef yields null here and the next context call throws.
                ReportXmlContextInfo context = contexts.get(fact.getAttribute("contextRef"));
                for (Map.Entry<String, Map<String, Object>> varEntry : varible.entrySet()) {
                    Map<String, Object> varData = varEntry.getValue();
                    // Names compare literally with their prefix, for example test-dic:Summa.
                    if (!fact.getNodeName().equals(varData.get("var"))) continue;

                    List<String> varAxis = varData.get("axis") != null ? (List<String>) varData.get("axis") : Collections.emptyList();
                    if (!context.getAxis().containsAll(varAxis)) continue;
                    List<String> rowAxis = new ArrayList<>(context.getAxis());
                    // For example, context members [VidAxis|Bank] with an empty entry axis leave
                    // rowAxis as [VidAxis|Bank].
                    rowAxis.removeAll(varAxis);

                    Map<String, String> rowAttributes = new TreeMap<>();
                    List<String> foundAxis = new ArrayList<>();
                    for (Map.Entry<String, Map<String, List<String>>> axisEntry : axissYsynthetic.entrySet()) {
                        String best = null;
                        for (Map.Entry<String, List<String>> value : axisEntry.getValue().entrySet()) {
                            // A value counts when all its members are in the context. The strict
                            // ">" keeps the first of equal-sized candidates, and a value with an
                            // empty list matches any row.
                            if (rowAxis.containsAll(value.getValue())
                                    && (best == null || value.getValue().size() > axisEntry.getValue().get(best).size())) {
                                best = value.getKey();
                            }
                        }
                        if (best != null) {
                            rowAttributes.put(axisEntry.getKey(), best);
                            foundAxis.addAll(axisEntry.getValue().get(best));
                        }
                    }
                    // Compared as sets, so a member left unclaimed, or a member claimed that the
                    // context lacks, skips this entry.
                    if (!new HashSet<>(foundAxis).equals(new HashSet<>(rowAxis))) continue;

                    if (context.getTaxis() != null) {
                        String taxisAttribute = taxis.entrySet().stream()
                                .filter(t -> t.getValue().equals(context.getTaxis()))
                                .map(Map.Entry::getKey).findFirst().orElse(null);
                        // A typed context with no matching taxis entry skips this entry and tries
                        // the next one.
                        if (taxisAttribute == null) continue;
                        rowAttributes.put(taxisAttribute, context.getTaxisValue());
                    }

                    // The first fact with this attribute set creates and appends the row; later
                    // facts reuse it.
                    Element row = rows.computeIfAbsent(rowAttributes, attributes -> {
                        Element newRow = root.getOwnerDocument().createElement(tag);
                        attributes.forEach(newRow::setAttribute);
                        razdel.appendChild(newRow);
                        return newRow;
                    });
                    row.setAttribute(varEntry.getKey(), resolveEnum(varData, fact.getTextContent()));
                    // A fact fills at most one entry per section, but it is still tried in each
                    // later section.
                    break;
                }
            }
        }
    }

    /**
     * Undoes the enumeration mapping of makeVariable in XmlToXbrl: "enum2" before "enum", each
     * space-separated code of an Enumerator2 fact on its own; a value not in the map stays.
     */
    private String resolveEnum(Map<String, Object> varData, String text) {
        // "enum2" takes precedence whenever it is present.
        Object enumVar = varData.get("enum2") != null ? varData.get("enum2") : varData.get("enum");
        // With neither key present convertValue returns null, and the text passes through
        // unchanged.
        Map<String, String> enumMap = mapper.convertValue(enumVar, new TypeReference<Map<String, String>>() {});
        if (enumMap == null) {
            return text;
        }
        Map<String, String> reverse = new HashMap<>();
        // When two XML values map to the same XBRL value, the first one in the mapping's order is
        // restored.
        enumMap.forEach((xmlValue, xbrlValue) -> reverse.putIfAbsent(xbrlValue, xmlValue));
        if (((String) varData.get("var")).contains("Enumerator2")) {
            // Splits on single spaces; a code missing from the map is kept as it is.
            return Arrays.stream(text.split(" ")).map(v -> reverse.getOrDefault(v, v)).collect(Collectors.joining(" "));
        }
        return reverse.getOrDefault(text, text);
    }

    /**
     * The whole owner document is written, indented, and returned as an in-memory stream.
     */
    private InputStream saveXML(Element root) throws XbrlXmlConverterException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(root.getOwnerDocument()), new StreamResult(out));
            return new ByteArrayInputStream(out.toByteArray());
        } catch (TransformerException e) {
            throw new XbrlXmlConverterException("Failed to save XML");
        }
    }

    @Override
    public InputStream transform(InputStream file, String name) throws XbrlXmlConverterException {
        Element xbrl = parseXBRL(file);
        Element root = makeXML(xbrl, name);
        try {
            // Contexts must be read before filling. Any runtime error in either step is reported
            // as "Failed to read XBRL".
            fillRazdels(root, xbrl, readContexts(xbrl));
        } catch (RuntimeException e) {
            throw new XbrlXmlConverterException("Failed to read XBRL");
        }
        return saveXML(root);
    }
}
