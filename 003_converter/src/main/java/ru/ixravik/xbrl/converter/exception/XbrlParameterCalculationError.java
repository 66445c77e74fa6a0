/*
 * Checked, field-less exception signalling a parameter calculation failure, answered by Spring
 * with 400 and reason ERROR_DURING_PARAMETER_CALCULATION.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "ERROR_DURING_PARAMETER_CALCULATION")
public class XbrlParameterCalculationError extends Exception {
}
