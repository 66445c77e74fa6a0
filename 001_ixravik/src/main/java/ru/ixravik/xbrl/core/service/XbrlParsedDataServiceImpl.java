/*
 * Reads XML report files into model objects with a StAX pull parser. It builds a presentation tree
 * per link role, value and existence assertions with their variables, role types, dimension
 * enumerations, and table linkbase headers, data cells, enumerations and allowed dimension
 * members; parsing and output-file creation for the report itself are handed to arelleService.
 * Each XML-reading public method opens its own XMLStreamReader and walks it with a switch on event
 * type, and private helpers take over that same reader at a start tag and read up to their own end
 * tag, so the caller's loop resumes right after the consumed element. Table linkbase reading then
 * reshapes the header groups in a fixed sequence, and while reading header cells it feeds concept
 * metadata into conceptService, whose store() runs before the result is returned. Read or XML
 * errors are logged and give either null or whatever was collected so far, depending on the
 * method.
 */
package ru.ixravik.xbrl.core.service;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.core.arelle.ArelleService;
import ru.ixravik.xbrl.core.arelle.data.XbrlParsedData;
import ru.ixravik.xbrl.core.exception.CancelledException;
import ru.ixravik.xbrl.core.exception.CommandExecutionException;
import ru.ixravik.xbrl.core.exception.SkipTlbException;
import ru.ixravik.xbrl.core.exception.XmlParsingContentException;
import ru.ixravik.xbrl.core.model.DataType;
import ru.ixravik.xbrl.core.model.DimEnum;
import ru.ixravik.xbrl.core.model.PresentationConcept;
import ru.ixravik.xbrl.core.model.PresentationLinkRole;
import ru.ixravik.xbrl.core.model.RoleType;
import ru.ixravik.xbrl.core.model.XbrlDimension;
import ru.ixravik.xbrl.core.model.XbrlFormula;
import ru.ixravik.xbrl.core.model.XbrlPresentation;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlRoleTypes;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlFactVariable;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlGeneralVariable;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlVariable;
import ru.ixravik.xbrl.core.model.tableLinkBase.DataCell;
import ru.ixravik.xbrl.core.model.tableLinkBase.DataCells;
import ru.ixravik.xbrl.core.model.tableLinkBase.DataCoordinates;
import ru.ixravik.xbrl.core.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.core.model.tableLinkBase.Group;
import ru.ixravik.xbrl.core.model.tableLinkBase.Header;
import ru.ixravik.xbrl.core.model.tableLinkBase.HeaderCell;
import ru.ixravik.xbrl.core.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBase;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.core.utils.ParserUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

@Service
public class XbrlParsedDataServiceImpl implements XbrlParsedDataService {

    private static final Logger log = LoggerFactory.getLogger(XbrlParsedDataServiceImpl.class);
    /**
     * Element and attribute names used by the parsers, mostly compared with equalsIgnoreCase.
     * Parsers that match on reader.getName().toString() compare against the QName's string form,
     * which carries a {namespace} prefix when the element has a namespace, so only unqualified
     * names match there; the table linkbase parsers compare the local part and ignore namespaces.
     */
    private static final String LINK_ROLE = "linkRole";
    private static final String ROLE = "role";
    private static final String CONCEPT = "concept";
    private static final String LABEL = "label";
    private static final String DOCUMENTATION = "documentation";
    private static final String ROLE_ID = "roleId";
    private static final String ROLE_LABEL = "roleLabel";
    private static final String NAME = "name";
    /**
     * Element and attribute names of the role types file read by getXbrlRoleTypes: definedIn is an
     * attribute of roleType, and the other three are child elements whose text fills the RoleType.
     */
    private static final String ROLE_TYPE = "roleType";
    private static final String DEFINED_IN = "definedIn";
    private static final String ROLE_URI = "roleURI";
    private static final String ROLE_DEFINITION = "definition";
    private static final String ROLE_USED_ON = "usedOn";
    private static final String ID = "id";
    //расчет xml файла xbrl отчета в формулах
//    <formula type="formulaObject">
//    <formula type="factVariable" name="N_46234">
//    <concept expression="" type="conceptName">
//    <concept name="N_46234" expression="N 46234" type="factVariable">
//    <dimension name="ОСИ.Регистрационный номер налогоплательщика" expression="( .ОСИ.t-2 )" type="explicitDimension">
//    <period name="ТО.Отчетная дата 20120927" type="periodAbsolute">
//    <message expression=" .AC 1. ( .N 10 + .N 12 + .N 20 + .N 31 )&#10;+ ( .N 40 + .N 50 + .N 60 + .N 70 ) &lt;= .N 10 + .N 12 + .N 20 + .N 40 + .N 60 + .AU 1 +  .AU 2 +  .AU 3 +  .AU 4 +  .AU 9&#10;&#10;+ ( .N 20 ) = .N 10 + .N 20 + .N 40 + .N 60 + .AU 1 +  .AU 2 +  .AU 3 +  .AU 4 +  .AU 9&#10;&#10;" type="message">
//    <precondition expression=" .И 1. ( .N 10 + .N 12 + .N 20 + .N 31 + .N 40 &lt; 0 ) &#10;" type="precondition">
//    <formula name="AC 1" id="AC 1" roleId="AC" severity="OK" type="valueAssertion">

    private static final String FORMULA_OBJECT = "formulaObject";
    /**
     * Values of the type attribute of formulaObject elements, which parseFormula and its helpers
     * use to pick the handler for an element; EXPRESSION and LABEL instead name child elements
     * whose text is read.
     */
    private static final String CONCEPT_NAME = "conceptName";
    private static final String TYPE = "type";
    private static final String ORDER = "order";
    private static final String MESSAGE = "message";
    private static final String PRECONDITION = "precondition";
    private static final String FACT_VARIABLE = "factVariable";
    private static final String GENERAL_VARIABLE = "generalVariable";
    private static final String TYPED_DIMENSION = "typedDimension";
    private static final String EXPLICIT_DIMENSION = "explicitDimension";
    private static final String EXPRESSION = "expression";
    private static final String VALUE_ASSERTION = "valueAssertion";
    private static final String EXISTENCE_ASSERTION = "existenceAssertion";

    //base table link parameters

    private static final String CELL = "cell";
    /**
     * Element names of the table linkbase file; the table linkbase parsers compare them against
     * local names only.
     */
    private static final String HEADERS = "headers";
    private static final String AXIS = "axis";
    private static final String GROUP = "group";
    private static final String ASPECT = "aspect";
    private static final String VALUE = "value";
    private static final String PERIOD = "period";
    private static final String MULTIPLY_BY = "multiply by";
    private static final String DIMENSION = "dimension";
    /**
     * Container of all data cells. Matching ignores case, so this is the plain cells element, and
     * it stays distinct from CELL, which names each data cell inside it and each header cell
     * inside headers.
     */
    private static final String CELLS = "CELLS";
    /**
     * Axis codes with three uses: names of a data cell's coordinate elements, values returned by
     * getPeriodAxis, and switch labels in parseDataCell and setAxisHeaderToTLB, where they are
     * compared case-sensitively.
     */
    private static final String X = "x";
    private static final String Y = "y";
    private static final String Z = "z";
    private static final String FACT_VALUE = "factValue";
    private static final String DATE = "date";
    /**
     * Matches the same names as LINK_ROLE once case is ignored; getEnumerationsFromDimensions
     * tests this one at start tags and LINK_ROLE at end tags.
     */
    private static final String LINKROLE = "linkrole";
    private static final String CONCEPT_PERIOD_TYPE = "conceptPeriodType";
    private static final String CONSTRAINT = "constraint";
    /**
     * Elements of the default-member section read by parseDimensionsDefault; MEM also names the
     * member id element inside a members block.
     */
    private static final String DIMENSIONS_DEFAULT = "dimensionsDefault";
    private static final String DIM = "dim";
    private static final String MEM = "mem";

    private static final String SEVERITY = "severity";

    /**
     * Elements of the enumerate and members blocks inside a header cell, read by processEnumerate
     * and processMembers. MERGE is a flag inside a constraint, and BIND_AS_SEQUENCE names a
     * variable's child element.
     */
    private static final String ENUMERATE = "enumerate";
    private static final String ENUMERATE_ITEM = "enumerateItem";
    private static final String MEMBER = "member";
    private static final String MERGE = "merge";
    private static final String MEMBERS = "members";
    private static final String BIND_AS_SEQUENCE = "bindassequence";

    /**
     * Runs the external report processing; only parse and saveArelleProcessFiles use it.
     */
    @Autowired
    private ArelleService arelleService;
    /**
     * Turns a parsed TableLinkBase into its structure in getTableLinkBaseStructureByRole.
     */
    @Autowired
    private TableLinkBaseStructureService tableLinkBaseStructureService;

    /**
     * Receives concept period types, domains, data types, XSD types, patterns and documentation
     * while header cells are parsed. Its store() is called at the end of getTableLinkBaseByRole,
     * and findTypeByConcept reads a type back right after it is saved.
     */
    @Autowired
    private ConceptService conceptService;

    /**
     * Passes only the report's file path and the packages on; any CommandExecutionException or
     * CancelledException from arelleService reaches the caller unchanged.
     */
    @Override
    public XbrlParsedData parse(XbrlReport xbrlReport, String[] packages) throws CommandExecutionException, CancelledException {
        String filePath = xbrlReport.getFilePath();
        return arelleService.read(filePath, packages);
    }

    @Override
    public Map<String, String> saveArelleProcessFiles(String filePath, String[] packages) throws CommandExecutionException, CancelledException {
        // The eight option names are passed through unchanged to arelleService.saveOutputFiles.
        // Which output files they produce and what the returned map holds are decided there.
        String[] options = { "pre",
                "dim",
                "formulae",
                "exportDir",
                "parametersFile",
                "refFile",
                "labelRolesFile",
                "namespacesFile"
        };
        return arelleService.saveOutputFiles(filePath, packages, options);
    }

