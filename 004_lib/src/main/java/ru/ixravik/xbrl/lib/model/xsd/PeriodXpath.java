/*
 * Holds the XPath locations of a period: either one instant path or a start and end pair, chosen
 * by the constructor, with the paths of the other form left null.
 */
package ru.ixravik.xbrl.lib.model.xsd;

import lombok.Getter;

@Getter
public class PeriodXpath {

	private final boolean isInstant;
	private String periodStartXpath;
	private String periodEndXpath;
	private String periodInstantXpath;

	public PeriodXpath(String periodInstantXpath) {
		isInstant = true;
		this.periodInstantXpath = periodInstantXpath;
	}

	public PeriodXpath(String periodStartXpath, String periodEndXpath) {
		isInstant = false;
		this.periodStartXpath = periodStartXpath;
		this.periodEndXpath = periodEndXpath;
	}

}
