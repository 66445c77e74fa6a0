/*
 * Checked exception that Spring MVC answers with 400 Bad Request and reason
 * STRUCTURED_VIEW_SIZE_TOO_MUCH_EXCEPTION when a handler throws it.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "STRUCTURED_VIEW_SIZE_TOO_MUCH_EXCEPTION")
public class StructuredViewSizeTooMuchException extends Exception {
}
