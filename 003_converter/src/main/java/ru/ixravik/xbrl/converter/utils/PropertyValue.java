/*
 * Nested value node: a string plus child values keyed by name.
 */
package ru.ixravik.xbrl.converter.utils;

import java.util.HashMap;
import java.util.Map;

public class PropertyValue {

	private String value;
	
	private Map<String, PropertyValue> propertyMap = new HashMap<>(); 
	
}
