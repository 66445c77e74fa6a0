/*
 * Unchecked twin of XbrlDataNotValidException with the same 400 status and XBRL_DATA_NOT_VALID
 * reason, so callers need not declare it.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "XBRL_DATA_NOT_VALID")
public class XbrlDataNotValidRuntimeException extends RuntimeException {
}
