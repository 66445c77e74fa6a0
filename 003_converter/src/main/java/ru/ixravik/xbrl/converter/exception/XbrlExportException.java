/*
 * ConverterException subtype answered with 500 and reason XBRL_EXPORT_ERROR, and
 * RewritableFileOpenException extends it but overrides the status.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(code = HttpStatus.INTERNAL_SERVER_ERROR, reason = "XBRL_EXPORT_ERROR")
public class XbrlExportException extends ConverterException {
}
