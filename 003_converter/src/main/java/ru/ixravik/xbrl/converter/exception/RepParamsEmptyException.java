/*
 * Checked exception that Spring MVC maps to a 409 Conflict response with reason
 * REP_PARAMS_EMPTY_EXCEPTION.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "REP_PARAMS_EMPTY_EXCEPTION")
public class RepParamsEmptyException extends Exception {
}
