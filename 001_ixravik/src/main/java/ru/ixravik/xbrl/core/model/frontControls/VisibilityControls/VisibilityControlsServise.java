/*
 * Declares one operation that builds visibility controls from a list of XbrlFormula objects and a
 * map.
 */
package ru.ixravik.xbrl.core.model.frontControls.VisibilityControls;

import java.util.List;
import java.util.Map;

import ru.ixravik.xbrl.core.model.XbrlFormula;

public interface VisibilityControlsServise {
    public void addAllVisibilityControl(List<XbrlFormula> xbrlFormulaList, Map<String, List<String>> roleConcept);
}
