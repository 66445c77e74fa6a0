/*
 * Subclass of the parameter calculation error: catch blocks for the parent also take it, while its
 * own annotation gives a separate reason code.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "ERROR_DURING_PARAMETER_CALCULATION_REQUIRED_VALUE_NOT_PROVIDED")
public class XbrlParameterCalculationErrorRequiredValueIsNotProvided extends XbrlParameterCalculationError {
}
