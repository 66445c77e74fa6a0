package ru.ixravik.xbrl.core.model.tableLinkBase;

/**
 * 
 * RULE - правило
 * ASPECT - аспект
 * 
 *
 */
public enum NodeType {
	/**
	 * Правило
	 */
	RULE, /**
	 * Аспект.
	 */
	ASPECT;

}
