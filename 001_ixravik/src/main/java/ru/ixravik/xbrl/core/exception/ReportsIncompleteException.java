/*
 * Checked marker exception with no message; Spring replies 409 Conflict when a handler throws it.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "REPORTS_INCOMPLETE_EXCEPTION")
public class ReportsIncompleteException extends Exception {
}
