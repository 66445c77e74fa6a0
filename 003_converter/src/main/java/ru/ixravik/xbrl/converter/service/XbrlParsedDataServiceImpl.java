/*
 * Turns XBRL reports into in-memory models: parsing is delegated to ArelleService, and the XML
 * files Arelle writes are read back with StAX streaming readers. Each reader method builds its own
 * XMLInputFactory and walks events while holding a current object, a depth counter or a parent
 * chain. When reading fails it reports the error and returns null, an empty result or a partial
 * one. getTableLinkBaseByRole streams headers, labels and data cells into a TableLinkBase. It
 * feeds enumerations and dimension members back through callbacks and concept details into
 * conceptService, then reshapes the axis headers in a fixed order before calling
 * conceptService.store().
 */
package ru.ixravik.xbrl.converter.service;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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

import ru.ixravik.xbrl.converter.arelle.ArelleService;
import ru.ixravik.xbrl.converter.arelle.data.XbrlParsedData;
import ru.ixravik.xbrl.converter.exception.CancelledException;
import ru.ixravik.xbrl.converter.exception.CommandExecutionException;
import ru.ixravik.xbrl.converter.exception.SkipTlbException;
import ru.ixravik.xbrl.converter.exception.XmlParsingContentException;
import ru.ixravik.xbrl.converter.model.PresentationConcept;
import ru.ixravik.xbrl.converter.model.PresentationLinkRole;
import ru.ixravik.xbrl.converter.model.RoleType;
import ru.ixravik.xbrl.converter.model.XbrlDimension;
import ru.ixravik.xbrl.converter.model.XbrlFormula;
import ru.ixravik.xbrl.converter.model.XbrlPresentation;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.XbrlRoleTypes;
import ru.ixravik.xbrl.converter.model.tableLinkBase.DataCell;
import ru.ixravik.xbrl.converter.model.tableLinkBase.DataCells;
import ru.ixravik.xbrl.converter.model.tableLinkBase.DataCoordinates;
import ru.ixravik.xbrl.converter.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.converter.model.tableLinkBase.Group;
import ru.ixravik.xbrl.converter.model.tableLinkBase.Header;
import ru.ixravik.xbrl.converter.model.tableLinkBase.HeaderCell;
import ru.ixravik.xbrl.converter.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.converter.model.tableLinkBase.TableLinkBase;
import ru.ixravik.xbrl.converter.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.converter.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.DimensionType;

@Service
public class XbrlParsedDataServiceImpl implements XbrlParsedDataService {

    private static final Logger log = LoggerFactory.getLogger(XbrlParsedDataServiceImpl.class);

    /**
     * Element and attribute names expected in Arelle's output files. Most comparisons use
     * equalsIgnoreCase, so casing in the file does not matter for those. PERIOD and the axis
     * letters X, Y and Z are also compared with StringUtils.equals or a switch, and those
     * comparisons are case-sensitive.
     */
    private static final String LINK_ROLE = "linkRole";
    private static final String ROLE = "role";
    private static final String FACTS = "facts";
    private static final String CONCEPT = "concept";
    private static final String ABSTRACT = "abstract";
    private static final String LABEL = "label";
    private static final String DOCUMENTATION = "documentation";
    private static final String ROLE_ID = "roleId";
    private static final String ROLE_LABEL = "roleLabel";
    private static final String NAME = "name";
    private static final String ROLE_TYPE = "roleType";
    private static final String DEFINED_IN = "definedIn";
    private static final String ROLE_URI = "roleURI";
    private static final String ROLE_DEFINITION = "definition";
    private static final String ROLE_USED_ON = "usedOn";
    private static final String FORMULAE = "formulae";
    private static final String ID = "id";
    private static final String FORMULA_OBJECT = "formulaObject";
    private static final String TYPE = "type";
    private static final String MESSAGE = "message";
    private static final String EXPRESSION = "expression";
    private static final String VALUE_ASSERTION = "valueAssertion";
    private static final String EXISTENCE_ASSERTION = "existenceAssertion";
    private static final String ASSERTION_SET = "assertionSet";
    private static final String TABLE_SET = "tableSet";
    private static final String CELL = "cell";
    private static final String HEADERS = "headers";
    private static final String AXIS = "axis";
    private static final String GROUP = "group";
    private static final String PARENT_ID = "parentId";
    private static final String ASPECT = "aspect";
    private static final String VALUE = "value";
    private static final String PERIOD = "period";
    /**
     * Compared against the text of an aspect element, not a tag name, which is why it contains a
     * space. A constraint with this aspect becomes the header cell's unit role instead of an
     * aspect data entry.
     */
    private static final String MULTIPLY_BY = "multiply by";
    private static final String DIMENSION = "dimension";
    /**
     * Written in capitals, but it is matched with equalsIgnoreCase against the local name, so a
     * lowercase cells element matches as well.
     */
    private static final String CELLS = "CELLS";
    /**
     * The axis letters serve both as element names for data cell coordinates and as the return
     * values of getPeriodAxis, which parseDataCell switches on.
     */
    private static final String X = "x";
    private static final String Y = "y";
    private static final String Z = "z";
    private static final String FACT_VALUE = "factValue";
    private static final String DATE = "date";
    private static final String GENERATED = "EMPTY_AXIS";
    private static final String LINKROLE = "linkrole";
    private static final String CONCEPT_PERIOD_TYPE = "conceptPeriodType";
    private static final String CONSTRAINT = "constraint";
    private static final String DIMENSIONS_DEFAULT = "dimensionsDefault";
    private static final String DIM = "dim";
    private static final String MEM = "mem";
    private static final String SEVERITY = "severity";
    private static final String ENUMERATE = "enumerate";
    private static final String ENUMERATE_ITEM = "enumerateItem";
    private static final String MEMBER = "member";
    private static final String MERGE = "merge";
    private static final String MEMBERS = "members";

    /**
     * Runs Arelle: read serves parse, and saveOutputFiles serves saveArelleProcessFiles.
     */
    @Autowired
    private ArelleService arelleService;
    /**
     * Used only by getTableLinkBaseStructureByRole, after the table linkbase file has been parsed.
     */
    @Autowired
    private TableLinkBaseStructureService tableLinkBaseStructureService;
    /**
     * Collects concept period types, domains, types, patterns and documentation while header cells
     * are parsed. getTableLinkBaseByRole calls store() once after a file has been read through.
     */
    @Autowired
    private ConceptService conceptService;

    /**
     * Takes the report's file path and hands it, with the package list, to Arelle unchanged. No
     * checks or post-processing happen here, and the two checked exceptions come straight from
     * arelleService.read.
     */
    @Override
    public XbrlParsedData parse(XbrlReport xbrlReport, String[] packages) throws CommandExecutionException, CancelledException {
        String filePath = xbrlReport.getFilePath();
        XbrlParsedData xbrlParsedData = arelleService.read(filePath, packages);
        return xbrlParsedData;
    }

    @Override
    public Map<String, String> saveArelleProcessFiles(String filePath, String[] packages) throws CommandExecutionException, CancelledException {
        // Names of the outputs requested from Arelle. The returned map is whatever saveOutputFiles
        // builds for these options, passed back unchanged.
        String[] options = new String[]{ "pre", "dim", "formulae", "exportDir", "parametersFile", "refFile", "labelRolesFile", "namespacesFile" };
        Map<String, String> map = arelleService.saveOutputFiles(filePath, packages, options);
        return map;
    }

