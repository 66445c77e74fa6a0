/*
 * Checked marker exception with no message; Spring turns an instance that escapes a handler into a
 * 409 reply.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "WRONG_FILE_VALIDATEMOD")
public class ValidateModLogException extends Exception {
}
