/*
 * Builds an XBRL instance document from an XML report, following a JSON mapping that the
 * constructor parses once. The public transform method drives the steps: makeXBRL creates the
 * root, parseXML collects the period, the ogrn and each mapped section's row elements, and
 * fillcontext turns each mapped row attribute into a context and a fact. The contexts and facts
 * are built in separate DOM documents and kept in two instance lists, which writecontext and
 * writevariable later import into the root's document. Units are written straight from the
 * mapping, and saveXBRL serializes the result into memory.
 */
package ru.ixravik.xbrl.lib.converters.ver2;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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

import ru.ixravik.xbrl.lib.exception.PeriodParseException;
import ru.ixravik.xbrl.lib.exception.XmlXbrlConverterException;
import ru.ixravik.xbrl.lib.model.ReportXmlContextInfo;
import ru.ixravik.xbrl.lib.service.DateService;
import ru.ixravik.xbrl.lib.service.MappingService;
import ru.ixravik.xbrl.lib.service.XmlMappingHandler;

/**
 * Converts an XML report into an XBRL instance using the JSON mapping given to the constructor.
 * Contexts and variables build up in the instance lists, which transform clears first, so each
 * call gives only its own report.
 */
public class XmlToXbrl implements ru.ixravik.xbrl.lib.converters.XmlToXbrl {


    /**
     * Parses the mapping and also converts its subtrees into maps and lists in makeVariable and
     * fillcontext.
     */
    private ObjectMapper mapper;
    /**
     * Parsed mapping tree; the methods below read its keys xbrl_header, schemaref, root, data and
     * units, and a missing key shows up only when that method runs.
     */
    private JsonNode mapping;
    /**
     * Context elements in insertion order, each owned by its own Document until writecontext
     * imports it.
     */
    private List<Element> contexts;
    /**
     * Fact elements from makeVariable, each owned by its own Document, imported by writevariable
     * in insertion order.
     */
    private List<Element> variables;

    public XmlToXbrl(String mappingJson) throws XmlXbrlConverterException {
        this.mapper = new ObjectMapper();
        try {
            // Only syntactically invalid JSON fails here; the mapping's structure is not checked
            // until it is used.
            this.mapping = mapper.readTree(mappingJson);
        } catch (IOException e) {
            throw new XmlXbrlConverterException("Failed to read mapping");
        }
        this.contexts = new ArrayList<>();
        this.variables = new ArrayList<>();
    }

    /**
     * Creates a fresh document whose root element is returned; the later steps of transform append
     * into this element's owner document. Any failure, including a missing header or schemaref
     * key, is rethrown as XmlXbrlConverterException.
     */
    public Element makeXBRL() throws XmlXbrlConverterException {

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        try {
            docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element xbrl = doc.createElement("xbrli:xbrl");
            doc.appendChild(xbrl);
            // Each field of the xbrl_header object becomes an attribute of the root, with its
            // value taken as text.
            JsonNode header = mapping.get("xbrl_header");
            Iterator<String> itr = header.fieldNames();
            while (itr.hasNext()) {
                String key = itr.next();
                xbrl.setAttribute(key, header.get(key).asText());
            }
            // The schema reference is the root's first child and points at the mapping's schemaref
            // value.
            Element schref = doc.createElement("link:schemaRef");
            schref.setAttribute("xlink:href",mapping.get("schemaref").asText());
            schref.setAttribute("xlink:type","simple");
            xbrl.appendChild(schref);
            return xbrl;
        } catch (Exception e) {
            throw new XmlXbrlConverterException("Failed to make XBRL document");
        }
    }