    @Override
    public XbrlPresentation getXbrlPresentationInfo(String presentationReportPath) {

        // Coalescing makes adjacent text and CDATA parts arrive as one text event, so each
        // getElementText call returns the whole value. Turning off DTD support and external
        // entities means the reader loads no documents that the file refers to.
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        // try-with-resources closes the file when the method returns or throws; the
        // XMLStreamReader reads a buffered view of the same stream.
        try (FileInputStream fileInputStream = new FileInputStream(presentationReportPath)) {

            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new BufferedInputStream(fileInputStream));
            if (reader == null) return null;
            XbrlPresentation xbrlPresentation = new XbrlPresentation();
            // Parse the information
            String currentRole = "";
            // Innermost open concept. The parentConcept links act as a stack: a concept start
            // pushes, a concept end pops back to the parent. Example: for A containing B, B gets A
            // as parent, and when B closes the current concept is A again.
            PresentationConcept currentPresentationConcept = null;
            while (reader.hasNext()) {
                int eventType = reader.next();
                switch (eventType) {
                    case XMLStreamConstants.START_ELEMENT:

                        String currentStartElement = reader.getName().toString();

                        // A linkRole start takes its role attribute as the current role and
                        // registers an empty PresentationLinkRole under it; concepts are added to
                        // that entry only when they close.
                        if (StringUtils.equalsIgnoreCase(LINK_ROLE, currentStartElement)) {
                            PresentationLinkRole presentationLinkRole = new PresentationLinkRole();

                            int n = reader.getAttributeCount();
                            for (int i=0; i<n; i++) {
                                 final QName attributeName = reader.getAttributeName(i);
                                 if (StringUtils.equalsIgnoreCase(ROLE, attributeName.toString())) {
                                     currentRole = reader.getAttributeValue(i);
                                     presentationLinkRole.setName(currentRole);
                                 }
                            }
                            // A linkRole without a non-blank role is not registered. Concepts
                            // inside it then find no entry at their end tags and are dropped.
                            if (StringUtils.isNotBlank(currentRole)) {
                                xbrlPresentation.getRoleMap().put(currentRole, presentationLinkRole);
                            }
                            continue;
                        }
                        if (StringUtils.equalsIgnoreCase(CONCEPT, currentStartElement)) {
                            // Name, label and documentation come from attributes. The new concept
                            // becomes a child of the concept that is still open, if there is one,
                            // and then becomes the open concept itself.
                            PresentationConcept roleConcept = new PresentationConcept();
                            int n = reader.getAttributeCount();
                            for (int i=0; i<n; i++) {
                                final QName attributeName = reader.getAttributeName(i);
                                if (StringUtils.equalsIgnoreCase(LABEL, attributeName.toString())) {
                                    roleConcept.setLabel(reader.getAttributeValue(i));
                                }
                                if (StringUtils.equalsIgnoreCase(NAME, attributeName.toString())) {
                                    roleConcept.setName(reader.getAttributeValue(i));
                                }
                                if (StringUtils.equalsIgnoreCase(DOCUMENTATION, attributeName.toString())) {
                                    roleConcept.setDocumentation(reader.getAttributeValue(i));
                                }
                            }
                            if (currentPresentationConcept != null) {
                                roleConcept.setParentConcept(currentPresentationConcept);
                            }
                            currentPresentationConcept = roleConcept;
                            continue;
                        }
                        // type and order texts belong to the innermost open concept. An order that
                        // is missing or not a number becomes 1, so "2.5" gives 2.5f and "abc"
                        // gives 1f.
                        if (StringUtils.equalsIgnoreCase(TYPE, currentStartElement)) {
                            currentPresentationConcept.setType(reader.getElementText());
                        }
                        if (StringUtils.equalsIgnoreCase(ORDER, currentStartElement)) {
                             String order = reader.getElementText();
                             float orderFloat = NumberUtils.toFloat(order, 1f);
                             currentPresentationConcept.setOrder(orderFloat);
                        }

                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        String currentEndElement = reader.getName().toString();
                        // Clearing the role at its end tag stops concepts that appear later from
                        // being filed under the previous role.
                        if (StringUtils.equalsIgnoreCase(LINK_ROLE, currentEndElement)) {
                            currentRole = "";
                            continue;
                        }
                        // A concept closes after all its children, so the role map fills children
                        // first. Keys are concept names: a later concept with the same name in the
                        // same role replaces the earlier one. Moving back to the parent lets the
                        // next sibling attach to the right concept.
                        if (StringUtils.equalsIgnoreCase(CONCEPT, currentEndElement) && currentPresentationConcept != null) {
                             PresentationConcept parentConcept = currentPresentationConcept.getParentConcept();
                             PresentationLinkRole presentationLinkRole = xbrlPresentation.getRoleMap().get(currentRole);
                             if (presentationLinkRole != null) {
                                 presentationLinkRole.getPresentationConceptMap().put(currentPresentationConcept.getName(), currentPresentationConcept);
                             }
                             currentPresentationConcept = parentConcept;
                        }
                        break;
                    default:
                        break;
                }
            }

            return xbrlPresentation;
        } catch (XMLStreamException | IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
        return null;
    }

    @Override
    public List<XbrlFormula> getXbrlReportFormulaObjectList(String formulaeFilePath) {

        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        // Returned in every case, so an I/O or XML failure yields the assertions read before it,
        // or an empty list.
        List<XbrlFormula> xbrlFormulaObjectList = new ArrayList<>();


        try (FileInputStream fileInputStream = new FileInputStream(formulaeFilePath)) {

            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new BufferedInputStream(fileInputStream));
            if (reader == null) return Collections.emptyList();

            while (reader.hasNext()) {
                int eventType = reader.next();
                switch (eventType) {
                    case XMLStreamConstants.START_ELEMENT:

                        String currentStartElement = reader.getName().toString();
                        // Every formulaObject start seen by this loop is treated as a possible
                        // top-level assertion. Assertions are read through their end tags, so
                        // their nested objects never reach this loop. Objects of any other type
                        // are not consumed, so the loop walks on into their children and can still
                        // pick up assertions nested inside them.
                        if (StringUtils.equalsIgnoreCase(FORMULA_OBJECT, currentStartElement)) {
                            XbrlFormula currentFormulaObject = parseFormula(reader, null);
                            if (currentFormulaObject != null) {
                                xbrlFormulaObjectList.add(currentFormulaObject);
                            }
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        break;
                    default:
                        break;
                }
            }

        } catch (XMLStreamException | IOException e) {
            // The failure is only printed to standard error; the caller gets the partial list with
            // no sign of the error.
            e.printStackTrace();
        }

        return xbrlFormulaObjectList;


    }
    //парсер объекта типа formulaObject
    private XbrlFormula parseFormula(XMLStreamReader reader, XbrlFormula formula) throws XMLStreamException {
        String currentStartElement = reader.getName().toString();
        if (!StringUtils.equalsIgnoreCase(FORMULA_OBJECT, currentStartElement)) {
            log.warn("Парсинг имени обязательного поля. Ошибочный тег для парсинга. Ожидается {}, получен {}", FORMULA_OBJECT, currentStartElement);
            return null;
        }
        // Attribute values are looked up by local name; an element without any attributes gives a
        // null map here.
        Map<String, String> attributes = extractAttributes(reader);

        String type = ParserUtils.getAttributeValue(attributes, TYPE);
        if (type == null) {
            log.warn("Парсинг аттрибутов обязательного поля. Отсутствует тэг {}", TYPE);
            return null;
        }
        // Top-level mode: only valueAssertion and existenceAssertion start a formula, named from
        // the id attribute rather than name, and parseFormulaHead then reads through the
        // assertion's end tag. Any other type leaves formula null, so null is returned and the
        // reader stays on the start tag.
        if (formula == null) {
            if (StringUtils.equalsIgnoreCase(VALUE_ASSERTION, type) || StringUtils.equalsIgnoreCase(EXISTENCE_ASSERTION, type)) {
                formula = new XbrlFormula();
                formula.setName(ParserUtils.getAttributeValue(attributes, ID));
                formula.setSeverity(ParserUtils.getAttributeValue(attributes, SEVERITY));
                formula.setRoleId(ParserUtils.getAttributeValue(attributes, ROLE_ID));
                formula.setRoleLabel(ParserUtils.getAttributeValue(attributes, ROLE_LABEL));
                formula.setType(type);
                parseFormulaHead(reader, formula);
            }
        } else {
            // Child mode: variables are appended in document order, message text becomes the
            // formula's label, and a precondition replaces the current flag. Each of these helpers
            // reads through the child's own end tag, which keeps parseFormulaHead in step.
            if (StringUtils.equalsIgnoreCase(FACT_VARIABLE, type) || StringUtils.equalsIgnoreCase(GENERAL_VARIABLE, type)) {
                XbrlVariable variable = parseVariable(reader, attributes);
                if (variable != null) {
                    formula.getVariables().add(variable);
                }
            }
            if (StringUtils.equalsIgnoreCase(MESSAGE, type)) {
                formula.setLabel(parseFormulaMessage(reader));
            }
            if (StringUtils.equalsIgnoreCase(PRECONDITION, type)) {
                formula.setPrecondition(parseFormulaPrecondition(reader));
            }

        }

        return formula;
    }

    /**
     * Yields true unless the precondition's expression text is exactly true or false in any case.
     * For example "FALSE" gives false, while "x < 0" or an empty text leaves true. It returns at
     * the first formulaObject end tag it meets, which is the precondition's own as long as it
     * contains no nested formulaObject.
     */
    private boolean parseFormulaPrecondition(XMLStreamReader reader) throws XMLStreamException {
        boolean precondition = true;
        // The type is checked again here, so calling this on any other kind of element returns
        // true at once without moving the reader.
        if (!StringUtils.equalsIgnoreCase(ParserUtils.getAttributeValue(extractAttributes(reader), TYPE), PRECONDITION)) return precondition;
        String currentStartElement = reader.getName().toString();
        if (!StringUtils.equalsIgnoreCase(FORMULA_OBJECT, currentStartElement)) {
            log.warn("Парсинг сообщения формулы. Ошибочный тег для парсинга. Ожидается {}, получен {}", FORMULA_OBJECT, currentStartElement);
            return precondition;
        }

        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    currentStartElement = reader.getName().toString();
                    if (StringUtils.equalsIgnoreCase(EXPRESSION, currentStartElement)) {
                        String boolText = reader.getElementText();
                        if (!StringUtils.isEmpty(boolText)
                                 && (StringUtils.equalsIgnoreCase(boolText, "true") || StringUtils.equalsIgnoreCase(boolText, "false"))) {
                           precondition = StringUtils.equalsIgnoreCase(boolText, "true");
                        }
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    String currentEndElement = reader.getName().toString();

                    if (StringUtils.equalsIgnoreCase(FORMULA_OBJECT, currentEndElement)) {
                        return precondition;
                    }
                    break;
                default:
                    break;
            }
        }

