/*
 * Describes a member and builds its scenario element by delegating to a builder chosen from its
 * type, explicit by default.
 */
package ru.ixravik.xbrl.lib.model.xbrl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import lombok.Data;
import ru.ixravik.xbrl.lib.builders.xbrl.ExplicitMemberBuilder;
import ru.ixravik.xbrl.lib.builders.xbrl.ScenarioBuilderStrategy;
import ru.ixravik.xbrl.lib.builders.xbrl.TypedMemberBuilder;

@Data
public class TypeValue implements ScenarioBuilderStrategy {
    private String type;
    private String value;
    private String prefixedName;
    private ScenarioBuilderStrategy scenarioBuilder;

    public TypeValue() {
        this.type = "";
        this.value = "";
        this.prefixedName = "";
        this.scenarioBuilder = new ExplicitMemberBuilder();
    }

    /**
     * Any type other than "Member" switches to TypedMemberBuilder. Setting "Member" later does not
     * restore the explicit builder, and a null type throws NullPointerException.
     */
    public void setType(String type) {
        this.type = type;
        if (!type.equals("Member")) {
            scenarioBuilder = new TypedMemberBuilder();
        }
    }

    @Override
    public Element buildScenario(Document instance, TypeValue typeValue) {
        return scenarioBuilder.buildScenario(instance, typeValue);
    }
}
