/*
 * Checked exception answered with 409 Conflict and reason WRONG_FILE_VALIDATEMOD when a Spring MVC
 * handler throws it.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "WRONG_FILE_VALIDATEMOD")
public class ValidateModLogException extends Exception {
}
