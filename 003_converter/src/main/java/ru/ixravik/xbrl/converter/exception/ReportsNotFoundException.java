/*
 * Checked exception answered with 409 Conflict, not 404, and reason REPORTS_NOT_FOUND_EXCEPTION by
 * Spring MVC.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "REPORTS_NOT_FOUND_EXCEPTION")
public class ReportsNotFoundException extends Exception {
}
