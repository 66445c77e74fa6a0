/*
 * Pairs each period granularity, from year down to day, with a short code string.
 */
package ru.ixravik.xbrl.core.model.pkg;

public enum ContextPeriodCode {

    YEAR("y"),
    QUARTER("q"),
    MONTH("m"),
    WEEK("w"),
    DAY("d"),
    NON_REG("");

    private final String code;

    ContextPeriodCode(final String code) {
        this.code = code;
    }
}
