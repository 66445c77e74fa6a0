/*
 * Holds a period's start and end as plain public strings.
 */
package ru.ixravik.xbrl.lib.model.xbrl;

public class Periods {
    public String refPeriodStart;
    public String refPeriodEnd;
}
