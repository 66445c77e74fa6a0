/*
 * Checked exception with only a message, raised when turning an XBRL instance back into a report
 * fails.
 */
package ru.ixravik.xbrl.lib.exception;

public class XbrlXmlConverterException extends Exception {
    public XbrlXmlConverterException(String message) {
        super(message);
    }
}
