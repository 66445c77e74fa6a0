/*
 * Unchecked exception, so it needs no throws clause; Spring maps it to a 500 with its reason.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(code = HttpStatus.INTERNAL_SERVER_ERROR, reason = "UNITS_CONFIG_ERROR")
public class UnitsConfigException extends RuntimeException {
}
