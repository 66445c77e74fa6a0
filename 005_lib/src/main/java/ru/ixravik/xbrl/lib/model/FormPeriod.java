package ru.ixravik.xbrl.lib.model;

/**
 * Report forms, named by their code with a Latin "F", each with the periodicity that
 * PeriodService.resolveFormPeriod writes for it. No form is listed: nothing in the library calls
 * that lookup, so for any code it reports that the periodicity cannot be written.
 */
public enum FormPeriod {
    ;

    private final String periodicity;

    FormPeriod(String periodicity) {
        this.periodicity = periodicity;
    }

    public String resolve(String ref) {
        return periodicity;
    }
}
