/*
 * Checked marker exception with no message or state; Spring maps it to 409 when it is unhandled.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "REPORTS_NOT_FOUND_EXCEPTION")
public class ReportsNotFoundException extends Exception {
}
