/*
 * Builds a visibility control for one field, whose subject is the concept expression of the single
 * fact variable found in the subject expression. Any other variable count or variable kind throws
 * VisibilityControlException. fetchAdditionalFields replaces the default mandatory flag with the
 * formula's precondition flag, and the role-concept map is ignored.
 */
package ru.ixravik.xbrl.core.model.frontControls.controls;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;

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
public class VisibilityControlField extends VisibilityControl {

    @JsonIgnore
    String subject;

    /**
     * Stays true unless fetchAdditionalFields runs, which copies formula.isPrecondition().
     */
    boolean mandatory = true;

    public VisibilityControlField() {
        setType(VisibilityControlType.CONTROL);
    }

    @Override
    public boolean hasSubject() {
        // False for null or the empty string; whitespace-only text still counts as a subject.
        return subject != null && !StringUtils.isEmpty(subject);
    }

    @Override
    public void fetchSpecificSubject(XbrlGeneralVariable subjectExprVar, XbrlFormula formula) {
        List<XbrlVariable> subjVariables = VisibilityControlUtils.getVariables(subjectExprVar.getExpression(), formula);
        // Both an empty list and a list of several variables are rejected here, and the message
        // reports the actual count.
        if (subjVariables.size() != 1) {
            throw new VisibilityControlException("Для типа контроля " + getType().getPrefix() + " допустим только 1 описатель EV. Представлено " + subjVariables.size());
        }
        if (subjVariables.get(0) instanceof XbrlFactVariable) {
            XbrlFactVariable subjectVar = (XbrlFactVariable) subjVariables.get(0);
            setSubject(subjectVar.getConceptExpression());
        } else {
            throw new VisibilityControlException("Для типа контроля " + getType().getPrefix() + " переменная " + subjVariables.get(0).getName() + " должна быть типа FactVariable");
        }
    }

    @Override
    public void setRoleConcept(Map<String, List<String>> roleConcept) {

    }

    @Override
    public String retrieveSubjectIfExists() {
        // Null until fetchSpecificSubject has succeeded.
        return getSubject();
    }

    @Override
    public void fetchAdditionalFields(XbrlFormula formula) {
        // Overwrites any earlier value, including one set through the generated setter.
        this.mandatory = formula.isPrecondition();
    }
}
