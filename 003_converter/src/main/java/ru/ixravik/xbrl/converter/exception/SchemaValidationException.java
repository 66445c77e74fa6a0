/*
 * Unchecked exception, so callers need not declare it, and Spring MVC answers it with 400 and
 * SCHEMA_VALIDATION_EXCEPTION.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "SCHEMA_VALIDATION_EXCEPTION")
public class SchemaValidationException extends RuntimeException {
}
