/*
 * Converts an XBRL instance into an XML report laid out by a form's XSD schema and a JSON map of
 * paths. The stream entry point parses the instance into an InstanceXbrl and the schema into a
 * DOM, then passes both with the JSON map to parseInstanceToDoc. That method files each fact under
 * a form branch found through the fact's context and builds the report document, which is
 * serialized and returned as an in-memory stream. Each stage logs its failure through
 * java.util.logging and wraps it in a ConversionException with its own Error code.
 */
package ru.ixravik.xbrl.lib.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Optional;
import java.util.Stack;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.ixravik.xbrl.lib.exceptions.ConversionException;
import ru.ixravik.xbrl.lib.exceptions.Error;
import ru.ixravik.xbrl.lib.helpers.XbrlParser;
import ru.ixravik.xbrl.lib.model.xbrl.InstanceXbrl;
import ru.ixravik.xbrl.lib.model.xbrl.XbrlContext;
import ru.ixravik.xbrl.lib.model.xbrl.XbrlFact;
import ru.ixravik.xbrl.lib.model.xml.AxisNode;
import ru.ixravik.xbrl.lib.model.xml.FactsNode;
import ru.ixravik.xbrl.lib.model.xml.Form;
import ru.ixravik.xbrl.lib.model.xml.Report;
import ru.ixravik.xbrl.lib.utils.DataFinder;

public class ConvertXbrlToXmlService {

    private static final org.slf4j.Logger log = LoggerFactory.getLogger(ConvertXbrlToXmlService.class);

    /**
     * Set once by the static initializer below; every log call in this class goes through it.
     */
    static Logger logger;

    static {
        // LogManager.readConfiguration reloads java.util.logging settings for the whole JVM, not
        // just this class. If log.config is missing or unreadable, the class fails to initialize
        // and the original cause is dropped.
        ClassPathResource resource = new ClassPathResource("log.config");

        try (InputStream ins = resource.getInputStream()) {
            LogManager.getLogManager().readConfiguration(ins);
            logger = Logger.getLogger(ConvertXbrlToXmlService.class.getName());
        } catch (Exception exception) {
            throw new RuntimeException("Не найден log.config");
        }
    }

    /**
     * Конвертация XBRL-отчета в XML-отчет
     * @param inputXml - путь до xbrl отчета
     * @param xsdSchemaPath - путь до xsd-схемы формы, которой соответствует отчет
     * @param version - версия формата XBRL
     * @param xPaths - путь до json-файла, в котором указана структура XML-отчета
     * @return XML-отчет (поток данных)
     * @throws ConversionException - возможные ошибки конвертации.
     */
    public static InputStream xbrlToXml(String inputXml,
                                 String xsdSchemaPath,
                                 String version,
                                 String xPaths) throws ConversionException {

        // All three files are closed once the call returns. The result is already in memory, so
        // this is fine. A ConversionException from the inner call passes through; any other
        // exception is rethrown with ILLEGAL_ARGS.
        try (InputStream inputStreamXml = new FileInputStream(inputXml);
             InputStream inputStreamXsd = new FileInputStream(xsdSchemaPath);
             InputStream inputStreamXPaths = new FileInputStream(xPaths)) {
            return xbrlToXml(inputStreamXml, inputStreamXsd, version, inputStreamXPaths);
        } catch (ConversionException ex) {
            throw ex;
        } catch (Exception ex) {
            // A missing or unreadable file at any of the three paths ends up here as a
            // FileNotFoundException.
            throw new ConversionException(Error.ILLEGAL_ARGS, ex.getMessage(), ex);
        }
    }