        return precondition;
    }


    /**
     * Reads an assertion's body after its start tag. Nested formulaObject elements go to
     * parseFormula in child mode, and expression elements set the formula's expression, with a
     * later one overwriting an earlier one. It returns at the first formulaObject end tag, which
     * is the assertion's own because handled children consume their end tags. A null formula makes
     * it return without reading.
     */
    private void parseFormulaHead(XMLStreamReader reader, XbrlFormula formula) throws XMLStreamException {
        if (formula == null) return;

        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    String currentStartElement = reader.getName().toString();
                    if (StringUtils.equalsIgnoreCase(FORMULA_OBJECT, currentStartElement)) {
                        formula = parseFormula(reader, formula);
                    }
                    if (StringUtils.equalsIgnoreCase(EXPRESSION, currentStartElement)) {
                        formula.setExpression(reader.getElementText());
                    }

                    break;
                case XMLStreamConstants.END_ELEMENT:
                    String currentEndElement = reader.getName().toString();
                    if (StringUtils.equalsIgnoreCase(FORMULA_OBJECT, currentEndElement)) {
                        return;
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Builds an XbrlFactVariable or XbrlGeneralVariable from the type attribute, names it from the
     * name attribute, and reads its children up to the variable's own formulaObject end tag.
     * parseFormula calls it only for those two types, so the variable is not null there. Nested
     * formulaObject elements are concept or dimension filters and go to
     * parseConceptFromFormulaObject.
     */
    private XbrlVariable parseVariable(XMLStreamReader reader, Map<String, String> attributes) throws XMLStreamException {
        String currentStartElement = reader.getName().toString();
        if (!StringUtils.equalsIgnoreCase(FORMULA_OBJECT, currentStartElement)) {
            log.warn("Парсинг имени обязательного поля. Ошибочный тег для парсинга. Ожидается {}, получен {}", FORMULA_OBJECT, currentStartElement);
            return null;
        }

        String elementType = ParserUtils.getAttributeValue(attributes, TYPE);
        XbrlVariable variable = null;
        if (StringUtils.equalsIgnoreCase(FACT_VARIABLE, elementType)) variable = new XbrlFactVariable();
        if (StringUtils.equalsIgnoreCase(GENERAL_VARIABLE, elementType)) variable = new XbrlGeneralVariable();

        if (variable != null) {
            String elementName = ParserUtils.getAttributeValue(attributes, NAME);
            variable.setName(elementName);
        }
        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    if (variable == null) break;
                    currentStartElement = reader.getName().toString();
                    // expression and label texts go straight onto the variable; a repeated element
                    // overwrites the earlier value.
                    if (StringUtils.equalsIgnoreCase(EXPRESSION, currentStartElement)) {
                        variable.setExpression(reader.getElementText());
                    }
                    if (StringUtils.equalsIgnoreCase(LABEL, currentStartElement)) {
                        variable.setLabel(reader.getElementText());
                    }
                    // Any non-empty text other than false, ignoring case, turns bindAsSequence on,
                    // so "no" or "0" also count as true; empty text leaves the variable's default.
                    if (StringUtils.equalsIgnoreCase(BIND_AS_SEQUENCE, currentStartElement)) {
                        String boolText = reader.getElementText();
                        if (!StringUtils.isEmpty(boolText)) {
                            variable.setBindAsSequence(!boolText.equalsIgnoreCase("false"));
                        }
                    }
                    if (StringUtils.equalsIgnoreCase(FORMULA_OBJECT, currentStartElement)) {
                        parseConceptFromFormulaObject(reader, variable);
                    }

                    break;
                case XMLStreamConstants.END_ELEMENT:
                    String currentEndElement = reader.getName().toString();
                    // Nested filter objects return at their own end tags, so the formulaObject end
                    // tag seen here belongs to this variable.
                    if (StringUtils.equalsIgnoreCase(FORMULA_OBJECT, currentEndElement) && variable != null) {
                        return variable;
                    }
                    break;
                default:
                    break;
            }
        }

        // Reached only when the document ends before the variable's end tag; parseFormula then
        // adds nothing.
        return null;
    }

    /**
     * Reads one filter child of a variable through its own end tag. Only conceptName,
     * typedDimension and explicitDimension children of a variable whose class is exactly
     * XbrlFactVariable are used, and a child without attributes is skipped. For any other child
     * the reader is still advanced to the end tag so that parseVariable stays in step.
     */
    private void parseConceptFromFormulaObject(XMLStreamReader reader, XbrlVariable variable) throws XMLStreamException {
        String currentStartElement = reader.getName().toString();
        if (!StringUtils.equalsIgnoreCase(FORMULA_OBJECT, currentStartElement)) {
            log.warn("Парсинг имени обязательного поля. Ошибочный тег для парсинга. Ожидается {}, получен {}", FORMULA_OBJECT, currentStartElement);
            return;
        }
        Map<String, String> attributes = extractAttributes(reader);
        XbrlFactVariable factVariable = null;
        if (attributes != null && (StringUtils.equalsIgnoreCase(CONCEPT_NAME, ParserUtils.getAttributeValue(attributes, TYPE))
                || StringUtils.equalsIgnoreCase(TYPED_DIMENSION, ParserUtils.getAttributeValue(attributes, TYPE))
                || StringUtils.equalsIgnoreCase(EXPLICIT_DIMENSION, ParserUtils.getAttributeValue(attributes, TYPE)))
                && (variable.getClass().equals(XbrlFactVariable.class))) {
            factVariable = (XbrlFactVariable) variable;
            // The name attribute of all three kinds is written to conceptName. When a variable has
            // both a concept child and dimension children, the last of them in document order
            // decides conceptName.
            String conceptName = ParserUtils.getAttributeValue(attributes, NAME);
            if (conceptName != null) {
                factVariable.setConceptName(conceptName);
            }
        }
        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    if (factVariable == null) break;
                    // The type is read again for every start element, but it is the same value
                    // each time because attributes belong to the filter element itself.
                    if (StringUtils.equalsIgnoreCase(CONCEPT_NAME, ParserUtils.getAttributeValue(attributes, TYPE))) {
                        currentStartElement = reader.getName().toString();
                        if (StringUtils.equalsIgnoreCase(EXPRESSION, currentStartElement)) {
                            factVariable.setConceptExpression(reader.getElementText());
                        }
                        if (StringUtils.equalsIgnoreCase(LABEL, currentStartElement)) {
                            factVariable.setConceptLabel(reader.getElementText());
                        }
                    }
                    if (StringUtils.equalsIgnoreCase(TYPED_DIMENSION, ParserUtils.getAttributeValue(attributes, TYPE))) {
                        currentStartElement = reader.getName().toString();
                        if (StringUtils.equalsIgnoreCase(EXPRESSION, currentStartElement)) {
                            String member = reader.getElementText();
                            // For dimension filters only the text after the first space is kept:
                            // "( .A.m1 )" becomes ".A.m1 )", and text without a space is kept
                            // whole. A later filter of the same kind replaces an earlier one on
                            // the variable.
                            if (StringUtils.contains(member, " ")) {
                                member =  StringUtils.substringAfter(member, " ");
                            }
                            factVariable.setTypedDimension(member);
                        }
                    }
                    if (StringUtils.equalsIgnoreCase(EXPLICIT_DIMENSION, ParserUtils.getAttributeValue(attributes, TYPE))) {
                        currentStartElement = reader.getName().toString();
                        if (StringUtils.equalsIgnoreCase(EXPRESSION, currentStartElement)) {
                            String member = reader.getElementText();
                            if (StringUtils.contains(member, " ")) {
                                member =  StringUtils.substringAfter(member, " ");
                            }
                            factVariable.setExplicitDimension(member);
                        }
                    }

                    break;
                case XMLStreamConstants.END_ELEMENT:
                    String currentEndElement = reader.getName().toString();
                    if (StringUtils.equalsIgnoreCase(FORMULA_OBJECT, currentEndElement)) {
                        return;
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Maps attribute local names to values, so prefixes are dropped and two attributes with the
     * same local name keep the later value. Returns null, not an empty map, when the element has
     * no attributes.
     */
    private Map<String, String> extractAttributes(XMLStreamReader reader) {
        Map<String, String> res = null;
        if (reader.getAttributeCount() > 0) {
            res = new HashMap<>();
            int n = reader.getAttributeCount();
            for (int i = 0; i < n; i++) {
                res.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
            }
        }
        return res;
    }

    /**
     * Returns the text of the last expression element inside a message formulaObject, or null if
     * there is none. Called on an element whose type is not message, it returns an empty string
     * without moving the reader.
     */
    private String parseFormulaMessage(XMLStreamReader reader) throws XMLStreamException {
        String message = null;
        if (!StringUtils.equalsIgnoreCase(ParserUtils.getAttributeValue(extractAttributes(reader), TYPE), MESSAGE)) return "";
        String currentStartElement = reader.getName().toString();
        if (!StringUtils.equalsIgnoreCase(FORMULA_OBJECT, currentStartElement)) {
            log.warn("Парсинг сообщения формулы. Ошибочный тег для парсинга. Ожидается {}, получен {}", FORMULA_OBJECT, currentStartElement);
            return null;
        }

        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    currentStartElement = reader.getName().toString();
                    if (StringUtils.equalsIgnoreCase(EXPRESSION, currentStartElement)) {
                        message = reader.getElementText();
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    String currentEndElement = reader.getName().toString();

                    if (StringUtils.equalsIgnoreCase(FORMULA_OBJECT, currentEndElement)) {
                        return message;
                    }
                    break;
                default:
                    break;
            }
        }

        return null;
    }
    //обработка файла дополнительно сформированной информации по roleTypes
    public XbrlRoleTypes getXbrlRoleTypes(String roleTypesReportPath) {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        try (FileInputStream fileInputStream = new FileInputStream(roleTypesReportPath)) {

            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new BufferedInputStream(fileInputStream));
            if (reader == null) return null;
            XbrlRoleTypes xbrlRoleTypes = new XbrlRoleTypes();

            // Parse the information
            RoleType currentRoleType = null;
            while (reader.hasNext()) {
                int eventType = reader.next();
                switch (eventType) {
                    case XMLStreamConstants.START_ELEMENT:

                        String currentStartElement = reader.getName().toString();

                        if (StringUtils.equalsIgnoreCase(ROLE_TYPE, currentStartElement)) {
                            currentRoleType = new RoleType();
                            int n = reader.getAttributeCount();
                            for (int i=0; i<n; i++) {
                                final QName attributeName = reader.getAttributeName(i);
                                if (StringUtils.equalsIgnoreCase(DEFINED_IN, attributeName.toString())) {
                                    String definedIn = reader.getAttributeValue(i);
                                    currentRoleType.setDefinedIn(definedIn);
                                }
                            }

                            continue;
                        }
                        // Child elements met outside any open roleType are ignored.
                        if (currentRoleType == null) continue;
                        if (StringUtils.equalsIgnoreCase(ROLE_URI, currentStartElement)) {
                            currentRoleType.setRoleURI(reader.getElementText());
                            continue;
                        }
                        if (StringUtils.equalsIgnoreCase(ROLE_DEFINITION, currentStartElement)) {
                            currentRoleType.setDefinition(reader.getElementText());
                            continue;
                        }
                        if (StringUtils.equalsIgnoreCase(ROLE_USED_ON, currentStartElement)) {
                            currentRoleType.setUsedOn(reader.getElementText());
                            continue;
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        String currentEndElement = reader.getName().toString();
                        // Entries with a blank roleURI are not added. A later roleType with the
                        // same roleURI replaces the earlier entry.
                        if (StringUtils.equalsIgnoreCase(ROLE_TYPE, currentEndElement) && currentRoleType != null) {
                            final String roleURI = currentRoleType.getRoleURI();
                            if (StringUtils.isBlank(roleURI)) continue;
                            xbrlRoleTypes.getRoleTypeMap().put(roleURI, currentRoleType);
                            currentRoleType = null;
                        }
                        break;
                    default:
                        break;
                }
            }

            return xbrlRoleTypes;
        } catch (XMLStreamException | IOException e) {
            // Failures are logged and give null instead of the map built so far.
            log.error(ExceptionUtils.getStackTrace(e));
        }
        return null;
    }

    /**
     * A SkipTlbException from reading the file or from building the structure is logged at debug
     * level and becomes null, as does a file that could not be read.
     */
    @Override
    public TableLinkBaseStructure getTableLinkBaseStructureByRole(String roleFilePath) {
        TableLinkBase tableLinkBase = null;
        try {
            tableLinkBase = getTableLinkBaseByRole(roleFilePath);
        } catch (SkipTlbException e) {
            log.debug(ExceptionUtils.getStackTrace(e));
        }
        if (tableLinkBase == null) return null;

        try {
            return tableLinkBaseStructureService.createSafetyStructure(tableLinkBase);
        } catch (SkipTlbException e) {
            log.debug(ExceptionUtils.getStackTrace(e));
        }
        return null;
    }

    /**
     * Reads one table linkbase file in a single pass: default dimension members, one header per
     * axis, label, documentation, role id, link role and data cells. It then reshapes the headers
     * in a fixed order: Z linearization, removal of repeated aspect cells, abstract upper groups,
     * removal of merged cells, and sorting. Each step works on the result of the one before, and
     * sorting last rebuilds the header maps.
     */
    @Override
    public TableLinkBase getTableLinkBaseByRole(String roleFilePath) throws SkipTlbException {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);


        try (FileInputStream fileInputStream = new FileInputStream(roleFilePath)) {

            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new BufferedInputStream(fileInputStream));
            if (reader == null) return null;
            TableLinkBase tableLinkBase = new TableLinkBase();
            while (reader.hasNext()) {
                int eventType = reader.next();
                switch (eventType) {
                    case XMLStreamConstants.START_ELEMENT:

                        // Unlike the presentation and formula parsers, this one matches on local
                        // names, so namespace prefixes in the file do not matter.
                        String currentStartElement = reader.getName().getLocalPart();
                        if (StringUtils.equalsIgnoreCase(DIMENSIONS_DEFAULT, currentStartElement)) {
                            Map<String, String> dimensionsDefault = parseDimensionsDefault(reader);
                            tableLinkBase.setDimensionsDefault(dimensionsDefault);
                            continue;
                        }
                        if (StringUtils.equalsIgnoreCase(HEADERS, currentStartElement)) {
                            Header currentHeader = null;
                            try {
                                // Enumerations are kept per aspect value. computeIfAbsent stores
                                // only the first list seen for a key and sorts it by item order at
                                // that moment; later lists for the same value are dropped
                                // unsorted.
                                currentHeader = parseTLBHeader(reader, (key, enumerateItems) -> tableLinkBase.getEnumerations().computeIfAbsent(key, s -> {
                                            enumerateItems.sort(Comparator.comparing(EnumerateItem::getOrder));
                                            return enumerateItems;
                                        }),
                                        xbrlDimensionList -> {
                                            if (CollectionUtils.isEmpty(xbrlDimensionList)) return;
                                            final XbrlDimension xbrlDimension = xbrlDimensionList.get(0);
                                            if (xbrlDimension == null) return;
                                            final String dimInt = xbrlDimension.getDimInt();
                                            final List<XbrlDimension> existingXbrlDimensionList = tableLinkBase.getXbrlRoleDimensionMemberMap().get(dimInt);
                                            if (!CollectionUtils.isEmpty(existingXbrlDimensionList)) {
                                                log.warn("Парсинг файла table link base {}. Для одного и того же dimension {} определено несколько списков допустимых элементов. Используется первый список.", roleFilePath, dimInt);
                                                return;
                                            }
                                            tableLinkBase.getXbrlRoleDimensionMemberMap().put(dimInt, xbrlDimensionList);
                                        }
                                );
                            } catch (XmlParsingContentException e) {
                               // A header without an axis, or with the nesting checks failing,
                               // discards everything read so far and yields an empty
                               // TableLinkBase, not null.
                               return new TableLinkBase();
                            }

                            // A null header means the document ended inside headers; nothing is
                            // set and reading goes on.
                            if (currentHeader == null) {
                                log.debug("Обработка результата Table linkbase. В результате обработки получен пустой заголовок.");
                                continue;
                            }

                            setAxisHeaderToTLB(tableLinkBase, currentHeader);
                            continue;
                        }
                        if (StringUtils.equalsIgnoreCase(LABEL, currentStartElement)) {
                            tableLinkBase.setLabel(reader.getElementText());
                            continue;
                        }
                        if (StringUtils.equalsIgnoreCase(DOCUMENTATION, currentStartElement)) {
                            tableLinkBase.setDocumentation(reader.getElementText());
                            continue;
                        }
                        if (StringUtils.equalsIgnoreCase(ROLE_ID, currentStartElement)) {
                            final String roleId = reader.getElementText();
                            // The value table is only reported with a warning; it is still stored
                            // as the role id.
                            if ("table".equalsIgnoreCase(roleId)) {
                                log.warn("Некорректный идентификатор роли: table");
                            }
                            tableLinkBase.setRoleId(roleId);
                            continue;
                        }
                        if (StringUtils.equalsIgnoreCase(LINKROLE, currentStartElement)) {
                            tableLinkBase.setLinkrole(reader.getElementText());
                            continue;
                        }
                        if (StringUtils.equalsIgnoreCase(CELLS, currentStartElement)) {
                            // The period axis comes from the headers already read, so headers have
                            // to come before the cells in the file, or periods are placed on no
                            // axis. parseDataCells reads on to the end of the document, so nothing
                            // after the cells reaches this loop.
                            String periodAxis = getPeriodAxis(tableLinkBase);
                            DataCells dataCells = parseDataCells(reader, periodAxis);
                            tableLinkBase.setData(dataCells);
                            continue;
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        String currentEndElement = reader.getName().getLocalPart();
                        break;
                    default:
                        break;
                }
            }

            // Only the Z header is linearized, and its maps are rebuilt at once because the
            // replaced groups are used by the later steps.
            if (tableLinkBase.getHeaderZ() != null) {
                tableLinkBase.getHeaderZ().setGroupList(linearizeGroup(tableLinkBase.getHeaderZ()));
                tableLinkBase.getHeaderZ().rebuildHeaderMaps();
            }
            //фиксируем вывод арелла, только на свойствах измерений
            fixArelleOutputForAspectBreakdowns_v2(tableLinkBase.getHeaderZ());
            fixArelleOutputForAspectBreakdowns_v2(tableLinkBase.getHeaderY());
            fixArelleOutputForAspectBreakdowns_v2(tableLinkBase.getHeaderX());

            // Runs after linearization, which can leave upper Z levels non-abstract.
            makeUpperGroupsAbstract(tableLinkBase.getHeaderZ());
            makeUpperGroupsAbstract(tableLinkBase.getHeaderY());
            makeUpperGroupsAbstract(tableLinkBase.getHeaderX());
            //удаляем объединённые ячейки, перенося их аспекты и порядок на потомков
            deleteMerged(tableLinkBase.getHeaderY());
            deleteMerged(tableLinkBase.getHeaderX());

            //сортируем ячейки групп по order, затем по sortId
            sortGroups(tableLinkBase.getHeaderZ());
            sortGroups(tableLinkBase.getHeaderY());
            sortGroups(tableLinkBase.getHeaderX());

            // если хранилище concept не обновилось ранее, то оно должно обновиться на этом шаге
            conceptService.store();
            return tableLinkBase;
        } catch (XMLStreamException | IOException e) {
            // I/O and XML failures are logged and give null; a SkipTlbException from header
            // parsing is not caught here and reaches the caller.
            log.error(ExceptionUtils.getStackTrace(e));
        }
        return null;
    }

    /**
     * Builds a map from concept name to its enumeration members, read from link roles whose role
     * carries a fixed dictionary prefix. The map is returned even after a failure, holding
     * whatever was added before it.
     */
    @Override
    public Map<String, List<DimEnum>> getEnumerationsFromDimensions(String dimPath) {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);


        Map<String, List<DimEnum>> dimEnums = new HashMap<>();

        try (FileInputStream fileInputStream = new FileInputStream(dimPath)) {

            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new BufferedInputStream(fileInputStream));
            if (reader == null) return Collections.emptyMap();

            // Parse the information
            final String RULE_DICT = "http://www.ixravik.ru/xbrl/iss/dict/";

            String currentEnumElement = null;
            List<DimEnum> values = null;
            boolean linkRoleValid = false;
            while (reader.hasNext()) {
                int eventType = reader.next();
                switch (eventType) {
                    case XMLStreamConstants.START_ELEMENT:
                        String currentStartElement = reader.getName().toString();
                        if (StringUtils.equalsIgnoreCase(LINKROLE, currentStartElement)) {
                            currentEnumElement = null;
                            values = null;
                            Map<String, String> attributes = extractAttributes(reader);
                            // Only link roles whose role attribute starts, ignoring case, with the
                            // fixed dictionary prefix are read; a missing role attribute makes the
                            // link role skipped. Name and list are reset at each link role start.
                            linkRoleValid = StringUtils.startsWithIgnoreCase(ParserUtils.getAttributeValue(attributes, ROLE), RULE_DICT);
                        }
                        // Each concept directly under a valid link role restarts the name and
                        // list, and parseSubConcepts reads its child concepts through the
                        // concept's end tag. With several such concepts in one link role, only the
                        // last is still held when the link role closes.
                        if (linkRoleValid && StringUtils.equalsIgnoreCase(CONCEPT, currentStartElement)) {
                            Map<String, String> attributes = extractAttributes(reader);
                            currentEnumElement = ParserUtils.getAttributeValue(attributes, NAME);
                            values = new ArrayList<>();
                            parseSubConcepts(reader, values);
                        }

                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        String currentEndElement = reader.getName().toString();
                        if (StringUtils.equalsIgnoreCase(LINK_ROLE, currentEndElement)) {
                            // Keyed by concept name, so a name repeated in a later link role
                            // replaces the earlier list; a link role without a concept adds
                            // nothing.
                            if (currentEnumElement != null) {
                                dimEnums.put(currentEnumElement, values);
                            }
                            linkRoleValid = false;
                        }
                        break;
                    default:
                        break;
                }
            }

            return dimEnums;
        } catch (XMLStreamException | IOException e) {
            e.printStackTrace();
        }
        return dimEnums;
    }

    /**
     * Adds one DimEnum per child concept of the concept the reader is on, in document order. Each
     * child is read through its own end tag, so the next concept end tag seen here is the parent's
     * own, provided the children contain no further concepts.
     */
    private void parseSubConcepts(XMLStreamReader reader, List<DimEnum> values) throws XMLStreamException {
        String currentStartElement = reader.getName().toString();
        if (!StringUtils.equalsIgnoreCase(CONCEPT, currentStartElement)) {
            log.warn("Парсинг имени обязательного поля. Ошибочный тег для парсинга. Ожидается {}, получен {}", CONCEPT, currentStartElement);
            return;
        }

        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    currentStartElement = reader.getName().toString();
                    if (StringUtils.equalsIgnoreCase(CONCEPT, currentStartElement)) {
                        DimEnum dimEnum = parseConceptEnumElement(reader);
                        if (dimEnum != null) {
                            values.add(dimEnum);
                        }
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    String currentEndElement = reader.getName().toString();
                    if (StringUtils.equalsIgnoreCase(CONCEPT, currentEndElement)) {
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds a DimEnum from the label and name attributes and an order child, defaulting to 1 when
     * the order is missing or not a number. Returns at the concept's end tag, or null if the
     * document ends first.
     */
    private DimEnum parseConceptEnumElement(XMLStreamReader reader) throws XMLStreamException {
        String currentStartElement = reader.getName().toString();
        if (!StringUtils.equalsIgnoreCase(CONCEPT, currentStartElement)) {
            log.warn("Парсинг имени обязательного поля. Ошибочный тег для парсинга. Ожидается {}, получен {}", CONCEPT, currentStartElement);
            return null;
        }
        DimEnum dimEnum = new DimEnum();
        Map<String, String> attributes = extractAttributes(reader);
        dimEnum.setLabel(ParserUtils.getAttributeValue(attributes, LABEL));
        dimEnum.setName(ParserUtils.getAttributeValue(attributes, NAME));

        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    currentStartElement = reader.getName().toString();
                    if (StringUtils.equalsIgnoreCase(ORDER, currentStartElement)) {
                        String order = reader.getElementText();
                        float orderFloat = NumberUtils.toFloat(order, 1f);
                        dimEnum.setOrder(orderFloat);
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    String currentEndElement = reader.getName().toString();
                    if (StringUtils.equalsIgnoreCase(CONCEPT, currentEndElement)) {
                        return dimEnum;
                    }
                    break;
                default:
                    break;
            }
        }

        return null;
    }

    //Функция реализует исключение дублирования ячеек на уровне разбивки по измерениям
    private void fixArelleOutputForAspectBreakdowns(Header header) {
        if (header == null || header.getGroupList().size() <= 1) return;
        final boolean hasAspectNodes = header.getGroupList().stream().anyMatch(group -> group.getHeaderCellList().stream().anyMatch(headerCell -> headerCell.getNodeType() == NodeType.ASPECT));
        if (!hasAspectNodes) return;
        //этап 1. удаляем повторяющиеся ячейки
        removeCellsWithDuplicateAspectDataList(header);
        if (header.getGroupList().size()>1) {
            for (int i = 0; i< header.getGroupList().size() - 1; i++) {
               Group currentGroup = header.getGroupList().get(i);
               HeaderCell currentGroupLeaf = currentGroup.getLeafs().get(0);
               Group nextGroup = header.getGroupList().get(i + 1);
               nextGroup.getRoots().forEach(nextGroupRoot -> {
                nextGroupRoot.setParentId(currentGroupLeaf.getId());
               });
            }
        }
    }

    //Функция реализует исключение дублирования ячеек на уровне разбивки по измерениям. ВЕРСИЯ 2 (сокращенная)
    private void fixArelleOutputForAspectBreakdowns_v2(Header header) {
        if (header == null || header.getGroupList().size() <= 1) return;
        //этап 1. удаляем лишние ячейки, которые являются повторными для уровней аспектов
        Set<String> bannedParents = new HashSet<>();
        header.getGroupList().forEach(group -> {
            for (Iterator<HeaderCell> it = group.getHeaderCellList().iterator(); it.hasNext(); ) {
                final HeaderCell cell = it.next();
                if (bannedParents.contains(cell.getParentId())) {
                    bannedParents.add(cell.getId());
                    it.remove();
                }
            }
            if (group.hasAspectNodes()) {
                final List<HeaderCell> leafs = group.getLeafs();
                group.getHeaderCellList().stream().filter(headerCell -> leafs.stream().noneMatch(leaf -> leaf.getId().equals(headerCell.getId()))).forEach(headerCell -> {
                    bannedParents.add(headerCell.getId());
                });
            }
        });
    }

    private void removeCellsWithDuplicateAspectDataList(Header header) {
        for (int i=0; i<header.getGroupList().size(); i++) {
            List<List<AspectData>> used = new ArrayList<>();
            Group group = header.getGroupList().get(i);
            for (Iterator<HeaderCell> cellIterator = group.getHeaderCellList().iterator(); cellIterator.hasNext();) {
                HeaderCell headerCell = cellIterator.next();
                final boolean exists = used.stream().anyMatch(usedAspectDataList -> org.apache.commons.collections4.CollectionUtils.isEqualCollection(usedAspectDataList, headerCell.getAspectDataList()));
                if (exists) {
                    cellIterator.remove();
                } else {
                    used.add(headerCell.getAspectDataList());
                }
            }
        }
    }

    // после линеаризации по groups ряд уровней может стать не абстрактным, что мешает сворачиванию/разворачиванию подрядов базового ряда.
    // поэтому все группы, кроме последней, снова делаются абстрактными
    private void makeUpperGroupsAbstract(Header header) {
        if (header == null || header.getGroupList().size() <= 1) return;
        for (int i = 0; i < header.getGroupList().size() - 1; i++) {
            final Group group = header.getGroupList().get(i);
            group.getHeaderCellList().forEach(h -> h.setAbstractNode(true));
        }
    }

    /**
     * Replaces every group with a group holding only its leaf cells, meaning cells with no entry
     * in the by-parent map, so each level keeps its position but loses its inner nodes. Each leaf
     * copy carries the aspects of all its ancestors in front of its own. Parent ids must form a
     * tree, since the ancestor walk stops only at an id missing from the header map.
     */
    private ArrayList<Group> linearizeGroup(Header headerZ) {
        ArrayList<Group> groups = new ArrayList<>();
        final List<Group> originalGroups = headerZ.getGroupList();
        for (Group originalGroup : originalGroups) {
            ArrayList<HeaderCell> leafHeaderCells = new ArrayList<>();
            final List<HeaderCell> headerCellList = originalGroup.getHeaderCellList();
            for (HeaderCell cell : headerCellList) {
                final List<HeaderCell> childList = headerZ.getHeaderByParentMap().get(cell.getId());
                if (childList == null || childList.isEmpty()) {
                    final HeaderCell leafHeaderCell = new HeaderCell();
                    leafHeaderCell.setSortId(cell.getSortId());
                    leafHeaderCell.setNodeType(cell.getNodeType());
                    leafHeaderCell.setLabLabel(cell.getLabLabel());
                    leafHeaderCell.setParentId(cell.getParentId());
                    leafHeaderCell.setId(cell.getId());
                    leafHeaderCell.setOrder(cell.getOrder());
                    leafHeaderCell.setAspectDataList(cell.getAspectDataList());
                    leafHeaderCell.setOrders(cell.getOrders());
                    // Each ancestor's aspects are inserted at the front, so the root ends up
                    // first. Example: root R [r], parent P [p], leaf L [l]: after P the list is
                    // [p, l], after R it is [r, p, l].
                    HeaderCell parent = headerZ.getHeaderMap().get(leafHeaderCell.getParentId());
                    while (parent != null) {
                        leafHeaderCell.getAspectDataList().addAll(0, parent.getAspectDataList());
                        parent = headerZ.getHeaderMap().get(parent.getParentId());
                    }
                    leafHeaderCells.add(leafHeaderCell);
                }
            }
            // The new groups hold only their cells; the original groups' axis and definition node
            // id are not set on them here.
            final Group leafGroup = new Group();
            leafGroup.setHeaderCellList(leafHeaderCells);
            groups.add(leafGroup);
        }

        return groups;
    }

    /**
     * Sorts each group's cells by their order lists, compared element by element, then by sortId,
     * and rebuilds the header maps so lookups follow the new lists.
     */
    private void sortGroups(Header header) {
        if (header == null) return;
        header.getGroupList().forEach(group -> {
            Comparator comparator = Comparator.comparing(HeaderCell::getOrders, (list1, list2) -> compareLists(list1, list2)).thenComparing(HeaderCell::getSortId);
            group.getHeaderCellList().sort(
                    comparator
            );
        });
        header.rebuildHeaderMaps();
    }

    /**
     * Compares element by element. The first differing float decides; if one list runs out first,
     * the shorter one sorts first. Examples: [1, 2] against [1, 2, 3] gives -1, [1, 3] against [1,
     * 2, 5] gives 1, and two empty lists give 0.
     */
    private int compareLists(List<Float> list1, List<Float> list2) {
        final int maxSize = Math.max(list1.size(), list2.size());
        int result = 0;
        for (int i=0; i<maxSize; i++) {
            if (list1.size() < i + 1) return -1;
            if (list2.size() < i + 1) return 1;
            result = list1.get(i).compareTo(list2.get(i));
            if (result != 0) return result;
        }
        return result;
    }

    /**
     * Removes every merged cell and passes its place on to its children: each child moves up to
     * the merged cell's parent, gets the merged cell's aspects and orders put in front of its own,
     * and has merge cleared on all its aspects. Example: merged M with orders [2] and child C with
     * [1] leaves C with [2, 1]. The maps are rebuilt after each removal, so a later merged child
     * finds its already moved children.
     */
    private void deleteMerged(Header header) {
        if (header == null) return;
        AtomicBoolean changed = new AtomicBoolean(false);
        header.getGroupList().forEach(group -> {
           for (Iterator<HeaderCell> iterator = group.getHeaderCellList().iterator(); iterator.hasNext();) {
               final HeaderCell cell = iterator.next();
               if (cell.isMerged()) {
                   changed.set(true);
                   final List<HeaderCell> children = header.getHeaderByParentMap().get(cell.getId());
                   if (!CollectionUtils.isEmpty(children)) {
                       children.forEach(childCell -> {
                           childCell.setParentId(cell.getParentId());
                           childCell.getAspectDataList().addAll(0, cell.getAspectDataList());
                           childCell.getAspectDataList().stream().forEach(a -> a.setMerge(false));
                           childCell.getOrders().addAll(0, cell.getOrders());

                       });
                   }
                   iterator.remove();
                   header.rebuildHeaderMaps();
               }
           }
        });
    }

    /**
     * Returns dim mapped to mem for each aspect inside dimensionsDefault, and returns at that
     * element's end tag, or null if the document ends first. dim and mem carry over from one
     * aspect to the next, so each aspect has to give both, or it reuses the previous value.
     */
    private Map<String, String> parseDimensionsDefault(XMLStreamReader reader) throws XMLStreamException {
        //parse dimensionsDefault
//                <dimensionsDefault>
//        <aspect>
//        <dim>ME.dField.dom</dim>
//        <mem>(ME.dField.dom,type_323-1.4_dField_domain)</mem>
//        </aspect>
//        <aspect>
//        <dim>ME.dVal</dim>
//        <mem>(ME.dVal.dom,type_323-1.4_dVal_domain_m0)</mem>
//        </aspect>
//        </dimensionsDefault>
        Map<String, String> map = new HashMap<>();
        String dim = null;
        String mem = null;
        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    String currentStartElement = reader.getName().getLocalPart();
                    if (StringUtils.equalsIgnoreCase(ASPECT, currentStartElement)) {
                        continue;
                    }
                    if (StringUtils.equalsIgnoreCase(DIM, currentStartElement)) {
                        dim = reader.getElementText();
                        continue;
                    }
                    if (StringUtils.equalsIgnoreCase(MEM, currentStartElement)) {
                        mem = reader.getElementText();
                        continue;
                    }
                case XMLStreamConstants.END_ELEMENT:
                    String currentEndElement = reader.getName().getLocalPart();
                    if (StringUtils.equalsIgnoreCase(ASPECT, currentEndElement)) {
                        map.put(dim, mem);
                    }
                    if (StringUtils.equalsIgnoreCase(DIMENSIONS_DEFAULT, currentEndElement)) {
                        return map;
                    }
                    break;
                default:
                    break;
            }
        }

        return null;
    }

    /**
     * Returns the code of the first header, checked in the order X, Y, Z, whose aspect is exactly
     * period with case counted. Example: X with concept and Y with period gives y. With no such
     * header, or a null table, it returns an empty string.
     */
    private String getPeriodAxis(TableLinkBase tableLinkBase) {
        if (tableLinkBase == null) return "";
        final Header headerX = tableLinkBase.getHeaderX();
        if (headerX != null && StringUtils.equals(headerX.getAspect(), PERIOD)) return X;
        final Header headerY = tableLinkBase.getHeaderY();
        if (headerY != null && StringUtils.equals(headerY.getAspect(), PERIOD)) return Y;
        final Header headerZ = tableLinkBase.getHeaderZ();
        if (headerZ != null && StringUtils.equals(headerZ.getAspect(), PERIOD)) return Z;
        return "";
    }

    //parse CELLS tag
    private DataCells parseDataCells(XMLStreamReader reader, String periodAxis) throws XMLStreamException {
        DataCells dataCells = new DataCells();
        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    String currentStartElement = reader.getName().getLocalPart();
                    if (StringUtils.equalsIgnoreCase(CELL, currentStartElement)) {
                        DataCell currentDataCell = parseDataCell(reader, periodAxis);
                        if (currentDataCell != null) {
                            if (currentDataCell.getFactValue() != null || currentDataCell.getConcept() != null) {
                                DataCoordinates currentDataCoordinates = new DataCoordinates(currentDataCell.getPeriod(), currentDataCell.getZ(), currentDataCell.getY(), periodAxis);
                                final Map<String, String> rowFactMap = dataCells.getCoordinatesFactMap().computeIfAbsent(currentDataCoordinates, k -> new HashMap<>());
                                rowFactMap.put(currentDataCell.getX(), currentDataCell.getFactValue());
                                dataCells.getPeriodSet().add(currentDataCell.getPeriod());

                            }
                        }
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    break;
                default:
                    break;
            }
        }

        return dataCells;
    }

    /**
     * Fills one data cell from its child elements and returns it at the cell's end tag, or null if
     * the document ends first.
     */
    private DataCell parseDataCell(XMLStreamReader reader, String periodAxis) throws XMLStreamException {
        Boolean isPeriodAxis = StringUtils.isNotBlank(periodAxis);
        DataCell dataCell = new DataCell();
        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    String currentStartElement = reader.getName().getLocalPart();
                    if (StringUtils.equalsIgnoreCase(FACT_VALUE, currentStartElement)) {
                        dataCell.setFactValue(reader.getElementText());
                        continue;
                    }
                    // When one axis holds periods, the date is also copied into that axis's
                    // coordinate. Together with the checks on x, y and z below, that coordinate
                    // ends up holding the date in either element order: a date after the
                    // coordinate overwrites it, and a coordinate after the date is skipped.
                    // Without any date the coordinate stays null.
                    if (StringUtils.equalsIgnoreCase(DATE, currentStartElement)) {
                        dataCell.setPeriod(reader.getElementText());
                        if (!isPeriodAxis) continue;
                        String period = dataCell.getPeriod();
                        switch (periodAxis) {
                            case "x":
                                dataCell.setX(period);
                                break;
                            case "y":
                                dataCell.setY(period);
                                break;
                            case "z":
                                dataCell.setZ(period);
                                break;
                        }
                        continue;
                    }
                    if (StringUtils.equalsIgnoreCase(CONCEPT, currentStartElement)) {
                        dataCell.setConcept(reader.getElementText());
                        continue;
                    }
                    //dataCell coordinates
                    if (StringUtils.equalsIgnoreCase(X, currentStartElement)) {
                        // Skipping with continue leaves the element's text unread; its text and
                        // end events just pass through the loop unused.
                        if (StringUtils.equals(X, periodAxis) && StringUtils.equals(dataCell.getX(), dataCell.getPeriod())) continue;
                        dataCell.setX(reader.getElementText());
                        continue;
                    }
                    if (StringUtils.equalsIgnoreCase(Y, currentStartElement)) {
                        if (StringUtils.equals(Y, periodAxis) && StringUtils.equals(dataCell.getY(), dataCell.getPeriod())) continue;
                        dataCell.setY(reader.getElementText());
                        continue;
                    }
                    if (StringUtils.equalsIgnoreCase(Z, currentStartElement)) {
                        if (StringUtils.equals(Z, periodAxis)
                                && StringUtils.equals(dataCell.getZ(), dataCell.getPeriod())) continue;
                        dataCell.setZ(reader.getElementText());
                        continue;
                    }

                    break;
                case XMLStreamConstants.END_ELEMENT:
                    String currentEndElement = reader.getName().getLocalPart();
                    if (StringUtils.equalsIgnoreCase(CELL, currentEndElement)) {
                        return dataCell;
                    }
                    break;
                default:
                    break;
            }
        }

        return null;
    }

    /**
     * Only the lower-case codes x, y and z match; any other axis is logged and the header is
     * dropped. A later header for the same axis replaces the earlier one.
     */
    private void setAxisHeaderToTLB(TableLinkBase tableLinkBase, Header currentHeader) {
//        <headers axis="x" aspect="period">
//        <headers axis="z" aspect="concept">
//        <headers axis="y" aspect="concept">

        switch (currentHeader.getAxis()) {
            case "x": tableLinkBase.setHeaderX(currentHeader); break;
            case "y": tableLinkBase.setHeaderY(currentHeader); break;
            case "z": tableLinkBase.setHeaderZ(currentHeader); break;
            default: log.debug("Обработка результата Table linkbase. Для заголовка не указано значение оси."); break;
        }
    }

    /**
     * Reads one headers element, whose axis and aspect attributes describe the whole header, into
     * groups of header cells plus two lookups: cells by id and cells by parent id. The two
     * consumers pass the enumerations and allowed dimension members found in cells back to the
     * caller's TableLinkBase. Returns at the headers end tag, or null if the document ends first.
     */
    private Header parseTLBHeader(XMLStreamReader reader,
                                  BiConsumer<String, List<EnumerateItem>> enumerationConsumer,
                                  Consumer<List<XbrlDimension>> xbrlRoleDimensionMemberConsumer
    ) throws XmlParsingContentException, XMLStreamException, SkipTlbException {
        Header header = new Header();
        int n = reader.getAttributeCount();
        for (int i=0; i<n; i++) {
            final QName attributeName = reader.getAttributeName(i);
            if (StringUtils.equalsIgnoreCase(AXIS, attributeName.toString())) {
                header.setAxis(reader.getAttributeValue(i));
            } else if (StringUtils.equalsIgnoreCase(ASPECT, attributeName.toString())) {
                header.setAspect(reader.getAttributeValue(i));
            }
        }

        // An axis is required; throwing here makes getTableLinkBaseByRole return an empty
        // TableLinkBase.
        if (StringUtils.isBlank(header.getAxis())) {
            log.debug("Обработка результата Table linkbase. Для заголовка не указано значение оси.");
            throw new XmlParsingContentException();
        }

        // разбираем теги
        Integer level = 0;
        Group currentGroup = new Group();
        currentGroup.setAxis(header.getAxis());
        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    level++;
                    String currentStartElement = reader.getName().getLocalPart();
                    // Cells without id or parent id are skipped. Others are filed in the id map,
                    // where a repeated id replaces the earlier cell, appended to their parent's
                    // child list, and added to the open group; any rc-code marks the header as
                    // having codes.
                    if (StringUtils.equalsIgnoreCase(CELL, currentStartElement)) {
                        HeaderCell headerCell = parseTLBHeaderCell(reader, enumerationConsumer, xbrlRoleDimensionMemberConsumer, currentGroup);
                        if (headerCell == null) continue;
                        //add header cell to map by headerCell id
                        header.getHeaderMap().put(headerCell.getId(), headerCell);
                        if (StringUtils.isNotBlank(headerCell.getRcCode())) header.setHasRcCode(true);
                        //add cell to map by parentHeaderCell Id
                        List<HeaderCell> headerCellChildList = header.getHeaderByParentMap().get(headerCell.getParentId());
                        if (CollectionUtils.isEmpty(headerCellChildList)) {
                            headerCellChildList = new ArrayList<>();
                            header.getHeaderByParentMap().put(headerCell.getParentId(), headerCellChildList);
                        }
                        headerCellChildList.add(headerCell);
                        //заполняем строку
                        currentGroup.getHeaderCellList().add(headerCell);
                        continue;
                    }
                    // The group's definitionNodeId is read at its start tag, before its cells,
                    // because each cell copies it when it is parsed.
                    if (StringUtils.equalsIgnoreCase(GROUP, currentStartElement)) {
                        final int n1 = reader.getAttributeCount();
                        for (int i=0; i<n1; i++) {
                            final QName attributeName = reader.getAttributeName(i);
                            if (StringUtils.equalsIgnoreCase("definitionNodeId", attributeName.toString())) {
                                currentGroup.setDefinitionNodeId(reader.getAttributeValue(i));
                            }
                        }
                        continue;
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    level--;
                    String currentEndElement = reader.getName().getLocalPart();
                    // A group is added only when its end tag arrives, so cells belong to the group
                    // that closes next; the fresh group gets the header's axis again.
                    if (StringUtils.equalsIgnoreCase(GROUP, currentEndElement)) {
                        header.getGroupList().add(currentGroup);
                        currentGroup = new Group();
                        currentGroup.setAxis(header.getAxis());
                        continue;
                    }
                    if (StringUtils.equalsIgnoreCase(HEADERS, currentEndElement)) {
                        return header;
                    }
                    if (level < 1) {
                        log.debug("Обработка результата Table linkbase. Некорректная структура XML при обработке headers. ось = {}", header.getAxis());
                        throw new XmlParsingContentException();
                    }
                    break;
                default:
                    break;
            }
        }

        return null;
    }

    /**
     * Reads one header cell through its end tag: ids from attributes, then labels, node flags,
     * orders and one AspectData per constraint. Along the way it hands enumerations and member
     * lists to the consumers and records concept metadata in conceptService. Returns null when id
     * or parent id is missing.
     */
    private HeaderCell parseTLBHeaderCell(XMLStreamReader reader,
                                          BiConsumer<String, List<EnumerateItem>> enumerationConsumer,
                                          Consumer<List<XbrlDimension>> roleDimensionMemberConsumer,
                                          Group currentGroup) throws XmlParsingContentException, XMLStreamException {
        HeaderCell headerCell = new HeaderCell();
        // заполняем внутри каждой ячейки информацию о его группе
        headerCell.setGroupDefinitionNodeId(currentGroup.getDefinitionNodeId());
        int n = reader.getAttributeCount();
        for (int i=0; i<n; i++) {
            final QName attributeName = reader.getAttributeName(i);
            if (StringUtils.equalsIgnoreCase("uniqueNodeId", attributeName.toString())) {
                headerCell.setUniqueNodeId(reader.getAttributeValue(i));
            }
            if (StringUtils.equalsIgnoreCase("parentUniqueNodeId", attributeName.toString())) {
                headerCell.setParentUniqueNodeId(reader.getAttributeValue(i));
            }
            if (StringUtils.equalsIgnoreCase("definitionNodeId", attributeName.toString())) {
                headerCell.setDefinitionNodeId(reader.getAttributeValue(i));
            }
            if (StringUtils.equalsIgnoreCase("parentDefinitionNodeId", attributeName.toString())) {
                headerCell.setParentDefinitionNodeId(reader.getAttributeValue(i));
            }
            // The id attribute becomes only the sort key; the cell's id and parent id come from
            // nestId and parentNestId further down.
            if (StringUtils.equalsIgnoreCase("id", attributeName.toString())) {
                headerCell.setSortId(reader.getAttributeValue(i));
            }
            if (StringUtils.equalsIgnoreCase("axis", attributeName.toString())) {
                headerCell.setAxis(reader.getAttributeValue(i));
            }

            if (StringUtils.equalsIgnoreCase("axis", attributeName.toString())) {
                headerCell.setAxis(reader.getAttributeValue(i));
            }

            if (StringUtils.equalsIgnoreCase("nestId", attributeName.toString())) {
                headerCell.setNestId(reader.getAttributeValue(i));
                headerCell.setId(reader.getAttributeValue(i));
            }

            if (StringUtils.equalsIgnoreCase("parentNestId", attributeName.toString())) {
                headerCell.setParentNestId(reader.getAttributeValue(i));
                headerCell.setParentId(reader.getAttributeValue(i));
            }

        }
        // Without id or parent id the cell is skipped, and the reader is left on its start tag, so
        // its children pass through the caller's loop.
        if (StringUtils.isBlank(headerCell.getId()) || StringUtils.isBlank(headerCell.getParentId())) {
            log.debug("Обработка результата Table linkbase. Для ячейки заголовка не указано значение id или parentId.");
            return null;
        }

        Integer level = 0;
        AspectData aspectData = null;
        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    level++;
                    String currentStartElement = reader.getName().getLocalPart();
                    if (StringUtils.equalsIgnoreCase(LABEL, currentStartElement)) {
                        // текст label пропускается
                        reader.getElementText();
                    }
                    if (StringUtils.equalsIgnoreCase("labLabel", currentStartElement)) {
                        headerCell.setLabLabel(reader.getElementText());
                    }
                    if (StringUtils.equalsIgnoreCase("rc-code", currentStartElement)) {
                        headerCell.setRcCode(reader.getElementText());
                    }
                    // Only the exact text aspectNode gives ASPECT; any other text, including an
                    // empty one, gives RULE.
                    if (StringUtils.equalsIgnoreCase("node", currentStartElement)) {
                        //arelle отдает строкой, переворачиваем до enum
                        String node = reader.getElementText();
                        if ("aspectNode".equals(node)) {
                            headerCell.setNodeType(NodeType.ASPECT);
                        } else {
                            headerCell.setNodeType(NodeType.RULE);
                        }
                    }
                    // BooleanUtils.toBoolean accepts true, yes and on in any case, and treats
                    // anything else, including null, as false.
                    if (StringUtils.equalsIgnoreCase("abstractNode", currentStartElement)) {
                        String isAbstract = reader.getElementText();
                        headerCell.setAbstractNode(BooleanUtils.toBoolean(isAbstract));
                    }

                    if (StringUtils.equalsIgnoreCase("mergedNode", currentStartElement)) {
                        String isMerged = reader.getElementText();
                        headerCell.setMergedNode(BooleanUtils.toBoolean(isMerged));
                    }

                    if (StringUtils.equalsIgnoreCase("nodeTagSelector", currentStartElement)) {
                        String nodeTagSelector = reader.getElementText();
                        headerCell.setNodeTagSelector(nodeTagSelector);
                    }

                    // Each order element sets the single order and is also appended to the orders
                    // list, so repeated order elements add up in the list that sortGroups
                    // compares.
                    if (StringUtils.equalsIgnoreCase(ORDER, currentStartElement)) {
                        String order = reader.getElementText();
                        float orderFloat = NumberUtils.toFloat(order, 1f);
                        headerCell.setOrder(orderFloat);
                        headerCell.getOrders().add(orderFloat);
                    }
                    // The aspect elements below fill this object, so they have to appear inside a
                    // constraint; it is filed on the cell at the constraint's end tag.
                    if (StringUtils.equalsIgnoreCase(CONSTRAINT, currentStartElement)) {
                        aspectData = new AspectData();
                    }

                    // получаем информацию из enumerate, поскольку это теперь часть calculated головы
                    if (StringUtils.equalsIgnoreCase(ENUMERATE, currentStartElement)) {
                        final List<EnumerateItem> enumerateItems = processEnumerate(reader);
                        enumerationConsumer.accept(aspectData.getAspectValue(), enumerateItems);
                    }

                    if (StringUtils.equalsIgnoreCase(ASPECT, currentStartElement)) {
                        aspectData.setAspect(reader.getElementText());
                        // concept and period map to their own types, the four period parameters to
                        // PARAMS_PERIOD, multiply by to MULTIPLY_BY, and every other aspect name
                        // counts as a dimension. Each case is matched exactly, with case counted.
                        switch (aspectData.getAspect()) {
                            case "concept":
                                aspectData.setType(AspectType.forValue("concept"));
                                break;
                            case "period":
                                aspectData.setType(AspectType.forValue("period"));
                                break;
                            case "period type":
                            case "period instant":
                            case "period start":
                            case "period end":
                                aspectData.setType(AspectType.PARAMS_PERIOD);
                                break;
                            case "multiply by":
                                aspectData.setType(AspectType.MULTIPLY_BY);
                                break;
                            default:
                                //тут еще не однозначно. аспекты, связанные с составными элементами, относятся как dimension
                                // но при этом, как определить что аспект не составной, ведь он может деклорироваться в члене как xxx]equal[yyy:zzz
                                aspectData.setType(AspectType.forValue("dimension"));
                                break;
                        }
                        continue;
                    }

                    // The period type is stored on the aspect and, under the aspect's value, in
                    // conceptService, so value has to be read first.
                    if (StringUtils.equalsIgnoreCase(CONCEPT_PERIOD_TYPE, currentStartElement)) {
                        PeriodType conceptPeriodType = PeriodType.forValue(reader.getElementText());
                        aspectData.setConceptPeriodType(conceptPeriodType);
                        conceptService.saveConceptPeriodType(aspectData.getAspectValue(), conceptPeriodType);
                        continue;
                    }

                    // The value doubles as the key for the concept metadata saved by the elements
                    // that follow it.
                    if (StringUtils.equalsIgnoreCase(VALUE, currentStartElement)) {
                        aspectData.setAspectValue(reader.getElementText());
                    }

                    if (StringUtils.endsWithIgnoreCase("dimensionType", currentStartElement)) {
                        String value = reader.getElementText();
                        if(StringUtils.endsWithIgnoreCase("explicit", value)) {
                            aspectData.setDimensionType(DimensionType.EXPLICIT_MEMBER);
                        }
                        if(StringUtils.endsWithIgnoreCase("typed", value)) {
                            aspectData.setDimensionType(DimensionType.TYPED_MEMBER);
                        }
                    }

                    // The domain is saved in conceptService under the aspect name, not under the
                    // aspect value as the other metadata is.
                    if (StringUtils.endsWithIgnoreCase("domain", currentStartElement)) {
                        String elementText = reader.getElementText();
                        aspectData.setDomain(elementText);
                        conceptService.saveDomain(aspectData.getAspect(), elementText);
                    }

                    if (StringUtils.equalsIgnoreCase("aspectLabel", currentStartElement)) {
                        aspectData.setLabel(reader.getElementText());
                    }
                    if (StringUtils.endsWithIgnoreCase("abstract", currentStartElement)) {
                        aspectData.setAbstractNode( StringUtils.equalsIgnoreCase("true", reader.getElementText()));
                    }

                    // The XBRL type is saved for the concept and read straight back as a DataType;
                    // without a value neither step runs.
                    if (StringUtils.endsWithIgnoreCase("xbrliType", currentStartElement)) {
                        if (aspectData.getAspectValue() != null) {
                            conceptService.save(aspectData.getAspectValue(), reader.getElementText());
                            final DataType type = conceptService.findTypeByConcept(aspectData.getAspectValue());
                            aspectData.setConceptDataType(type);
                        }
                    }

                    if (StringUtils.endsWithIgnoreCase("xsdType", currentStartElement)) {
                        String elementText = reader.getElementText();
                        aspectData.setXsdType(elementText);
                        conceptService.saveXsdType(aspectData.getAspectValue(), elementText);
                    }

                    if (StringUtils.endsWithIgnoreCase("pattern", currentStartElement)) {
                        String elementText = reader.getElementText();
                        aspectData.setPattern(elementText);
                        // a typed dimension's pattern (an open axis node) has no value: it is kept on the aspect only
                        if (aspectData.getAspectValue() != null) {
                            conceptService.savePattern(aspectData.getAspectValue(), elementText);
                        }
                    }

                    if (StringUtils.endsWithIgnoreCase("documentation", currentStartElement)) {
                        String elementText = reader.getElementText();
                        conceptService.saveDocs(aspectData.getAspectValue(), elementText);
                    }
                    if (StringUtils.endsWithIgnoreCase("tag", currentStartElement)) {
                        aspectData.setTag(reader.getElementText());
                    }

                    if (StringUtils.endsWithIgnoreCase("periodFormula", currentStartElement)) {
                        aspectData.setPeriodFormula(reader.getElementText());
                    }

                    if (StringUtils.endsWithIgnoreCase("tagSelector", currentStartElement)) {
                        aspectData.setTagSelector(reader.getElementText());
                    }

                    // Boolean.parseBoolean takes only true, ignoring case, as true; deleteMerged
                    // later clears this flag on the aspects it moves.
                    if (StringUtils.equalsIgnoreCase(MERGE, currentStartElement)) {
                        aspectData.setMerge(Boolean.parseBoolean(reader.getElementText()));
                        continue;
                    }

                    // The member list uses the aspect name, label and the cell's id as a template,
                    // so aspect and aspectLabel have to come before members inside the constraint.
                    if (StringUtils.equalsIgnoreCase(MEMBERS, currentStartElement)) {
                        XbrlDimension xbrlDimension = new XbrlDimension();
                        if (aspectData != null) {
                            xbrlDimension.setDimInt(aspectData.getAspect());
                            xbrlDimension.setDimIntLabel(aspectData.getLabel());
                            xbrlDimension.setHeaderCellId(headerCell.getId());
                            roleDimensionMemberConsumer.accept(processMembers(reader, xbrlDimension));
                        }
                    }

                    break;
                case XMLStreamConstants.END_ELEMENT:
                    level--;
                    String currentEndElement = reader.getName().getLocalPart();
                    // A multiply by constraint sets the cell's unit role from its value with
                    // parentheses and commas stripped, so "(ns,u1)" gives "nsu1", and it is not
                    // added to the aspect list. Any other constraint is appended, and its value
                    // becomes the cell's concept name, so the last such constraint decides it.
                    if (StringUtils.equalsIgnoreCase(CONSTRAINT, currentEndElement)) {
                        if (aspectData.getType() != null && aspectData.getType().equals(AspectType.MULTIPLY_BY)) {
                            headerCell.setUnitRole(aspectData.getAspectValue().replaceAll("[(),]", ""));
                        } else {
                            headerCell.getAspectDataList().add(aspectData);
                            headerCell.setConceptName(aspectData.getAspectValue());
                        }
                    }
                    if (StringUtils.equalsIgnoreCase(CELL, currentEndElement)) {
                        return headerCell;
                    }
                    // A parse error here propagates through parseTLBHeader and makes
                    // getTableLinkBaseByRole return an empty TableLinkBase.
                    if (level < 1) {
                        log.debug("Обработка результата Table linkbase. Некорректная структура XML при обработке headerCell. Id = {}, parentId = {}", headerCell.getId(), headerCell.getParentId());
                        throw new XmlParsingContentException();
                    }
                    break;
                default:
                    break;
            }
        }

        return null;
    }

    /**
     * Collects enumerateItem entries in document order, each filled from label, member, order (1
     * when missing or not a number) and documentation, and returns at the enumerate end tag.
     * Sorting by order is left to the consumer in getTableLinkBaseByRole.
     */
    private List<EnumerateItem> processEnumerate(XMLStreamReader reader) throws XMLStreamException {
        List<EnumerateItem> enumerateItems = new ArrayList<>();
        EnumerateItem currentEnumerateItem = null;
        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    String currentStartElement = reader.getName().getLocalPart();
                    if (StringUtils.equalsIgnoreCase(ENUMERATE_ITEM, currentStartElement)) {
                        currentEnumerateItem = new EnumerateItem();
                        continue;
                    }
                    if (StringUtils.equalsIgnoreCase(LABEL, currentStartElement)) {
                        currentEnumerateItem.setLabel(reader.getElementText());
                        continue;
                    }
                    if (StringUtils.equalsIgnoreCase(MEMBER, currentStartElement)) {
                        currentEnumerateItem.setMember(reader.getElementText());
                        continue;
                    }
                    if (StringUtils.equalsIgnoreCase(ORDER, currentStartElement)) {
                        String order = reader.getElementText();
                        float orderFloat = NumberUtils.toFloat(order, 1f);
                        currentEnumerateItem.setOrder(orderFloat);
                        continue;
                    }
                    if (StringUtils.equalsIgnoreCase(DOCUMENTATION, currentStartElement)) {
                        currentEnumerateItem.setDocumentation(reader.getElementText());
                        continue;
                    }
                case XMLStreamConstants.END_ELEMENT:
                    String currentEndElement = reader.getName().getLocalPart();
                    if (StringUtils.equalsIgnoreCase(ENUMERATE, currentEndElement)) {
                        return enumerateItems;
                    }
                    if (StringUtils.equalsIgnoreCase(ENUMERATE_ITEM, currentEndElement)) {
                        enumerateItems.add(currentEnumerateItem);
                    }
                    break;
                default:
                    break;
            }
        }

        return enumerateItems;
    }

    /**
     * Builds one XbrlDimension per member element from the template through its copy constructor,
     * with memInt and memIntLabel taken from the member's children. Returns the list at the
     * members end tag, or the list so far if the document ends first.
     */
    private List<XbrlDimension> processMembers(XMLStreamReader reader, XbrlDimension xbrlDimension) throws XMLStreamException {
        List<XbrlDimension> xbrlDimensionList = new ArrayList<>();
        XbrlDimension currentXbrlDimension = new XbrlDimension(xbrlDimension);
        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    String currentStartElement = reader.getName().getLocalPart();
                    if (StringUtils.equalsIgnoreCase(MEMBER, currentStartElement)) {
                        currentXbrlDimension = new XbrlDimension(xbrlDimension);
                        continue;
                    }
                    if (StringUtils.equalsIgnoreCase(LABEL, currentStartElement)) {
                        currentXbrlDimension.setMemIntLabel(reader.getElementText());
                        continue;
                    }
                    if (StringUtils.equalsIgnoreCase(MEM, currentStartElement)) {
                        currentXbrlDimension.setMemInt(reader.getElementText());
                        continue;
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    String currentEndElement = reader.getName().getLocalPart();
                    if (StringUtils.equalsIgnoreCase(MEMBERS, currentEndElement)) {
                        return xbrlDimensionList;
                    }
                    if (StringUtils.equalsIgnoreCase(MEMBER, currentEndElement)) {
                        xbrlDimensionList.add(currentXbrlDimension);
                    }
                    break;
                default:
                    break;
            }
        }

        return xbrlDimensionList;
    }

    private void processFilterAxis(TableLinkBase tableLinkBase) {
        if (tableLinkBase == null) return;
        final String linkrole = tableLinkBase.getLinkrole();
        Header headerX = tableLinkBase.getHeaderX();
        final Map<String, HeaderCell> headerMap = headerX.getHeaderMap();
        if (CollectionUtils.isEmpty(headerMap)) return;
        for (Map.Entry<String, HeaderCell> headerCellEntry : headerMap.entrySet()) {
            if (headerCellEntry == null) continue;
            final HeaderCell headerCell = headerCellEntry.getValue();
            final List<AspectData> aspectDataList = headerCell.getAspectDataList();
            Boolean isDimension = true;
            for (AspectData aspectData : aspectDataList) {
                if (aspectData == null) continue;
                if (!aspectData.getType().equals(AspectType.DIMENSION)) {
                    isDimension = false;
                    break;
                }
            }
            if (!isDimension) {

            }
        }

    }
}
