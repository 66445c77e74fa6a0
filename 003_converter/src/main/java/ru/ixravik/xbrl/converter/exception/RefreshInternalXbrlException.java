/*
 * Checked exception that Spring MVC turns into a 500 response with reason
 * REFRESH_INTERNAL_XBRL_ERROR when a handler throws it.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR, reason = "REFRESH_INTERNAL_XBRL_ERROR")
public class RefreshInternalXbrlException extends Exception {
}
