/*
 * Builds an XSD simpleType for one concept, holding an xs:restriction whose base is the concept
 * type's XSD name. The constructor stores its inputs and runs build() at once, so the element tree
 * is complete when construction returns. build() first adds the facet elements taken from the
 * concept's restriction map. It then adds any enumeration values, so facets come before
 * enumerations inside the restriction. The annotation text also grows as it goes: it starts as the
 * concept label plus the type label, and each facet appends its own label, value and a full stop.
 */
package ru.ixravik.xbrl.lib.builders.xsd.node;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

import ru.ixravik.xbrl.lib.builders.xsd.XsElementBuilder;
import ru.ixravik.xbrl.lib.dto.EnumItem;
import ru.ixravik.xbrl.lib.dto.RestrictionType;
import ru.ixravik.xbrl.lib.model.xsd.Concept;
import ru.ixravik.xbrl.lib.model.xsd.XsAttributes;

/**
 * Класс для построения простого типа данных
 */
public class XsdSimple extends XsdNode {

    /**
     * Every facet and enumeration element added under the restriction, in the order it was
     * appended.
     */
    private final List<Element> restrictions;

    private final Concept concept;

    /**
     * Создаёт simpleType с xs:restriction для элементов concept
     * @param xsElementBuilder
     * @param xsAttributes
     * @param concept
     */
    public XsdSimple(XsElementBuilder xsElementBuilder, XsAttributes xsAttributes, Concept concept) {
        this.xsElementBuilder = xsElementBuilder;
        this.xsAttributes = xsAttributes;
        this.concept = concept;

        // The list must exist before build() runs, because build() appends to it.
        this.restrictions = new ArrayList<>();
        build();
    }


    @Override
    protected void build() {
        baseNode = xsElementBuilder
                .buildSimple()
                .setXsAttributes(xsAttributes)
                .getElement();

        // Type labels begin with ". ", so a label such as "Выручка" with an integer type gives
        // "Выручка. Целочисленный.", and buildRestrictions appends further text to this.
        setAnnotation(concept.getLabel() + concept.getType().getLabel());

        Element restrictionElement = xsElementBuilder
                .buildRestriction()
                .appendAttribute("base", concept.getType().toString());


        // Facets are appended before enumerations, so they appear first among the restriction's
        // children.
        buildRestrictions(restrictionElement);


        // Добавляем перечисления если необходимо
        if (concept.isEnum()) {
            // Items are written in ascending order of their order field, whatever order the
            // concept list holds.
            for (EnumItem enumItem : concept.getEnumItems()
                    .stream()
                    .sorted(Comparator.comparing(ei -> ei.order))
                    .collect(Collectors.toList())) {
                Element enumElement = xsElementBuilder
                        .buildEnumeration()
                        .appendAttribute("value", enumItem.technicalLabel);
                // The id is the node name, two underscores, then the value with its first colon
                // changed to an underscore; for example, value "ns:Item" on node "Amount" gives
                // "Amount__ns_Item".
                enumElement.setAttribute("id", getName() + "__" + enumItem.value.replaceFirst(":", "_"));
                XsdAnnotation annotation = new XsdAnnotation(xsElementBuilder, enumItem.label);
                enumElement.appendChild(annotation.getBaseNode());
                restrictionElement.appendChild(enumElement);
                restrictions.add(enumElement);
            }
        }

        // The restriction is attached only after all its children are in place.
        baseNode.appendChild(restrictionElement);

    }

    private void buildRestrictions(Element restrictionElement) {
        // добавим нестандартные ограничения для некоторых типов
        switch (concept.getType()) {
            case POSITIVE_INTEGER:
                concept.getRestrictions().put(RestrictionType.MIN_EXCLUSIVE, "0");
                break;
            case NON_NEGATIVE_INTEGER:
                concept.getRestrictions().put(RestrictionType.MIN_INCLUSIVE, "0");
                break;
            case NON_NEGATIVE_NO_DECIMALS_MONETARY:
                concept.getRestrictions().put(RestrictionType.MIN_INCLUSIVE, "0");
                concept.getRestrictions().put(RestrictionType.FRACTION_DIGITS, "0");
                break;
        }
        // Each map entry becomes one facet element, and its label and value are appended to the
        // annotation.
        if (concept.getRestrictions() != null) {
            for (RestrictionType rType : concept.getRestrictions().keySet()) {
                String value = concept.getRestrictions().get(rType);
                // у паттерна вида ^...$ убираем начальный и конечный символы
                Pattern pattern = Pattern.compile("(?<begin>\\^)(?<clear>.*)(?<end>\\$)");
                Matcher matcher = pattern.matcher(value);
                // Only PATTERN values have their anchors stripped, because an XSD pattern already
                // matches the whole value; for example, "^\d{3}$" becomes "\d{3}", while "\d{3}"
                // stays as it is.
                if (rType.equals(RestrictionType.PATTERN) && matcher.matches()) {
                    value = matcher.group("clear");
                }

                Element restrictionType = xsElementBuilder
                        .buildRestrictionType(rType)
                        .appendAttribute("value", value);
                restrictionElement.appendChild(restrictionType);
                setAnnotation(getAnnotation() + rType.getLabel() + value + ".");
                restrictions.add(restrictionType);
            }

        }
    }

    /**
     * @return restrictions
     */
    public List<Element> getRestrictions() {
        // Returns the internal list itself, not a copy.
        return restrictions;
    }
}
