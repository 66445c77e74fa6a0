/*
 * Abstract base for visibility controls built from an XbrlFormula. Create picks the subclass from
 * the formula's name prefix and expression shape, sets formulaObjectName, then lets the subclass
 * read its extra fields. fetchExpression turns a general variable's expression into OR groups of
 * AND rule IDs and keeps the rules in a map keyed by ID. hasAllParts reports whether the subject,
 * the expressions and the rules are all present.
 */
package ru.ixravik.xbrl.core.model.frontControls;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import ru.ixravik.xbrl.core.model.XbrlFormula;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlGeneralVariable;
import ru.ixravik.xbrl.core.model.frontControls.controls.ControlContent;
import ru.ixravik.xbrl.core.model.frontControls.controls.VisibilityControlField;
import ru.ixravik.xbrl.core.model.frontControls.controls.VisibilityControlRole;

@Data
public abstract class VisibilityControl {

	/**
	 * Disjunctive form: each outer entry is one OR alternative, and each inner list holds the rule
	 * IDs that are ANDed together in it.
	 */
	List<List<String>> expressions;
	Map<String, Rule> rules;

	String formulaObjectName;
	@JsonIgnore
	private VisibilityControlType type;
	
	public abstract boolean hasSubject();
	public abstract void fetchSpecificSubject(XbrlGeneralVariable expressionVar, XbrlFormula formula);
	public abstract void setRoleConcept(Map<String, List<String>> roleConcepts);
	public abstract String retrieveSubjectIfExists();
	
	public abstract void fetchAdditionalFields(XbrlFormula formula);
	
	public static VisibilityControl Create(XbrlFormula formula) {
		VisibilityControl c = null;
		VisibilityControlType cType = VisibilityControlType.define(formula.getName(), formula.getExpression());
		// The result is null when the name or expression is null or when no type fits, so callers
		// must check for null.
		if (cType == null)
			return null;
		switch (cType) {
		case CONTROL:
			c = new VisibilityControlField();
			break;
		case CONTROL_ROLE:
			c = new VisibilityControlRole();
			break;
		case CONTROL_CONTENT:
			c = new ControlContent();	
			break;
		default:
			break;
		}
		if (c != null) {
			c.setFormulaObjectName(formula.getName());
			c.fetchAdditionalFields(formula);
		}
		return c;
	}
	
	public boolean hasAllParts(){
		return hasSubject() && this.expressions != null && this.rules != null;
	}
	
	public void fetchExpression(XbrlGeneralVariable expressionVar, XbrlFormula formula) {
		// Example: $a AND $b OR $c gives [[rule ID from $a, rule ID from $b], [rule ID from $c]].
		// A rule whose ID is already in the map replaces the earlier entry. An OR branch whose
		// fragments all yield null rules still adds an empty list.
		for(String andExpression : expressionVar.getExpression().split(ExpressionOperator.OR.getForSplit())){
			List<String> ands = new ArrayList<>();
			for(String fFragment : andExpression.trim().split(ExpressionOperator.AND.getForSplit())){
				Rule rule = VisibilityControlUtils.getRule(formula, expressionVar, fFragment);				
				if(rule!=null){
					if(getRules()==null)
						setRules(new HashMap<>());
					getRules().put(rule.getRuleID(), rule);
					ands.add(rule.getRuleID());
				}
			}
			if(getExpressions()==null)
				setExpressions(new ArrayList<>());
			getExpressions().add(ands);
		}
	}
}