    /**
     * Builds a map from link role to its concepts from a presentation XML file. Concepts nest, so
     * currentPresentationConcept acts as a stack threaded through parent links. A concept start
     * pushes a new node whose parent is the current one. A concept end registers the current node
     * under the active role and pops back to its parent, so a concept is registered when it
     * closes, after all of its children.
     */
    @Override
    public XbrlPresentation getXbrlPresentationInfo(String presentationReportPath) {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        // Coalescing joins adjacent text and CDATA into one event. Turning off external entities
        // stops the parser from resolving entities that point outside the file.
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        try (FileInputStream fileInputStream = new FileInputStream(presentationReportPath)) {
            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new BufferedInputStream(fileInputStream));
            // A null reader yields null, the same result the caller gets for an I/O or XML error.
            if(reader == null) return null;
            XbrlPresentation xbrlPresentation = new XbrlPresentation();
            // Empty until a linkRole with a role attribute starts, and reset to empty at each
            // linkRole end. Concepts seen while it is blank look up the empty key, which is never
            // registered, so they are dropped.
            String currentRole = "";
            String currentStartElement;
            String currentEndElement;
            PresentationConcept currentPresentationConcept = null;

            while(reader.hasNext()) {
                int eventType = reader.next();
                switch (eventType) {
                    case XMLStreamConstants.START_ELEMENT:
                        // QName.toString gives {namespace}local for namespaced elements, so these
                        // names only match elements in no namespace. The table linkbase reader
                        // uses getLocalPart instead.
                        currentStartElement = reader.getName().toString();
                        if(StringUtils.equalsIgnoreCase(LINK_ROLE, currentStartElement)) {
                            PresentationLinkRole presentationLinkRole = new PresentationLinkRole();
                            int n = reader.getAttributeCount();
                            for (int i = 0; i < n; i++) {
                                QName attributeName = reader.getAttributeName(i);
                                if (StringUtils.equalsIgnoreCase(ROLE, attributeName.toString())) {
                                    currentRole = reader.getAttributeValue(i);
                                    presentationLinkRole.setName(currentRole);
                                }
                            }
                            // A role is registered only when it is non-blank. A repeated role
                            // replaces the earlier PresentationLinkRole in the map, so concepts
                            // collected under the first occurrence are no longer reachable through
                            // it.
                            if(StringUtils.isNotBlank(currentRole))
                                xbrlPresentation.getRoleMap().put(currentRole, presentationLinkRole);
                        } else if(StringUtils.equalsIgnoreCase(CONCEPT, currentStartElement)) {
                            PresentationConcept roleConcept = new PresentationConcept();
                            int n = reader.getAttributeCount();
                            for (int i = 0; i < n; i++) {
                                QName attributeName = reader.getAttributeName(i);
                                if (StringUtils.equalsIgnoreCase(LABEL, attributeName.toString())) {
                                    roleConcept.setLabel(reader.getAttributeValue(i));
                                }
                                if (StringUtils.equalsIgnoreCase(NAME, attributeName.toString())) {
                                    roleConcept.setName(reader.getAttributeValue(i));

                                }
                            }
                            // Links the new concept to the enclosing one. At the top of a role the
                            // current concept is null and the concept gets no parent.
                            if(currentPresentationConcept != null) {
                                roleConcept.setParentConcept(currentPresentationConcept);
                            }

                            // Makes the new concept current so that its children and its own end
                            // tag see it.
                            currentPresentationConcept = roleConcept;
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        currentEndElement = reader.getName().toString();
                        // Clearing the role here keeps concepts that follow outside any linkRole
                        // from being filed under the role just closed.
                        if(StringUtils.equalsIgnoreCase(LINK_ROLE, currentEndElement)) {
                            currentRole = "";
                        } else if(StringUtils.equalsIgnoreCase(CONCEPT, currentEndElement) && currentPresentationConcept != null) {
                            PresentationConcept parentConcept = currentPresentationConcept.getParentConcept();

                            // Concepts are keyed by name within their role, so two concepts with
                            // the same name in one role leave only the one that closed last.
                            PresentationLinkRole presentationLinkRole = xbrlPresentation.getRoleMap().get(currentRole);
                            if(presentationLinkRole != null) {
                                presentationLinkRole.getPresentationConceptMap().put(currentPresentationConcept.getName(), currentPresentationConcept);
                            }

                            // Pops back to the enclosing concept, or to null after a top-level
                            // concept.
                            currentPresentationConcept = parentConcept;
                        }
                        break;
                }
            }

            return xbrlPresentation;
        } catch (XMLStreamException e) {
            // All three failures are logged and fall through to return null, so the caller cannot
            // tell a missing file from unreadable XML.
            log.error(ExceptionUtils.getStackTrace(e));
        } catch (FileNotFoundException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }

        return null;
    }

    /**
     * Collects assertion formulas from the formulae XML file. The loop only reacts to
     * formulaObject start tags that carry an id attribute. parseFormula then consumes the reader
     * up to that object's own end tag, so the loop resumes after the whole object and nested
     * formulaObject elements are not visited again here. Exceptions are printed, not rethrown, and
     * the list built up to the failure is returned.
     */
    @Override
    public List<XbrlFormula> getXbrlReportFormulaObjectList(String formulaeFilePath) {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        List<XbrlFormula> xbrlFormulaObjectList = new ArrayList<>();
        try (FileInputStream fileInputStream = new FileInputStream(formulaeFilePath)) {
            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new BufferedInputStream(fileInputStream));
            // Collections.emptyList is immutable, unlike the list returned on the normal path.
            if(reader == null) return Collections.emptyList();
            String currentStartElement;
            while(reader.hasNext()) {
                int eventType = reader.next();
                switch (eventType) {
                    case XMLStreamConstants.START_ELEMENT:
                        currentStartElement = reader.getName().toString();
                        // Only start events matter here; end events and text pass through the
                        // switch without effect.
                        if(StringUtils.equalsIgnoreCase(FORMULA_OBJECT, currentStartElement)) {
                            int n = reader.getAttributeCount();
                            for (int i = 0; i < n; i++) {
                                QName attributeName = reader.getAttributeName(i);
                                // Only the presence of an id is checked. parseFormula reads the
                                // attributes again, which works because the reader is still on
                                // this start element.
                                if (StringUtils.equalsIgnoreCase(ID, attributeName.toString())) {
                                    XbrlFormula currentFormulaObject = parseFormula(reader);
                                    // A null result means the document ended before this object
                                    // closed.
                                    if(currentFormulaObject != null)
                                        xbrlFormulaObjectList.add(currentFormulaObject);
                                    // Leaves the attribute loop, since the reader has moved past
                                    // this start element and attribute calls are only valid on a
                                    // start element.
                                    break;
                                }
                            }
                        }
                }
            }
        } catch (XMLStreamException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return xbrlFormulaObjectList;
    }

