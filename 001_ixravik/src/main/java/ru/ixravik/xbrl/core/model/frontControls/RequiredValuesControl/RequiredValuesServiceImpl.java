/*
 * Selects the formulas whose name starts with EA_ and that have at least two fact variables, turns
 * each into a RequiredValuesControl and keeps the successful ones in a list held by the service.
 * Each call to addAllRequiredValuesControl replaces that list, and linkToAxisMembers reads it, so
 * it must run afterwards to attach anything. roleFromId is a separate lookup of a report role by
 * ID, ignoring case, and returns null when none matches.
 */
package ru.ixravik.xbrl.core.model.frontControls.RequiredValuesControl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import lombok.extern.slf4j.Slf4j;
import ru.ixravik.xbrl.core.exception.VisibilityControlException;
import ru.ixravik.xbrl.core.model.XbrlFormula;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlGeneralVariable;
import ru.ixravik.xbrl.core.model.frontControls.XbrlControlUtils;
import ru.ixravik.xbrl.core.model.tableLinkBase.AxisMemberHierarchy;

@Slf4j
@Service
public class RequiredValuesServiceImpl implements RequiredValuesService {


    public static final String prefix = "EA_";
    /**
     * The filter uses a strict greater-than, so a formula needs two or more fact variables.
     */
    public static final Integer minNumberFacts = 1;

    private List<RequiredValuesControl> requiredValuesControlList;

    public RequiredValuesServiceImpl(List<RequiredValuesControl> requiredValuesControlList) {
        this.requiredValuesControlList = requiredValuesControlList;
    }

    public XbrlReportRole roleFromId(XbrlReport xbrlReport, String roleId) {

        return xbrlReport.getXbrlReportRoles().stream()
                .filter(xbrlReportRole -> StringUtils.equalsIgnoreCase(roleId, xbrlReportRole.getRoleId())).findFirst().orElse(null);
    }

    @Override
    public void addAllRequiredValuesControl(List<XbrlFormula> xbrlFormulaList, Map<String, List<String>> roleConcept) {

        // Formulas that fail to convert come back as null and are dropped, so the list may be
        // shorter than the filtered input, or empty.
        requiredValuesControlList = xbrlFormulaList.stream()
                .filter(xbrlFormula -> StringUtils.startsWithIgnoreCase(xbrlFormula.getName(), prefix))
                .filter(xbrlFormula -> xbrlFormula.getFactVariables().size() > minNumberFacts)
                .map(xbrlFormula -> transRequiredValueControl(xbrlFormula, roleConcept))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    private RequiredValuesControl transRequiredValueControl(XbrlFormula xbrlFormula, Map<String, List<String>> roleConcept) {

        RequiredValuesControl requiredValuesControl = new RequiredValuesControl();
        requiredValuesControl.formulaObjectName = xbrlFormula.getName();


        try {

            // Each variable is cast to XbrlGeneralVariable; the first carries the condition and
            // the second, if present, the subject.
            List<XbrlGeneralVariable> mainFormulaVariables = XbrlControlUtils.getVariables(xbrlFormula.getExpression(), xbrlFormula)
                    .stream()
                    .map(XbrlGeneralVariable.class::cast)
                    .collect(Collectors.toList());

            // With a single variable no subject is set, so hasAllParts fails below and the formula
            // is rejected.
            if (mainFormulaVariables.size() > 1) {
                requiredValuesControl.fetchSpecificSubject(mainFormulaVariables.get(1), xbrlFormula);
            }

            requiredValuesControl.fetchExpression(mainFormulaVariables.get(0), xbrlFormula);

        } catch (VisibilityControlException e) {
            // A conversion error rejects only this formula instead of aborting the whole batch.
            return null;
        }
        if (requiredValuesControl.hasAllParts()) {
            return requiredValuesControl;
        } else {
            return null;
        }
    }

    public void linkToAxisMembers(List<AxisMemberHierarchy> axisMemberHierarchyList) {

        if (requiredValuesControlList != null && !requiredValuesControlList.isEmpty()) {
            for (AxisMemberHierarchy axisMember : axisMemberHierarchyList) {
                // Only the first control whose subject equals the member's concept name, ignoring
                // case, is attached; later matches are passed over.
                requiredValuesControlList.stream()
                        .filter(requiredValuesControl -> StringUtils.equalsIgnoreCase(requiredValuesControl.getSubject(), axisMember.getConceptName()))
                        .findFirst()
                        .ifPresent(axisMember::setRequiredValuesControl);


                // The recursion walks every level of the member tree against the same list.
                linkToAxisMembers(axisMember.getAxisMemberHierarchyList());

            }
        }
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public List<RequiredValuesControl> getRequiredValuesControlList() {
        return requiredValuesControlList;
    }
}
