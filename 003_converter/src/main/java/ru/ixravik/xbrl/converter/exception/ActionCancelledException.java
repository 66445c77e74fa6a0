/*
 * Unchecked exception answered with HTTP 409 and reason CANCELLED, so methods need no throws
 * clause to raise it.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "CANCELLED")
public class ActionCancelledException extends RuntimeException {
}