    /**
     * Expects the reader on a formulaObject start tag and leaves it on the matching end tag.
     * Attributes give the name, severity, role and type, and child formulaObject elements of type
     * message supply the label. The counter tracks nesting relative to this object, so the first
     * end tag that drops it to -1 is the object's own.
     */
    private XbrlFormula parseFormula(XMLStreamReader reader) throws XMLStreamException {
        XbrlFormula currentFormulaObject = new XbrlFormula();
        int n = reader.getAttributeCount();
        for (int i = 0; i < n; i++) {
            QName attributeName = reader.getAttributeName(i);
            String attributeValue = reader.getAttributeValue(i);

            // The id attribute becomes the formula's name.
            if(StringUtils.equalsIgnoreCase(ID, attributeName.toString())) {
                currentFormulaObject.setName(attributeValue);
            } else if(StringUtils.equalsIgnoreCase(SEVERITY, attributeName.toString())) {
                currentFormulaObject.setSeverity(attributeValue);
            } else if (StringUtils.equalsIgnoreCase(ROLE_ID, attributeName.toString())) {
                currentFormulaObject.setRoleId(attributeValue);
            } else if (StringUtils.equalsIgnoreCase(ROLE_LABEL, attributeName.toString())) {
                currentFormulaObject.setRoleLabel(attributeValue);
            } else if (StringUtils.equalsIgnoreCase(TYPE, attributeName.toString())) {
                currentFormulaObject.setType(attributeValue);

                // Types other than valueAssertion and existenceAssertion call clear() on the
                // object, but it is still returned and added to the list. Attributes that come
                // after type in the attribute order are set again after the clear.
                if(!StringUtils.equalsIgnoreCase(VALUE_ASSERTION, attributeValue) && !StringUtils.equalsIgnoreCase(EXISTENCE_ASSERTION, attributeValue)) {
                    currentFormulaObject.clear();
                }
            }
        }

        // Zero means directly inside this object. For example, a child formulaObject start raises
        // it to 1, the child's end lowers it to 0, and the object's own end lowers it to -1, which
        // ends parsing.
        int formulaObjectLevelCounter = 0;
        String currentStartElement;
        String currentEndElement;

        while(reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    currentStartElement = reader.getName().toString();
                    if(StringUtils.equalsIgnoreCase(FORMULA_OBJECT, currentStartElement)) {
                        formulaObjectLevelCounter++;
                        // Only direct children are checked for a message type; deeper
                        // formulaObject elements just move the counter.
                        if(formulaObjectLevelCounter == 1) {
                            int attributeCount = reader.getAttributeCount();
                            for (int i = 0; i < attributeCount; i++) {
                                QName attributeName = reader.getAttributeName(i);
                                // If several direct children are messages, each one sets the label
                                // again, so the last one wins. That includes an empty string when
                                // a message has no expression.
                                if (StringUtils.equalsIgnoreCase(TYPE, attributeName.toString()) && StringUtils.equalsIgnoreCase(MESSAGE, reader.getAttributeValue(i))) {
                                    // parseFormulaMessage stops on the expression's end tag. That
                                    // leaves the enclosing formulaObject's closing tag for this
                                    // loop, which keeps the depth counter balanced. Without an
                                    // expression it stops on that closing tag, so the counter is
                                    // lowered here.
                                    currentFormulaObject.setLabel(parseFormulaMessage(reader));
                                    if(reader.getEventType() == XMLStreamConstants.END_ELEMENT && StringUtils.equalsIgnoreCase(FORMULA_OBJECT, reader.getName().toString())) {
                                        formulaObjectLevelCounter--;
                                    }
                                    // Stops scanning attributes, as parseFormulaMessage has
                                    // advanced the reader past this start element.
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    currentEndElement = reader.getName().toString();
                    if(StringUtils.equalsIgnoreCase(FORMULA_OBJECT, currentEndElement)) {
                        formulaObjectLevelCounter--;
                        if(formulaObjectLevelCounter == -1) {
                            //Конец всего парсинга
                            return currentFormulaObject;
                        }
                    }
            }
        }

        // Reached only if the stream ends before the object's end tag; the caller drops the null.
        return null;
    }

    /**
     * Must be called on a formulaObject start tag. Scans forward for the first expression element
     * and returns its text, which leaves the reader on expression's end tag. If a formulaObject
     * end tag comes first, whichever object it closes, an empty string is returned with the reader
     * left on that tag.
     */
    private String parseFormulaMessage(XMLStreamReader reader) throws XMLStreamException {
        String currentStartElement;
        currentStartElement = reader.getName().toString();
        // A wrong starting tag returns an empty label without consuming anything.
        if(!StringUtils.equalsIgnoreCase(FORMULA_OBJECT, currentStartElement)) {
            log.warn("Парсинг сообщения формулы. Ошибочный тег для парсинга. Ожидается {}, получен {}", FORMULA_OBJECT, currentStartElement);
            return "";
        }

        while(reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    currentStartElement = reader.getName().toString();
                    if(StringUtils.equalsIgnoreCase(EXPRESSION, currentStartElement)) {
                        // getElementText requires text-only content and throws XMLStreamException
                        // if expression contains child elements; that exception propagates out
                        // through parseFormula.
                        return reader.getElementText();
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    String currentEndElement = reader.getName().toString();
                    if(StringUtils.equalsIgnoreCase(FORMULA_OBJECT, currentEndElement)) {
                        log.warn("Парсинг сообщения формулы. Не удалось найти сообщение внутри тега expression.");
                        return "";
                    }
            }
        }

        // End of stream without an expression or closing tag also yields an empty label.
        return "";
    }

    /**
     * Reads role type definitions into a map keyed by role URI. A roleType start creates the
     * current RoleType and reads its definedIn attribute. roleURI, definition and usedOn children
     * fill it with their text, and the roleType end stores it. Child elements seen while no
     * roleType is open are ignored.
     */
    public XbrlRoleTypes getXbrlRoleTypes(String roleTypesReportPath) {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        String currentEndElement;
        String currentStartElement;
        try (FileInputStream fileInputStream = new FileInputStream(roleTypesReportPath)) {
            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new BufferedInputStream(fileInputStream));
            if(reader == null) return null;
            XbrlRoleTypes xbrlRoleTypes = new XbrlRoleTypes();
            RoleType currentRoleType = null;

            while(reader.hasNext()) {
                int eventType = reader.next();
                switch (eventType) {
                    case XMLStreamConstants.START_ELEMENT:
                        currentStartElement = reader.getName().toString();
                        if(StringUtils.equalsIgnoreCase(ROLE_TYPE, currentStartElement)) {
                            currentRoleType = new RoleType();
                            int n = reader.getAttributeCount();
                            for (int i = 0; i < n; i++) {
                                QName attributeName = reader.getAttributeName(i);
                                if(StringUtils.equalsIgnoreCase(DEFINED_IN, attributeName.toString())) {
                                    String definedIn = reader.getAttributeValue(i);
                                    currentRoleType.setDefinedIn(definedIn);
                                }
                            }
                        }
                        // The roleType start event itself also reaches the checks below but
                        // matches none of them.
                        if(currentRoleType == null) break;
                        if(StringUtils.equalsIgnoreCase(ROLE_URI, currentStartElement)) {
                            // getElementText consumes through the child's end tag, so these
                            // children never reach the END_ELEMENT case.
                            currentRoleType.setRoleURI(reader.getElementText());
                        } else if(StringUtils.equalsIgnoreCase(ROLE_DEFINITION, currentStartElement)) {
                            currentRoleType.setDefinition(reader.getElementText());
                        } else if(StringUtils.equalsIgnoreCase(ROLE_USED_ON, currentStartElement)) {
                            currentRoleType.setUsedOn(reader.getElementText());
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        currentEndElement = reader.getName().toString();
                        if(StringUtils.equalsIgnoreCase(ROLE_TYPE, currentEndElement) && currentRoleType != null) {
                            String roleURI = currentRoleType.getRoleURI();
                            // Without a roleURI the role type is neither stored nor cleared; it
                            // stays current until the next roleType start replaces it.
                            if(StringUtils.isBlank(roleURI)) break;
                            // A duplicate roleURI replaces the earlier role type.
                            xbrlRoleTypes.getRoleTypeMap().put(roleURI, currentRoleType);
                            currentRoleType = null;
                        }
                        break;
                }
            }

            return xbrlRoleTypes;
        } catch (XMLStreamException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        } catch (FileNotFoundException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }

        // Any read failure is logged and gives null.
        return null;
    }

    /**
     * Parses a table linkbase file and turns it into a structure. A SkipTlbException from either
     * step is logged at debug level and yields null, as does a null TableLinkBase from a read
     * failure. An empty TableLinkBase from unusable headers is still passed on to the structure
     * service.
     */
    @Override
    public TableLinkBaseStructure getTableLinkBaseStructureByRole(String roleFilePath) {
        TableLinkBase tableLinkBase = null;
        try {
            tableLinkBase = getTableLinkBaseByRole(roleFilePath);
        } catch (SkipTlbException e) {
            log.debug(ExceptionUtils.getStackTrace(e));

            return null;
        }
        if(tableLinkBase == null) return null;

        try {
            TableLinkBaseStructure tableLinkBaseStructure = tableLinkBaseStructureService.createSafetyStructure(tableLinkBase);
            return tableLinkBaseStructure;
        } catch (SkipTlbException e) {
            log.debug(ExceptionUtils.getStackTrace(e));
        }

        return null;
    }

    /**
     * Streams a table linkbase XML file into a TableLinkBase. Element names are compared by local
     * part, so namespace prefixes do not matter here. Headers, labels, role data and default
     * dimension members are read as they appear. The CELLS block is read by parseDataCells until
     * the end of the file, so it has to come after the headers, and anything after it never
     * reaches this loop. Once the stream is consumed, the axis headers are reshaped and
     * conceptService.store() is called.
     */
    @Override
    public TableLinkBase getTableLinkBaseByRole(String roleFilePath) throws SkipTlbException {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        String currentEndElement;
        String currentStartElement;
        try (FileInputStream fileInputStream = new FileInputStream(roleFilePath)) {
            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new BufferedInputStream(fileInputStream));
            if(reader == null) return null;
            TableLinkBase tableLinkBase = new TableLinkBase();

            while(reader.hasNext()) {
                int eventType = reader.next();
                switch (eventType) {
                    case XMLStreamConstants.START_ELEMENT:
                        currentStartElement = reader.getName().getLocalPart();
                        if(StringUtils.equalsIgnoreCase(DIMENSIONS_DEFAULT, currentStartElement)) {
                            // parseDimensionsDefault consumes up to the dimensionsDefault end tag.
                            // If the file ends first, it returns null and that null is stored.
                            Map<String, String> dimensionsDefault = parseDimensionsDefault(reader);
                            tableLinkBase.setDimensionsDefault(dimensionsDefault);
                        } else if(StringUtils.equalsIgnoreCase(HEADERS, currentStartElement)) {
                            Header currentHeader;
                            try {
                                // Both callbacks write into tableLinkBase while each cell is
                                // parsed. The first collects enumerations by aspect value, and the
                                // second collects allowed dimension members by dimension.
                                currentHeader = parseTLBHeader(reader,
                                        (key, enumerateItems) -> {
                                            // computeIfAbsent runs the lambda only for a new key.
                                            // The first list for an aspect value is therefore
                                            // sorted by label and kept, while later lists for the
                                            // same value are ignored unsorted.
                                            tableLinkBase.getEnumerations().computeIfAbsent(key, s -> {
                                                enumerateItems.sort(Comparator.comparing(EnumerateItem::getLabel));
                                                return enumerateItems;
                                            });
                                        },
                                        xbrlDimensionList -> {
                                            // An empty list is skipped, and the first element's
                                            // dimInt keys the whole list. So the first non-empty
                                            // list for a dimension wins, and later ones only log a
                                            // warning.
                                            if(CollectionUtils.isEmpty(xbrlDimensionList)) return;
                                            XbrlDimension xbrlDimension = xbrlDimensionList.get(0);
                                            if(xbrlDimension == null) return;
                                            String dimInt = xbrlDimension.getDimInt();
                                            List<XbrlDimension> existingXbrlDimensionList = tableLinkBase.getXbrlRoleDimensionMemberMap().get(dimInt);
                                            if(!CollectionUtils.isEmpty(existingXbrlDimensionList)) {
                                                log.warn("Парсинг файла table link base {}. Для одного и того же dimension {} определено несколько списков допустимых элементов. " +
                                                        "Используется первый список.", roleFilePath, dimInt);
                                                return;
                                            }
                                            tableLinkBase.getXbrlRoleDimensionMemberMap().put(dimInt, xbrlDimensionList);
                                        });
                            } catch (XmlParsingContentException parseError) {
                                // A missing axis or broken nesting in any headers block abandons
                                // the file: an empty TableLinkBase is returned, skipping the rest
                                // of the stream, the header reshaping and conceptService.store().
                                return new TableLinkBase();
                            }
                            if(currentHeader == null) {
                                log.debug("Обработка результата Table linkbase. В результате обработки получен пустой заголовок.");
                                // parseTLBHeader returns null only when the stream ends inside
                                // headers, so continuing here just lets the loop finish.
                                continue;
                            }

                            // A later header for the same axis replaces an earlier one. A header
                            // whose axis is anything other than lowercase x, y or z is only
                            // logged.
                            setAxisHeaderToTLB(tableLinkBase, currentHeader);
                        } else if(StringUtils.equalsIgnoreCase(LABEL, currentStartElement)) {
                            String label = reader.getElementText();
                            // Non-breaking spaces in the table label become ordinary spaces;
                            // documentation and cell labels keep them.
                            if(label.contains("\u00A0")) {
                                label = label.replace("\u00A0", " ");
                            }
                            tableLinkBase.setLabel(label);
                        } else if(StringUtils.equalsIgnoreCase(DOCUMENTATION, currentStartElement)) {
                            tableLinkBase.setDocumentation(reader.getElementText());
                        } else if(StringUtils.equalsIgnoreCase(ROLE_ID, currentStartElement)) {
                            String roleId = reader.getElementText();

                            // A roleId of table is only logged; it is stored like any other value.
                            if ("table".equalsIgnoreCase(roleId)) {
                                log.warn("Некорректный идентификатор роли: table");
                            }

                            tableLinkBase.setRoleId(roleId);
                        } else if(StringUtils.equalsIgnoreCase(LINKROLE, currentStartElement)) {
                            tableLinkBase.setLinkrole(reader.getElementText());
                        } else if(StringUtils.equalsIgnoreCase(CELLS, currentStartElement)) {
                            // The period axis is taken from the headers read so far, which is why
                            // headers must precede CELLS. For example, if only headerY has aspect
                            // period, periodAxis is y and each data cell's date fills its y
                            // coordinate.
                            String periodAxis = getPeriodAxis(tableLinkBase);
                            DataCells dataCells = parseDataCells(reader, periodAxis);
                            tableLinkBase.setData(dataCells);
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        currentEndElement = reader.getName().getLocalPart();

                        break;
                }
            }

            // Only the z header is flattened by linearizeGroup. Its groups are replaced by groups
            // of leaf copies that carry their ancestors' aspect data, and rebuildHeaderMaps is
            // called after the replacement.
            if(tableLinkBase.getHeaderZ() != null) {
                tableLinkBase.getHeaderZ().setGroupList(linearizeGroup(tableLinkBase.getHeaderZ()));
                tableLinkBase.getHeaderZ().rebuildHeaderMaps();
            }


            // These steps run in this order on purpose. Cells under non-leaf aspect cells are
            // pruned before merged cells hand their aspects down, and sorting comes last so it
            // compares the orders lists that deleteMerged prepended to.
            fixArelleOutputForAspectBreakdowns_v2(tableLinkBase.getHeaderZ());
            fixArelleOutputForAspectBreakdowns_v2(tableLinkBase.getHeaderY());
            fixArelleOutputForAspectBreakdowns_v2(tableLinkBase.getHeaderX());

            // In each header with several groups, every cell of every group except the last is
            // marked abstract.
            makeUpperGroupsAbstract(tableLinkBase.getHeaderZ());
            makeUpperGroupsAbstract(tableLinkBase.getHeaderY());
            makeUpperGroupsAbstract(tableLinkBase.getHeaderX());

            // Merged cells are dissolved on the y and x headers only; the z header has already
            // been flattened to leaf copies.
            deleteMerged(tableLinkBase.getHeaderY());
            deleteMerged(tableLinkBase.getHeaderX());


            sortGroups(tableLinkBase.getHeaderZ());
            sortGroups(tableLinkBase.getHeaderY());
            sortGroups(tableLinkBase.getHeaderX());

            // Reached only after a full read with no header content error; the read failures
            // caught below and the empty-result path both skip it.
            conceptService.store();

            return tableLinkBase;
        } catch (XMLStreamException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        } catch (FileNotFoundException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }

        // Read failures are logged and give null, which getTableLinkBaseStructureByRole also turns
        // into null.
        return null;
    }

    /**
     * При наличии аспектных узлов удаляет дублирующиеся ячейки и привязывает корни каждой следующей группы
     * к первому листу предыдущей группы
     */
    private void fixArelleOutputForAspectBreakdowns(Header header) {
        if (header == null) return;
        if (header.getGroupList().size() <= 1) {
            return;
        }


        boolean hasAspectNodes = header.getGroupList().stream()
                .anyMatch(group -> group.getHeaderCellList().stream()
                        .anyMatch(headerCell -> headerCell.getNodeType() == NodeType.ASPECT));

        if(hasAspectNodes) {
            removeCellsWithDuplicateAspectDataList(header);

            if (header.getGroupList().size() <= 1) {
                return;
            }

            for (int i = 0; i < header.getGroupList().size() - 1; i++) {
                Group currentGroup = header.getGroupList().get(i);
                HeaderCell currentGroupLeaf = currentGroup.getLeafs().get(0);

                Group nextGroup = header.getGroupList().get(i + 1);
                nextGroup.getRoots().forEach(nextGroupRoot -> nextGroupRoot.setParentId(currentGroupLeaf.getId()));
            }
        }
    }

    /**
     * Удаляет ячейки, вложенные в нелистовые ячейки групп с аспектными узлами
     */
    private void fixArelleOutputForAspectBreakdowns_v2(Header header) {
        if (header == null) return;
        // With one group nothing can be pruned, since bans only reach groups after the one that
        // set them.
        if (header.getGroupList().size() <= 1) {
            return;
        }

        // Groups are visited in list order with a shared set of banned parent ids. In each group,
        // a cell whose parent is banned is removed and its own id banned, so a whole subtree drops
        // when its cells come parent-first. Then, if the group has aspect nodes, all of its
        // non-leaf cells are banned. For example, if group 0 is aspect-based with root A and leaf
        // B, A is banned: a cell C under A in group 1 is removed, while cells under B stay.
        Set<String> bannedParents = new HashSet<>();
        header.getGroupList().forEach(group -> {
            Iterator<HeaderCell> it = group.getHeaderCellList().iterator();
            while (it.hasNext()) {
                HeaderCell cell = it.next();
                if(bannedParents.contains(cell.getParentId())) {
                    bannedParents.add(cell.getId());
                    it.remove();
                }
            }

            // A group's own bans are added after its removal pass, so they never remove cells from
            // that same group.
            if(group.hasAspectNodes()) {
                List<HeaderCell> leafs = group.getLeafs();
                group.getHeaderCellList().stream()
                        .filter(headerCell -> leafs.stream().noneMatch(leaf -> leaf.getId().equals(headerCell.getId())))
                        .forEach(headerCell -> bannedParents.add(headerCell.getId()));
            }


        });
    }

    private void removeCellsWithDuplicateAspectDataList(Header header) {
        for (int i = 0; i < header.getGroupList().size(); i++) {
            List<List<AspectData>> used = new ArrayList<>();
            Group group = header.getGroupList().get(i);
            Iterator<HeaderCell> cellIterator = group.getHeaderCellList().iterator();
            while (cellIterator.hasNext()) {
                HeaderCell headerCell = cellIterator.next();
                boolean exists = used.stream()
                        .anyMatch(usedAspectDataList -> org.apache.commons.collections4.CollectionUtils.isEqualCollection(usedAspectDataList, headerCell.getAspectDataList()));
                if(exists) {
                    cellIterator.remove();
                    continue;
                }
                used.add(headerCell.getAspectDataList());
            }
        }
    }

    /**
     * Every cell in every group except the last is marked abstract, leaving only the innermost
     * group's cells non-abstract. For example, with three groups the cells of groups 0 and 1
     * become abstract and group 2 is untouched; with one group nothing changes.
     */
    private void makeUpperGroupsAbstract(Header header) {
        if (header == null) return;
        if (header.getGroupList().size() <= 1) {
            return;
        }

        for (int i = 0; i < header.getGroupList().size() - 1; i++) {
            Group group = header.getGroupList().get(i);
            group.getHeaderCellList().forEach(h -> h.setAbstractNode(true));
        }
    }



    /**
     * Builds replacement groups for the z header that hold only leaf cells, a leaf being a cell
     * with no entry in getHeaderByParentMap. Each leaf is copied, and its aspect data gets every
     * ancestor's aspect data in front, so a z selection carries the full path from the root.
     * Groups whose cells all have children come out empty.
     */
    private ArrayList<Group> linearizeGroup(Header headerZ) {
        ArrayList<Group> groups = new ArrayList<>();

        List<Group> originalGroups = headerZ.getGroupList();
        for (Group originalGroup : originalGroups) {
            ArrayList<HeaderCell> leafHeaderCells = new ArrayList<>();
            List<HeaderCell> headerCellList = originalGroup.getHeaderCellList();
            for (HeaderCell cell : headerCellList) {
                // Leaves are found through the header's parent index, which parseTLBHeader fills
                // as cells are read.
                List<HeaderCell> childList = headerZ.getHeaderByParentMap().get(cell.getId());
                if (childList != null && !childList.isEmpty()) {
                    continue;
                }

                // Only the fields set below are carried over. Others, such as rcCode, unitRole or
                // the abstract flag, keep whatever a new HeaderCell starts with.
                HeaderCell leafHeaderCell = new HeaderCell();
                leafHeaderCell.setSortId(cell.getSortId());
                leafHeaderCell.setNodeType(cell.getNodeType());
                leafHeaderCell.setLabLabel(cell.getLabLabel());
                leafHeaderCell.setParentId(cell.getParentId());
                leafHeaderCell.setId(cell.getId());
                leafHeaderCell.setOrder(cell.getOrder());
                leafHeaderCell.setAspectDataList(cell.getAspectDataList());
                leafHeaderCell.setOrders(cell.getOrders());

                //Walking through parents
                HeaderCell parent = headerZ.getHeaderMap().get(leafHeaderCell.getParentId());
                // Walks up by parent id until a parent is not in the header map, such as a root
                // whose parent id names no cell. Each step inserts the parent's list at the front.
                // For root R with aspects [r], parent P with [p] and leaf [l], the list becomes
                // [p, l] and then [r, p, l].
                while (parent != null) {
                    //Iterating aspectDataList of each parent
                    leafHeaderCell.getAspectDataList().addAll(0, parent.getAspectDataList());

                    parent = headerZ.getHeaderMap().get(parent.getParentId());
                }

                leafHeaderCells.add(leafHeaderCell);
            }

            Group leafGroup = new Group();
            leafGroup.setHeaderCellList(leafHeaderCells);
            groups.add(leafGroup);
        }

        return groups;
    }

    /**
     * Sorts the cells of each group by their orders lists, breaking ties by sort id, and then
     * calls rebuildHeaderMaps.
     */
    private void sortGroups(Header header) {
        if(header == null) return;

        header.getGroupList().forEach(group -> {
            // The orders list holds one value per order element of the cell, plus values prepended
            // from merged ancestors. Comparing whole lists therefore places a cell within its
            // ancestors' slots first.
            Comparator<HeaderCell> comparator = Comparator.comparing(HeaderCell::getOrders, (list1, list2) -> {
                return compareLists(list1, list2);
            }).thenComparing(HeaderCell::getSortId);
            group.getHeaderCellList().sort(comparator);
        });

        header.rebuildHeaderMaps();
    }

    /**
     * Compares two lists element by element as floats. The first difference decides, and when one
     * list is a prefix of the other the shorter one sorts first. For example, [1.0, 2.0] against
     * [1.0, 2.0, 0.5] gives -1, [1.0, 3.0] against [1.0, 2.0, 5.0] gives 1 at the second element,
     * and two empty lists give 0.
     */
    private int compareLists(List<Float> list1, List<Float> list2) {
        int maxSize = Math.max(list1.size(), list2.size());
        int result = 0;

        for (int i = 0; i < maxSize; i++) {
            if (list1.size() < i + 1) return -1;
            if (list2.size() < i + 1) return 1;

            result = list1.get(i).compareTo(list2.get(i));
            if(result != 0) return result;
        }


        return result;
    }

    /**
     * Удаляет объединённые ячейки, передавая их аспекты и порядок дочерним ячейкам
     */
    private void deleteMerged(Header header) {
        if(header == null) return;

        AtomicBoolean changed = new AtomicBoolean(false);

        // For each merged cell, its children, looked up in the parent index, move up to the merged
        // cell's parent. They get its aspect data and orders placed in front of their own and have
        // the merge flag cleared on all of their aspect data; the merged cell is then removed. For
        // example, merged M with orders [2.0] and child C with [1.0] leaves C with [2.0, 1.0]
        // under M's parent.
        header.getGroupList().forEach(group -> {
            Iterator<HeaderCell> iterator = group.getHeaderCellList().iterator();
            while (iterator.hasNext()) {
                HeaderCell cell = iterator.next();
                if(cell.isMerged()) {
                    changed.set(true);

                    List<HeaderCell> children = header.getHeaderByParentMap().get(cell.getId());
                    if(!CollectionUtils.isEmpty(children)) {
                        children.forEach(childCell -> {
                            childCell.setParentId(cell.getParentId());
                            childCell.getAspectDataList().addAll(0, cell.getAspectDataList());
                            childCell.getAspectDataList().stream()
                                    .forEach(childAspectData -> childAspectData.setMerge(false));
                            childCell.getOrders().addAll(0, cell.getOrders());
                        });
                    }
                    iterator.remove();
                    // rebuildHeaderMaps runs after every removal rather than once at the end,
                    // before the next merged cell's children are looked up in
                    // getHeaderByParentMap.
                    header.rebuildHeaderMaps();
                }
            }
        });
    }


    /**
     * Reads default dimension members as pairs until the dimensionsDefault end tag. dim and mem
     * text is remembered, and each aspect end stores the last dim and mem seen. The two values are
     * not reset between aspects, so an aspect missing one of them reuses the previous aspect's
     * value. A dimension listed twice keeps its last member, and the method returns null if the
     * stream ends first.
     */
    private Map<String, String> parseDimensionsDefault(XMLStreamReader reader) throws XMLStreamException {
        Map<String, String> map = new HashMap<>();
        String currentStartElement;
        String currentEndElement;
        String dim = null;
        String mem = null;

        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    currentStartElement = reader.getName().getLocalPart();
                    if(StringUtils.equalsIgnoreCase(ASPECT, currentStartElement)) {

                    } else if(StringUtils.equalsIgnoreCase(DIM, currentStartElement)) {
                        dim = reader.getElementText();
                    } else if(StringUtils.equalsIgnoreCase(MEM, currentStartElement)) {
                        mem = reader.getElementText();
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    currentEndElement = reader.getName().getLocalPart();
                    if(StringUtils.equalsIgnoreCase(ASPECT, currentEndElement)) {
                        map.put(dim, mem);
                    }

                    if(StringUtils.equalsIgnoreCase(DIMENSIONS_DEFAULT, currentEndElement)) {
                        return map;
                    }

                    break;

            }
        }

        return null;
    }

    /**
     * Для получения оси Date
     */
    private String getPeriodAxis(TableLinkBase tableLinkBase) {
        // Checks x, then y, then z, and returns the first axis whose header aspect is exactly
        // period, as the lowercase letter parseDataCell switches on. An empty string means no
        // period axis, including when no headers have been read yet.
        if(tableLinkBase == null) return "";

        Header headerX = tableLinkBase.getHeaderX();
        if(headerX != null && StringUtils.equals(headerX.getAspect(), PERIOD)) return X;

        Header headerY = tableLinkBase.getHeaderY();
        if(headerY != null && StringUtils.equals(headerY.getAspect(), PERIOD)) return Y;

        Header headerZ = tableLinkBase.getHeaderZ();
        if(headerZ != null && StringUtils.equals(headerZ.getAspect(), PERIOD)) return Z;

        return "";
    }

    /**
     * Reads every cell element until the end of the stream, since there is no end-tag case. Each
     * cell with a fact value or a concept is filed under its period, z, y and period-axis
     * coordinates, with x as the key inside that row.
     */
    private DataCells parseDataCells(XMLStreamReader reader, String periodAxis) throws XMLStreamException {
        DataCells dataCells = new DataCells();
        String currentStartElement;
        String currentEndElement;

        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    currentStartElement = reader.getName().getLocalPart();
                    if (StringUtils.equalsIgnoreCase(CELL, currentStartElement)) {
                        DataCell currentDataCell = parseDataCell(reader, periodAxis);
                        // Cells with neither a fact value nor a concept are dropped, as is a null
                        // from a cell cut off by the end of the stream.
                        if(currentDataCell != null && (currentDataCell.getFactValue() != null
                                || currentDataCell.getConcept() != null
                        )) {
                            DataCoordinates currentDataCoordinates = new DataCoordinates(currentDataCell.getPeriod(), currentDataCell.getZ(), currentDataCell.getY(), periodAxis);
                            // Cells with equal coordinates share one row map. A second cell with
                            // the same x in that row replaces the first fact value, and a cell
                            // with only a concept stores a null value.
                            Map<String, String> rowFactMap = dataCells.getCoordinatesFactMap().computeIfAbsent(currentDataCoordinates, k -> new HashMap<>());
                            rowFactMap.put(currentDataCell.getX(), currentDataCell.getFactValue());

                            dataCells.getPeriodSet().add(currentDataCell.getPeriod());
                        }
                    }
                    break;
            }
        }
        return dataCells;
    }

