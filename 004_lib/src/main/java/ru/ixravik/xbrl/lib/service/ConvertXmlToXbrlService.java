/*
 * Converts an XML report, validated against a supplied XSD schema, into an XBRL instance document
 * that is returned as an in-memory stream. The public entry points differ only in where the table
 * caches (TreeBasedTable) come from: a directory of JSON files, a zip archive, or one JSON object
 * keyed by role. All of them feed a single private pipeline. That pipeline builds a
 * schema-validating parser, parses the report and the schema, walks the report tree into an
 * InstanceXbrl of contexts and facts, loads the XPath response JSON, passes everything to
 * XbrlDocumentCreator and serializes the result. Each stage maps its failures to its own
 * ConversionException error code.
 */
package ru.ixravik.xbrl.lib.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import ru.ixravik.xbrl.lib.builders.xbrl.XbrlDocumentCreator;
import ru.ixravik.xbrl.lib.dto.Role;
import ru.ixravik.xbrl.lib.dto.StructureTablesWithUT;
import ru.ixravik.xbrl.lib.dto.TreeBasedTable;
import ru.ixravik.xbrl.lib.exceptions.ConversionException;
import ru.ixravik.xbrl.lib.exceptions.Error;
import ru.ixravik.xbrl.lib.handlers.ValidationHandler;
import ru.ixravik.xbrl.lib.model.xbrl.InstanceXbrl;
import ru.ixravik.xbrl.lib.model.xbrl.TypeValue;
import ru.ixravik.xbrl.lib.model.xbrl.XbrlContext;
import ru.ixravik.xbrl.lib.model.xbrl.XbrlFact;
import ru.ixravik.xbrl.lib.model.xsd.PeriodXpath;
import ru.ixravik.xbrl.lib.utils.DataFinder;
import ru.ixravik.xbrl.lib.utils.MemoryInfo;
import ru.ixravik.xbrl.lib.utils.ZipUtil;

public class ConvertXmlToXbrlService {
    /**
     * JUL logger assigned by the static initializer; printErrorToLog and the progress messages in
     * the pipeline depend on it.
     */
    static Logger logger;
    private final static org.slf4j.Logger log = LoggerFactory.getLogger(ConvertXmlToXbrlService.class);

    //Читаем настройки логов
    static {
        // Applies log.config from the classpath to the global LogManager once, at class load; if
        // the file is missing or unreadable the RuntimeException aborts class initialization, so
        // no method of this class can then be used.
        ClassPathResource resource =
                new ClassPathResource("log.config");
        try (InputStream ins = resource.getInputStream()) {
            LogManager.getLogManager().readConfiguration(ins);
            logger = Logger.getLogger(ConvertXmlToXbrlService.class.getName());
        } catch (Exception ex) {
            throw new RuntimeException("не найден файл настроек для логов log.config");
        }
    }

