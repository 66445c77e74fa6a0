/*
 * Checked exception with no message; when it escapes a Spring handler, the reply gets the
 * annotated 500 status and reason.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR, reason = "REFRESH_INTERNAL_XBRL_ERROR")
public class RefreshInternalXbrlException extends Exception{
}
