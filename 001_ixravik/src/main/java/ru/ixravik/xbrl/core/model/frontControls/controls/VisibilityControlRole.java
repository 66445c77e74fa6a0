/*
 * Builds a visibility control whose subjects are keys of a role-to-concepts map rather than one
 * concept. setRoleConcept must run before fetchSpecificSubject, because the filtering dereferences
 * the map and fails if it is null. The subject expression must resolve to exactly one fact
 * variable. The roles kept are those whose list contains that variable's typed dimension, or its
 * concept expression when it has none, compared ignoring case.
 */
package ru.ixravik.xbrl.core.model.frontControls.controls;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

import ru.ixravik.xbrl.core.exception.VisibilityControlException;
import ru.ixravik.xbrl.core.model.XbrlFormula;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlFactVariable;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlGeneralVariable;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlVariable;
import ru.ixravik.xbrl.core.model.frontControls.VisibilityControl;
import ru.ixravik.xbrl.core.model.frontControls.VisibilityControlType;
import ru.ixravik.xbrl.core.model.frontControls.VisibilityControlUtils;

@Data
@ToString
@EqualsAndHashCode(callSuper = true)
public class VisibilityControlRole extends VisibilityControl {

    /**
     * Null until fetchSpecificSubject runs, then replaced wholesale. It is an empty list when no
     * role matches, which makes hasSubject false.
     */
    List<String> subjects;

    @JsonIgnore
    private Map<String, List<String>> roleConcept;

    public VisibilityControlRole() {
        setType(VisibilityControlType.CONTROL_ROLE);
    }

    @Override
    public boolean hasSubject() {
        return subjects != null && !subjects.isEmpty();
    }

    @Override
    public void fetchSpecificSubject(XbrlGeneralVariable subjectExprVar, XbrlFormula formula) {
        List<XbrlVariable> subjVariables = VisibilityControlUtils.getVariables(subjectExprVar.getExpression(), formula);
        if (subjVariables.size() != 1) {
            throw new VisibilityControlException("Для типа контроля " + getType().getPrefix() + " допустим только 1 описатель EV. Представлено " + subjVariables.size());
        }
        if (subjVariables.get(0) instanceof XbrlFactVariable) {
            XbrlFactVariable subjectVar = (XbrlFactVariable) subjVariables.get(0);
            String subjectName = subjectVar.getConceptExpression();
            // Example: with map {R1:[a, b], R2:[c]}, no typed dimension and concept "B", the
            // subjects are [R1]. With typed dimension "c", they are [R2].
            String subjectRoleDef = subjectVar.getTypedDimension();

            // roles listing the typed dimension, or the concept itself when there is no typed dimension
            List<String> roles = roleConcept.entrySet().stream()
                    .filter(entry -> entry.getValue().stream()
                            .anyMatch(vls -> StringUtils.isEmpty(subjectRoleDef)
                                    ? StringUtils.equalsIgnoreCase(vls, subjectName) : StringUtils.equalsIgnoreCase(vls, subjectRoleDef))
                    )
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());

            // The order follows the map's iteration order, so it is not fixed unless the supplied
            // map keeps one.
            setSubjects(roles);
        } else {
            throw new VisibilityControlException("Для типа контроля " + getType().getPrefix() + " переменная " + subjVariables.get(0).getName() + " должна быть типа FactVariable");
        }
    }

    @Override
    public void setRoleConcept(Map<String, List<String>> roleConcept) {
        this.roleConcept = roleConcept;
    }

    @Override
    public String retrieveSubjectIfExists() {
        // Always null, since this control's subjects live in the list and not in a single string.
        return null;
    }

    @Override
    public void fetchAdditionalFields(XbrlFormula formula) {

    }
}
