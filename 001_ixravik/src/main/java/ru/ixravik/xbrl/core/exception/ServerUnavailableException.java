/*
 * Checked exception with no message; a handler that lets it escape produces a 503 reply.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.SERVICE_UNAVAILABLE, reason = "SERVER_UNAVAILABLE")
public class ServerUnavailableException extends Exception {
}