    /**
     * Reads one cell's children up to its end tag. The date sets the period and, when a period
     * axis is known, also that axis's coordinate. An x, y or z element on the period axis is
     * skipped when the coordinate equals the period. After a date the two are equal, and before
     * any date both are null and StringUtils.equals(null, null) is true, so on the period axis the
     * coordinate comes from the date.
     */
    private DataCell parseDataCell(XMLStreamReader reader, String periodAxis) throws XMLStreamException {
        // A blank periodAxis means no header has the period aspect, so dates then set only the
        // period.
        Boolean isPeriodAxis = StringUtils.isNotBlank(periodAxis);
        DataCell dataCell = new DataCell();
        String currentStartElement;
        String currentEndElement;

        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    currentStartElement = reader.getName().getLocalPart();
                    if(StringUtils.equalsIgnoreCase(FACT_VALUE, currentStartElement) ) {
                        dataCell.setFactValue(reader.getElementText());
                    } else if (StringUtils.equalsIgnoreCase(DATE, currentStartElement)) {
                        dataCell.setPeriod(reader.getElementText());

                        if(isPeriodAxis) {
                            String period = dataCell.getPeriod();
                            switch (periodAxis) {
                                case X:
                                    dataCell.setX(period);
                                    break;
                                case Y:
                                    dataCell.setY(period);
                                    break;
                                case Z:
                                    dataCell.setZ(period);
                                    break;
                            }
                        }
                    } else if (StringUtils.equalsIgnoreCase(CONCEPT, currentStartElement)) {
                        dataCell.setConcept(reader.getElementText());
                    } else if (StringUtils.equalsIgnoreCase(X, currentStartElement)) {
                        if(StringUtils.equals(X, periodAxis)) {
                            // continue skips getElementText, so the element's text and end tag are
                            // passed over by later iterations without effect.
                            if(StringUtils.equals(dataCell.getX(), dataCell.getPeriod())) continue;
                        }

                        dataCell.setX(reader.getElementText());
                    } else if (StringUtils.equalsIgnoreCase(Y, currentStartElement)) {
                        if(StringUtils.equals(Y, periodAxis)) {
                            if(StringUtils.equals(dataCell.getY(), dataCell.getPeriod())) continue;
                        }

                        dataCell.setY(reader.getElementText());
                    } else if (StringUtils.equalsIgnoreCase(Z, currentStartElement)) {
                        if(StringUtils.equals(Z, periodAxis)) {
                            if(StringUtils.equals(dataCell.getZ(), dataCell.getPeriod())) continue;
                        }

                        dataCell.setZ(reader.getElementText());
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    currentEndElement = reader.getName().getLocalPart();
                    if(StringUtils.equalsIgnoreCase(CELL, currentEndElement)) {
                        // Returning on the cell end leaves the reader there, so parseDataCells
                        // resumes with the next sibling.
                        return dataCell;
                    }
                    break;
            }
        }




