/*
 * Checked exception that has no members and declares no HTTP status mapping.
 */
package ru.ixravik.xbrl.converter.exception;

public class SkipTlbException extends Exception {
}
