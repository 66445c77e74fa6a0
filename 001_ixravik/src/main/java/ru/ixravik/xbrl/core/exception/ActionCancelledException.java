/*
 * Unchecked exception, so callers need not declare it; Spring answers it with HTTP 409, reason
 * CANCELLED.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "CANCELLED")
public class ActionCancelledException extends RuntimeException {
}
