/*
 * Checked marker exception with no message; Spring answers 400 Bad Request when it leaves a
 * handler.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "STRUCTURED_VIEW_SIZE_TOO_MUCH_EXCEPTION")
public class StructuredViewSizeTooMuchException extends Exception {}
