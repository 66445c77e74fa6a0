/*
 * Checked exception that Spring MVC answers with HTTP 503 and reason SERVICE_UNAVAILABLE when it
 * leaves a handler.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.SERVICE_UNAVAILABLE, reason = "SERVICE_UNAVAILABLE")
public class CommandExecutionException extends Exception {
}
