/*
 * Checked exception with no message and no declared HTTP status.
 */
package ru.ixravik.xbrl.converter.exception;

public class XmlParsingContentException extends Exception {
}
