/*
 * Report events, each given a fixed default event id by its constructor; SAVE and OPEN both map to
 * 2.
 */
package ru.ixravik.xbrl.core.model_main;

public enum ReportEvent {
    SAVE(2),
    OPEN(2),
    VALIDATION_SUCCESS(4),
    VALIDATION_ERRORS(3),
    DELETE(5);

    int defaultEventID;

    public int getDefaultEventID() {
        return defaultEventID;
    }

    ReportEvent(int defaultEventID) {
        this.defaultEventID = defaultEventID;
    }
}
