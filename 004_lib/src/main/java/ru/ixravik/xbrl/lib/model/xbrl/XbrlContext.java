/*
 * Holds one report context: its period dates, its axis map, and the facts and roles tied to it. It
 * also matches fact declarations from the xsd schema against the context. Calling setDateInstant
 * or setDateStart picks the period builder that buildPeriod delegates to. isCorrectFact checks the
 * period first, and nodesOfThisContext then walks the schema ancestors of a fact to produce an
 * AxisNode stack, outermost node on top, of the kind Form.createBranch takes.
 */
package ru.ixravik.xbrl.lib.model.xbrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.ixravik.xbrl.lib.builders.xbrl.DurationBuilder;
import ru.ixravik.xbrl.lib.builders.xbrl.InstantBuilder;
import ru.ixravik.xbrl.lib.builders.xbrl.PeriodBuilderStrategy;
import ru.ixravik.xbrl.lib.exceptions.ConversionException;
import ru.ixravik.xbrl.lib.model.xml.AxisNode;
import ru.ixravik.xbrl.lib.model.xml.Report;
import ru.ixravik.xbrl.lib.model.xml.TaxisAttribute;
import ru.ixravik.xbrl.lib.model.xml.TaxisNode;
import ru.ixravik.xbrl.lib.utils.DataFinder;
import ru.ixravik.xbrl.lib.utils.XmlUtil;

/**
 * Класс, представляющий контекст отчета. Используется для хранения
 * информации о контекстах отчета и построения их элементов.
 */
public class XbrlContext implements PeriodBuilderStrategy {
    /**
     * Признак того, что контекст собран
     */
    private boolean built = false;
    /**
     * Taken from the instance's context counter at construction.
     */
    private int order;
    /**
     * Переменная инстанс файла отчета xbrl
     */
    private InstanceXbrl instanceXbrl;
    /**
     * Дата начала периода времени
     */
    private String dateStart;
    /**
     * Дата окончания периода времени
     */
    private String dateEnd;
    /**
     * Точечная дата
     */
    private String dateInstant = "";

    private String id;
    /**
     * Copied from the instance's identifier at construction.
     */
    private String org;
    /**
     * Элементы контекста с их значениями
     */
    private TreeMap<String, TypeValue> hAxis = new TreeMap<>();
    /**
     * Список Фактов, привязанных к Контексту
     */
    private List<XbrlFact> facts = new ArrayList<>();
    /**
     * Список ролей, к которым применим этот Контекст
     */
    private Set<String> linkedRoles = new HashSet<>();

    private String formula;

    /**
     * Set by setDateInstant or setDateStart, whichever ran last, or by setPeriodBuilder;
     * buildPeriod needs it set.
     */
    private PeriodBuilderStrategy periodBuilder;

    public XbrlContext(InstanceXbrl instanceXbrl) {
        this.instanceXbrl = instanceXbrl;
        order = instanceXbrl.getContextCounter();
        org = instanceXbrl.getIdentifier();
    }

    /**
     * Same as the single-argument constructor, and also links the context to one role.
     */
    public XbrlContext(String roleName, InstanceXbrl instanceXbrl) {
        this(instanceXbrl);
        linkedRoles.add(roleName);
    }

    /**
     * Устанавливает точную дату и переключает построение периода на точечную дату
     */
    public void setDateInstant(String dateInstant) {
        this.dateInstant = dateInstant;
        periodBuilder = new InstantBuilder();
    }

