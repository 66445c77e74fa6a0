/*
 * Builds an XBRL instance from report XML under one JSON mapping. transform creates the xbrli:xbrl
 * root with its header attributes and schemaRef. parseXML then reads the ogrn and period and
 * collects the row elements of each mapped section. fillContext turns every mapped row attribute
 * into a fact and creates or reuses a context for each distinct combination of section, axes,
 * typed axis and duration. Contexts and facts are built in throwaway documents and held in the
 * contexts and variables fields until writecontext and writevariable import them, with units
 * written in between.
 */
package ru.ixravik.xbrl.lib.converters.ver1;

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
 * Converts report XML to an XBRL instance using one JSON mapping. transform clears the contexts
 * and variables lists first, so an instance can run it more than once.
 */
public class XmlToXbrl implements ru.ixravik.xbrl.lib.converters.XmlToXbrl {

    /**
     * Parses the mapping, and in fillContext and makeVariable converts mapping subtrees into plain
     * maps and lists.
     */
    private ObjectMapper mapper;
    /**
     * Parsed mapping; the keys read here are xbrl_header, schemaref, root, data and units.
     */
    private JsonNode mapping;
    /**
     * contexts and variables are per-instance buffers that fillContext fills during transform;
     * every call on the instance shares them.
     */
    private List<Element> contexts;
    private List<Element> variables;

    /**
     * Only JSON syntax is checked here; a missing key shows up later as an exception during
     * transform.
     */
    public XmlToXbrl(String mappingJson) throws XmlXbrlConverterException {
        mapper = new ObjectMapper();
        try {
            mapping = mapper.readTree(mappingJson);
        } catch (IOException e) {
            throw new XmlXbrlConverterException("Failed to read mapping");
        }
        contexts = new ArrayList<>();
        variables = new ArrayList<>();
    }

