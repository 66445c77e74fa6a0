/*
 * Builds an XSD schema as a DOM Document from a list of role tables. build first writes a
 * top-level complex type whose sequence holds one element per role, plus a required OGRN
 * attribute. It then writes one more top-level complex type per table, whose nested elements
 * follow that table's axis levels and end in a choice of concept elements. The private methods
 * share a cursor (lastSequence, lastComplex, lastAspectElement and the two unique fields) that
 * each step moves deeper, and resetSequenceElement rewinds it to the role's root sequence before
 * every aspect. Simple types are collected as they are needed and appended after all complex
 * types, and an optional last pass annotates gaps in each role's column numbers;
 * setSortedTreeBaseSet must be called before build.
 */
package ru.ixravik.xbrl.lib.builders.xsd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.ixravik.xbrl.lib.builders.DocBuilder;
import ru.ixravik.xbrl.lib.builders.xsd.node.XsdAttribute;
import ru.ixravik.xbrl.lib.builders.xsd.node.XsdChoice;
import ru.ixravik.xbrl.lib.builders.xsd.node.XsdComplex;
import ru.ixravik.xbrl.lib.builders.xsd.node.XsdElement;
import ru.ixravik.xbrl.lib.builders.xsd.node.XsdExtension;
import ru.ixravik.xbrl.lib.builders.xsd.node.XsdNode;
import ru.ixravik.xbrl.lib.builders.xsd.node.XsdSequence;
import ru.ixravik.xbrl.lib.builders.xsd.node.XsdSimple;
import ru.ixravik.xbrl.lib.builders.xsd.node.XsdSimpleContent;
import ru.ixravik.xbrl.lib.builders.xsd.node.XsdUnique;
import ru.ixravik.xbrl.lib.dto.CellType;
import ru.ixravik.xbrl.lib.dto.Member;
import ru.ixravik.xbrl.lib.dto.RestrictionType;
import ru.ixravik.xbrl.lib.dto.TMember;
import ru.ixravik.xbrl.lib.dto.TreeBasedTable;
import ru.ixravik.xbrl.lib.exceptions.ConversionException;
import ru.ixravik.xbrl.lib.model.xsd.ComplexAspect;
import ru.ixravik.xbrl.lib.model.xsd.ComplexConcept;
import ru.ixravik.xbrl.lib.model.xsd.Concept;
import ru.ixravik.xbrl.lib.model.xsd.XsAttributes;
import ru.ixravik.xbrl.lib.utils.XmlUtil;

/**
 * Построитель xsd-документа
 */
public class XsDocumentBuilder implements DocBuilder {

    private static final Logger log = Logger.getLogger(XsDocumentBuilder.class.getName());
    /**
     * Every XsdElement this builder creates, in creation order; setRootElement looks a role's
     * element up here by name, so the role elements added in prepareRoles must be in it.
     */
    private List<XsdElement> allElements;
    private XsElementBuilder elementBuilder;
    private Document document;
    /**
     * Sequence of the complex type being built for the current role (or of the top complex during
     * prepareRoles); every aspect walk starts from it, and it keys roleRcCodesLists.
     */
    private XsdSequence rootSequence;
    /**
     * Cursor: the sequence, complex type and axis element that the next node attaches to; they
     * move one level deeper per built axis element and are rewound by resetSequenceElement, so
     * calls relying on them must keep the order used in parseJsonToXsdInner.
     */
    private XsdSequence lastSequence;
    private XsdComplex lastComplex;
    /**
     * Unique for the axis level being built; buildAttributeElement adds a field to it and
     * moveUniqueToLastAspectEl attaches it to the parent axis element.
     */
    private XsdUnique lastAspectsUnique;
    private XsdElement rootElement;
    private XsdElement lastAspectElement;
    /**
     * Unique that receives one field per concept placed in a choice; chosen or created in
     * getChoiceForConcepts.
     */
    private XsdUnique lastConceptsUnique;
    /**
     * simpleType nodes held until buildSimpleNodes appends them to the document element;
     * appendSimpleType keeps their name attributes distinct.
     */
    private List<Node> simpleNodes;
    /**
     * Number of uniques built per base name; it is never reset between roles, so repeated names
     * across the whole document get suffixes.
     */
    private HashMap<String, Integer> uniqueElementCounter = new HashMap<>();
    private List<String> roleNameSet;
    /**
     * Boxed flag read by build; setting it to null makes build throw NullPointerException on
     * unboxing.
     */
    private Boolean addRcCodes = true;
    /**
     * Column numbers per role, keyed by that role's root sequence; the TreeSet keeps them sorted
     * and without duplicates, which buildFantomRcCodes relies on.
     */
    private HashMap<XsdSequence, TreeSet<Integer>> roleRcCodesLists = new HashMap<>();
    private HashMap<String, String> periods;
    private List<TreeBasedTable> sortedTreeBaseSet;
    /**
     * For each 1-based level position within an aspect, the concatenated axis-name paths already
     * built in the current role.
     */
    private HashMap<Integer, HashSet<String>> uniqueMembersSets = new HashMap<>();
    /**
     * Concatenated axis path mapped to the element under which later axis elements and concepts go
     * into a choice; reset per role.
     */
    private HashMap<String, XsdElement> parentAspects = new HashMap<>();
    /**
     * The axis element current when the first level without taxis or enum items was built in this
     * role; reset per role.
     */
    private XsdElement elementAxisWithoutEnums = null;

