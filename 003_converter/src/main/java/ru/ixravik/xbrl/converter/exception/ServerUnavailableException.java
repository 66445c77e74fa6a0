/*
 * Checked exception that Spring MVC answers with 503 Service Unavailable and reason
 * SERVER_UNAVAILABLE when a handler throws it.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.SERVICE_UNAVAILABLE, reason = "SERVER_UNAVAILABLE")
public class ServerUnavailableException extends Exception {
}
