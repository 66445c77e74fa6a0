/*
 * Turns an InstanceXbrl model into a DOM XBRL instance document, using the taxonomy tables to
 * decide each fact's unit, decimals and period dates. The constructor creates the empty document,
 * the root element with its namespace declarations and the schema reference. build then runs four
 * steps in a fixed order. parseInstance matches each fact to table templates and writes unit,
 * decimals and dates onto the fact and its context. Only after that are contexts, collected units
 * and facts appended, in that order, through the shared XbrlElementBuilder.
 */
package ru.ixravik.xbrl.lib.builders.xbrl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.ixravik.xbrl.lib.builders.DocBuilder;
import ru.ixravik.xbrl.lib.dto.CellDataType;
import ru.ixravik.xbrl.lib.dto.Member;
import ru.ixravik.xbrl.lib.dto.TreeBasedTable;
import ru.ixravik.xbrl.lib.dto.UniDataTemplate;
import ru.ixravik.xbrl.lib.dto.XbrlPeriodType;
import ru.ixravik.xbrl.lib.exceptions.ConversionException;
import ru.ixravik.xbrl.lib.exceptions.Error;
import ru.ixravik.xbrl.lib.model.xbrl.InstanceXbrl;
import ru.ixravik.xbrl.lib.model.xbrl.TypeValue;
import ru.ixravik.xbrl.lib.model.xbrl.XbrlContext;
import ru.ixravik.xbrl.lib.model.xbrl.XbrlFact;

public class XbrlDocumentCreator implements DocBuilder {
    private static final Logger log = LoggerFactory.getLogger(XbrlDocumentCreator.class);

    private final XbrlElementBuilder elementBuilder;
    private final Document document;
    private final InstanceXbrl instanceXbrl;
    /**
     * Holds one unit element per unit id, "pure" or "RUB". A later put replaces an earlier element
     * for the same id, so each unit is appended only once.
     */
    private final HashMap<String, Element> unitsMap = new HashMap<>();
    private final Set<TreeBasedTable> treeBasedTables;

