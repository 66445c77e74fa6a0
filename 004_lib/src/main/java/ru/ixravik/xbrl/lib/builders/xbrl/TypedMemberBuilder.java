/*
 * Builds an xbrldi:typedMember for a scenario. Its dimension attribute is the axis's prefixed
 * name, and it has one child element, named by the value's type, that holds the value as text.
 */
package ru.ixravik.xbrl.lib.builders.xbrl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.ixravik.xbrl.lib.model.xbrl.TypeValue;

public class TypedMemberBuilder implements ScenarioBuilderStrategy {

    @Override
    public Element buildScenario(Document instance, TypeValue typeValue) {
        Element typedMember = instance.createElement("xbrldi:typedMember");
        typedMember.setAttribute("dimension", typeValue.getPrefixedName());
        Element elemDomain = instance.createElement(typeValue.getType());
        elemDomain.setTextContent(typeValue.getValue());
        typedMember.appendChild(elemDomain);
        return typedMember;
    }

}