    /**
     * Устанавливает начальную дату и переключает построение периода на интервал
     */
    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
        periodBuilder = new DurationBuilder();
    }

    /**
     * Serialises each map as name$$type$$value$$ in its own key order and compares the two
     * strings; maps of different size are unequal without this work. For example, {a:(Member,x)}
     * gives a$$Member$$x$$ on both sides.
     */
    public boolean isEqualAxisMap(TreeMap<String, TypeValue> axisMap) {
        if (axisMap.size() == hAxis.size()) {
            StringBuilder stringBuilderThis = new StringBuilder();
            StringBuilder stringBuilderOther = new StringBuilder();
            for (String name : hAxis.keySet()) {
                 stringBuilderThis.append(name).append("$$").
                        append(hAxis.get(name).getType()).append("$$").
                        append(hAxis.get(name).getValue()).append("$$");
            }
            for (String name : axisMap.keySet()) {
                stringBuilderOther.append(name).append("$$").
                        append(axisMap.get(name).getType()).append("$$").
                        append(axisMap.get(name).getValue()).append("$$");
            }
            return stringBuilderThis.toString().contentEquals(stringBuilderOther);
        } else
            return false;
    }

    /**
     * Расширяет список ролей, к которым относится контекст
     */
    public void appendRoles(Set<String> roleNames) {
        linkedRoles.addAll(roleNames);
    }

    /**
     * Метод для создания элемента "period" в зависимости от установленной реализации {@link PeriodBuilderStrategy}
     * @param instance документ для записи
     * @param xbrlContext контекст, для которого строится период
     * @return отформатированный элемент period
     */
    @Override
    public Element buildPeriod(Document instance, XbrlContext xbrlContext) {
        // Passes on the given context rather than this one.
        return periodBuilder.buildPeriod(instance, xbrlContext);
    }

    /**
     * Each xs:attribute below the fact holds, in its fixed attribute, a key into xPathsMap.
     * startDate and endDate are kept apart, any other name counts as the instant key, and the last
     * one found wins. When neither this context nor the fact has an instant, the mapped start and
     * end values must equal dateStart and dateEnd; otherwise the mapped instant value must equal
     * dateInstant.
     */
    public boolean isCorrectFact(Element factElement, HashMap<String, String> xPathsMap) {
        String instant = "", startDate = "", endDate = "";
        for (Node node : XmlUtil.asList(factElement.getElementsByTagName("xs:attribute"))) {
            Element element = (Element) node;
            String formula = element.getAttribute("fixed");
            switch (element.getAttribute("name")) {
                default :                 instant = formula;     break;
                case "startDate" :        startDate = formula;   break;
                case "endDate" :          endDate = formula;     break;
            }
        }
        if (getDateInstant().isEmpty() && instant.isEmpty()) {
            return (xPathsMap.get(startDate).equals(getDateStart()) && xPathsMap.get(endDate).equals(getDateEnd()));
        } else {
            return getDateInstant().equals(xPathsMap.get(instant));
        }
    }

    /**
     * Возвращает стэк с цепочкой элементов типа {@link AxisNode}, описывающий данный {@link XbrlFact}
     * @param factElement - Факт для которого производится построение
     * @param xPathsMap - таблица значений, вычисленных по формулам
     * @param report - отчет, в документе которого создаются узлы
     * @param xsdSchema - xsd схема отчета
     * @return стэк с найденной цепочкой
     * @throws ConversionException если в xsd схеме не найден элемент для связки контекста
     */
    public Stack<AxisNode> nodesOfThisContext(Element factElement, HashMap<String, String> xPathsMap,
                                              Report report, Document xsdSchema) throws ConversionException {
        // The walk starts at the parent, so the fact's own xs:element is never taken as an axis.
        Node node = factElement.getParentNode();
        int i = 0; // число найденных осей контекста
        Stack<AxisNode> axisNodes = new Stack<>();
        HashMap<String, TypeValue> contextNames = new HashMap<>();
        // A period mismatch rejects the fact before any axis is looked at.
        if (!isCorrectFact(factElement, xPathsMap))
            return null;
        // Keys use schema-style names: the first ':' becomes '_', and when the axis type is empty
        // or Member the value is appended after '__'. For example, dim:A with type Member and
        // value m:X gives dim_A__m_X, while dim:A with type xs:date gives dim_A.
        getHAxis().keySet().forEach(ax -> {
            contextNames.put(
                    ax.replaceFirst(":", "_") + (!getHAxis().get(ax).getType().isEmpty()
                    && !getHAxis().get(ax).getType().equals("Member") ? "" :
                    "__" + getHAxis().get(ax).getValue().replaceFirst(":", "_")) , getHAxis().get(ax));
        });
        // Pushes from the innermost ancestor outwards, so popping the stack yields the path from
        // the outermost node down.
        while (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String name = ((Element) node).getAttribute("name");
                if (node.getNodeName().equals("xs:element")) {
                    // An exact key match means a typed axis, or an element named axis__member. An
                    // empty type gives a plain node; any other type gives a node whose attribute
                    // is named by the type, ':' replaced, and holds the axis value.
                    if (contextNames.containsKey(name)) {
                        TypeValue typeValue = contextNames.get(name);
                        ++i;
                        axisNodes.push(typeValue.getType().isEmpty() ?
                                new AxisNode(report.getDocument(), name) :
                                new TaxisNode(report.getDocument(), name, new TaxisAttribute(
                                        typeValue.getType().replaceFirst(":", "_"), typeValue.getValue())));
                    } else {
                        // Otherwise the name must equal the part of some key before '__'; an
                        // xs:element ancestor matching no axis rejects the whole fact.
                        if (contextNames.
                                keySet().stream().
                                filter(cn -> cn.indexOf("__") > 0).
                                map(cn -> cn.substring(0, cn.indexOf("__"))).
                                anyMatch(cn -> cn.equals(name))) {
                            // The member attribute value is resolved in the schema by
                            // DataFinder.findEnumMemberById, not copied from the axis value.
                            TypeValue typeValue = contextNames.get(
                                    contextNames.keySet().stream().filter(cn -> cn.startsWith(name + "__")).findFirst().orElseThrow(() ->
                                            new ConversionException(ru.ixravik.xbrl.lib.exceptions.Error.INVALID_CONTEXT,
                                                    "Не найдены элемент в xsd схеме для связки контекста :" + name, null)));
                            i++;
                            axisNodes.push(new TaxisNode(report.getDocument(), name, new TaxisAttribute("Member",
                                    DataFinder.findEnumMemberById(name, typeValue.getValue(), xsdSchema))));
                        } else return null;
                    }
                } else if (node.getNodeName().equals("xs:complexType") &&
                        !name.isEmpty()) {
                    // Named complex types are kept as grouping nodes but are not counted as axes;
                    // anonymous ones are skipped.
                    axisNodes.push(new AxisNode(report.getDocument(), name));
                }
            }
            node = node.getParentNode();
        }
        // The fact fits only when the number of matched ancestors equals the number of axes;
        // otherwise the result is null.
        return contextNames.size() == i ? axisNodes : null;
    }

    /**
     * Leaves the instance, organisation and period builder null, and the order at zero.
     */
    public XbrlContext() {
    }

    public boolean isBuilt() {
        return built;
    }

    public int getOrder() {
        return order;
    }

    public InstanceXbrl getInstanceXbrl() {
        return instanceXbrl;
    }

    public String getDateStart() {
        return dateStart;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    /**
     * Empty rather than null until an instant is set; isCorrectFact relies on that.
     */
    public String getDateInstant() {
        return dateInstant;
    }

    public String getId() {
        return id;
    }

    public String getOrg() {
        return org;
    }

    /**
     * Returns the live map, so changes made through it are seen by isEqualAxisMap and
     * nodesOfThisContext.
     */
    public TreeMap<String, TypeValue> getHAxis() {
        return hAxis;
    }

    public List<XbrlFact> getFacts() {
        return facts;
    }

    public Set<String> getLinkedRoles() {
        return linkedRoles;
    }

    public String getFormula() {
        return formula;
    }

    public PeriodBuilderStrategy getPeriodBuilder() {
        return periodBuilder;
    }

    public void setBuilt(boolean built) {
        this.built = built;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setInstanceXbrl(InstanceXbrl instanceXbrl) {
        this.instanceXbrl = instanceXbrl;
    }

    public void setDateEnd(String dateEnd) {
        // Leaves the period builder as it is; only setDateStart selects a duration.
        this.dateEnd = dateEnd;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public void setHAxis(TreeMap<String, TypeValue> hAxis) {
        this.hAxis = hAxis;
    }

    public void setFacts(List<XbrlFact> facts) {
        this.facts = facts;
    }

    public void setLinkedRoles(Set<String> linkedRoles) {
        this.linkedRoles = linkedRoles;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public void setPeriodBuilder(PeriodBuilderStrategy periodBuilder) {
        this.periodBuilder = periodBuilder;
    }
}