    /**
     * Creates a fresh document whose root is xbrli:xbrl, and copies each field of xbrl_header onto
     * it as a text attribute. It then appends one simple link:schemaRef pointing at schemaref. Any
     * failure, including a null from a missing xbrl_header or schemaref, is reported as the same
     * converter exception.
     */
    private Element makeXBRL() throws XmlXbrlConverterException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        try {
            docBuilder = docFactory.newDocumentBuilder();

            Document doc = docBuilder.newDocument();

            Element xbrl = doc.createElement("xbrli:xbrl");
            doc.appendChild(xbrl);

            JsonNode header = mapping.get("xbrl_header");
            Iterator<String> itr = header.fieldNames();
            while (itr.hasNext()) {
                String key = itr.next();
                xbrl.setAttribute(key, header.get(key).asText());
            }

            Element schref = doc.createElement("link:schemaRef");
            schref.setAttribute("xlink:href", mapping.get("schemaref").asText());
            schref.setAttribute("xlink:type", "simple");
            xbrl.appendChild(schref);

            return xbrl;

        }catch (Exception e){
            throw new XmlXbrlConverterException("Failed to make XBRL document");
        }
    }

    /**
     * Returns a map holding period, ogrn and, for each section key under data, the list of row
     * elements found for it. Every exception inside, including those from null lookups, is
     * rewrapped as Failed to parse XML.
     */
    private Map<String, Object> parseXML(InputStream source) throws XmlXbrlConverterException {

        Map<String, Object> instanceData = new HashMap<>();
        XmlMappingHandler xmlMappingHandler = new XmlMappingHandler();
        try {
            // The bytes are read once and reused. The SAX pass into xmlMappingHandler must finish
            // before getOgrn is called below, and the DOM parse needs a stream of its own.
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

            // Takes the first element anywhere in the document with the mapping's root name. If
            // none exists, item(0) is null and the first use below throws.
            Element instanceRoot = (Element) doc.getElementsByTagName(mapping.get("root").asText()).item(0);

            // period comes from an attribute of the document element, not of instanceRoot; an
            // absent attribute gives an empty string.
            instanceData.put("period", instanceDoc.getAttribute("ОтчДата"));
            instanceData.put("ogrn", xmlMappingHandler.getOgrn());

            Iterator<String> it = mapping.get("data").fieldNames();
            while (it.hasNext()) {
                String razdel = it.next();
                JsonNode mappingRazdel = mapping.get("data").get(razdel);
                List<Node> rootF = new ArrayList<>();
                // Matching is a case-insensitive substring test, so a tag Strok also matches names
                // such as STROK1 or SubStrok.
                String finalTag = mappingRazdel.get("tag").asText();
                NodeList razdelList = instanceRoot.getChildNodes();
                // Siblings are scanned until one whose descent ends on a matching name is found; a
                // sibling whose descent fails is passed over by continue.
                for (int x = 0; x < razdelList.getLength(); x++) {
                    if (razdelList.item(x).getNodeType() == Node.ELEMENT_NODE) {
                        Node razdelNode = razdelList.item(x);
                        String fTag = razdelNode.getNodeName();
                        // Descend through nested elements until a tag matching the section tag is reached
                        while (!fTag.toUpperCase().contains(finalTag.toUpperCase())) {
                            try {
                                // getElementsByTagName searches all of instanceRoot by name, so
                                // the descent follows the first element with that name in document
                                // order, not necessarily razdelNode. Each pass adds every matching
                                // child to rootF, then moves on to the last element child. For
                                // example, with finalTag Strok and a child Sved holding Strok1 and
                                // Strok2, both are added, fTag becomes Strok2 and the loop ends.
                                NodeList childNodes = instanceRoot.getElementsByTagName(fTag).item(0).getChildNodes();
                                String kk = "";
                                for (int k = 0; k < childNodes.getLength(); k++) {
                                    if (childNodes.item(k).getNodeType() == Node.ELEMENT_NODE) {
                                        Node childNode = childNodes.item(k);
                                        kk = childNode.getNodeName();
                                        if (kk.toUpperCase().contains(finalTag.toUpperCase()) && childNode.getNodeType() == Node.ELEMENT_NODE)
                                            rootF.add(childNode);
                                    }
                                }
                                // Stops when the last child has its parent's name; otherwise the
                                // same lookup would repeat without end.
                                if (kk.equals(fTag))
                                    break;
                                fTag = kk;
                            } catch (Exception e) {
                                // An element with no element children leaves kk empty. The next
                                // lookup by an empty name then finds nothing, item(0) is null, and
                                // the resulting exception ends the descent here.
                                break;
                            }
                        }
                        // A sibling whose own name already matches never enters the descent, so
                        // the scan stops here without adding rows for it.
                        if (fTag.toUpperCase().contains(finalTag.toUpperCase()))
                            ;
                        else
                            continue;
                        break;
                    }
                }
                // A section with no match still gets an entry, holding an empty list.
                instanceData.put(razdel, rootF);
            }
        }catch(Exception e){
            throw new XmlXbrlConverterException("Failed to parse XML");
        }
        return instanceData;
    }

    /**
     * Builds one xbrli:context in its own document, with the entity identifier carrying ogrn under
     * a fixed scheme. The period is an instant of period when duration is null; otherwise it runs
     * from a startDate given by DateService.resolveDate to an endDate of period. A scenario is
     * added only when there are explicit or typed members.
     */
    private Element makeContext(String contextId, String ogrn, String period, String duration, List<String> axis, String taxis, String taxisValue) throws XmlXbrlConverterException {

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
            if (duration != null) {
                Element startDate = doc.createElement("xbrli:startDate");
                // The result is discarded: the call only checks that period is yyyy-MM-dd. A
                // mismatch throws an unchecked DateTimeParseException, which the catch below does
                // not handle.
                LocalDate.parse(period, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                String startDateValue;
                try{
                    startDateValue = DateService.resolveDate(duration, period);
                }catch (PeriodParseException e){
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

            List<Element> scenarioElements = new ArrayList<>();

            if (axis != null && !axis.isEmpty()) {
                for (String axisValue : axis) {
                    // Each axis entry has the form dimension|member; for example, d:Axis|m:Member
                    // gives dimension d:Axis with the text m:Member. An entry without | throws
                    // ArrayIndexOutOfBoundsException.
                    String dimension = axisValue.split("\\|")[0];
                    String value = axisValue.split("\\|")[1];
                    Element explicitMember = doc.createElement("xbrldi:explicitMember");
                    explicitMember.setAttribute("dimension", dimension);
                    explicitMember.setTextContent(value);
                    scenarioElements.add(explicitMember);
                }
            }

            // taxis has the form dimension|elementName, where the second part names the child
            // element that holds taxisValue.
            if (taxis != null) {
                Element typedMember = doc.createElement("xbrldi:typedMember");
                typedMember.setAttribute("dimension", taxis.split("\\|")[0]);
                Element elemEt = doc.createElement(taxis.split("\\|")[1]);
                elemEt.setTextContent(taxisValue);
                typedMember.appendChild(elemEt);
                scenarioElements.add(typedMember);
            }

            // Add scenario elements to the context
            if (!scenarioElements.isEmpty()) {
                Element scenario = doc.createElement("xbrli:scenario");
                scenarioElements.forEach(scenario::appendChild);
                context.appendChild(scenario);
            }

            return context;
        } catch (ParserConfigurationException e) {
            throw new XmlXbrlConverterException("Failed to make context");
        }
    }

    /**
     * Each context lives in its own document, so it is imported as a deep copy into the output
     * document. Appending it directly would raise a wrong-document DOM error.
     */
    private void writecontext(Element xbrl) {
        for (Element context : contexts) {
            Node importedNode = xbrl.getOwnerDocument().importNode(context, true);
            xbrl.appendChild(importedNode);
        }
    }

    /**
     * Serializes the finished tree into an in-memory buffer and returns that buffer, whose
     * contents are the XBRL bytes.
     */
    private OutputStream saveXBRL(Element xbrl) throws XmlXbrlConverterException {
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
     * Creates the fact element named var with a contextRef, plus unitRef and decimals when they
     * are non-empty, and adds it to variables for writevariable. When enumVar is not null it maps
     * report codes to output values, and unmapped codes pass through unchanged.
     */
    private void makeVariable(String context_id, String var, Object enumVar, String text, String unit, String decimals) throws XmlXbrlConverterException {
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();

            Element variable = doc.createElement(var);
            variable.setAttribute("contextRef", context_id);
            if (unit != null && !unit.isEmpty()) {
                variable.setAttribute("unitRef", unit);
            }
            if (decimals != null && !decimals.isEmpty()){
                variable.setAttribute("decimals", decimals);
            }

            Map<String, String> enumMap = mapper.convertValue(enumVar, new TypeReference<Map<String, String>>() {}
            );
            if (enumMap != null) {
                // Names containing Enumerator2 hold space-separated code lists that are mapped one
                // code at a time. For example, with {1: a:X, 2: a:Y} the text 1 2 3 becomes a:X
                // a:Y 3. Any other name maps the whole text as a single code.
                if (var.contains("Enumerator2")) {
                    variable.setTextContent(Arrays.stream(text.split(" ")).map(code -> enumMap.getOrDefault(code, code)).collect(Collectors.joining(" ")));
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

    private void writevariable(Element xbrl) {
        for (Element variable : variables) {
            Node importedNode = xbrl.getOwnerDocument().importNode(variable, true);
            xbrl.appendChild(importedNode);
        }
    }

    /**
     * Appends one xbrli:unit with a single measure for each entry under units; these ids are the
     * targets of the facts' unitRef values. Each entry needs both id and text, or get returns null
     * and asText throws.
     */
    private void makeUnit(Element xbrl) {
        JsonNode unitsNode = mapping.get("units");

        if (unitsNode == null || !unitsNode.isObject()) {
            return;
        }

        Iterator<Map.Entry<String, JsonNode>> unitsIterator = unitsNode.fields();
        while (unitsIterator.hasNext()) {
            Map.Entry<String, JsonNode> unitEntry = unitsIterator.next();
            String unitId = unitEntry.getValue().get("id").asText();
            String unitText = unitEntry.getValue().get("text").asText();

            Element unit = xbrl.getOwnerDocument().createElement("xbrli:unit");
            unit.setAttribute("id", unitId);

            Element measure = xbrl.getOwnerDocument().createElement("xbrli:measure");
            measure.setTextContent(unitText);

            unit.appendChild(measure);
            xbrl.appendChild(unit);
        }
    }

    /**
     * For each section, row element and row attribute listed under varible, emits one fact and
     * makes sure its context exists. A new combination of section, axes, typed axis and value, and
     * duration gets the id key_i, where i counts new contexts in that section (razdel1_0,
     * razdel1_1). A combination already held in contextVarList reuses its stored id.
     */
    private void fillContext(Map<String, Object> instanceData) throws XmlXbrlConverterException {
        Map<ReportXmlContextInfo,String > contextVarList = new HashMap<>();
        String contextIdTemp = null;
        List<String> keys = new ArrayList<>();
        // Only instanceData keys containing razdel are processed, which leaves out period and
        // ogrn. They are sorted as strings, so razdel10 comes before razdel2.
        for (String key : instanceData.keySet()) if (key.contains("razdel")) keys.add(key);
        Collections.sort(keys);

        String ogrn = (String) instanceData.get("ogrn");
        String period = (String) instanceData.get("period");

        for(String key:keys) {
            List<Element> dataFull = (List<Element>) instanceData.get(key);

            // Each section needs axiss_y_synthetic, varible and taxis. A missing one converts to
            // null, and the entrySet or forEach call below then throws.
            Map<String, Map<String, List<String>>> axissYsyntheticMapping = mapper.convertValue(mapping.get("data").get(key).get("axiss_y_synthetic"),
                    new TypeReference<Map<String, Map<String, List<String>>>>() {
                    }
            );

            Map<String, Object> varibleMapping = mapper.convertValue(mapping.get("data").get(key).get("varible"),
                    new TypeReference<LinkedHashMap<String, Object>>() {
                    }
            );

            Map<String, String> taxisMapping = mapper.convertValue(mapping.get("data").get(key).get("taxis"),
                    new TypeReference<Map<String, String>>() {
                    }
            );

            // Mapping keys carry a one-character prefix before the attribute name
            Map<String, Map<String, List<String>>> axissYsynthetic = axissYsyntheticMapping.entrySet().stream()
                    .map(entry -> {
                        String updatedKey = entry.getKey().substring(1);
                        return new AbstractMap.SimpleEntry<>(updatedKey, entry.getValue());
                    })
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            // The LinkedHashMap keeps varible in mapping order, and a stripped key that repeats
            // overwrites the earlier one. The toMap calls instead throw IllegalStateException on a
            // duplicate stripped key.
            Map<String, Object> varible = new LinkedHashMap<>();
            varibleMapping.forEach((k, value) -> varible.put(k.substring(1), value));

            Map<String, String> taxis = taxisMapping.entrySet().stream()
                    .map(entry -> {
                        String updatedKey = entry.getKey().substring(1);
                        return new AbstractMap.SimpleEntry<>(updatedKey, entry.getValue());
                    })
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            // i is kept per section and advances only when a new context is created.
            int i = 0;
            for (Element dataStroka : dataFull) {
                List<String> defaultAxisStroka = new ArrayList<>();
                String taxisTemp = null;
                String taxisValueTemp = null;
                // axiss_y_synthetic maps an attribute name to attribute values and their axis
                // entries. For example, {Kod: {01: [d:A|m:B]}} adds d:A|m:B to every fact of a row
                // whose Kod is 01. A value without an entry adds nothing.
                for (String axisPokKey : axissYsynthetic.keySet()) {
                    List<String> lista = axissYsynthetic.get(axisPokKey).get(dataStroka.getAttribute(axisPokKey));
                    if (lista != null)
                        defaultAxisStroka.addAll(lista);
                }

                // If several attributes map to a typed axis, the last one in attribute-list order
                // wins, and that pair applies to every fact in the row.
                for (int j = 0; j < dataStroka.getAttributes().getLength(); j++) {
                    String pokazatel = dataStroka.getAttributes().item(j).getNodeName();
                    if (taxis.get(pokazatel) != null) {
                        taxisTemp = taxis.get(pokazatel);
                        taxisValueTemp = dataStroka.getAttribute(pokazatel);
                    }
                }

                for (int j = 0; j < dataStroka.getAttributes().getLength(); j++) {
                    List<String > axisTemp = new ArrayList<>();
                    String pokazatel = dataStroka.getAttributes().item(j).getNodeName();
                    if (varible.get(pokazatel) != null) {
                        Map<String, Object> varData = mapper.convertValue(varible.get(pokazatel),
                                new TypeReference<Map<String, Object>>() {
                                }
                        );

                        // A fact's own axis entries come first, followed by the row's synthetic
                        // axes; this order becomes the order of the explicitMember elements in
                        // makeContext.
                        if(varData.get("axis")!=null){
                            axisTemp.addAll(mapper.convertValue(varData.get("axis"),new TypeReference<List<String>>(){}));
                            axisTemp.addAll(defaultAxisStroka);
                        }else{
                            axisTemp = new ArrayList<>(defaultAxisStroka);
                        }

                        // duration is cast from the mapping, so it must be a JSON string or
                        // absent; absent gives an instant context.
                        ReportXmlContextInfo contextInfo = ReportXmlContextInfo.builder()
                                .razdel(key)
                                .axis(axisTemp)
                                .taxis(taxisTemp)
                                .taxisValue(taxisValueTemp)
                                .duration((String)varData.get("duration"))
                                .build();
                        if(!contextVarList.containsKey(contextInfo)){
                            contextIdTemp = key + "_" + i;
                            contextVarList.put(contextInfo,contextIdTemp);
                            contexts.add(makeContext(contextVarList.get(contextInfo), ogrn, period, (String)varData.get("duration"), axisTemp, taxisTemp,
                                    taxisValueTemp));
                            i++;
                        }

                        // enum2 takes precedence over enum when both are present.
                        if (varData.get("enum2") != null)
                            makeVariable(contextVarList.get(contextInfo), (String)varData.get("var"), varData.get("enum2"), dataStroka.getAttribute(pokazatel),
                                    (String)varData.get("unit"), (String)varData.get("decimals"));
                        else
                            makeVariable(contextVarList.get(contextInfo), (String)varData.get("var"), varData.get("enum"), dataStroka.getAttribute(pokazatel),
                                    (String)varData.get("unit"), (String)varData.get("decimals"));
                    }
                }
            }
        }
    }

    /**
     * Runs the steps in the order the output needs. fillContext builds contexts and facts before
     * writecontext copies them in, and units are written before the facts, so the instance reads
     * schemaRef, contexts, units, then facts.
     */
    @Override
    public OutputStream transform(InputStream source) throws XmlXbrlConverterException {
        contexts.clear();
        variables.clear();
        // The header is built before the input is read, so a bad xbrl_header or schemaref fails
        // without parsing the source.
        Element xbrl = makeXBRL();
        Map<String, Object> instance = parseXML(source);

        fillContext(instance);
        writecontext(xbrl);

        makeUnit(xbrl);

        writevariable(xbrl);
        return saveXBRL(xbrl);
    }
}