    /**
     * Reads every regular file directly inside entryPointPath as one TreeBasedTable JSON;
     * subdirectories are skipped, not searched. A read or parse failure in any single file aborts
     * the whole conversion with INVALID_JSON_CACHE.
     */
    private static InputStream xmlToXbrl(InputStream inputXml, InputStream inputXsd, Path entryPointPath,
                                         InputStream xPaths) throws ConversionException {
        Set<TreeBasedTable> treeBasedTableSet = new HashSet<>(); //список кэшей
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(entryPointPath)) {
            for (Path path : stream) {
                if (!Files.isDirectory(path)) {
                    try (InputStream input = Files.newInputStream(Paths.get(path.toString()))) {
                        ObjectMapper objectMapper = new ObjectMapper();
                        TreeBasedTable treeBasedTable = objectMapper.readValue(input, TreeBasedTable.class);
                        treeBasedTableSet.add(treeBasedTable);
                    }
                }
            }
        } catch (Exception ex) {
            printErrorToLog(ex);
            throw new ConversionException(Error.INVALID_JSON_CACHE, ex.getMessage(), ex);
        }
        return xmlToXbrl(inputXml, inputXsd, treeBasedTableSet, xPaths);
    }

    /**
     * Cache variant for a zip archive: each extracted entry's bytes are bound to a TreeBasedTable.
     * extractCache runs outside the try, so whatever it throws is not remapped to
     * INVALID_JSON_CACHE.
     */
    public static InputStream xmlToXbrl(InputStream inputXml, InputStream inputXsd, InputStream epCache,
                                        InputStream xPaths) throws ConversionException {
        Set<TreeBasedTable> treeBasedTableSet = new HashSet<>(); //список кэшей
        HashMap<String, byte[]> treeBasedTablesList = ZipUtil.extractCache(epCache);
        try {
            for (String key : treeBasedTablesList.keySet()) {
                try (InputStream input = new ByteArrayInputStream(treeBasedTablesList.get(key))) {
                    ObjectMapper objectMapper = new ObjectMapper();
                    TreeBasedTable treeBasedTable = objectMapper.readValue(input, TreeBasedTable.class);
                    treeBasedTableSet.add(treeBasedTable);
                }
            }
        } catch (Exception ex) {
            printErrorToLog(ex);
            throw new ConversionException(Error.INVALID_JSON_CACHE, ex.getMessage(), ex);
        }
        return xmlToXbrl(inputXml, inputXsd, treeBasedTableSet, xPaths);
    }

    /**
     * File-path entry point: opens the report, schema and XPath files and delegates to the
     * directory-cache variant. A ConversionException from deeper stages is rethrown unchanged to
     * keep its error code, while other failures, such as a missing file, become ILLEGAL_ARGS. The
     * returned stream is a byte-array copy, so closing the file streams here does not affect it.
     */
    public static InputStream xmlToXbrl(File inputXml, String xsdSchemaPath, Path entryPointPath,
                                        String unitsUri, String periodsUri, String ep,
                                        String xPaths) throws ConversionException {
        try (InputStream inputStreamXml = new FileInputStream(inputXml);
             InputStream inputStreamXsd = new FileInputStream(xsdSchemaPath);
             InputStream inputStreamXPaths = new FileInputStream(xPaths)) {
            return xmlToXbrl(inputStreamXml, inputStreamXsd, entryPointPath, inputStreamXPaths);
        } catch (ConversionException ex) {
            throw ex;
        } catch (Exception ex) {
            printErrorToLog(ex);
            throw new ConversionException(Error.ILLEGAL_ARGS, ex.getMessage(), ex);
        }
    }

    /**
     * Cache variant where epCache holds a bare JSON value rather than a full object, for example
     * {"roleA":{...}}. It is wrapped as {"Value":{"roleA":{...}}} so Jackson can bind it to
     * StructureTablesWithUT. Any failure here, JSON errors included, is reported as ILLEGAL_ARGS.
     */
    public static InputStream xmlToXbrl2(InputStream inputXml, InputStream inputXsd, InputStream epCache,
                                        InputStream xPaths) throws ConversionException {
        Set<TreeBasedTable> treeBasedTableSet = new HashSet<>(); //список кэшей
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            baos.writeBytes("{\"Value\":".getBytes(StandardCharsets.UTF_8));
            baos.writeBytes(epCache.readAllBytes());
            baos.writeBytes("}".getBytes(StandardCharsets.UTF_8));
            ObjectMapper objectMapper = new ObjectMapper();
            StructureTablesWithUT structureTablesWithUT = objectMapper.readValue(new ByteArrayInputStream(baos.toByteArray()),
                    StructureTablesWithUT.class);
            for (String roleName : structureTablesWithUT.treeBasedTableHashMap.keySet()) {
                TreeBasedTable treeBasedTable = structureTablesWithUT.treeBasedTableHashMap.get(roleName);
                // The role name exists only as the map key, so it is combined with the table's
                // roleLabel into a Role and attached to the table.
                Role role = new Role();
                role.label = treeBasedTable.roleLabel;
                role.name = roleName;
                treeBasedTable.role = role;
                // When the templates arrived only in uniDataTemplatesNew, they are copied into
                // uniDataTemplates.values so readers of that field see them; a non-empty values
                // list is kept as it is.
                if (!treeBasedTable.uniDataTemplatesNew.isEmpty() && treeBasedTable.uniDataTemplates.values.isEmpty())
                    treeBasedTable.uniDataTemplates.values = treeBasedTable.uniDataTemplatesNew;
                treeBasedTableSet.add(treeBasedTable);
            }
        } catch (Exception ex) {
            printErrorToLog(ex);
            throw new ConversionException(Error.ILLEGAL_ARGS, ex.getMessage(), ex);
        }
        return xmlToXbrl(inputXml, inputXsd, treeBasedTableSet, xPaths);
    }

    /**
     * Core pipeline shared by every entry point; the order is fixed because the report can only be
     * parsed once the schema is compiled, and the document can only be built once both the facts
     * and the XPath response are loaded.
     */
    private static InputStream xmlToXbrl(InputStream inputXml, InputStream inputXsd,
                                         Set<TreeBasedTable> treeBasedTables, InputStream xPaths) throws ConversionException {
        logger.info("Start convert to xbrl: " + LocalTime.now());
        Date curDate = new Date();

        ByteArrayOutputStream respBaos = new ByteArrayOutputStream();
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        Schema schema;
        Document inputDoc, xsdSchema;
        byte[] xsdBytes;

        try {
            // The XSD stream can be consumed only once, so its bytes are buffered and reused
            // twice: to compile the validating Schema and to parse the XSD as a DOM for metadata.
            xsdBytes = inputXsd.readAllBytes();
            schema = factory.newSchema(new StreamSource(new ByteArrayInputStream(xsdBytes)));
            // With the schema attached, whitespace between elements is dropped. parseXmlElement
            // relies on this, because it walks getFirstChild/getNextSibling and tests for element
            // nodes.
            docFactory.setIgnoringElementContentWhitespace(true);
            docFactory.setIgnoringComments(true);
            docFactory.setSchema(schema);
            // Namespace awareness is required because the tree walk and the role names use
            // getLocalName, which a non-namespace-aware DOM leaves null.
            docFactory.setNamespaceAware(true);
            //запрещаем внешние сущности во входном документе
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ex) {
            printErrorToLog(ex);
            throw new ConversionException(Error.INVALID_XSD_SCHEMA, ex.getMessage(), ex);
        }
        try {
            // Validation and parse problems arrive as SAXException and become VALIDATION_ERROR;
            // any other failure while reading the documents becomes INVALID_XML_DOC.
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            docBuilder.setErrorHandler(new ValidationHandler());
            //Документ xml отчета
            inputDoc = docBuilder.parse(inputXml);
            //Документ xml схемы для получения XSD документа
            docFactory = DocumentBuilderFactory.newInstance();
            // A fresh factory without the report schema, so the XSD itself is parsed as plain XML,
            // again with external entities disabled.
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilder = docFactory.newDocumentBuilder();
            xsdSchema = docBuilder.parse(new ByteArrayInputStream(xsdBytes));
        } catch (SAXException ex) {
            printErrorToLog(ex);
            throw new ConversionException(Error.VALIDATION_ERROR, ex.getMessage(), ex);
        } catch (Exception ex) {
            printErrorToLog(ex);
            throw new ConversionException(Error.INVALID_XML_DOC, ex.getMessage(), ex);
        }
        // The entry point taken from the XSD is used twice: to find the reporting date and to
        // drive XbrlDocumentCreator.
        String entryPointFromXsd = DataFinder.getEntryPointFromXsd(xsdSchema);

        //получаем базовый объект в который будем преобразовывать xml
        InstanceXbrl instanceXbrl = new InstanceXbrl();
        // The identifier comes from the OGRN attribute of the report root; if it is absent, DOM
        // getAttribute yields an empty string rather than null.
        instanceXbrl.setIdentifier(inputDoc.getDocumentElement().getAttribute("OGRN"));
        instanceXbrl.getXPathsRequest().setTaxonomyId(xsdSchema.getDocumentElement().getAttribute("version"));
        instanceXbrl.getXPathsRequest().parameters.put("refPeriodEnd",
                DataFinder.findOtchData(inputDoc, DataFinder.getXsdNamespace(xsdSchema), entryPointFromXsd));
        //Получаем роли и рекурсивно парсим каждый узел и его содержимое
        for (Node roleNode = inputDoc.getDocumentElement().getFirstChild();
             roleNode != null; roleNode = roleNode.getNextSibling()) {
            // Each direct child of the report root is treated as a role. It is recorded by local
            // name and parsed under its own fresh context named after the role.
            instanceXbrl.getRoles().add(roleNode.getLocalName());
            parseXmlRole(instanceXbrl, xsdSchema, roleNode,
                    new XbrlContext(roleNode.getLocalName(), instanceXbrl));
        }
        logger.info("AfterParsingXmlToObjects: " + MemoryInfo.memoryValues());
        // Closes the caller's xPaths stream; the JSON is bound to an untyped HashMap and stored as
        // the XPath response.
        try (InputStream input = xPaths) {
            ObjectMapper objectMapper = new ObjectMapper();
            instanceXbrl.setXPathResponse(objectMapper.readValue(input, HashMap.class));
        } catch (Exception ex) {
            printErrorToLog(ex);
            throw new ConversionException(Error.INVALID_JSON_XPATH, ex.getMessage(), ex);
        }
        var xbrlXml = convertInstanceToDoc(instanceXbrl, treeBasedTables, entryPointFromXsd);
        logger.info("AfterCreatingXmlInstance: " + MemoryInfo.memoryValues());
        byte[] xbrlBytes;
        try {
            StreamResult result = new StreamResult(respBaos);
            // The XML declaration and the comment mark are written by hand ahead of the transform
            // output, and OMIT_XML_DECLARATION stops the transformer from emitting a second
            // declaration after the comment.
            String sb = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" +
                    DataFinder.createCommentMarkText() +
                    "\n";
            respBaos.writeBytes(sb.getBytes(StandardCharsets.UTF_8));
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // Indent width property recognized by the JDK's built-in transformer; without it
            // INDENT=yes may produce no visible indentation.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(new DOMSource(xbrlXml), result);
            xbrlBytes = respBaos.toByteArray();
        } catch (Exception ex) {
            printErrorToLog(ex);
            throw new ConversionException(Error.XML_TRANSFORM_ERROR, ex.getMessage(), ex);
        }
        logger.info("AfterAllOperations: " + MemoryInfo.memoryValues());
        logger.info("End convert to xbrl: " + LocalTime.now());
        // Elapsed wall-clock time in milliseconds since curDate was taken at the start of the
        // pipeline.
        logger.info("Total time: " + ((new Date()).getTime() - curDate.getTime()) + " mls");
        return new ByteArrayInputStream(xbrlBytes);
    }

    /**
     * The role element itself produces neither a fact nor an axis; parsing starts at its first
     * child, with the role context as the parent.
     */
    private static void parseXmlRole(InstanceXbrl xbrl, Document xsdSchema, Node role,
                                     XbrlContext parentContext) throws ConversionException {
        parseXmlElement(xbrl, xsdSchema, role.getFirstChild(), parentContext);
    }

    /**
     * Walks one branch downward via getFirstChild. An element with element children is an axis
     * member: its following siblings are parsed first in their own recursive call, then its value
     * is added to baseContext and the walk descends into it. An element without element children
     * starts a run of sibling facts, and the first sibling that is a nested group hands the rest
     * of that run to a recursive call.
     */
    private static void parseXmlElement(InstanceXbrl xbrl, Document xsdSchema,
                                        Node memberNodeInner, XbrlContext parentContext) throws ConversionException {
        // Contexts created in this call, keyed by period formula, so sibling facts with the same
        // period reuse one context without a scan of every context in the instance.
        HashMap<String, XbrlContext> contexts = new HashMap<>();
        // Each call works on its own base context: the parent's roles and axis entries are copied
        // entry by entry, so axes added at this level never change the parent's map.
        XbrlContext baseContext = new XbrlContext(xbrl);
        baseContext.appendRoles(parentContext.getLinkedRoles());
        //переносим HAxis из контекста предыдущего уровня
        for (String memberName : parentContext.getHAxis().keySet()) {
            baseContext.getHAxis().put(memberName, parentContext.getHAxis().get(memberName));
        }
        //цикл по всем элементам, в которых находится либо показатель либо ось
        for (; memberNodeInner != null; memberNodeInner = memberNodeInner.getFirstChild()) {
            //если тип узла - элемент то обрабатываем его
            if (memberNodeInner.getNodeType() == Node.ELEMENT_NODE) {
                // Fact branch: the node has no children, or its first child is text.
                if (!(memberNodeInner.hasChildNodes() &&
                        memberNodeInner.getFirstChild().getNodeType() == Node.ELEMENT_NODE)) {
                    //получаем список полей и строки для каждого такого кода поля
                    for (Node nodeWithConcept = memberNodeInner;
                         nodeWithConcept != null;
                         nodeWithConcept = nodeWithConcept.getNextSibling()) {
                        // Empty elements with no children are skipped and produce no fact.
                        if (nodeWithConcept.hasChildNodes()) {
                            if (nodeWithConcept.getFirstChild().getNodeType() == Node.ELEMENT_NODE) {
                                // Recursing on this sibling also covers every sibling after it,
                                // because the recursive call treats it as an axis member and
                                // parses its next siblings; the break stops them being processed
                                // twice.
                                parseXmlElement(xbrl, xsdSchema, nodeWithConcept, baseContext);
                                break;
                            } else {
                                XbrlFact fact = new XbrlFact();
                                Element factElement = (Element) nodeWithConcept;
                                try {
                                    // Instant periods use a single XPath as the key; durations
                                    // join end and start, for example end "E" and start "S" give
                                    // the key "E_S".
                                    PeriodXpath formula = DataFinder.findPeriodFormula(nodeWithConcept, xsdSchema);
                                    String formulaKey = formula.isInstant() ? formula.getPeriodInstantXpath() :
                                            formula.getPeriodEndXpath() + "_" + formula.getPeriodStartXpath();
                                    // Looks for a context anywhere in the instance with the same
                                    // axis values and the same period key, so identical contexts
                                    // from different branches or roles are merged.
                                    Optional<XbrlContext> optionalXbrlContext = xbrl.getContexts().stream()
                                            .filter(cont -> cont.isEqualAxisMap(baseContext.getHAxis()) &&
                                                    cont.getFormula().equals(formulaKey)) //проверяем по дате и по аналитике
                                            .findFirst();

                                    XbrlContext currentContext;
                                    // Order of lookup: this call's local cache first, then the
                                    // instance-wide list, and only then a new context. A context
                                    // reused from the list gains this level's roles.
                                    if (contexts.containsKey(formulaKey)) { //проверка есть ли тут же контекст
                                        currentContext = contexts.get(formulaKey);
                                    } else if (optionalXbrlContext.isPresent()) { //проверка есть ли такой уже
                                        currentContext = optionalXbrlContext.get();
                                        currentContext.appendRoles(baseContext.getLinkedRoles());
                                    } else { //еще нет такого контекста, создаем новый
                                        xbrl.increaseContextCounter();
                                        currentContext = new XbrlContext(xbrl);
                                        currentContext.appendRoles(baseContext.getLinkedRoles());
                                        currentContext.setFormula(formulaKey);

                                        // The id comes from a random UUID rather than the counter,
                                        // so it stays unique no matter how many contexts the
                                        // instance holds.
                                        currentContext.setId("m" + UUID.randomUUID());
                                        //Заполняем измерения в контексте (оси и элементы оси)
                                        for (String memberName : baseContext.getHAxis().keySet()) {
                                            currentContext.getHAxis().put(memberName, baseContext.getHAxis().get(memberName));
                                        }
                                        contexts.put(formulaKey, currentContext);
                                        xbrl.getContexts().add(currentContext);
                                    }
                                    // Text from "__" on is treated as a suffix and removed, so
                                    // "Revenue__p1" gives "Revenue". Because the check is > 0, a
                                    // name without "__" or one starting with it keeps its full
                                    // name.
                                    Integer periodTagIndex = factElement.getLocalName().indexOf("__");
                                    if (periodTagIndex.intValue() > 0) {
                                        fact.setName(factElement.getLocalName().substring(0, periodTagIndex.intValue()));
                                    } else {
                                        fact.setName(factElement.getLocalName());
                                    }
                                    fact.setPeriod(formula);
                                    fact.setContext(currentContext);
                                    fact.setContextId(currentContext.getId());
                                    currentContext.getFacts().add(fact);
                                    // An enumeration member found in the XSD takes precedence over
                                    // the element's raw text value.
                                    String enumMember = DataFinder.findEnumMemberByValue(factElement, xsdSchema);
                                    fact.setValue(enumMember == null ? factElement.getFirstChild().getNodeValue() : enumMember);
                                    // Both parts of a duration key are requested, so "E_S" adds
                                    // "E" and "S" to the XPath request.
                                    xbrl.getXPathsRequest().xpath.addAll(List.of(formulaKey.split("_")));
                                    xbrl.getFacts().add(fact);
                                } catch (Exception ex) {
                                    // Any failure while binding the fact is reported as
                                    // INVALID_FACT, with the element's tag name in the message.
                                    String message = "Для показателя " + factElement.getTagName() +
                                            "не удалось связать контекст по формуле дат. " + ex.getMessage();
                                    printErrorToLog(ex);

                                    throw new ConversionException(Error.INVALID_FACT, message, ex);
                                }
                            }
                        }
                    }
                } else {
                    // The siblings are parsed before this member's axis value is put into
                    // baseContext. The recursive call copies baseContext on entry, so reversing
                    // the order would leak this member's axis into its siblings.
                    Node memberNodeNext = memberNodeInner.getNextSibling();
                    if (memberNodeNext != null) {
                        parseXmlElement(xbrl, xsdSchema, memberNodeNext, baseContext);
                    }
                    Element memberElement = (Element) memberNodeInner;
                    TypeValue typeValue = new TypeValue();
                    try {
                        // Typed axis: the first attribute's local name becomes the type and its
                        // value (or a matching enum member) the value, keyed by the element's
                        // local name.
                        if (memberElement.hasAttributes()) {
                            Node attributeNode = memberElement.getAttributes().item(0);
                            String enumMember = DataFinder.findEnumMemberByValue(memberElement, xsdSchema);
                            typeValue.setType(attributeNode.getLocalName());
                            typeValue.setValue(enumMember == null ? attributeNode.getNodeValue() : enumMember);
                            baseContext.getHAxis()
                                    .put(memberElement.getLocalName(), typeValue);
                        } else {
                            // Explicit member encoded in the name, for example "Axis__Member"
                            // gives key "Axis" and value "Member". A name without "__" makes
                            // substring(0, -1) throw, which surfaces as INVALID_CONTEXT.
                            typeValue.setValue(memberElement.getLocalName().substring(memberElement.getLocalName().indexOf("__") + 2));
                            baseContext.getHAxis()
                                    .put(memberElement.getLocalName().substring(0, memberElement.getLocalName().indexOf("__")), typeValue);
                        }
                    } catch (Exception ex) {
                        String message = "Для оси " + memberElement.getTagName() + "не удалось подставить значение. " + ex.getMessage();
                        printErrorToLog(ex);
                        throw new ConversionException(Error.INVALID_CONTEXT, message, ex);
                    }
                }
            }
        }
    }

    /**
     * Delegates the building of the XBRL DOM to XbrlDocumentCreator, with the parsed instance, the
     * table caches and the entry point.
     */
    private static Document convertInstanceToDoc(InstanceXbrl instance, Set<TreeBasedTable> treeBasedTables,
                                                 String ep) throws ConversionException {
        XbrlDocumentCreator xbrlDocumentCreator = new XbrlDocumentCreator(instance, treeBasedTables, ep);
        return xbrlDocumentCreator.build();
    }

    /**
     * Logs the message and the full stack trace at SEVERE level through the JUL logger before the
     * caller wraps the exception.
     */
    private static void printErrorToLog(Exception ex) {
        logger.severe(ex.getMessage());
        logger.severe(Arrays.toString(ex.getStackTrace()));
    }
}
