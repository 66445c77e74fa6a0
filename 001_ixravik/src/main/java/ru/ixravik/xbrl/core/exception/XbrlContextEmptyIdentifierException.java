/*
 * Checked marker exception with no message, no state and no HTTP status mapping.
 */
package ru.ixravik.xbrl.core.exception;

public class XbrlContextEmptyIdentifierException extends Exception {
}
