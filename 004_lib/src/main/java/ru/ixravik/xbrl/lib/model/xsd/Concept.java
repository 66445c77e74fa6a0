/*
 * Describes one reportable item: its name, cell type, period type, order, period XPaths, label,
 * restrictions and optional enumeration items. The order-based constructor is used when building
 * complex concepts; the short one leaves period type empty and order, period XPaths and level key
 * null.
 */
package ru.ixravik.xbrl.lib.model.xsd;

import java.util.HashMap;
import java.util.List;

import lombok.Getter;
import ru.ixravik.xbrl.lib.dto.CellType;
import ru.ixravik.xbrl.lib.dto.EnumItem;
import ru.ixravik.xbrl.lib.dto.RestrictionType;

@Getter
public class Concept {

	/**
	 * When true, tryGetNameWithPeriod adds a suffix to keep same-named concepts apart.
	 */
	private boolean periodDiffered = false;
	private Integer order;

	private String levelKey;
	private boolean isEnum = false;
	PeriodXpath periodXpath;
	private final String name;
	private HashMap<RestrictionType, String> restrictions;
	private final CellType type;
	private String periodType = "";
	private List<EnumItem> enumItems;
	private String label;
	private final String rcCode;

	public Concept(String name, CellType type, String periodType, Integer order, PeriodXpath periodXpath, String label,
			String rcCode, String levelKey) {
		this.name = name;
		this.type = type;
		this.periodType = periodType;
		this.order = order;
		this.periodXpath = periodXpath;
		this.label = label;
		this.rcCode = rcCode;
		this.levelKey = levelKey;
	}

	public Concept(String name, CellType type, String label, String rcCode) {
		this.name = name;
		this.type = type;
		this.label = label;
		this.rcCode = rcCode;
	}

	/**
	 * Overrides the Lombok getter so every name use sees underscores instead of colons.
	 */
	public String getName() {
		return name.replace(":", "_");
	}

	/**
	 * Name "ns:X" gives "ns_X" when not differed, "ns_X__instant" with period type "instant", and
	 * "ns_X__3" with empty period type and order 3.
	 */
	public String tryGetNameWithPeriod() {
		return periodDiffered
				? (periodType.isEmpty() ? getName() + "__" + order : getName() + "__" + periodType)
				: getName();
	}

	/**
	 * Setting items also marks the concept as an enumeration; nothing here clears the flag.
	 */
	public void setEnumItems(List<EnumItem> enumItems) {
		this.enumItems = enumItems;
		isEnum = true;
	}

	public void setPeriodDiffered(boolean periodDiffered) {
		this.periodDiffered = periodDiffered;
	}

	public PeriodXpath getPeriodXpath() {
		return periodXpath;
	}

	public void setRestrictions(HashMap<RestrictionType, String> restrictions) {
		this.restrictions = restrictions;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
