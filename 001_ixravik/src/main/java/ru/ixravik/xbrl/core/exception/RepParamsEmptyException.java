/*
 * Checked exception with no message or fields; a Spring handler that lets it escape answers 409.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "REP_PARAMS_EMPTY_EXCEPTION")
public class RepParamsEmptyException extends Exception {
}
