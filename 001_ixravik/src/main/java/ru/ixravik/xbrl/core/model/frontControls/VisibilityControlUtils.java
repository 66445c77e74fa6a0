/*
 * Builds Rule objects from fragments of visibility-control formulas, using getVariables and
 * extractOperator from XbrlControlUtils, and offers collectors that demand exactly one element.
 * The three-argument getRule resolves a fragment to its general variable, follows that variable's
 * expression to exactly one general or fact variable, and hands off to the matching overload. That
 * overload splits the parent's expression on OR and collects one value per branch.
 */
package ru.ixravik.xbrl.core.model.frontControls;

import java.util.List;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import ru.ixravik.xbrl.core.exception.VisibilityControlException;
import ru.ixravik.xbrl.core.model.XbrlFormula;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlFactVariable;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlGeneralVariable;
import ru.ixravik.xbrl.core.model.arelle.variables.XbrlVariable;

public class VisibilityControlUtils extends XbrlControlUtils{

	/**
	 * Collects into a list and returns its only element; an empty stream throws with Found 0, and
	 * two or more elements throw with their count.
	 */
	public static <T> Collector<T, ?, T> toSingleOrException(String collectingWhat){
        return Collectors.collectingAndThen(
                Collectors.toList(),
                list -> {
                    if(list.size() != 1){
                        throw new VisibilityControlException(collectingWhat+" count must be 1. Found "+list.size());
                    }
                    return list.get(0);
                }
        );
    }
	
	/**
	 * Same check, with collectingWhere added to the message to say where the search ran.
	 */
	public static <T> Collector<T, ?, T> toSingleOrException(String collectingWhat, String collectingWhere){
        return Collectors.collectingAndThen(
                Collectors.toList(),
                list -> {
                    if(list.size() != 1){
                        throw new VisibilityControlException(collectingWhat+" count must be 1. Found "+list.size()+" in "+collectingWhere);
                    }
                    return list.get(0);
                }
        );
    }
	
	public static Rule getRule(XbrlFormula formula, XbrlVariable expressionVar, String fFragment){
		Rule rule = null;
		List<XbrlVariable> vars = getVariables(fFragment, formula);
		if(vars.size()!=1)
			throw new VisibilityControlException("error parsing formula fragment {"+fFragment+"} of {"+expressionVar.getExpression()+"}");

		// This compares exact classes, so subclasses of XbrlGeneralVariable are rejected as well.
		if(!vars.get(0).getClass().equals(XbrlGeneralVariable.class))
			throw new VisibilityControlException("{$"+vars.get(0).getName()+"} is not a general variable. General variable, containing VALUES expression expected", expressionVar);
		String expr = vars.get(0).getExpression();
		List<XbrlVariable> ruleVars = getVariables(expr, formula);

		if(ruleVars.size()!=1)
			throw new VisibilityControlException("error parsing formula field expression {"+expr+"}. Expected 1 variable. Found "+ruleVars.size());
		// The exact class checks here and below exclude each other; if the variable is neither
		// class, the method returns null and fetchExpression skips the fragment.
		if(ruleVars.get(0).getClass().equals(XbrlGeneralVariable.class)){
			rule = VisibilityControlUtils.getRule((XbrlGeneralVariable)ruleVars.get(0), vars.get(0));
			// When a report is attached, the rule's value becomes its package's XSD path, set
			// after the values list is filled.
			if(formula.getXbrlReport() != null){
				String xsdPath = formula.getXbrlReport().getXbrlPackage().getPathToXsd();
				// a relative "../x" path becomes "http://x"
				if(xsdPath.startsWith(".."))
					xsdPath = "http:/"+xsdPath.substring(2);
				rule.setValue(xsdPath);
			}
			
		}
		if(ruleVars.get(0).getClass().equals(XbrlFactVariable.class))
			rule = VisibilityControlUtils.getRule((XbrlFactVariable)ruleVars.get(0), vars.get(0));
		return rule;
	}
	
	public static Rule getRule(XbrlGeneralVariable genVar, XbrlVariable parent){
		Rule rule = new Rule();
		rule.setRuleID(parent.getName());
		rule.setField(genVar.getExpression());
		// The operator is taken from the whole parent expression, and every OR branch must then
		// match that same operator's pattern.
		ComparisonOperator op = extractOperator(parent.getExpression());
		rule.setOperator(op);
		// Example: $x eq "A" or $x eq "B" splits into two branches whose right operands give the
		// values A and B; an unquoted right side such as 5 stays as it is because the quote
		// pattern finds no match.
		for(String val : parent.getExpression().split(ExpressionOperator.OR.getForSplit())){
			if(!val.matches(op.getForMatch()))
				throw new VisibilityControlException("Values array has different operators. Expected "+op.getFormulaSign()+" in "+val);
			// For CONTAINS, index 1 is the second string() argument; for eq and ne it is the text
			// after the sign.
			String rightExpr = op.parse(val)[1];
			// keep only the text between the first pair of double quotes
			rule.getValues().add(rightExpr.replaceFirst("[^\"]*\"([^\"]*)\"[^\"]*", "$1"));
		}
		return rule;
	}
	
	public static Rule getRule(XbrlFactVariable factVar, XbrlVariable parent){
		Rule rule = new Rule();
		rule.setRuleID(parent.getName());
		// Fact rules take the concept expression as their field instead of the general variable's
		// expression.
		rule.setField(factVar.getConceptExpression());
		ComparisonOperator op = extractOperator(parent.getExpression());
		rule.setOperator(op);
		for(String val : parent.getExpression().split(ExpressionOperator.OR.getForSplit())){
			if(!val.matches(op.getForMatch()))
				throw new VisibilityControlException("Values array has different operators. Expected "+op.getFormulaSign()+" in "+val);
			// Here the right side comes from splitting on the operator's sign with its surrounding
			// spaces, rather than through parse.
			String rightExpr = val.split(op.getForSplit())[1];
			rule.getValues().add(rightExpr.replaceFirst("[^\"]*\"([^\"]*)\"[^\"]*", "$1"));
		}
		return rule;
	}
}
