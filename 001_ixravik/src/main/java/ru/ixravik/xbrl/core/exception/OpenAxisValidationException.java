/*
 * Unchecked exception for HTTP 400 with no reason; the message prefixes the argument, so "col"
 * gives OPEN_AXIS_VALIDATION_EXCEPTION-col.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
public class OpenAxisValidationException extends RuntimeException {
    public OpenAxisValidationException(String format) {
        super(String.format("OPEN_AXIS_VALIDATION_EXCEPTION-%s", format));
    }
}
