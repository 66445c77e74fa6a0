/*
 * Checked marker exception carrying no message, state or HTTP status mapping.
 */
package ru.ixravik.xbrl.core.exception;

public class XbrlContextEmptySchemeException extends Exception {
}
