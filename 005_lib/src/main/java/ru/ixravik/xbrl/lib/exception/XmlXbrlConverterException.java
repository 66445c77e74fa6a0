/*
 * Checked exception with only a message, raised when reading a report or its mapping for XML to
 * XBRL conversion fails.
 */
package ru.ixravik.xbrl.lib.exception;

public class XmlXbrlConverterException extends Exception {
    public XmlXbrlConverterException(String message) {
        super(message);
    }
}
