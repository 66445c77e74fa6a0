/*
 * Collects named text outputs into string fields: the constructor copies each value whose key it
 * recognizes from the given map, and Lombok's @Data adds getters, setters, equals, hashCode and
 * toString on top. A key missing from the map leaves its field null, so callers must expect null
 * for any output that was not produced.
 */
package ru.ixravik.xbrl.core.arelle.data;

import java.util.Map;

import lombok.Data;

@Data
public class XbrlParsedData {

	private String output;
	private String dts;
	private String facts;
	private String factTable;
	private String concepts;
	private String pre;
	private String cal;
	private String dim;
	private String formulae;
	private String viewArcrole;
	
	private String roleTypes;
	private String arcroleTypes;
	private String testReport;
	private String rssReport;
	
	/**
	 * Each key is checked with containsKey before get, so an absent key leaves the field null; a
	 * null map makes the first containsKey call throw NullPointerException.
	 */
	public XbrlParsedData(Map<String, String> outputDataMap) {
		
		
        // Lookups are case-sensitive and this key alone is upper case, so a map holding "dts"
        // instead of "DTS" leaves the dts field null.
        if (outputDataMap.containsKey("DTS")) {
        	this.dts = outputDataMap.get("DTS");
        }
        if (outputDataMap.containsKey("facts")) {
        	this.facts = outputDataMap.get("facts");
        }
        if (outputDataMap.containsKey("factTable")) {
        	this.factTable = outputDataMap.get("factTable");
        }
        if (outputDataMap.containsKey("concepts")) {
        	this.concepts = outputDataMap.get("concepts");
        }
        if (outputDataMap.containsKey("pre")) {
        	this.pre = outputDataMap.get("pre");
        }
        if (outputDataMap.containsKey("cal")) {
        	this.cal = outputDataMap.get("cal");
        }
        if (outputDataMap.containsKey("dim")) {
        	this.dim = outputDataMap.get("dim");
        }
        if (outputDataMap.containsKey("formulae")) {
        	this.formulae = outputDataMap.get("formulae");
        }
        if (outputDataMap.containsKey("viewArcrole")) {
        	this.viewArcrole = outputDataMap.get("viewArcrole");
        }
        if (outputDataMap.containsKey("roleTypes")) {
        	this.roleTypes = outputDataMap.get("roleTypes");
        }
        if (outputDataMap.containsKey("arcroleTypes")) {
        	this.arcroleTypes = outputDataMap.get("arcroleTypes");
        }
        if (outputDataMap.containsKey("testReport")) {
        	this.testReport = outputDataMap.get("testReport");
        }
        if (outputDataMap.containsKey("rssReport")) {
        	this.rssReport = outputDataMap.get("rssReport");
        }
		
	}
}
