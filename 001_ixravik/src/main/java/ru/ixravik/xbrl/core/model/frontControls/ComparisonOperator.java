/*
 * Comparison operators used when reading visibility-control formulas. Each builds case-insensitive
 * regexes from its formula sign and splits a comparison into its two operands. parse first tests
 * getForMatch with find, then either returns the two string() arguments of a contains call or
 * splits on the sign with its surrounding spaces.
 */
package ru.ixravik.xbrl.core.model.frontControls;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum ComparisonOperator {
	EQUALS("eq", "="),
	NOTEQUALS("ne", "!="),
	CONTAINS("contains", "contains"),
    ;

	String formulaSign;
	String jsonSign;
	
	public String getFormulaSign() {
		return formulaSign;
	}
	
	public String getForSplit(){
		return "(?i)\\s"+formulaSign+"\\s";
	}
	
	/**
	 * For CONTAINS, contains(string($a),string("x")) gives groups $a and "x"; eq and ne need
	 * whitespace on both sides of the sign, so $a eq "x" matches but $a eq"x" does not.
	 */
	public String getForMatch(){
		if(this==ComparisonOperator.CONTAINS)
			return "(?i)"+formulaSign+"\\(string\\((.*?)\\),string\\((.*?)\\)\\)";
		return "(?i).*\\s"+formulaSign+"\\s.*";
	}
	
	private ComparisonOperator(String formulaSign, String jsonSign) {
		this.formulaSign = formulaSign;
		this.jsonSign = jsonSign;
	}
	
	public String[] parse(String expression) {
		Pattern pattern = Pattern.compile(getForMatch());
		Matcher matcher = pattern.matcher(expression);
		if (matcher.find()) {
			if (this == ComparisonOperator.CONTAINS) {
				return new String[] { matcher.group(1), matcher.group(2) };
			}
			return expression.split(getForSplit());
		}
		// The array is empty when nothing matches, so a caller that indexes [1] has to check
		// getForMatch first.
		return new String[] {};
	}
}