    /**
     * Returns a map with "period", "ogrn" and one entry per key of the mapping's data object, each
     * holding a list of row elements. Any failure, including a root tag that is not found, is
     * rethrown as XmlXbrlConverterException.
     */
    public Map<String, Object> parseXML(InputStream source) throws XmlXbrlConverterException {
        Map<String, Object> instanceData = new HashMap<>();
        XmlMappingHandler xmlMappingHandler = new XmlMappingHandler();
        try {
            // The input is buffered because it is read twice: once by MappingService, which fills
            // the handler that supplies the ogrn, and once by the DOM parser.
            byte[] copy = source.readAllBytes();
            MappingService.resolveEssentials(new ByteArrayInputStream(copy), xmlMappingHandler);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs from the input document
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new ByteArrayInputStream(copy));
            Element instanceDoc = doc.getDocumentElement();
            // The first element anywhere in the document with the mapping's root tag name; if none
            // exists, item(0) is null and the next dereference fails into the outer catch.
            Element instanceRoot = (Element) doc.getElementsByTagName(mapping.get("root").asText()).item(0);
            // DOM getAttribute returns an empty string when the attribute is absent, so the period
            // can be empty rather than null.
            instanceData.put("period",instanceDoc.getAttribute("ОтчДата"));
            instanceData.put("ogrn",xmlMappingHandler.getOgrn());
            // Every section key is searched independently from the same instanceRoot.
            Iterator<String> it = mapping.get("data").fieldNames();
            while (it.hasNext()) {
                String razdel = it.next();
                JsonNode mappingRazdel = mapping.get("data").get(razdel);
                // Collects the element nodes whose names contain the section tag, compared
                // case-insensitively.
                List<Node> rootF = new ArrayList<>();
                String finalTag = mappingRazdel.get("tag").asText();
                NodeList razdelList = instanceRoot.getChildNodes();
                // Scans the root's element children until a descent reaches a name containing the
                // section tag.
                for (int x = 0; x < razdelList.getLength(); x++) {
                    if (razdelList.item(x).getNodeType() == Node.ELEMENT_NODE) {
                        Node razdelNode = razdelList.item(x);
                        String fTag = razdelNode.getNodeName();
                        // Descend by tag name, collecting matching children, until the section tag is reached
                        while (!fTag.toUpperCase().contains(finalTag.toUpperCase())) {
                            try {
                                // Looks up the first element with name fTag anywhere below the
                                // root, not necessarily the node reached so far, and scans its
                                // element children, adding those whose names match; kk ends as the
                                // last element child's name. Example: with tag "row", a child
                                // "section" whose children are three "row" elements adds all
                                // three, kk becomes "row", and the while condition then stops the
                                // descent.
                                NodeList childNodes = instanceRoot.getElementsByTagName(fTag).item(0).getChildNodes();
                                String kk = "";
                                for (int k = 0; k < childNodes.getLength(); k++) {
                                    if (childNodes.item(k).getNodeType() == Node.ELEMENT_NODE) {
                                        Node childNode = childNodes.item(k);
                                        kk = childNode.getNodeName();
                                        if (kk.toUpperCase().contains(finalTag.toUpperCase())) {
                                            if (childNode.getNodeType() == Node.ELEMENT_NODE) rootF.add(childNode);
                                        }
                                    }
                                }
                                // Stops when the last child has the same name as its parent;
                                // otherwise the descent follows only the last element child. An
                                // element with no element children leaves kk empty, and the lookup
                                // of an empty name finds nothing and ends in the catch.
                                if (kk.equals(fTag)) break;
                                fTag = kk;
                            } catch (Exception e) {
                                break;
                            }
                        }
                        // Once a descent has reached the section tag, later root children are not
                        // scanned.
                        if (fTag.toUpperCase().contains(finalTag.toUpperCase())) break;
                    }
                }
                // A section with no matches is still stored, as an empty list.
                instanceData.put(razdel, rootF);
            }
            return instanceData;
        } catch (Exception e) {
            throw new XmlXbrlConverterException("Failed to parse XML");
        }
    }

    /**
     * Builds one detached xbrli:context element: an entity with the fixed identifier scheme, a
     * duration or instant period, and a scenario. Only ParserConfigurationException is wrapped
     * here, so a malformed axis entry or period date escapes as an unchecked exception.
     */
    public Element makeContext(String contextId, String ogrn, String period, String duration, List<String> axis, String taxis, String taxisValue) throws XmlXbrlConverterException {
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();
            Element context = doc.createElement("xbrli:context");
            context.setAttribute("id", contextId);
            Element entity = doc.createElement("xbrli:entity");
            Element identifier = doc.createElement("xbrli:identifier");
            identifier.setAttribute("scheme", "http://www.ixravik.ru");
            identifier.setTextContent(ogrn);
            context.appendChild(entity);
            entity.appendChild(identifier);

            Element periodElement = doc.createElement("xbrli:period");
            // A non-null duration gives startDate and endDate, with the end being the report
            // period; otherwise the period is written as an instant.
            if (duration != null) {
                Element startDate = doc.createElement("xbrli:startDate");
                // The parsed date is discarded; the call only requires the period to be in
                // yyyy-MM-dd form and throws DateTimeParseException otherwise.
                LocalDate.parse(period,
                        DateTimeFormatter.ofPattern("yyyy-MM-dd"));

                String startDateValue;
                try {
                    startDateValue = DateService.resolveDate(duration, period);
                } catch (PeriodParseException e) {
                    throw new XmlXbrlConverterException("Unknown period");
                }

                startDate.setTextContent(startDateValue);
                periodElement.appendChild(startDate);

                Element endDate = doc.createElement("xbrli:endDate");
                endDate.setTextContent(period);
                periodElement.appendChild(endDate);
            } else {
                Element instant = doc.createElement("xbrli:instant");
                instant.setTextContent(period);
                periodElement.appendChild(instant);
            }
            context.appendChild(periodElement);

            // The scenario is appended even when it ends up empty.
            Element scenario = doc.createElement("xbrli:scenario");

            if(axis != null && !axis.isEmpty()){

                for (String axisValue : axis) {
                    // Each axis entry has the form dimension|member; for example "d:A|m:B" gives
                    // dimension "d:A" with text "m:B", and an entry without "|" throws
                    // ArrayIndexOutOfBoundsException.
                    String dimension = axisValue.split("\\|")[0];
                    String value = axisValue.split("\\|")[1];

                    Element explicitMember = doc.createElement("xbrldi:explicitMember");
                    explicitMember.setAttribute("dimension", dimension);
                    explicitMember.setTextContent(value);

                    scenario.appendChild(explicitMember);
                }
            }

            context.appendChild(scenario);

            // taxis has the form dimension|elementName; the named child element holds the typed
            // value from the row.
            if (taxis != null) {
                Element typedMember = doc.createElement("xbrldi:typedMember");
                typedMember.setAttribute("dimension",taxis.split("\\|")[0]);
                Element elemEt = doc.createElement(taxis.split("\\|")[1]);
                elemEt.setTextContent(taxisValue);
                typedMember.appendChild(elemEt);
                scenario.appendChild(typedMember);
            }

            return context;
        } catch (ParserConfigurationException e) {
            throw new XmlXbrlConverterException("Failed to make context");
        }
    }

    /**
     * Runs after fillcontext has filled the list; deep import copies each context into the root's
     * document, since appending a node owned by another document is not allowed in DOM.
     */
    public void writecontext(Element xbrl) {
        for (Element context : contexts) {
            Node importedNode = xbrl.getOwnerDocument().importNode(context,true);
            xbrl.appendChild(importedNode);
        }
    }

    /**
     * Serializes the root with indentation into a ByteArrayOutputStream, which is returned already
     * filled, so callers read the bytes from it rather than write to it.
     */
    public OutputStream saveXBRL(Element xbrl) throws XmlXbrlConverterException {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = null;
        try {
            transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "yes");
            DOMSource source = new DOMSource(xbrl);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(out);
            transformer.transform(source, result);
            return out;
        } catch (TransformerException e) {
            throw new XmlXbrlConverterException("Failed to save XBRL");
        }
    }

    /**
     * Builds one fact element named by var, referring to the given context, and adds it to the
     * variables list instead of returning it. unitRef and decimals are added only when non-empty.
     */
    public void makeVariable(String context_id, String var, Object enumVar, String text, String unit, String decimals) throws XmlXbrlConverterException {
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();
            Element variable = doc.createElement(var);
            variable.setAttribute("contextRef", context_id);
            if (unit != null && !unit.isEmpty()) {
                variable.setAttribute("unitRef", unit);
            }
            if (decimals != null && !decimals.isEmpty()) {
                variable.setAttribute("decimals", decimals);
            }
            // Jackson's convertValue returns null for null input, so a fact without an enum
            // mapping keeps its text unchanged.
            Map<String,String> enumMap = mapper.convertValue(enumVar, new TypeReference<Map<String,String>>(){});
            if (enumMap != null) {
                // Names containing Enumerator2 hold several values separated by spaces, each
                // mapped on its own; for example "a b" with the map {a: x} becomes "x b". Values
                // missing from the map pass through as they are.
                if (var.contains("Enumerator2")) {
                    variable.setTextContent(Arrays.stream(text.split(" ")).map(t -> enumMap.getOrDefault(t, t)).collect(Collectors.joining(" ")));
                } else {
                    variable.setTextContent(enumMap.getOrDefault(text, text));
                }
            } else {
                variable.setTextContent(text);
            }
            variables.add(variable);
        } catch (ParserConfigurationException e) {
            throw new XmlXbrlConverterException("Failed to make variable");
        }
    }

    /**
     * Imports the facts in the order they were made, after the units, so the facts come last in
     * the output.
     */
    public void writevariable(Element xbrl) {
        for (Element variable : variables) {
            Node importedNode = xbrl.getOwnerDocument().importNode(variable,true);
            xbrl.appendChild(importedNode);
        }
    }

    /**
     * Writes one xbrli:unit with a single measure for each entry of the mapping's units object,
     * directly into the root's document. Each entry needs id and text fields; a missing one makes
     * get return null and asText throw NullPointerException.
     */
    public void makeUnit(Element xbrl) {
        JsonNode unitsNode = mapping.get("units");
        if (unitsNode != null && unitsNode.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> unitsIterator = unitsNode.fields();
            while (unitsIterator.hasNext()) {
                Map.Entry<String, JsonNode> unitEntry = unitsIterator.next();
                String unitId = unitEntry.getValue().get("id").asText();
                String unitText = unitEntry.getValue().get("text").asText();
                Element unit = xbrl.getOwnerDocument().createElement("xbrli:unit");
                unit.setAttribute("id",unitId);
                Element measure = xbrl.getOwnerDocument().createElement("xbrli:measure");
                measure.setTextContent(unitText);
                unit.appendChild(measure);
                xbrl.appendChild(unit);
            }
        }
    }

    /**
     * Turns every mapped row attribute into a fact and gives each distinct combination of section,
     * axes, typed axis and duration one context. Deduplication relies on ReportXmlContextInfo's
     * equality, and ids have the form section_n.
     */
    @SuppressWarnings("unchecked")
    public void fillcontext(Map<String, Object> instanceData) throws XmlXbrlConverterException {
        Map<ReportXmlContextInfo, String> contextVarList = new HashMap<>();
        String contextIdTemp = null;
        List<String> keys = new ArrayList<>();
        // Only keys containing razdel are sections; the "period" and "ogrn" entries are skipped.
        for (String key : instanceData.keySet()) {
            if (key.contains("razdel")) {
                keys.add(key);
            }
        }
        // Sorting gives a fixed processing order and fixed ids, but it is lexicographic, so
        // razdel10 comes before razdel2.
        Collections.sort(keys);
        String ogrn = (String)instanceData.get("ogrn");
        String period = (String)instanceData.get("period");

        for (String key : keys) {
            List<Element> dataFull = (List)instanceData.get(key);
            // Each section needs all three objects axiss_y_synthetic, varible and taxis; a missing
            // one converts to null and the entrySet call below throws NullPointerException.
            Map<String, Map<String,List<String>>> axissYsyntheticMapping = mapper.convertValue(mapping.get("data")
                    .get(key).get("axiss_y_synthetic"),
                    new TypeReference<Map<String, Map<String,List<String>>>>() {});

            Map<String, Object> variableMapping = mapper.convertValue(mapping.get("data")
                    .get(key).get("varible"),
                    new TypeReference<LinkedHashMap<String, Object>>() {});

            Map<String, String> taxisMapping = mapper.convertValue(mapping.get("data")
                    .get(key).get("taxis"),
                    new TypeReference<Map<String,String>>() {});

            // The first character of each mapping key is dropped so that the rest can be matched
            // against row attribute names.
            Map<String, Map<String,List<String>>> axissYsynthetic = axissYsyntheticMapping.entrySet()
                    .stream()
                    .map(entry -> {
                        String updatedKey = entry.getKey().substring(1);
                        return new AbstractMap.SimpleEntry<String, Map<String,List<String>>>(updatedKey, entry.getValue());
                    })
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            Map<String, Object> variable = new LinkedHashMap<>();
            // A LinkedHashMap keeps the mapping's key order after the same first-character
            // removal.
            variableMapping.forEach((k, value) -> variable.put(k.substring(1), value));

            Map<String, String> taxis = taxisMapping.entrySet()
                    .stream()
                    .map(entry -> {
                        String updatedKey = entry.getKey().substring(1);
                        return new AbstractMap.SimpleEntry<String, String>(updatedKey, entry.getValue());
                    })
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            // The context counter restarts for each section; for example the first new context of
            // razdel1 gets the id razdel1_0.
            int i = 0;

            boolean check = true;
            for (Element dataStroka : dataFull) {

                List<String> defaultAxisStroka = new ArrayList<>();
                String taxisTemp = null;
                String taxisValueTemp = null;

                // The row's value of each synthetic attribute selects a list of extra axis entries
                // that apply to every fact of the row; an absent attribute reads as an empty
                // string and usually selects nothing.
                for (String axisPokKey : axissYsynthetic.keySet()) {
                    List<String> list = axissYsynthetic.get(axisPokKey).get(dataStroka.getAttribute(axisPokKey));
                    if (list != null) {
                        defaultAxisStroka.addAll(list);
                    }
                }

                // If several of the row's attributes have taxis mappings, the last one in the
                // attribute map's order wins.
                for (int j=0;j<dataStroka.getAttributes().getLength();j++){
                    String pokazatel = dataStroka.getAttributes().item(j).getNodeName();
                    if (taxis.get(pokazatel) != null) {
                        taxisTemp = taxis.get(pokazatel);
                        taxisValueTemp = dataStroka.getAttribute(pokazatel);
                    }
                }

                // Only attributes with a varible mapping produce facts; any other attribute is
                // ignored.
                for (int j=0;j<dataStroka.getAttributes().getLength();j++){

                    List<String> axisTemp = new ArrayList<>();
                    String pokazatel = dataStroka.getAttributes().item(j).getNodeName();

                    if (variable.get(pokazatel) != null) {

                        Map<String,Object> varData = mapper.convertValue(variable.get(pokazatel),
                                new TypeReference<Map<String,Object>>() {});

                        // The fact's own axis entries come before the row's defaults, and this
                        // order becomes part of the context key.
                        if (varData.get("axis") != null) {
                            axisTemp.addAll(mapper.convertValue(varData.get("axis"),new TypeReference<List<String>>() {}));
                            axisTemp.addAll(defaultAxisStroka);
                        } else {
                            axisTemp = new ArrayList<>(defaultAxisStroka);
                        }

                        ReportXmlContextInfo contextInfo = ReportXmlContextInfo.builder()
                                .razdel(key)
                                .axis(axisTemp)
                                .taxis(taxisTemp)
                                .taxisValue(taxisValueTemp)
                                .duration((String)varData.get("duration")).build();

                        // New combinations get the next id and a context element; repeated ones
                        // reuse the stored id.
                        if (!contextVarList.containsKey(contextInfo)) {
                            contextIdTemp = key + "_" + i;
                            contextVarList.put(contextInfo,contextIdTemp);
                            contexts.add(makeContext(contextVarList.get(contextInfo), ogrn, period, (String)varData.get("duration"), axisTemp, taxisTemp, taxisValueTemp));
                            i++;
                        }
                        // An enum2 mapping takes precedence over enum when both are present.
                        if (varData.get("enum2") != null) {
                            makeVariable(contextVarList.get(contextInfo), (String)varData.get("var"), varData.get("enum2"), dataStroka.getAttribute(pokazatel), (String)varData.get("unit"), (String)varData.get("decimals"));
                        } else {
                            makeVariable(contextVarList.get(contextInfo), (String)varData.get("var"), varData.get("enum"), dataStroka.getAttribute(pokazatel), (String)varData.get("unit"), (String)varData.get("decimals"));
                        }
                    }
                }
            }
        }
    }

    /**
     * After the lists are cleared, makeXBRL runs first because the writers below append into its
     * document. fillcontext must finish before the contexts and facts are written.
     */
    @Override
    public OutputStream transform(InputStream source) throws XmlXbrlConverterException{
        contexts.clear();
        variables.clear();
        Element xbrl = makeXBRL();
        Map<String, Object> instance = parseXML(source);
        fillcontext(instance);
        writecontext(xbrl);
        // Units are written after the contexts and before the facts, so they come between them in
        // the output.
        makeUnit(xbrl);
        writevariable(xbrl);
        // The XBRL is returned as a filled in-memory stream.
        return saveXBRL(xbrl);
    }
}
