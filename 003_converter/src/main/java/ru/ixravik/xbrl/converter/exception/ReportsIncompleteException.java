/*
 * Checked exception answered with 409 Conflict and reason REPORTS_INCOMPLETE_EXCEPTION when it
 * escapes a Spring MVC handler.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "REPORTS_INCOMPLETE_EXCEPTION")
public class ReportsIncompleteException extends Exception {
}