    /**
     * Any failure while creating the DOM, the root or the schemaRef is reported as ILLEGAL_ARGS,
     * with the cause kept.
     */
    public XbrlDocumentCreator(InstanceXbrl instance, Set<TreeBasedTable> treeBasedTables, String entryPoint) throws ConversionException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        try {
            docBuilder = docFactory.newDocumentBuilder();
            this.document = docBuilder.newDocument();
            this.treeBasedTables = treeBasedTables;
            this.instanceXbrl = instance;
            this.elementBuilder = XbrlElementBuilder.newElementBuilder(this.document);
            // The root must exist before makeEntryPoint, which appends the schemaRef to the
            // document element.
            elementBuilder.makeRootElement(treeBasedTables);
            elementBuilder.makeEntryPoint(entryPoint);
        } catch (Exception ex) {
            throw new ConversionException(Error.ILLEGAL_ARGS, ex.getMessage(), ex);
        }
    }

    /**
     * Changes the model in place: fact names, units, decimals and context dates. Every exception,
     * including the ConversionException thrown inside, is wrapped again as INVALID_NODE with the
     * same message.
     */
    private void parseInstance() throws ConversionException {

        try {
            for (XbrlFact xbrlFact : instanceXbrl.getFacts()) {
                // Only the first underscore becomes a colon, so "pfx_Some_Name" becomes
                // "pfx:Some_Name". Template concepts are compared against this renamed form below.
                xbrlFact.setName(xbrlFact.getName().replaceFirst("_", ":"));
                for (String linkedRoleName : xbrlFact.getContext().getLinkedRoles()) {
                    // Takes the first table whose role name, ":" read as "_", ends with the linked role. If
                    // several tables match, the one picked depends on the set's iteration order.
                    Optional<TreeBasedTable> treeBasedTableOptional =
                            treeBasedTables.stream()
                                    .filter(tbt ->
                                            tbt.role.name.replace(":", "_").endsWith(linkedRoleName))
                                    .findFirst();
                    // A linked role with no matching table aborts the whole conversion.
                    if (treeBasedTableOptional.isEmpty()) {
                        throw new ConversionException(Error.INVALID_NODE, "Не найдена связка в кэше для связанной роли " + linkedRoleName + " показателя " + xbrlFact.getName(), null);
                    } else {
                        List<UniDataTemplate> uniDataTemplates = treeBasedTableOptional.get().uniDataTemplates.values.values().stream()
                                .filter(uni ->
                                        uni.concept.equals(xbrlFact.getName()))
                                .collect(Collectors.toList());
                        // When this role's table has no template for the concept, the loop tries
                        // the fact's next linked role. If no role matches, the fact gets no unit,
                        // decimals or dates here.
                        if (!uniDataTemplates.isEmpty()) {
                            if (xbrlFact.getContext().getHAxis().isEmpty()) {
                                operationsForNonAxisFact(xbrlFact, uniDataTemplates);
                                // Because of this break, only the first role whose table holds the
                                // concept is used.
                                break;
                            } else {
                                operationsForFactWithAxes(xbrlFact, uniDataTemplates, treeBasedTableOptional.get());
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            throw new ConversionException(Error.INVALID_NODE, ex.getMessage(), ex);
        }
    }


    /**
     * Only templates without explicit or typed members apply to a fact without axes. If several
     * apply, each one overwrites unit and period, so the last one wins.
     */
    private void operationsForNonAxisFact(XbrlFact xbrlFact, List<UniDataTemplate> uniDataTemplates) {
        for (UniDataTemplate uniDataTemplate : uniDataTemplates) {
            if (uniDataTemplate.explicitMembers.isEmpty() &&
                    uniDataTemplate.typedMembers.isEmpty()) {
                linkUnitToFact(xbrlFact, uniDataTemplate.cellDataType);
                linkPeriodToFactsContext(xbrlFact, uniDataTemplate.xbrlPeriodType);
            }
        }
    }

    /**
     * For each axis of the fact, only the first template with a member matching that axis and
     * value is used. A later axis may overwrite the unit and period set by an earlier one.
     */
    private void operationsForFactWithAxes(XbrlFact xbrlFact, List<UniDataTemplate> uniDataTemplates, TreeBasedTable treeBasedTable) {
        for (String axe : xbrlFact.getContext().getHAxis().keySet()) {
            TypeValue typeValue = xbrlFact.getContext().getHAxis().get(axe);
            for (UniDataTemplate uniDataTemplate : uniDataTemplates) {
                Member member = uniDataTemplate.tryToFindMember(axe, typeValue);
                if (member != null) {
                    member.fillPrefixes(typeValue, axe, treeBasedTable);
                    linkUnitToFact(xbrlFact, uniDataTemplate.cellDataType);
                    linkPeriodToFactsContext(xbrlFact, uniDataTemplate.xbrlPeriodType);
                    break;
                }
            }
        }
    }

    /**
     * Units follow HashMap order, so their order among themselves is not fixed.
     */
    private void makeUnits(HashMap<String, Element> unitsMap) {
        for (Element element : unitsMap.values()) {
            document.getDocumentElement().appendChild(element);
        }
    }

    /**
     * A context linked to several roles is visited once per role, but the built flag in
     * makeContext stops it from being written twice. Within a role, contexts are emitted in
     * reverse of their stored order.
     */
    private void makeContexts() {
        for (String role : instanceXbrl.getRoles()) {
            List<XbrlContext> roleContexts =
                    instanceXbrl.getContexts().stream()
                            .filter(cn ->
                                    cn.getLinkedRoles().contains(role))
                            .collect(Collectors.toList());

            Collections.reverse(roleContexts);
            for (XbrlContext xbrlContext : roleContexts) {
                elementBuilder.makeContext(xbrlContext);
            }
        }
    }

    /**
     * Walks roles and reverses contexts as makeContexts does, so facts follow their contexts'
     * order; the built flags on facts prevent duplicates.
     */
    private void makeFacts() {
        for (String role : instanceXbrl.getRoles()) {
            List<XbrlContext> roleContexts =
                    instanceXbrl.getContexts().stream()
                            .filter(cn ->
                                    cn.getLinkedRoles().contains(role))
                            .collect(Collectors.toList());

            Collections.reverse(roleContexts);
            for (XbrlContext xbrlContext : roleContexts) {
                for (XbrlFact xbrlFact : xbrlContext.getFacts()) {
                    elementBuilder.makeVariable(xbrlFact);
                }
            }
        }
    }

    /**
     * A MONETARY cell gives decimals 2 and unit "RUB", and an INTEGER cell gives decimals 0 and
     * unit "pure". Any other type leaves unit and decimals as they were. Each call creates a fresh
     * unit element that replaces the stored one.
     */
    private void linkUnitToFact(XbrlFact xbrlFact, CellDataType cellDataType) {
        switch (cellDataType) {
            case DECIMAL:
                xbrlFact.setDecimals(2);
                xbrlFact.setUnitId("pure");
                unitsMap.put("pure", elementBuilder.makeUnit("pure", "xbrli:pure"));
                break;
            case MONETARY:
                xbrlFact.setDecimals(2);
                xbrlFact.setUnitId("RUB");
                unitsMap.put("RUB", elementBuilder.makeUnit("RUB", "iso4217:RUB"));
                break;
            case INTEGER:
                xbrlFact.setDecimals(0);
                xbrlFact.setUnitId("pure");
                unitsMap.put("pure", elementBuilder.makeUnit("pure", "xbrli:pure"));
                break;
            default:

        }
    }

    /**
     * Dates are looked up in the XPath response by the XPath stored on the fact's period and
     * written to the fact's context, so facts sharing a context overwrite each other's dates. Any
     * other period type leaves the dates unchanged.
     */
    private void linkPeriodToFactsContext(XbrlFact xbrlFact, XbrlPeriodType xbrlPeriodType) {
        switch (xbrlPeriodType) {
            case INSTANT:
                xbrlFact.getContext().setDateInstant(instanceXbrl.getXPathResponse().get(xbrlFact.getPeriod().getPeriodInstantXpath()));
                break;
            case DURATION:
                xbrlFact.getContext().setDateStart(instanceXbrl.getXPathResponse().get(xbrlFact.getPeriod().getPeriodStartXpath()));
                xbrlFact.getContext().setDateEnd(instanceXbrl.getXPathResponse().get(xbrlFact.getPeriod().getPeriodEndXpath()));
                break;
            default:
        }
    }

    @Override
    public Document build() throws ConversionException {
        parseInstance();
        makeContexts();
        makeUnits(unitsMap);
        makeFacts();
        return document;
    }

    public XbrlElementBuilder getElementBuilder() {
        return elementBuilder;
    }

    public Document getDocument() {
        return document;
    }
}