    /**
     * Конвертация XBRL-отчета в XML-отчет
     * @param inputXml - XBRL-отчет (поток данных)
     * @param inputXsd - XSD-схема формы, которой соответствует отчет (поток данных)
     * @param version - версия формата XBRL
     * @param xPaths  - структура XML-отчета в формате JSON (поток данных)
     * @return XML-отчет (поток данных)
     * @throws ConversionException - возможные ошибки конвертации.
     */
    public static InputStream xbrlToXml(InputStream inputXml,
                                        InputStream inputXsd,
                                        String version,
                                        InputStream xPaths) throws ConversionException {

        // Filled in by the parser as a side effect; later steps read facts and contexts from it.
        InstanceXbrl instance = new InstanceXbrl();
        logger.info("Start convert xbrl instance to xml report.");

        try {
            XbrlParser parser = new XbrlParser(instance, inputXml);
            parser.runParser();
        } catch (Exception ex){
            printErrorToLog(ex);
            // Any parse failure, whatever its type, is reported as INVALID_XBRL_DOC.
            throw new ConversionException(Error.INVALID_XBRL_DOC, ex.getMessage(), ex);
        }
        logger.info("Instance parsed.");

        Document xsdSchema;
        // A fresh factory on each call keeps these feature settings from affecting other callers.
        // Namespace awareness is left at its default (off), so element tag names keep their
        // prefixes.
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        try {
            // Disable resolution of external entities in the schema document
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setExpandEntityReferences(false);
            docBuilder = docFactory.newDocumentBuilder();
            xsdSchema = docBuilder.parse(inputXsd);
        } catch (Exception ex){
            printErrorToLog(ex);
            throw new ConversionException(Error.INVALID_XSD_SCHEMA, ex.getMessage(),ex);
        }
        logger.info("Xsd schema parsed.");

        // Throws ConversionException itself with a specific Error code, so it is not wrapped here.
        Document report = parseInstanceToDoc(xPaths, instance, xsdSchema);
        logger.info("Converted xbrl to xml.");

        ByteArrayOutputStream respBaos = new ByteArrayOutputStream();
        try {
            StreamResult result = new StreamResult(respBaos);
            // The declaration is written by hand and OMIT_XML_DECLARATION is set below so the
            // output has exactly one declaration. This also lets the comment mark line sit between
            // the declaration and the root element.
            String sb = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" +
                    DataFinder.createCommentMarkText() + "\n";
            respBaos.writeBytes(sb.getBytes(StandardCharsets.UTF_8));
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // This is an output property of the JDK's built-in Xalan-based transformer; other
            // TransformerFactory implementations may ignore it.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(new DOMSource(report), result);
        } catch (Exception ex){
            printErrorToLog(ex);
            throw new ConversionException(Error.XML_TRANSFORM_ERROR, ex.getMessage(), ex);
        }
        logger.info("Xml transformed. Conversion finished.");

        // The whole report is held in memory, so the caller may read the returned stream after
        // every input has been closed.
        return new ByteArrayInputStream(respBaos.toByteArray());
    }

