/*
 * Lists reporting period kinds, each tied to a short letter code kept in a private field.
 */
package ru.ixravik.xbrl.converter.model.pkg;

public enum ContextPeriodCode {
    YEAR("y"),
    QUARTER("q"),
    MONTH("m"),
    WEEK("w"),
    DAY("d"),
    NON_REG("");

    private final String code;

    ContextPeriodCode(String code) {
        this.code = code;
    }

}
