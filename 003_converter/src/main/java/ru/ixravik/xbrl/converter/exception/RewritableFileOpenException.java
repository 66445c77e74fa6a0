/*
 * Subtype of XbrlExportException whose own annotation replaces the inherited 500, so Spring
 * answers 400 with REWRITABLE_FILE_OPEN.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "REWRITABLE_FILE_OPEN")
public class RewritableFileOpenException extends XbrlExportException {
}
