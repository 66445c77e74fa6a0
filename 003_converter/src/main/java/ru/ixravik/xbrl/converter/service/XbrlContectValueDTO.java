/*
 * Lombok-generated holder for one fact value and its context data: the value, two dimension
 * hashes, an instant or start and end date, decimals and precision, unit, label, report id and
 * context id.
 */
package ru.ixravik.xbrl.converter.service;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@AllArgsConstructor
@EqualsAndHashCode
@ToString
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
