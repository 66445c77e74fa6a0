/*
 * Checked exception answered with 400 Bad Request and reason WRONG_FILEPATH_EXCEPTION when a
 * Spring MVC handler throws it.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "WRONG_FILEPATH_EXCEPTION")
public class WrongFilepathException extends Exception {
}
