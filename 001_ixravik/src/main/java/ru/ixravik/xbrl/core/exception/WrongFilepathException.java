/*
 * Checked marker exception with no message; Spring answers 400 when a handler lets it escape.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "WRONG_FILEPATH_EXCEPTION")
public class WrongFilepathException extends Exception {
}
