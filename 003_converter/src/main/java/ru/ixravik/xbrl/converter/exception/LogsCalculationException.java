/*
 * Checked exception answered with HTTP 409 and reason LOGS_CALCULATION_ERROR.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "LOGS_CALCULATION_ERROR")
public class LogsCalculationException extends Exception {

}
