/*
 * Checked exception that carries no message and declares no HTTP status.
 */
package ru.ixravik.xbrl.converter.exception;

public class TypedMemberDomainValueIsEmptyException extends Exception {
}
