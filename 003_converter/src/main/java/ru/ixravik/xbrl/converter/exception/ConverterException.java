/*
 * Unannotated checked base type, so one catch clause covers the cancelled, not-found, package,
 * schema-ref and move-file exceptions.
 */
package ru.ixravik.xbrl.converter.exception;

public class ConverterException extends Exception {
}