    /**
     * Uniques keyed by selector xpath; a later unique with the same selector replaces the earlier
     * entry, so only the last one per selector is kept.
     */
    public HashMap<String, XsdUnique> uniqueElements = new HashMap<>();

    public XsDocumentBuilder(List<String> labels, String taxonomyId, String version, String entryPoint) throws ParserConfigurationException {
        XsElementBuilder elementBuilder = XsElementBuilder.newElementBuilder(labels, taxonomyId, version, entryPoint);
        this.elementBuilder = elementBuilder;
        // All nodes are made through elementBuilder, so they belong to this document.
        document = elementBuilder.getDocument();
        simpleNodes = new ArrayList<>();
        allElements = new ArrayList<>();
    }

    public void setSortedTreeBaseSet(List<TreeBasedTable> sortedTreeBaseSet) {
        this.sortedTreeBaseSet = sortedTreeBaseSet;
        // The role name is the text after the last "/", or the whole name when there is none, with
        // ":" replaced by "_". This
        // must be called before build.
        roleNameSet = sortedTreeBaseSet.stream().map(tbt -> tbt.role.name.substring(tbt.role.name.lastIndexOf("/") + 1).replace(":", "_")).collect(Collectors.toList());
    }

    @Override
    public Document build() throws ConversionException {
        // Order matters: prepareRoles needs roleNameSet and creates the role elements that
        // setRootElement later looks up, simple types are appended only after every role's complex
        // type, and the column pass runs on the finished tree.
        prepareRoles();
        for (TreeBasedTable treeBasedTable : sortedTreeBaseSet) {
            richBaseXsd(treeBasedTable);
        }

        buildSimpleNodes();
        if (addRcCodes){
            buildFantomRcCodes();
        }

        return document;
    }

