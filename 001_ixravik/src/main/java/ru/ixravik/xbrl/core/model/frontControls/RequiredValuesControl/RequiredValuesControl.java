/*
 * Builds one required-values check from a formula: a subject concept plus a condition kept as OR
 * groups of AND chains of rule IDs, with each rule stored once by its ID. fetchSpecificSubject
 * fills the subject and fetchExpression fills expressions and rules, and either may throw
 * VisibilityControlException. hasAllParts then tells whether both steps produced something, so it
 * is meant to be asked after them. Lombok @Data supplies the getters and setters the methods use.
 */
package ru.ixravik.xbrl.core.model.frontControls.RequiredValuesControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import ru.ixravik.xbrl.core.exception.VisibilityControlException;
import ru.ixravik.xbrl.core.model.XbrlFormula;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlFactVariable;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlGeneralVariable;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlVariable;
import ru.ixravik.xbrl.core.model.frontControls.ExpressionOperator;
import ru.ixravik.xbrl.core.model.frontControls.Rule;
import ru.ixravik.xbrl.core.model.frontControls.XbrlControlUtils;

@Slf4j
@Data
public class RequiredValuesControl {

    /**
     * The outer list is OR and each inner list an AND chain of rule IDs; A OR (B AND C) becomes
     * [[A], [B, C]] when each fragment resolves to a rule.
     */
    List<List<String>> expressions;
    /**
     * Keyed by rule ID, so a rule met in several fragments is kept once, and the last put wins.
     */
    Map<String, Rule> rules;

    String formulaObjectName; //Название формулы
    String subject;  // Концепт, к которому привязана проверка

    /**
     * Stays true unless fetchAdditionalFields copies the formula's precondition flag into it.
     */
    boolean mandatory = true; //Обязательность проверки

    public boolean hasSubject(){
        return this.subject!=null && !StringUtils.isEmpty(this.subject);
    }

    public void fetchSpecificSubject(XbrlGeneralVariable subjectExprVar, XbrlFormula formula) {

        List<XbrlVariable> subjVariables = RequiredControlUtils.getVariables(subjectExprVar.getExpression(), formula);

        // Exactly one variable must be named in the subject expression; zero or two both fail.
        if (subjVariables.size() != 1) {
            throw new VisibilityControlException("Для типа контроля EA допустим только 1 описатель EV. Представлено " + subjVariables.size());
        }
        if (subjVariables.get(0) instanceof XbrlFactVariable) {
            XbrlFactVariable subjectVar = (XbrlFactVariable) subjVariables.get(0);
            setSubject(subjectVar.getConceptExpression());
        } else {
            throw new VisibilityControlException("Для типа контроля EA переменная " + subjVariables.get(0).getName() + " должна быть типа FactVariable");
        }
    }

    public String retrieveSubjectIfExists(){
        return this.getSubject();
    }

    public void fetchAdditionalFields(XbrlFormula formula) {

        setMandatory(formula.isPrecondition());
    }

    public void fetchExpression(XbrlGeneralVariable expressionVar, XbrlFormula formula) {
        //Условие делится на OR фрагменты
        String[] ORFragments = expressionVar.getExpression().split(ExpressionOperator.OR.getForSplit());
        for (String andExpression : ORFragments) {

            List<String> ands = new ArrayList<>();


            //AND цепочка
            String[] facts = andExpression.trim().split(ExpressionOperator.AND.getForSplit());
            for (String fFragment : facts) {

                //Ищем нужный Rule
                Rule rule;
                // A null result means the fragment matched no rule; it is skipped, so an AND chain
                // can come out shorter or even empty.
                rule = XbrlControlUtils.getRule(formula, expressionVar, fFragment);

                if (rule != null) {
                    //Список всех Rule должен быть уникальным
                    if (getRules() == null) {
                        setRules(new HashMap<>());
                    }

                    getRules().put(rule.getRuleID(), rule);

                    ands.add(rule.getRuleID());
                }
            }

            if (getExpressions() == null) {
                setExpressions(new ArrayList<>());
            }

            // List equality compares elements in order, so [A, B] and [B, A] are both kept.
            if (!getExpressions().contains(ands)) {
                getExpressions().add(ands);
            }
        }

    }

    public boolean hasAllParts() {
        return hasSubject() && expressions != null && rules != null;

    }
}
