/*
 * Unchecked exception that Spring MVC answers with 500 and reason UNITS_CONFIG_ERROR, and callers
 * need not declare it.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(code = HttpStatus.INTERNAL_SERVER_ERROR, reason = "UNITS_CONFIG_ERROR")
public class UnitsConfigException extends RuntimeException {
}
