/*
 * Unchecked exception with the same 400 status and reason as the checked data-not-valid exception,
 * but with no fixed localized text.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "XBRL_DATA_NOT_VALID")
public class XbrlDataNotValidRuntimeException extends RuntimeException {

}
