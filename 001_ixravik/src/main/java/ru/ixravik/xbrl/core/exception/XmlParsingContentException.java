/*
 * Checked marker exception carrying no message, state or HTTP mapping.
 */
package ru.ixravik.xbrl.core.exception;

public class XmlParsingContentException extends Exception {
}
