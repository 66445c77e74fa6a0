/*
 * Checked marker exception with no message, state or HTTP status mapping.
 */
package ru.ixravik.xbrl.core.exception;

public class XbrlContextEmptyPeriodException extends Exception {
}
