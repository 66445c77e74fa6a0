/*
 * Builds an xbrldi:explicitMember for a context scenario. Its dimension attribute is the axis's
 * prefixed name, and its text is the value held by the TypeValue.
 */
package ru.ixravik.xbrl.lib.builders.xbrl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.ixravik.xbrl.lib.model.xbrl.TypeValue;

public class ExplicitMemberBuilder implements ScenarioBuilderStrategy {

    @Override
    public Element buildScenario(Document instance, TypeValue typeValue) {
        Element explicitMember = instance.createElement("xbrldi:explicitMember");
        explicitMember.setAttribute("dimension", typeValue.getPrefixedName());
        explicitMember.setTextContent(typeValue.getValue());
        return explicitMember;
    }

}
