/*
 * Empty subtype of ConverterException that declares no HTTP status of its own.
 */
package ru.ixravik.xbrl.core.exception;

public class UploadException extends ConverterException {
}
