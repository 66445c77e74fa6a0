/*
 * Creates XBRL instance elements and appends them to one DOM Document: the root with namespace
 * declarations, the schemaRef, contexts, units and facts. Prefixed names are plain strings, and
 * namespaces are declared as xmlns attributes on the root. makeRootElement must run first, because
 * the other appending methods add to the document element. Contexts and facts carry a built flag,
 * so each is written at most once however often it is passed in.
 */
package ru.ixravik.xbrl.lib.builders.xbrl;

import java.util.HashMap;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.ixravik.xbrl.lib.dto.TreeBasedTable;
import ru.ixravik.xbrl.lib.model.xbrl.TypeValue;
import ru.ixravik.xbrl.lib.model.xbrl.XbrlContext;
import ru.ixravik.xbrl.lib.model.xbrl.XbrlFact;

public class XbrlElementBuilder {

    private Document instance;
    private Element rootElement;

    /**
     * Only way to set the target document; rootElement stays null until makeRootElement runs.
     */
    public static XbrlElementBuilder newElementBuilder(Document document) {
        XbrlElementBuilder xbrlElementBuilder = new XbrlElementBuilder();
        xbrlElementBuilder.instance = document;
        return xbrlElementBuilder;
    }

    public void makeContext(XbrlContext xbrlContext) {
        if (!xbrlContext.isBuilt()) {
            Element context = instance.createElement("xbrli:context");
            context.setAttribute("id", xbrlContext.getId());
            Element entity = instance.createElement("xbrli:entity");
            Element identifier = instance.createElement("xbrli:identifier");
            identifier.setAttribute("scheme", "http://www.ixravik.ru");
            identifier.setTextContent(xbrlContext.getOrg());
            context.appendChild(entity);
            entity.appendChild(identifier);
            // The context supplies its own period strategy, instant or duration, which reads its
            // stored dates.
            Element periodElement = xbrlContext.buildPeriod(instance, xbrlContext);
            context.appendChild(periodElement);
            Element scenario = instance.createElement("xbrli:scenario");
            for (String axis : xbrlContext.getHAxis().keySet()) {
                TypeValue typeValue = xbrlContext.getHAxis().get(axis);
                scenario.appendChild(typeValue.buildScenario(instance, typeValue));
            }
            // An empty scenario is never appended, so a context without axes gets only an entity
            // and a period.
            if (!xbrlContext.getHAxis().isEmpty()) {
                context.appendChild(scenario);
            }
            instance.getDocumentElement().appendChild(context);
        }
        xbrlContext.setBuilt(true);
    }

    public void makeVariable(XbrlFact xbrlFact) {
        if (!xbrlFact.isBuilt()) {
            Element variable = instance.createElement(xbrlFact.getName());
            variable.setAttribute("contextRef", xbrlFact.getContextId());
            // unitRef and decimals are written only when set, so a fact whose cell type set no
            // unit carries neither.
            if (xbrlFact.getUnitId() != null && !xbrlFact.getUnitId().isEmpty()) {
                variable.setAttribute("unitRef", xbrlFact.getUnitId());
            }
            if (xbrlFact.getDecimals() != null) {
                variable.setAttribute("decimals", xbrlFact.getDecimals().toString());
            }
            variable.setTextContent(xbrlFact.getValue());
            instance.getDocumentElement().appendChild(variable);
        }
        xbrlFact.setBuilt(true);
    }

    /**
     * Fixed XBRL prefixes go in first, then each table's namespaces. A table prefix that matches a
     * fixed one or another table's replaces it, and the last table in set order wins.
     */
    public void makeRootElement(Set<TreeBasedTable> treeBasedTableSet) {
        HashMap<String, String> namespacesMap = new HashMap<>();
        namespacesMap.put("xsi","http://www.w3.org/2001/XMLSchema-instance");
        namespacesMap.put("xbrli","http://www.xbrl.org/2003/instance");
        namespacesMap.put("link", "http://www.xbrl.org/2003/linkbase");
        namespacesMap.put("xlink", "http://www.w3.org/1999/xlink");
        namespacesMap.put("iso4217","http://www.xbrl.org/2003/iso4217");
        namespacesMap.put("xbrldi", "http://xbrl.org/2006/xbrldi");
        for (TreeBasedTable treeBasedTable : treeBasedTableSet) {
            for (String prefix : treeBasedTable.namespaces.keySet()) {
                namespacesMap.put(prefix, treeBasedTable.namespaces.get(prefix));
            }
        }
        rootElement = instance.createElement("xbrli:xbrl");
        for (String prefix : namespacesMap.keySet()) {
            rootElement.setAttribute("xmlns:" + prefix, namespacesMap.get(prefix));
        }
        // From here on instance.getDocumentElement() returns rootElement, which the other append
        // methods rely on.
        instance.appendChild(rootElement);
    }

    public void makeEntryPoint(String entryPoint) {
        Element schemaRef = instance.createElement("link:schemaRef");
        schemaRef.setAttribute("xlink:type", "simple");
        schemaRef.setAttribute("xlink:href", entryPoint);
        instance.getDocumentElement().appendChild(schemaRef);
    }

    /**
     * Returns a detached element, and the caller decides when to append it, as XbrlDocumentCreator
     * does through its unitsMap.
     */
    public Element makeUnit(String type, String value) {
        Element unit = instance.createElement("xbrli:unit");
        unit.setAttribute("id", type);
        Element measure = instance.createElement("xbrli:measure");
        measure.setTextContent(value);
        unit.appendChild(measure);
        return unit;
    }

    public Document getInstance() {
        return instance;
    }

    public Element getRootElement() {
        return rootElement;
    }
}
