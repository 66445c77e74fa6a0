/*
 * Extends XbrlExportException, so catch blocks for that class also take it, but its own annotation
 * gives 400 instead of 500.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "REWRITABLE_FILE_OPEN")
public class RewritableFileOpenException extends XbrlExportException {
}
