/*
 * Checked exception mapped to 400; the required-value subclass extends it, so catching this class
 * also catches that one.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "ERROR_DURING_PARAMETER_CALCULATION")
public class XbrlParameterCalculationError extends Exception {
}
