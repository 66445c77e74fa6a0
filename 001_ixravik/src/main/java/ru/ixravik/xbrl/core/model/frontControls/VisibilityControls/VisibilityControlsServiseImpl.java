/*
 * Keeps formulas whose name starts with "VC_" in any case and which have more than one fact
 * variable. Each kept formula is converted through transVisibilityControl, null results are
 * dropped, and the rest become the current list. Each call replaces the previous list.
 */
package ru.ixravik.xbrl.core.model.frontControls.VisibilityControls;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.core.model.XbrlFormula;
import ru.ixravik.xbrl.core.model.frontControls.VisibilityControl;

@Service
public class VisibilityControlsServiseImpl implements VisibilityControlsServise {
    private static final Logger log = LoggerFactory.getLogger(VisibilityControlsServiseImpl.class);
    public static final String prefix="VC_";
    /**
     * The filter uses a strict greater-than, so a formula needs at least two fact variables.
     */
    public static final Integer minNumberFacts=1;
    private List<VisibilityControl> visibilityControlList;

    public VisibilityControlsServiseImpl() {
    }
    @Override
    public void addAllVisibilityControl(List<XbrlFormula> xbrlFormulaList, Map<String, List<String>> roleConcept) {

        visibilityControlList = xbrlFormulaList
                .stream()
                .filter(xbrlFormula -> StringUtils.startsWithIgnoreCase(xbrlFormula.getName(),prefix) && xbrlFormula.getFactVariables().size() > minNumberFacts)
                .map(xbrlFormula -> transVisibilityControl(xbrlFormula,roleConcept))
                .filter (Objects:: nonNull)
                .collect(Collectors.toList());

    }

    private VisibilityControl transVisibilityControl(XbrlFormula xbrlFormula, Map<String, List<String>> roleConcept) {
        return null;
    }

    /**
     * Returns null until addAllVisibilityControl has been called once.
     */
    public List<VisibilityControl> getVisibilityControlList() {
        return visibilityControlList;
    }
}
