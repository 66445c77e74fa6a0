/*
 * Checked exception that Spring MVC answers with 400 Bad Request and reason XBRL_DATA_NOT_VALID
 * when a handler throws it.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "XBRL_DATA_NOT_VALID")
public class XbrlDataNotValidException extends Exception {
}
