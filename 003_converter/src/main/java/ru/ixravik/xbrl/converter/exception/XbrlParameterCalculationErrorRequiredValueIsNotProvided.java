/*
 * Narrower parameter calculation failure for a missing required value; handlers catching the
 * parent type also catch it, and Spring answers with its own reason.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "ERROR_DURING_PARAMETER_CALCULATION_REQUIRED_VALUE_NOT_PROVIDED")
public class XbrlParameterCalculationErrorRequiredValueIsNotProvided extends XbrlParameterCalculationError {
}
