/*
 * Mutable bean holding a report's file name, entry point, several period dates and three integer
 * rates, with Lombok @Data supplying accessors, equals, hashCode and toString.
 */
package ru.ixravik.xbrl.converter.model;

import java.util.Date;

import lombok.Data;

@Data
public class ReportData {

    private String filename;
    private String entryPoint;
    private Date reportDate;
    private Date refPeriodStart;
    private Date refPeriodEnd;
    private int cpuCheckRate;
    private int hddCheckRate;
    private int ramCheckRate;
    private Date currentPeriodEnd;
    private Date currentPeriodStart;
    private Date startQuart;
    private Date regStartInsYear;

}
