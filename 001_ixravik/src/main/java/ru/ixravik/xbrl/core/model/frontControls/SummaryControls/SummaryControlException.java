/*
 * Checked exception carrying only a message, used when summary control data is inconsistent.
 */
package ru.ixravik.xbrl.core.model.frontControls.SummaryControls;

public class SummaryControlException extends Exception{
    public SummaryControlException(String message) {
        super(message);
    }
}
