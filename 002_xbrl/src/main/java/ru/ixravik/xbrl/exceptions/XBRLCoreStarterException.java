/*
 * Checked exception that carries only a message, with no cause or other state.
 */
package ru.ixravik.xbrl.exceptions;

public class XBRLCoreStarterException extends Exception {
    public XBRLCoreStarterException(String message) {
        super(message);
    }
}
