/*
 * Classifies a formula as a kind of visibility control by a case-insensitive name prefix and by a
 * whole-string match of its normalised expression against a shape such as $a and $b or not($c).
 * The three patterns are identical, so only the prefix tells the types apart. define returns the
 * first type that fits in declaration order, or null.
 */
package ru.ixravik.xbrl.core.model.frontControls;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public enum VisibilityControlType {
	CONTROL("VC_",
			"(?i)^\\$[a-z0-9_.-]+\\s+and\\s+\\$[a-z0-9_.-]+\\s+or\\s+not\\s*\\(\\s*\\$[a-z0-9_.-]+\\s*\\)$"
			),
	CONTROL_ROLE("VCR_",
			"(?i)^\\$[a-z0-9_.-]+\\s+and\\s+\\$[a-z0-9_.-]+\\s+or\\s+not\\s*\\(\\s*\\$[a-z0-9_.-]+\\s*\\)$"
			),
	CONTROL_CONTENT("CC_",
			"(?i)^\\$[a-z0-9_.-]+\\s+and\\s+\\$[a-z0-9_.-]+\\s+or\\s+not\\s*\\(\\s*\\$[a-z0-9_.-]+\\s*\\)$"
			)
	;
	
	String prefix, regex;
	
	private VisibilityControlType(String prefix, String expressionTemplate){
		this.prefix = prefix;
		this.regex = expressionTemplate;
	}
	
	public String getPrefix(){
		return this.prefix;
	}
	
	public static VisibilityControlType define(String name, String mainExpression) {
		// A null name or expression gives null rather than an exception.
		if (name == null || mainExpression == null)
			return null;
		// Line breaks and tabs are turned into spaces, and runs of spaces
		// shrink to one before matching.
		final String expr = mainExpression.trim().replaceAll("[\\r\\n\\t]", " ").replaceAll("\\s{2,}", " ");
		return Arrays.stream(VisibilityControlType.values())
				.filter(ct -> StringUtils.startsWithIgnoreCase(name, ct.prefix) && expr.matches(ct.regex))
				.findFirst().orElse(null);
	}
}
