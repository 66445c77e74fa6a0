/*
 * Checked marker exception with no message and no HTTP status mapping.
 */
package ru.ixravik.xbrl.core.exception;

public class TypedMemberDomainValueIsEmptyException extends Exception {
}
