/*
 * Report parameters: file name, entry point, reporting and period dates, plus cpu, hdd and ram
 * check rates. Lombok generates the accessors and equality.
 */
package ru.ixravik.xbrl.core.model;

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
