/*
 * Contract for building a visibility control from an XBRL formula with a role-to-concept map, and
 * for recognizing such formulas.
 */
package ru.ixravik.xbrl.core.service;

import java.util.List;
import java.util.Map;

import ru.ixravik.xbrl.core.model.XbrlFormula;
import ru.ixravik.xbrl.core.model.frontControls.VisibilityControl;

public interface XbrlFormulaService {

    VisibilityControl extractVisibilityControls(XbrlFormula formula, Map<String, List<String>> roleConcept);

    boolean isVisibilityControl(XbrlFormula formula);
}
