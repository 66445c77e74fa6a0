/*
 * Carries one reported fact value with its element label, dimension string, period fields, report
 * and context ids, and optional precision, decimals and unit; getPeriodDates turns the period
 * fields into a PeriodDates chosen by periodType.
 */
package ru.ixravik.xbrl.core.model.tableLinkBase;

import java.util.Date;

import lombok.Data;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.core.service.import_export.PeriodDates;

@Data
public class XbrlValueDTO {

	private String roleSystemId;
	private String elementLabel;
	private String dimensions;
	private PeriodType periodType;
	private Date instantDate;
	private Date startDate;
	private Date endDate;
	private Long xbrlReportId;
	private String xbrlContextId;
	private String value;
	
	private Integer precision;
	private Integer decimals;
	private String xbrlUnit;

	/**
	 * Shorter form without role, precision, decimals or unit, so those four fields stay null.
	 */
	public XbrlValueDTO(String elementLabel, String dimensions, PeriodType periodType, Date instantDate, Date startDate,
			Date endDate, Long xbrlReportId, String xbrlContextId, String value) {
		super();
		this.elementLabel = elementLabel;
		this.dimensions = dimensions;
		this.periodType = periodType;
		this.instantDate = instantDate;
		this.startDate = startDate;
		this.endDate = endDate;
		this.xbrlReportId = xbrlReportId;
		this.xbrlContextId = xbrlContextId;
		this.value = value;
	}
	
	/**
	 * Full form that sets every field from its matching argument.
	 */
	public XbrlValueDTO(String roleSystemId, String elementLabel, String dimensions, PeriodType periodType, Date instantDate, Date startDate,
			Date endDate, Long xbrlReportId, String xbrlContextId, String value, Integer precision, Integer decimals, String xbrlUnit) {
		super();
		this.roleSystemId = roleSystemId;
		this.elementLabel = elementLabel;
		this.dimensions = dimensions;
		this.periodType = periodType;
		this.instantDate = instantDate;
		this.startDate = startDate;
		this.endDate = endDate;
		this.xbrlReportId = xbrlReportId;
		this.xbrlContextId = xbrlContextId;
		this.value = value;
		this.precision = precision;
		this.decimals = decimals;
		this.xbrlUnit = xbrlUnit;
	}

	
	/**
	 * INSTANT reads only instantDate, DURATION reads only startDate and endDate, and any other
	 * value throws IllegalArgumentException; a null periodType fails on the equals call with
	 * NullPointerException.
	 */
	public PeriodDates getPeriodDates() {
		if (periodType.equals(PeriodType.INSTANT)) 
			return PeriodDates.buildInstant(instantDate);
		if (periodType.equals(PeriodType.DURATION))
			return PeriodDates.buildDuration(startDate, endDate);
		throw new IllegalArgumentException("Unsupported periodType: " + periodType);
	}
}
