/*
 * Checked exception with only a message, thrown when a report date or duration cannot be resolved.
 */
package ru.ixravik.xbrl.lib.exception;

public class PeriodParseException extends Exception {
    public PeriodParseException(String message) {
        super(message);
    }
}
