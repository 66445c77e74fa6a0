/*
 * ConverterException subtype answered with HTTP 409 and reason INCOMPATIBLE_SCHEMA_REF_ERROR; code
 * is an alias of value.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(code = HttpStatus.CONFLICT, reason = "INCOMPATIBLE_SCHEMA_REF_ERROR")
public class IncompatibleSchemaRefException extends ConverterException {
}
