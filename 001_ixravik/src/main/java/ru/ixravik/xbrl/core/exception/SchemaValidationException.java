/*
 * Unchecked exception, so methods need not declare it; Spring answers 400 when it leaves a
 * handler.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "SCHEMA_VALIDATION_EXCEPTION")
public class SchemaValidationException extends RuntimeException {
}
