/*
 * Logical and arithmetic joiners turned into split and match regexes: Pattern.quote keeps + and -
 * literal, (?i) lets lowercase or and and match, and whitespace is required on both sides.
 */
package ru.ixravik.xbrl.core.model.frontControls;

import java.util.regex.Pattern;

public enum ExpressionOperator {
	OR("OR"),
	AND("AND"),
	PLUS("+"),
	MINUS("-")
	;

	String formulaSign;
	
	public String getForSplit(){
		return "(?i)\\s"+Pattern.quote(formulaSign)+"\\s";
	}
	
	public String getForMatch(){
		return "(?i).*\\s"+Pattern.quote(formulaSign)+"\\s.*";
	}
	
	private ExpressionOperator(String formulaSign) {
		this.formulaSign = formulaSign;
	}
}
