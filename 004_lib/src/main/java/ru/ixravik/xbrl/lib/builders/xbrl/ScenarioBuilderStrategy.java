/*
 * Strategy that creates one dimension member element for a context scenario.
 */
package ru.ixravik.xbrl.lib.builders.xbrl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.ixravik.xbrl.lib.model.xbrl.TypeValue;

public interface ScenarioBuilderStrategy {
    Element  buildScenario(Document instance, TypeValue typeValue);
}