    /**
     * Groups every fact under a FactsNode keyed by form and context dates, creating forms and
     * branches in the report on first use. The result is the Document produced by Report.build.
     */
    private static Document parseInstanceToDoc(InputStream xPaths,
                                               InstanceXbrl instance,
                                               Document xsdSchema) throws ConversionException {

        String formName = null;
        Stack<AxisNode> axisNodes = null;
        FactsNode factsNode;
        HashMap<String, FactsNode> axisMap = new HashMap<>();

        // The file must be a flat JSON object. Its values are cast to String without a check.
        HashMap<String, String> xPathsMap = loadXpathsResponse(xPaths);

        // Codes found in the instance's facts take priority. Otherwise the form code comes from
        // the schema and the organisation from the first context, which then must exist.
        String kodFormy = instance.findFactValue("ko-dic:KodFormy");
        String kodOrg = instance.findFactValue("ko-dic:KodOrg");

        Report report = new Report(kodFormy == null ?
                DataFinder.getXsdFormCode(xsdSchema) : kodFormy,
                                   kodOrg == null ?
                                           instance.getContexts().get(0).getOrg() : kodOrg,
                DataFinder.getXsdNamespace(xsdSchema), xsdSchema);

        logger.info("Report initialized");

        // Facts are handled in the order the instance returns them, and the first failure aborts
        // the whole conversion.
        for (XbrlFact fact : instance.getFacts()) {
            formName = null;
            axisNodes = null;
            try {
                XbrlContext xbrlContext = fact.getContext();

                // Each schema element declaring the fact's name is tried in turn. The first
                // non-empty stack wins: its top node names the form, and the nodes left on the
                // stack become the branch path passed to createBranch.
                for (Element element : DataFinder.searchElementsInSchema(fact.getName(), xsdSchema)){
                    axisNodes = xbrlContext.nodesOfThisContext(element, xPathsMap, report, xsdSchema);
                    // A null or empty stack moves on to the next matching element.
                    if (axisNodes != null){
                        if (!axisNodes.isEmpty()) {
                            formName = axisNodes.pop().getAxisName();
                            break;
                        }
                    }
                }

                // The key joins the form name, context id and all three dates as plain strings, so
                // a null date adds the text "null". Facts with an equal key share one FactsNode.
                // formName and axisNodes are reset per fact, so a fact that no element matches
                // ends in INVALID_CONTEXT below.
                String axisKey = formName + fact.getContextId() + xbrlContext.getDateInstant()
                        + xbrlContext.getDateStart() + xbrlContext.getDateEnd();
                // Only the first fact with a given key builds a branch; later facts with that key
                // add to the cached node.
                if (!axisMap.containsKey(axisKey)) {
                    if (axisNodes != null) {
                        String finalFormName = formName;
                        // Forms are matched by the tag name of their root element. Several keys
                        // can share one form while each key gets its own branch.
                        java.util.Optional<Form> form = report.getForms().values().stream().
                                filter(f -> f.getFormElement().getTagName().equals(finalFormName)).findFirst();
                        Form formReal;
                        if (form.isEmpty()){
                            formReal = report.addForm(formName);
                        } else
                            formReal = form.get();
                        // createBranch consumes the remaining axis nodes. The resulting facts node
                        // is cached so later facts with this key skip the schema and form lookup.
                        factsNode = formReal.createBranch(axisNodes).getFactsNode();
                        axisMap.put(axisKey, factsNode);
                        // The schema id is the fact name with its first colon replaced, e.g.
                        // "ko-dic:KodFormy" becomes "ko-dic_KodFormy". A non-null enum lookup for
                        // the fact's value replaces the raw value; otherwise the raw value is
                        // stored.
                        String enumValue = DataFinder.findEnumMemberById(fact.getName().replaceFirst(":","_"), fact.getValue(), xsdSchema);
                        factsNode.addFact(fact.getName(), enumValue == null ? fact.getValue() : enumValue);
                    } else
                        throw new ConversionException(Error.INVALID_CONTEXT, "Не найден сопоставленный контекст в схеме для факта " + fact.getName() +
                                ". Вероятно введена некорректная отчетная дата. Ключ = " + axisKey, null);
                } else {
                    factsNode = axisMap.get(axisKey);
                    String enumValue = DataFinder.findEnumMemberById(fact.getName().replaceFirst(":","_"), fact.getValue(), xsdSchema);
                    factsNode.addFact(fact.getName(), enumValue == null ? fact.getValue() : enumValue);
                }
            } catch (ConversionException ex) {
                // Logged at the point of failure and rethrown unchanged, so the caller still sees
                // INVALID_CONTEXT or any other original code.
                printErrorToLog(ex);
                throw ex;
            } catch (Exception ex) {
                printErrorToLog(ex);
                // Runtime failures from lookups or branch building are reported as
                // INVALID_XBRL_DOC.
                throw new ConversionException(Error.INVALID_XBRL_DOC, ex.getMessage(), ex);
            }
        }
        return report.build();
    }

    private static HashMap<String, String> loadXpathsResponse(InputStream xPaths) throws ConversionException{
        // The stream is closed here even though the caller passed it in. For the path-based entry
        // point this means a second, harmless close.
        try (InputStream input = xPaths) {
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.readValue(input, HashMap.class);
        } catch (Exception ex){
            printErrorToLog(ex);
            throw new ConversionException(Error.INVALID_JSON_XPATH, ex.getMessage(), ex);
        }
    }

    /**
     * The stack trace goes out as one line of joined frames, and causes of the exception are not
     * logged.
     */
    private static void printErrorToLog(Exception ex){
        logger.severe(ex.getMessage());
        logger.severe(Arrays.toString(ex.getStackTrace()));
    }
}
