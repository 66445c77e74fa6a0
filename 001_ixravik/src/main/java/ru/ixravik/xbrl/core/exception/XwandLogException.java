/*
 * Checked marker exception with no message; Spring answers 409 when it escapes.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "WRONG_FILE_XWAND")
public class XwandLogException extends Exception {
}
