/*
 * Builds a visibility control whose subject is one fact variable's concept and whose content is a
 * list of quoted literal values. fetchSpecificSubject resolves the variables named in the subject
 * expression. It then resolves each of those variables' own expressions to a fact variable and
 * collects the quoted right-hand operand of each comparison. The role-concept map and the
 * additional-fields step are ignored.
 */
package ru.ixravik.xbrl.core.model.frontControls.controls;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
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
import ru.ixravik.xbrl.core.model.frontControls.ComparisonOperator;
import ru.ixravik.xbrl.core.model.frontControls.VisibilityControl;
import ru.ixravik.xbrl.core.model.frontControls.VisibilityControlType;
import ru.ixravik.xbrl.core.model.frontControls.VisibilityControlUtils;

@Data
@ToString
@EqualsAndHashCode(callSuper = true)
public class ControlContent extends VisibilityControl {

    /**
     * fetchSpecificSubject only appends here and never clears, so a second call adds the values
     * again after the first set.
     */
    List<String> content = new ArrayList<>();

    @JsonIgnore
    String subject;

    public ControlContent() {
        setType(VisibilityControlType.CONTROL_CONTENT);
    }

    @Override
    public boolean hasSubject() {
        // False for null or the empty string; a whitespace-only subject still counts as present.
        return subject != null && !StringUtils.isEmpty(subject);
    }

    @Override
    public void fetchSpecificSubject(XbrlGeneralVariable subjectExprVar, XbrlFormula formula) {
        List<XbrlVariable> contentValueVariables = VisibilityControlUtils.getVariables(subjectExprVar.getExpression(), formula);
        XbrlFactVariable subjectVar = null;
        for (XbrlVariable contentValueVariable : contentValueVariables) {
            List<XbrlVariable> subjVariables = VisibilityControlUtils.getVariables(contentValueVariable.getExpression(), formula);
            // A content variable fails when its expression resolves to zero or several variables,
            // to a non-fact variable, or to a fact variable whose name differs, ignoring case,
            // from the one found earlier.
            if (subjVariables.size() != 1 || !(subjVariables.get(0) instanceof XbrlFactVariable) || (subjectVar != null && !StringUtils.equalsIgnoreCase(subjectVar.getName(), subjVariables.get(0).getName()))) {
                throw new VisibilityControlException("Для типа контроля " + getType().getPrefix() + " неверно определён субъект. Ошибка в переменной контента " + contentValueVariable.getName());
            }
            subjectVar = (XbrlFactVariable) subjVariables.get(0);
            String expr = contentValueVariable.getExpression();
            ComparisonOperator op = VisibilityControlUtils.extractOperator(expr);
            // Keeps the piece between the first and second match of the operator's split regex, so
            // with no match the index is out of range. The regex below then turns a piece such as
            // ` "A1" ` into A1, and leaves unquoted text unchanged.
            String rightExpr = expr.split(op.getForSplit())[1];
            // keep only the quoted value from the right-hand side of the comparison
            content.add(rightExpr.replaceFirst("[^\"]*\"([^\"]*)\"[^\"]*", "$1"));
        }
        // With an empty variable list the subject is left as it was and content gains nothing.
        if (subjectVar != null) {
            setSubject(subjectVar.getConceptExpression());
        }
    }

    @Override
    public void setRoleConcept(Map<String, List<String>> roleConcept) {

    }

    @Override
    public String retrieveSubjectIfExists() {
        // May return null before a subject has been fetched.
        return getSubject();
    }

    @Override
    public void fetchAdditionalFields(XbrlFormula formula) {

    }
}