        // Null when the stream ends inside a cell.
        return null;
    }

    /**
     * The switch needs an exact lowercase axis. parseTLBHeader has already rejected blank axes, so
     * axis is not null here.
     */
    private void setAxisHeaderToTLB(TableLinkBase tableLinkBase, Header currentHeader) {
        String axis = currentHeader.getAxis();
        switch (axis) {
            case "x":
                tableLinkBase.setHeaderX(currentHeader);
                break;
            case "y":
                tableLinkBase.setHeaderY(currentHeader);
                break;
            case "z":
                tableLinkBase.setHeaderZ(currentHeader);
                break;
            default:
                log.debug("Обработка результата Table linkbase. Для заголовка не указано значение оси.");
                break;
        }
    }

    /**
     * Expects the reader on a headers start tag and returns at its end tag. The axis and aspect
     * attributes describe the whole header, and a missing axis throws XmlParsingContentException,
     * which makes the caller abandon the file. Cells are parsed one by one into the current group
     * and indexed by id and by parent id. Each group end tag closes the current group and opens a
     * new one.
     */
    private Header parseTLBHeader(XMLStreamReader reader, BiConsumer<String, List<EnumerateItem>> enumerationConsumer, Consumer<List<XbrlDimension>> xbrlRoleDimensionMemberConsumer) throws XmlParsingContentException, XMLStreamException, SkipTlbException {
        Header header = new Header();
        String currentEndElement;
        String currentStartElement;

        int n = reader.getAttributeCount();
        for (int i = 0; i < n; i++) {
            QName attributeName = reader.getAttributeName(i);
            if(StringUtils.equalsIgnoreCase(AXIS, attributeName.toString())) {
                header.setAxis(reader.getAttributeValue(i));
            } else if(StringUtils.equalsIgnoreCase(ASPECT, attributeName.toString())) {
                header.setAspect(reader.getAttributeValue(i));
            }
        }

        if(StringUtils.isBlank(header.getAxis())) {
            log.debug("Обработка результата Table linkbase. Для заголовка не указано значение оси.");
            throw new XmlParsingContentException();
        }

        // level counts start tags minus end tags seen by this loop; cell end tags never reach it,
        // because parseTLBHeaderCell reads through them. An end tag other than group or headers
        // that brings level below 1 means headers closed something it never opened, and the file
        // is abandoned.
        Integer level = 0;
        Group currentGroup = new Group();
        currentGroup.setAxis(header.getAxis());

        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    level++;
                    currentStartElement = reader.getName().getLocalPart();
                    if(StringUtils.equalsIgnoreCase(CELL, currentStartElement)) {
                        HeaderCell headerCell = parseTLBHeaderCell(reader, enumerationConsumer, xbrlRoleDimensionMemberConsumer, currentGroup);
                        // A cell without id or parentId comes back as null before its children
                        // were read. Those children and its end tag are then walked by this loop,
                        // where they match nothing but do change level.
                        if(headerCell == null) continue;
                        // A duplicate id replaces the earlier cell in the id map, while both stay
                        // in the parent index and the group.
                        header.getHeaderMap().put(headerCell.getId(), headerCell);

                        // One cell with a non-blank rc-code is enough to mark the whole header.
                        if(StringUtils.isNotBlank(headerCell.getRcCode())) {
                            header.setHasRcCode(true);
                        }

                        // The list for a parent is created on its first child, so each parent id
                        // maps to its children in document order. Root cells are grouped under
                        // their own parent id value.
                        List<HeaderCell> headerCellChildList = header.getHeaderByParentMap().get(headerCell.getParentId());
                        if(CollectionUtils.isEmpty(headerCellChildList)) {
                            headerCellChildList = new ArrayList<>();
                            header.getHeaderByParentMap().put(headerCell.getParentId(), headerCellChildList);
                        }

                        headerCellChildList.add(headerCell);
                        currentGroup.getHeaderCellList().add(headerCell);
                    } else if(StringUtils.equalsIgnoreCase(GROUP, currentStartElement)) {
                        int attributeCount = reader.getAttributeCount();
                        for (int i = 0; i < attributeCount; i++) {
                            QName attributeName = reader.getAttributeName(i);
                            // A group's definitionNodeId is read at its start tag, before its
                            // cells, because parseTLBHeaderCell copies it from the current group
                            // into each cell.
                            if(StringUtils.equalsIgnoreCase("definitionNodeId", attributeName.toString())) {
                                currentGroup.setDefinitionNodeId(reader.getAttributeValue(i));
                            }
                        }
                    }


                    break;
                case XMLStreamConstants.END_ELEMENT:
                    level--;
                    currentEndElement = reader.getName().getLocalPart();
                    // continue skips the level check for group ends.
                    if(StringUtils.equalsIgnoreCase(GROUP, currentEndElement)) {
                        header.getGroupList().add(currentGroup);
                        currentGroup = new Group();
                        continue;
                    } else if(StringUtils.equalsIgnoreCase(HEADERS, currentEndElement)) {
                        return header;
                    }

                    if(level < 1) {
                        log.debug("Обработка результата Table linkbase. Некорректная структура XML при обработке headers. ось = {}", header.getAxis());
                        throw new XmlParsingContentException();
                    }

                    break;
            }
        }



        // Null when the stream ends inside headers; the caller logs it and carries on.
        return null;
    }

    /**
     * Expects the reader on a cell start tag inside headers and returns at its end tag. nestId and
     * parentNestId become the cell's id and parentId, while the id attribute only becomes the sort
     * id. Each constraint element opens a fresh AspectData that the following aspect, value and
     * type elements fill, and the constraint end decides where it goes. Details are also saved
     * into conceptService keyed by the aspect value read so far, so value must come before the
     * elements that use it.
     */
    private HeaderCell parseTLBHeaderCell(XMLStreamReader reader, BiConsumer<String, List<EnumerateItem>> enumerationConsumer, Consumer<List<XbrlDimension>> roleDimensionMemberConsumer, Group currentGroup) throws XmlParsingContentException, XMLStreamException {
        HeaderCell headerCell = new HeaderCell();
        // Copies the definition node id of the enclosing group, which parseTLBHeader reads from
        // the group start tag.
        headerCell.setGroupDefinitionNodeId(currentGroup.getDefinitionNodeId());
        String currentStartElement;
        String currentEndElement;

        int n = reader.getAttributeCount();
        for (int i = 0; i < n; i++) {
            QName attributeName = reader.getAttributeName(i);
            if(StringUtils.equalsIgnoreCase("uniqueNodeId", attributeName.toString())) {
                headerCell.setUniqueNodeId(reader.getAttributeValue(i));
            }

            if(StringUtils.equalsIgnoreCase("parentUniqueNodeId", attributeName.toString())) {
                headerCell.setParentUniqueNodeId(reader.getAttributeValue(i));
            }

            if(StringUtils.equalsIgnoreCase("definitionNodeId", attributeName.toString())) {
                headerCell.setDefinitionNodeId(reader.getAttributeValue(i));
            }

            if(StringUtils.equalsIgnoreCase("parentDefinitionNodeId", attributeName.toString())) {
                headerCell.setParentDefinitionNodeId(reader.getAttributeValue(i));
            }


            if(StringUtils.equalsIgnoreCase(ID, attributeName.toString())) {
                headerCell.setSortId(reader.getAttributeValue(i));
            } else if(StringUtils.equalsIgnoreCase(AXIS, attributeName.toString())) {
                headerCell.setAxis(reader.getAttributeValue(i));
            } else if(StringUtils.equalsIgnoreCase(AXIS, attributeName.toString())) {
                headerCell.setAxis(reader.getAttributeValue(i));
            } else if(StringUtils.equalsIgnoreCase("nestId", attributeName.toString())) {
                headerCell.setNestId(reader.getAttributeValue(i));
                headerCell.setId(reader.getAttributeValue(i));
            } else if(StringUtils.equalsIgnoreCase("parentNestId", attributeName.toString())) {
                headerCell.setParentNestId(reader.getAttributeValue(i));
                headerCell.setParentId(reader.getAttributeValue(i));
            }
        }

        // Both ids are required, so even a root cell needs a non-blank parentNestId. A missing one
        // returns null before the cell's children are read.
        if(StringUtils.isBlank(headerCell.getId()) || StringUtils.isBlank(headerCell.getParentId())) {
            log.debug("Обработка результата Table linkbase. Для ячейки заголовка не указано значение id или parentId.");
            return null;
        }

        // level counts starts minus ends seen here. Text children read with getElementText are
        // closed inside that call, so they raise level without lowering it.
        Integer level = 0;

        AspectData aspectData = null;
        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    level++;
                    currentStartElement = reader.getName().getLocalPart();
                    if(StringUtils.equalsIgnoreCase("label", currentStartElement)) {
                        // The label text is read and discarded, which moves the reader past the
                        // label's end tag.
                        reader.getElementText();

                    } if(StringUtils.equalsIgnoreCase("labLabel", currentStartElement)) {
                        headerCell.setLabLabel(reader.getElementText());
                    } else if(StringUtils.equalsIgnoreCase("rc-code", currentStartElement)) {
                        String rcCode = reader.getElementText();
                        headerCell.setRcCode(rcCode);
                    } else if (StringUtils.equalsIgnoreCase("node", currentStartElement)) {
                        String node = reader.getElementText();
                        // Exactly aspectNode gives ASPECT, and any other text gives RULE. A cell
                        // without a node element keeps whatever nodeType a new HeaderCell has.
                        if("aspectNode".equals(node)) {
                            headerCell.setNodeType(NodeType.ASPECT);
                        } else {
                            headerCell.setNodeType(NodeType.RULE);
                        }
                    } else if (StringUtils.equalsIgnoreCase("abstractNode", currentStartElement)) {
                        String isAbstract = reader.getElementText();
                        // BooleanUtils.toBoolean accepts true, yes and on in any case; anything
                        // else, including empty text, is false.
                        headerCell.setAbstractNode(BooleanUtils.toBoolean(isAbstract));
                    } else if (StringUtils.equalsIgnoreCase("mergedNode", currentStartElement)) {
                        String isMerged = reader.getElementText();
                        headerCell.setMergedNode(BooleanUtils.toBoolean(isMerged));
                    } else if (StringUtils.equalsIgnoreCase("nodeTagSelector", currentStartElement)) {
                        String nodeTagSelector = reader.getElementText();
                        headerCell.setNodeTagSelector(nodeTagSelector);
                    } else if(StringUtils.equalsIgnoreCase("order", currentStartElement)) {
                        String order = reader.getElementText();
                        // Unparsable or empty text falls back to 1.0: abc gives 1.0, and 2.5 gives
                        // 2.5. order keeps the last value, while orders collects every value,
                        // which is what sortGroups compares.
                        float orderFloat = NumberUtils.toFloat(order, 1f);
                        headerCell.setOrder(orderFloat);
                        headerCell.getOrders().add(orderFloat);
                    } else if(StringUtils.equalsIgnoreCase(CONSTRAINT, currentStartElement)) {
                        // Each constraint starts a new AspectData; the elements below assume one
                        // is open.
                        aspectData = new AspectData();
                    } else if(StringUtils.equalsIgnoreCase(ENUMERATE, currentStartElement)) {
                        // processEnumerate reads through the enumerate end tag. The items are
                        // keyed by the aspect value set so far, and the callback keeps only the
                        // first list per value.
                        List<EnumerateItem> enumerateItems = processEnumerate(reader);

                        enumerationConsumer.accept(aspectData.getAspectValue(), enumerateItems);


                    } else if(StringUtils.equalsIgnoreCase(ASPECT, currentStartElement)) {
                        // The aspect text decides the type by an exact, case-sensitive switch.
                        // concept and period go through AspectType.forValue, the four period-part
                        // names give PARAMS_PERIOD, multiply by gives MULTIPLY_BY, and any other
                        // text, such as a dimension name, is treated as a dimension. For example,
                        // period start gives PARAMS_PERIOD.
                        aspectData.setAspect(reader.getElementText());
                        switch (aspectData.getAspect()) {
                            case "concept":
                                aspectData.setType(AspectType.forValue("concept"));
                                break;
                            case PERIOD:
                                aspectData.setType(AspectType.forValue(PERIOD));
                                break;
                            case "period type":
                            case "period instant":
                            case "period start":
                            case "period end":
                                aspectData.setType(AspectType.PARAMS_PERIOD);
                                break;
                            case MULTIPLY_BY:
                                aspectData.setType(AspectType.MULTIPLY_BY);
                                break;
                            default:
                                aspectData.setType(AspectType.forValue(DIMENSION));
                                break;
                        }
                    } else if(StringUtils.equalsIgnoreCase(CONCEPT_PERIOD_TYPE, currentStartElement)) {
                        PeriodType conceptPeriodType = PeriodType.forValue(reader.getElementText());
                        aspectData.setConceptPeriodType(conceptPeriodType);
                        // Saved under the aspect value, so the value element has to precede
                        // conceptPeriodType for the key to be set.
                        conceptService.saveConceptPeriodType(aspectData.getAspectValue(), conceptPeriodType);

                    } else if(StringUtils.equalsIgnoreCase(VALUE, currentStartElement)) {
                        aspectData.setAspectValue(reader.getElementText());

                    } else if(StringUtils.endsWithIgnoreCase("dimensionType", currentStartElement)) {
                        String value = reader.getElementText();
                        // The value is also matched by suffix, so a prefixed form ending in
                        // explicit or typed sets the dimension type; other values leave it unset.
                        if(StringUtils.endsWithIgnoreCase("explicit", value)) {
                            aspectData.setDimensionType(DimensionType.EXPLICIT_MEMBER);
                        }

                        if(StringUtils.endsWithIgnoreCase("typed", value)) {
                            aspectData.setDimensionType(DimensionType.TYPED_MEMBER);
                        }
                    } else if(StringUtils.endsWithIgnoreCase("domain", currentStartElement)) {
                        String elementText = reader.getElementText();
                        aspectData.setDomain(elementText);
                        // Unlike the other concept details, the domain is saved under the aspect
                        // name rather than the aspect value.
                        conceptService.saveDomain(aspectData.getAspect(), elementText);
                    } else if(StringUtils.equalsIgnoreCase("aspectLabel", currentStartElement)) {
                        aspectData.setLabel(reader.getElementText());
                    } else if(StringUtils.endsWithIgnoreCase(ABSTRACT, currentStartElement)) {
                        // Only the text true, in any case, counts here; unlike abstractNode above,
                        // yes or on give false.
                        aspectData.setAbstractNode(StringUtils.equalsIgnoreCase("true", reader.getElementText()));
                    } else if(StringUtils.endsWithIgnoreCase("xbrliType", currentStartElement) && aspectData.getAspectValue() != null) {
                        conceptService.save(aspectData.getAspectValue(), reader.getElementText());

                        aspectData.setConceptDataType(conceptService.findTypeByConcept(aspectData.getAspectValue()));
                    } else if(StringUtils.endsWithIgnoreCase("xsdType", currentStartElement)) {
                        String elementText = reader.getElementText();
                        aspectData.setXsdType(elementText);
                        // Like the pattern and documentation below, saved under the aspect value
                        // read so far, which is null if no value element came first.
                        conceptService.saveXsdType(aspectData.getAspectValue(), elementText);
                    } else if(StringUtils.endsWithIgnoreCase("pattern", currentStartElement)) {
                        String elementText = reader.getElementText();
                        aspectData.setPattern(elementText);
                        conceptService.savePattern(aspectData.getAspectValue(), elementText);
                    } else if(StringUtils.endsWithIgnoreCase("documentation", currentStartElement)) {
                        String elementText = reader.getElementText();
                        conceptService.saveDocs(aspectData.getAspectValue(), elementText);
                    } else if(StringUtils.endsWithIgnoreCase("tag", currentStartElement)) {
                        aspectData.setTag(reader.getElementText());
                    } else if(StringUtils.endsWithIgnoreCase("periodFormula", currentStartElement)) {
                        aspectData.setPeriodFormula(reader.getElementText());
                    }
                    else if(StringUtils.endsWithIgnoreCase("tagSelector", currentStartElement)) {
                        aspectData.setTagSelector(reader.getElementText());
                    } else if(StringUtils.equalsIgnoreCase(MERGE, currentStartElement)) {
                        // Boolean.parseBoolean is true only for the text true, in any case.
                        aspectData.setMerge(Boolean.parseBoolean(reader.getElementText()));
                    } else if(StringUtils.equalsIgnoreCase(MEMBERS, currentStartElement)) {
                        // Builds a template from the current aspect and the cell id.
                        // processMembers reads through the members end tag and produces one entry
                        // per member element, and the callback keeps the first non-empty list per
                        // dimension.
                        XbrlDimension xbrlDimension = new XbrlDimension();
                        if(aspectData != null) {
                            xbrlDimension.setDimInt(aspectData.getAspect());
                            xbrlDimension.setDimIntLabel(aspectData.getLabel());
                            xbrlDimension.setHeaderCellId(headerCell.getId());

                            roleDimensionMemberConsumer.accept(processMembers(reader, xbrlDimension));
                        }
                    }






                    break;
                case XMLStreamConstants.END_ELEMENT:
                    level--;
                    currentEndElement = reader.getName().getLocalPart();
                    if(StringUtils.equalsIgnoreCase(CONSTRAINT, currentEndElement)) {
                        // A multiply by constraint becomes the cell's unit role with parentheses
                        // and commas stripped, so (u1,u2) becomes u1u2, and it is not added to the
                        // aspect data list. Every other constraint is appended in document order.
                        if(aspectData.getType() != null && aspectData.getType().equals(AspectType.MULTIPLY_BY)) {
                            String unitRole = aspectData.getAspectValue().replaceAll("[(),]","");
                            headerCell.setUnitRole(unitRole);
                        } else {
                            headerCell.getAspectDataList().add(aspectData);
                        }
                    } else if(StringUtils.equalsIgnoreCase(CELL, currentEndElement)) {
                        // The cell end is consumed here, so parseTLBHeader never sees it.
                        return headerCell;
                    }

                    // An unmatched end tag inside a cell abandons the whole file through
                    // XmlParsingContentException.
                    if(level < 1) {
                        log.debug("Обработка результата Table linkbase. Некорректная структура XML при обработке headerCell. Id = {}, parentId = {}", headerCell.getId(), headerCell.getParentId());
                        throw new XmlParsingContentException();
                    }


                    break;
            }
        }

        // Null when the stream ends inside the cell.
        return null;
    }

    /**
     * Reads enumerate items up to the enumerate end tag. Each enumerateItem start opens an item,
     * label and member fill it, and its end tag adds it. Items keep document order until the
     * enumeration callback sorts the kept list by label.
     */
    private List<EnumerateItem> processEnumerate(XMLStreamReader reader) throws XMLStreamException {
        String currentStartElement;
        String currentEndElement;
        List<EnumerateItem> enumerateItems = new ArrayList<>();
        EnumerateItem currentEnumerateItem = null;

        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    currentStartElement = reader.getName().getLocalPart();
                    if(StringUtils.equalsIgnoreCase(ENUMERATE_ITEM, currentStartElement)) {
                        currentEnumerateItem = new EnumerateItem();
                    } else if(StringUtils.equalsIgnoreCase(LABEL, currentStartElement)) {
                        currentEnumerateItem.setLabel(reader.getElementText());
                    } else if(StringUtils.equalsIgnoreCase(MEMBER, currentStartElement)) {
                        currentEnumerateItem.setMember(reader.getElementText());
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    currentEndElement = reader.getName().getLocalPart();
                    if(StringUtils.equalsIgnoreCase(ENUMERATE, currentEndElement)) {
                        return enumerateItems;
                    } else if(StringUtils.equalsIgnoreCase(ENUMERATE_ITEM, currentEndElement)) {
                        enumerateItems.add(currentEnumerateItem);
                    }

                    break;
            }
        }

        // Reached only when the stream ends inside enumerate; the items collected so far are
        // returned.
        return enumerateItems;
    }

    /**
     * Turns each member element into a copy of the dimension template, filled with the member's
     * label and mem text, and collects them until the members end tag. The copy made before the
     * loop receives label or mem only if they appear before any member start, and a copy is added
     * to the list only on a member end.
     */
    private List<XbrlDimension> processMembers(XMLStreamReader reader, XbrlDimension xbrlDimension) throws XMLStreamException {
        String currentStartElement;
        String currentEndElement;

        List<XbrlDimension> xbrlDimensionList = new ArrayList<>();
        XbrlDimension currentXbrlDimension = new XbrlDimension(xbrlDimension);

        while (reader.hasNext()) {
            int eventType = reader.next();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    currentStartElement = reader.getName().getLocalPart();
                    if(StringUtils.equalsIgnoreCase(MEMBER, currentStartElement)) {
                        currentXbrlDimension = new XbrlDimension(xbrlDimension);
                    } else if(StringUtils.equalsIgnoreCase(LABEL, currentStartElement)) {
                        currentXbrlDimension.setMemIntLabel(reader.getElementText());
                    } else if(StringUtils.equalsIgnoreCase(MEM, currentStartElement)) {
                        currentXbrlDimension.setMemInt(reader.getElementText());
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    currentEndElement = reader.getName().getLocalPart();
                    if(StringUtils.equalsIgnoreCase(MEMBERS, currentEndElement)) {
                        return xbrlDimensionList;
                    } else if(StringUtils.equalsIgnoreCase(MEMBER, currentEndElement)) {
                        xbrlDimensionList.add(currentXbrlDimension);
                    }

                    break;
            }
        }

        // Reached when the stream ends inside members; the list built so far is returned.
        return xbrlDimensionList;
    }



    private void processFilterAxis(TableLinkBase tableLinkBase) {
        if(tableLinkBase == null) return;

        String linkrole = tableLinkBase.getLinkrole();

        Header headerX = tableLinkBase.getHeaderX();
        Map<String, HeaderCell> headerMap = headerX.getHeaderMap();
        if(CollectionUtils.isEmpty(headerMap)) return;


        for (Map.Entry<String, HeaderCell> headerCellEntry : headerMap.entrySet()) {
            if(headerCellEntry == null) continue;
            HeaderCell headerCell = headerCellEntry.getValue();
            List<AspectData> aspectDataList = headerCell.getAspectDataList();
            Boolean isDimension = true;
            for (AspectData aspectData : aspectDataList) {
                if(aspectData != null && !aspectData.getType().equals(AspectType.DIMENSION)) {
                    isDimension = false;
                    break;
                }
            }

            if(!isDimension) {
            }

        }
    }



}
