/*
 * Pairs a label with a string-to-string binding map that starts as an empty HashMap rather than
 * null.
 */
package ru.ixravik.xbrl.core.arelle.data.output;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class ArgUnsatisfied {

	private String label;
	private Map<String, String> bindingVarMap	= new HashMap<>();
}
