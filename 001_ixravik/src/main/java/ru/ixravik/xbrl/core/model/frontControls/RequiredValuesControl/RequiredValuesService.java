/*
 * Contract for building required-values checks from a list of XBRL formulas and a map of roles to
 * concepts.
 */
package ru.ixravik.xbrl.core.model.frontControls.RequiredValuesControl;

import java.util.List;
import java.util.Map;

import ru.ixravik.xbrl.core.model.XbrlFormula;

public interface RequiredValuesService {

    void addAllRequiredValuesControl(List<XbrlFormula> xbrlFormulaList, Map<String, List<String>> roleConcept);
}
