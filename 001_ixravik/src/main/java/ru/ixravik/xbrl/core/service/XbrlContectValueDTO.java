/*
 * Carries one fact value with its dimension hashes, instant or start and end dates, decimals,
 * precision, unit, element label, and report and context ids; Lombok generates accessors,
 * equals/hashCode and a constructor taking all fields in declared order.
 */
package ru.ixravik.xbrl.core.service;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class XbrlContectValueDTO {
    private String value;
    private String dimensionsHash;
    private String dimensionsOpenHash;
    private Date instantDate;
    private Date startDate;
    private Date endDate;
    private Integer decimals;
    private Integer precision;
    private String unitId;
    private String elementLabel;
    private Long xbrlReportId;
    private String xbrlContextId;
}