    private void prepareRoles() throws ConversionException {
        XsAttributes xsAttributes = new XsAttributes();
        XsAttributeCreator attributeCreator = new ElementNameAttrCreator();
        // Any failure here, including a null roleNameSet, is rethrown as INVALID_JSON_ROLES with
        // the original as cause.
        try {
            xsAttributes.setName(elementBuilder.getName());
            // Top complex named after elementBuilder.getName(); the empty label means no
            // annotation. Its sequence becomes rootSequence and lastSequence, so the role elements
            // below land in it.
            buildRootSequenceElement(xsAttributes, attributeCreator, "");

            attributeCreator = new LonelyElementTypedAttrsCreator();
            for (String roleName : roleNameSet) {
                xsAttributes.setName(roleName);
                // The type equals the role name, the same name later given to that role's own
                // top-level complex in parseJsonToXsdInner.
                xsAttributes.setType(roleName);
                buildInnerElement(xsAttributes, attributeCreator);
            }

            xsAttributes.setName("OGRN");
            xsAttributes.setType("OGRNType");
            attributeCreator = new RequiredComplexAttributeAttrsCreator();
            // Added to lastComplex, which here is still the top complex.
            buildAttributeElement(xsAttributes, attributeCreator);

            //построим simpleType с паттерном для OGRN
            Concept dummyOgrnConcept = new Concept("OGRN", CellType.STRING, "ОГРН", null);
            // A Concept built only to reuse appendSimpleType, which turns its pattern restriction
            // into a simple type.
            HashMap<RestrictionType, String> dummyRestrictions = new HashMap<>();
            dummyRestrictions.put(RestrictionType.PATTERN, "\\d{13}");
            dummyOgrnConcept.setRestrictions(dummyRestrictions);
            appendSimpleType(dummyOgrnConcept);
        } catch (Exception ex) {
            throw new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.INVALID_JSON_ROLES, ex.getMessage(), ex);
        }
    }

    private void richBaseXsd(TreeBasedTable treeBasedTable) throws ConversionException {
        // periods is passed as it stands when build runs; the role name below is derived as in
        // setSortedTreeBaseSet, so it matches an entry of roleNameSet.
        treeBasedTable.calculateUniDataExtraFields(periods);
        parseJsonToXsdInner(
                ComplexAspect.getComplexInfo(treeBasedTable),
                treeBasedTable.role.name.substring(treeBasedTable.role.name.lastIndexOf("/") + 1).replace(":", "_"),
                treeBasedTable.role.label
        );
    }

    private void parseJsonToXsdInner(HashMap<ComplexAspect, ComplexConcept> complexInfo, String objectBaseName, String label) throws ConversionException {
        XsAttributeCreator attributeCreator = new XsAttributeCreator();
        XsAttributes xsAttributes = new XsAttributes();

        //корневой элемент
        try {
            xsAttributes.setName(objectBaseName);
            // Opens a new top-level complex for this role; rootSequence and lastSequence now point
            // into it instead of the previous role's.
            buildRootSequenceElement(xsAttributes, attributeCreator, label);
            // Throws INVALID_JSON_CACHE if prepareRoles built no element with this name.
            setRootElement(objectBaseName, label);
            List<ComplexAspect> aspectOrderedList = ComplexAspect.sortComplexAspects(complexInfo);
            for (ComplexAspect complexAspect : aspectOrderedList) {
                // Each aspect starts at the role root; buildAspectXsdElements moves the cursor
                // down and buildConceptXsdElements attaches at the point where it stops.
                resetSequenceElement();
                ComplexConcept complexConcept = complexInfo.get(complexAspect);
                buildAspectXsdElements(complexAspect, complexConcept, objectBaseName);
                buildConceptXsdElements(complexConcept);
            }
        } catch (ConversionException ce) {
            // Rethrown unchanged so its own error code survives; any other exception becomes
            // INVALID_JSON_CACHE.
            throw ce;
        } catch (Exception ex) {
            throw new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.INVALID_JSON_CACHE, ex.getMessage(), ex);
        }
    }

    /**
     * Used when an axis path at this level was already built for an earlier aspect: it walks the
     * existing tree from the role root and sets the cursor on the matching element instead of
     * building a duplicate.
     */
    private void fillConceptsFieldsFromParent(ComplexConcept complexConcept, ComplexAspect complexAspect, String type, Integer memberLevel) {
        // спускаемся по уже построенным осям до уровня memberLevel, запоминая последний найденный элемент оси
        List<XsdElement> elementList = rootSequence.getElements();
        StringBuilder innerComplexType = new StringBuilder();
        XsdElement lastAspect = null;
        // getAspects is a sorted map, so this visits the levels from the first through memberLevel
        // inclusive, in ascending order; the appended names equal complexType in
        // buildAspectXsdElements at this level.
        for (Integer lowerLevel : complexAspect.getAspects().subMap(complexAspect.getAspects().firstKey(), true, memberLevel, true).keySet()) {
            String levelName = complexAspect.getNameAtLevel(lowerLevel);
            innerComplexType.append(levelName);
            // Every element with the level's name moves the cursor, and the next level is searched
            // in its choice if it has one, else in its sequence; if nothing matches, the cursor
            // stays at the previous level.
            for (XsdElement xsdElement : elementList.stream().filter(el -> el.getName().equals(levelName)).collect(Collectors.toList())) {
                lastAspect = xsdElement;
                setLastAspectElement(xsdElement);
                setLastComplex(xsdElement.getComplex());
                setLastSequence(xsdElement.getComplex().getSequence());
                if (lastSequence.getChoice() != null) {
                    elementList = lastSequence.getChoice().getElements();
                } else {
                    elementList = lastSequence.getElements();
                }
            }
        }
        // Example: levels A then B, where "AB" was stored in parentAspects when a deeper level was
        // first built under B; that stored element becomes the concept's lastAspect, so its
        // concepts go into a choice under it.
        if (parentAspects.containsKey(innerComplexType.toString())) {
            complexConcept.setLastAspect(parentAspects.get(innerComplexType.toString()));
            complexConcept.setHasParentAspect(true);
        } else {
            // Otherwise a concept not yet tied to a parent takes the deepest element found, while
            // one already tied keeps its parent and only gets a field prefix for this level's
            // name.
            if (!complexConcept.isHasParentAspect()) {
                complexConcept.setLastAspect(lastAspect);
            } else {
                complexConcept.setFieldPrefix(XmlUtil.getXPathPrefix() + type);
            }
        }
    }

    /**
     * Builds one nested element per axis level of the aspect, skipping levels whose path an
     * earlier aspect of the same role already built.
     */
    private void buildAspectXsdElements(ComplexAspect complexAspect, ComplexConcept complexConcept, String objectBaseName) throws ConversionException {
        XsAttributes xsAttributes = new XsAttributes();
        // 1-based position of the level, not its map key.
        Integer iterator = 0;
        String complexType = "";
        String fieldXpath = "";
        for (Integer memberLevel : complexAspect.getAspects().keySet()) {
            iterator++;
            Member member = complexAspect.getAspects().get(memberLevel);
            String type = complexAspect.getNameAtLevel(memberLevel);
            String complexPrior = complexType;
            // Names joined level by level, e.g. "A" then "AB"; complexPrior keeps the value before
            // this level ("A").
            complexType += type;

            HashSet<String> uniqueMembers;
            if (!uniqueMembersSets.containsKey(iterator)) {
                uniqueMembers = new HashSet<>();
                uniqueMembersSets.put(iterator, uniqueMembers);
            } else {
                uniqueMembers = uniqueMembersSets.get(iterator);
            }
            // A path already seen at this position means the element exists, so only the cursor
            // and the concept's parent are set, and no unique or element is built.
            if (!uniqueMembers.contains(complexType)) {
                uniqueMembers.add(complexType);
            } else {
                fillConceptsFieldsFromParent(complexConcept, complexAspect, type, memberLevel);
                continue;
            }
            // Named "<role>_<type>_Dimension_unique", with "_1", "_2" and so on for repeats,
            // selecting children named type.
            setLastAspectsUnique(buildUniqueElement(objectBaseName + "_" + type + "_Dimension_unique", XmlUtil.getXPathPrefix() + type));
            XsdAttribute attributeElement = null;
            XsAttributeCreator attributeCreator;
            // Levels with taxis or enum items get a required attribute, a simple type for it and a
            // unique field "@" plus the attribute name; fieldXpath stays empty, so the field is
            // just that.
            if (ComplexAspect.isTaxis(member) || member.enumItems != null) {
                String attributeName = (ComplexAspect.isTaxis(member) ? ((TMember) member).domain.name : member.value.name);
                if (member.enumItems != null) {
                    // Enum levels always use the attribute name "Member", whatever the member's
                    // value name.
                    attributeName = "Member";
                }
                xsAttributes.setName(attributeName);
                xsAttributes.setType(type + "Type");
                attributeCreator = new RequiredComplexAttributeAttrsCreator();
                attributeElement = buildAttributeElement(xsAttributes, attributeCreator, fieldXpath);

                Concept taxisAttributeConcept = new Concept(type, member.constraint.inputType, member.label, member.rcCode);
                if (member.constraint.restrictions != null) {
                    taxisAttributeConcept.setRestrictions(member.constraint.restrictions);
                }
                if (member.enumItems != null) {
                    taxisAttributeConcept.setEnumItems(member.enumItems);
                }
                appendSimpleType(taxisAttributeConcept);

                xsAttributes.setName(type);
                if (ComplexAspect.isTaxis(member)) {
                    attributeCreator = new MultiElementsAttrsCreator();
                } else {
                    // For enum levels maxOccurs is the number of enum items.
                    xsAttributes.setMaxOccurs(member.enumItems.size());
                    attributeCreator = new CountedElementAttrsCreator();
                }
                // lastAspectElement is still the parent level's element (or the role element)
                // here, so the unique is placed on the parent and constrains its children.
                moveUniqueToLastAspectEl();
            } else {
                xsAttributes.setName(type);
                attributeCreator = new LonelyElementAttrsCreator();
                // Only the first plain level in a role records the element; later plain levels
                // reuse it as lastAspect for concepts that have none.
                if (elementAxisWithoutEnums == null) {
                    elementAxisWithoutEnums = lastAspectElement;
                }
                if (complexConcept.getLastAspect() == null) {
                    complexConcept.setLastAspect(elementAxisWithoutEnums);
                }
            }

            complexConcept.setFieldPrefix(XmlUtil.getXPathPrefix() + type);
            // The first time a concept gets a parent, the path above this level is mapped to it,
            // so later aspects reaching that path through fillConceptsFieldsFromParent find the
            // same element.
            if ((complexConcept.getLastAspect() != null) && (!complexConcept.isHasParentAspect())) {
                complexConcept.setHasParentAspect(true);
                parentAspects.put(complexPrior, complexConcept.getLastAspect());
            }

            // Once the concept has a parent, each new level element goes into a choice of the
            // current sequence instead of the sequence itself.
            buildInnerSequenceElement(xsAttributes, attributeCreator, attributeElement, member.label, complexConcept.isHasParentAspect());
        }
    }

    /**
     * Appends a new complex to the document element and opens an empty column set keyed by its
     * sequence.
     */
    private void buildRootSequenceElement(XsAttributes attributes, XsAttributeCreator attributeCreator, String label) {
        Element rootElement = document.getDocumentElement();

        XsdComplex complex = new XsdComplex(elementBuilder, attributes, attributeCreator);
        if (!label.isEmpty()) {
            complex.setAnnotation(label);
        }
        lastComplex = complex;
        rootSequence = lastSequence = complex.getSequence();
        rootElement.appendChild(lastComplex.getBaseNode());
        roleRcCodesLists.put(rootSequence, new TreeSet<>());
    }

    /**
     * No unique field is added; prepareRoles uses this for the OGRN attribute.
     */
    private void buildAttributeElement(XsAttributes xsAttributes, XsAttributeCreator attributeCreator) {
        lastComplex.setAttribute(new XsdAttribute(elementBuilder, xsAttributes, attributeCreator));
    }

    /**
     * Adds to the current sequence without moving the cursor.
     */
    private void buildInnerElement(XsAttributes xsAttributes, XsAttributeCreator attributeCreator) {
        XsdElement element = new XsdElement(elementBuilder, xsAttributes, attributeCreator);
        allElements.add(element);
        lastSequence.addElement(element);
    }

    private void resetSequenceElement() {
        lastSequence = rootSequence;
    }

    /**
     * The first call with a name uses it unchanged and later ones add "_1", "_2": three calls with
     * "X" give "X", "X_1", "X_2".
     */
    private XsdUnique buildUniqueElement(String name, String selectorXpath) {
        Integer lastIteration = uniqueElementCounter.get(name);
        XsdUnique element = new XsdUnique(elementBuilder, name + (lastIteration == null ? "" : "_" + lastIteration), selectorXpath);
        lastIteration = lastIteration == null ? 1 : lastIteration + 1;
        uniqueElementCounter.put(name, lastIteration);
        uniqueElements.put(selectorXpath, element);
        return element;
    }

    /**
     * Needs lastAspectsUnique to be set already; adds the field fieldXpath + "@" + attribute name.
     */
    private XsdAttribute buildAttributeElement(XsAttributes xsAttributes, XsAttributeCreator attributeCreator, String fieldXpath) {
        XsdAttribute attributeElement = new XsdAttribute(elementBuilder, xsAttributes, attributeCreator);
        lastAspectsUnique.buildFieldElement(fieldXpath + "@" + attributeElement.getName());
        return attributeElement;
    }

    /**
     * Creates an axis element with an anonymous complex and moves the cursor into it, so the next
     * level or the concepts attach inside; attributeElement is null for plain levels.
     */
    private void buildInnerSequenceElement(XsAttributes xsAttributes, XsAttributeCreator attributeCreator, XsdAttribute attributeElement, String label, boolean isInChoice) {
        XsdElement xsdElement = new XsdElement(elementBuilder, xsAttributes, attributeCreator);
        xsdElement.setAnnotation(label);
        setLastAspectElement(xsdElement);
        allElements.add(xsdElement);
        XsdComplex complex = new XsdComplex(elementBuilder, null, new XsAttributeCreator());

        if (isInChoice) {
            XsdChoice choice;
            // The choice is built once per sequence through buildChoiceElement(1), and later
            // elements of that sequence reuse it.
            if (lastSequence.getChoice() == null) {
                choice = buildChoiceElement(1);
                lastSequence.setChoice(choice);
            } else {
                choice = lastSequence.getChoice();
            }
            choice.addElement(xsdElement);
        } else {
            lastSequence.addElement(xsdElement);
        }

        lastComplex = complex;
        xsdElement.setComplex(complex);
        lastSequence = complex.getSequence();

        complex.setAttribute(attributeElement);
    }

    private XsdChoice buildChoiceElement(Integer maxOccurs) {
        return new XsdChoice(elementBuilder, new XsAttributes(1, maxOccurs));
    }

    /**
     * Returns null when every concept is counted as a date (size equals datesCounter); then no
     * choice or unique is made, and buildConceptXsdElements throws for any concept not named as in
     * otchDat or nachDat.
     */
    private XsdChoice getChoiceForConcepts(ComplexConcept complexConcept) {
        XsdChoice choiceElement = null;
        if (complexConcept.getSize() != complexConcept.getDatesCounter()) {
            if (lastSequence.getChoice() == null) {
                // The concept count is passed as the choice's maxOccurs.
                choiceElement = buildChoiceElement(complexConcept.getSize());
                lastSequence.setChoice(choiceElement);
            } else {
                choiceElement = lastSequence.getChoice();
            }

            // Concepts tied to a parent share one concept unique stored on that element and
            // created on first use; the others get a fresh unique on the current axis element
            // every time.
            if (complexConcept.isHasParentAspect()) {
                if (complexConcept.getLastAspect().getUnique() == null) {
                    String lastElementName = complexConcept.getLastAspect().getName();
                    lastConceptsUnique = buildUniqueElement(lastElementName + "_Concept_unique", ".");
                    complexConcept.getLastAspect().setUnique(lastConceptsUnique);
                }
                lastConceptsUnique = complexConcept.getLastAspect().getUnique();
            } else {
                String lastElementName = lastAspectElement.getName();
                lastConceptsUnique = buildUniqueElement(lastElementName + "_Concept_unique", ".");
                lastAspectElement.setUnique(lastConceptsUnique);
            }
        }
        return choiceElement;
    }

    /**
     * Adds the aspect's concepts where the cursor stands: the names held in otchDat and nachDat go
     * straight into the current sequence, all others into the choice with one unique field each,
     * and every concept gets a simple type.
     */
    public void buildConceptXsdElements(ComplexConcept complexConcept) throws ConversionException {
        String otchDat = "nfo-dic_OtchDat";
        String nachDat = "nfo-dic_DatNachPer";

        // Column set of the current role, since rootSequence belongs to that role.
        TreeSet<Integer> currentRcCodesList = roleRcCodesLists.get(rootSequence);
        XsAttributes xsAttributes = new XsAttributes();
        XsdChoice choiceElement = getChoiceForConcepts(complexConcept);
        complexConcept.sortConcepts();
        for (Concept concept : complexConcept.getConcepts()) {
            // A name shared by several concepts marks each of them, so tryGetNameWithPeriod can
            // tell them apart.
            boolean isPeriodDiffered = complexConcept.getConcepts().stream()
                    .filter(cn -> cn.getName().equals(concept.getName())).count() > 1;
            concept.setPeriodDiffered(isPeriodDiffered);
            xsAttributes.setName(concept.tryGetNameWithPeriod());
            XsdElement xsdElement = new XsdElement(elementBuilder, xsAttributes, new LonelyElementAttrsCreator());
            xsdElement.setAnnotation(concept.getLabel());
            if ((concept.getRcCode() != null) && (!concept.getRcCode().isEmpty())) {
                xsdElement.appendAnnotation("Графа " + concept.getRcCode());
                // Keeps the integer part before the last ".", e.g. "12.3" adds 12 and "7" adds 7;
                // a non-numeric code throws NumberFormatException, which parseJsonToXsdInner wraps
                // as INVALID_JSON_CACHE.
                currentRcCodesList.add(Integer.parseInt(concept.getRcCode().contains(".") ? concept.getRcCode().substring(0, concept.getRcCode().lastIndexOf(".")) : concept.getRcCode()));
            }

            allElements.add(xsdElement);

            // Without a period the element is typed "<name>Type"; otherwise an anonymous complex
            // extends that type with fixed attributes from the period xpath: "instant", or
            // "startDate" and "endDate".
            if (concept.getPeriodXpath() == null) {
                xsdElement.appendAttribute("type", concept.tryGetNameWithPeriod() + "Type");
            } else {
                XsdComplex xsdComplex = new XsdComplex(elementBuilder, null, new XsAttributeCreator());
                XsdSimpleContent xsdSimpleContent = new XsdSimpleContent(elementBuilder, null);
                XsdExtension xsdExtension = new XsdExtension(elementBuilder, concept.tryGetNameWithPeriod() + "Type");
                XsAttributeCreator xsAttributeCreator = new OptionalFixedAttributeAttrsCreator();

                if (concept.getPeriodXpath().isInstant()) {
                    xsAttributes.setName("instant");
                    xsAttributes.setFixed(concept.getPeriodXpath().getPeriodInstantXpath());
                    XsdAttribute xsdAttribute = new XsdAttribute(elementBuilder, xsAttributes, xsAttributeCreator);
                    xsdExtension.addAttribute(xsdAttribute);
                } else {
                    xsAttributes.setName("startDate");
                    xsAttributes.setFixed(concept.getPeriodXpath().getPeriodStartXpath());
                    XsdAttribute xsdAttribute = new XsdAttribute(elementBuilder, xsAttributes, xsAttributeCreator);
                    xsdExtension.addAttribute(xsdAttribute);

                    xsAttributes.setName("endDate");
                    xsAttributes.setFixed(concept.getPeriodXpath().getPeriodEndXpath());
                    xsdAttribute = new XsdAttribute(elementBuilder, xsAttributes, xsAttributeCreator);
                    xsdExtension.addAttribute(xsdAttribute);
                }

                xsdSimpleContent.setExtension(xsdExtension);
                xsdComplex.setSimpleContent(xsdSimpleContent);
                xsdElement.setComplex(xsdComplex);
            }

            if ((!xsdElement.getName().equals(otchDat)) && (!xsdElement.getName().equals(nachDat))) {
                if (choiceElement == null) {
                    throw new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.INVALID_FACT, "Ошибка вставки в choice концепта, относящегося не к дате: " + xsdElement.getName(), null);
                }
                choiceElement.addElement(xsdElement);
                try {
                    // Field xpath is fieldPrefix, then the XPath prefix, then the concept name.
                    lastConceptsUnique.buildFieldElement(
                            complexConcept.getFieldPrefix() + XmlUtil.getXPathPrefix() + concept.tryGetNameWithPeriod());
                } catch (Exception e) {
                    // A failure becomes INVALID_CONTEXT, naming the parent element when there is
                    // one.
                    String erPrefix = "";
                    if (complexConcept.isHasParentAspect()) {
                        erPrefix = complexConcept.getLastAspect().getName();
                    }
                    throw new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.INVALID_CONTEXT,
                            "Ошибка вставки в unique: последняя ось: " + erPrefix + " ограничение: " + complexConcept.getFieldPrefix() + concept.tryGetNameWithPeriod()
                            + " " + e.getLocalizedMessage(), null);
                }
            } else {
                // The role element becomes required, and the choice, if any, optional.
                lastSequence.addElement(xsdElement);
                rootElement.getBaseNode().setAttribute("minOccurs", "1");
                if (choiceElement != null)
                    choiceElement.getBaseNode().setAttribute("minOccurs", "0");
            }

            appendSimpleType(concept);
        }
    }

    /**
     * Checks the name attribute of the collected nodes, so the first concept with a given type
     * name decides its restrictions.
     */
    private void appendSimpleType(Concept concept) {
        String type = concept.tryGetNameWithPeriod() + "Type";
        if (simpleNodes.stream().noneMatch(nd -> ((Element) nd).getAttribute("name").equals(type))) {
            XsdNode simpleType = new XsdSimple(elementBuilder, new XsAttributes(type), concept);
            simpleNodes.add(simpleType.getBaseNode());
        }
    }

    /**
     * Called once in build after all roles, so the simple types follow every complex type.
     */
    private void buildSimpleNodes() {
        for (Node simpleNode : simpleNodes) {
            document.getDocumentElement().appendChild(simpleNode);
        }
    }

    /**
     * Example with codes {1, 3, 5}: 1 is present and temp moves to 3; 2 is missing, so the
     * sequence's only element gets "Графа 2" and the walk moves into its sequence; 3 is present
     * and temp moves to 5; 4 is missing, so the next level's only element gets "Графа 4"; 5 is
     * present. Roles with no codes are skipped, and roles are visited in HashMap order.
     */
    private void buildFantomRcCodes() {
        log.info("Построение псевдо Граф");
        for (XsdSequence xsdSequence : roleRcCodesLists.keySet()) {
            TreeSet<Integer> currentList = roleRcCodesLists.get(xsdSequence);
            Optional<String> result = currentList.stream().map(Object::toString).reduce((x, y) -> x + "," + y);
            result.ifPresent(log::info);
            if (currentList.isEmpty()) {
                continue;
            }
            Iterator<Integer> iter = currentList.iterator();
            Integer temp = iter.next();
            // Runs from 1 to the largest code; temp stays on the last value once the iterator is
            // exhausted.
            for (int i = 1; i <= currentList.last(); i++) {
                if (temp.equals(i)) {
                    log.info("Есть " + i);
                    if (iter.hasNext()) {
                        temp = iter.next();
                    }
                } else {
                    log.info("Нет " + i);
                    // Only a sequence with exactly one element yields an element; once the walk
                    // reaches null (several elements, a choice or no complex), no later missing
                    // number in this role is annotated.
                    XsdElement xsdElement = getChildAxisElement(xsdSequence);
                    if (xsdElement != null) {
                        xsdElement.appendAnnotation("Графа " + i);
                        xsdSequence = getChildAxisSequence(xsdElement);
                    }
                }
            }
        }
    }

    private XsdElement getChildAxisElement(XsdSequence xsdSequence) {
        if (xsdSequence != null && xsdSequence.getElements().size() == 1) {
            return xsdSequence.getElements().get(0);
        }
        return null;
    }

    private XsdSequence getChildAxisSequence(XsdElement xsdElement) {
        // A sequence that holds a choice ends the walk.
        if ((xsdElement.getComplex() != null) && (xsdElement.getComplex().getSequence() != null) && (xsdElement.getComplex().getSequence().getChoice() == null)) {
            return xsdElement.getComplex().getSequence();
        }
        return null;
    }

    private void moveUniqueToLastAspectEl() {
        // Puts the level's unique on the element the cursor holds before the new level element is
        // built.
        lastAspectElement.setUnique(lastAspectsUnique);
    }

    private void setRootElement(String roleName, String label) throws ConversionException {
        // Takes the first element with this name; the role elements from prepareRoles were given
        // the role names.
        rootElement = allElements.stream().filter(el -> el.getName().equals(roleName)).findFirst().orElseThrow(() ->
                new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.INVALID_JSON_CACHE, "Не найден родительский элемент для роли " + roleName, null)
        );
        rootElement.setAnnotation(label);
        lastAspectElement = rootElement;
        // Clears the per-role path state; uniqueElementCounter is kept so that unique names stay
        // distinct across roles.
        uniqueMembersSets = new HashMap<>();
        parentAspects = new HashMap<>();
        elementAxisWithoutEnums = null;
    }

    /**
     * setRootElement searches this list, so a replacement must still hold the role elements.
     */
    public void setAllElements(List<XsdElement> allElements) {
        this.allElements = allElements;
    }

    public void setElementBuilder(XsElementBuilder elementBuilder) {
        this.elementBuilder = elementBuilder;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public void setRootSequence(XsdSequence rootSequence) {
        this.rootSequence = rootSequence;
    }

    public void setLastSequence(XsdSequence lastSequence) {
        this.lastSequence = lastSequence;
    }

    public void setLastComplex(XsdComplex lastComplex) {
        this.lastComplex = lastComplex;
    }

    public void setLastAspectsUnique(XsdUnique lastAspectsUnique) {
        this.lastAspectsUnique = lastAspectsUnique;
    }

    public void setRootElement(XsdElement rootElement) {
        this.rootElement = rootElement;
    }

    public void setLastAspectElement(XsdElement lastAspectElement) {
        this.lastAspectElement = lastAspectElement;
    }

    public void setLastConceptsUnique(XsdUnique lastConceptsUnique) {
        this.lastConceptsUnique = lastConceptsUnique;
    }

    public void setSimpleNodes(List<Node> simpleNodes) {
        this.simpleNodes = simpleNodes;
    }

    public void setUniqueElementCounter(HashMap<String, Integer> uniqueElementCounter) {
        this.uniqueElementCounter = uniqueElementCounter;
    }

    /**
     * Skips the derivation in setSortedTreeBaseSet; prepareRoles uses this list as given, while
     * richBaseXsd still derives names from sortedTreeBaseSet.
     */
    public void setRoleNameSet(List<String> roleNameSet) {
        this.roleNameSet = roleNameSet;
    }

    /**
     * Only the column pass in build depends on this flag.
     */
    public void setAddRcCodes(Boolean addRcCodes) {
        this.addRcCodes = addRcCodes;
    }

    public void setRoleRcCodesLists(HashMap<XsdSequence, TreeSet<Integer>> roleRcCodesLists) {
        this.roleRcCodesLists = roleRcCodesLists;
    }

    /**
     * Passed to each table's calculateUniDataExtraFields during build.
     */
    public void setPeriods(HashMap<String, String> periods) {
        this.periods = periods;
    }

    public void setUniqueMembersSets(HashMap<Integer, HashSet<String>> uniqueMembersSets) {
        this.uniqueMembersSets = uniqueMembersSets;
    }

    public void setParentAspects(HashMap<String, XsdElement> parentAspects) {
        this.parentAspects = parentAspects;
    }

    public void setElementAxisWithoutEnums(XsdElement elementAxisWithoutEnums) {
        this.elementAxisWithoutEnums = elementAxisWithoutEnums;
    }

    public void setUniqueElements(HashMap<String, XsdUnique> uniqueElements) {
        this.uniqueElements = uniqueElements;
    }
}
