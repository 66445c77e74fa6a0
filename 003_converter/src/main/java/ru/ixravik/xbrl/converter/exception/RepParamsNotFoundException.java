/*
 * Checked exception that Spring MVC maps to 409 Conflict with reason REP_PARAMS_NOT_FOUND when a
 * handler throws it.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "REP_PARAMS_NOT_FOUND")
public class RepParamsNotFoundException extends Exception {
}
