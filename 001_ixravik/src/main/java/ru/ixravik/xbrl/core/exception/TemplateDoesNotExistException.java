/*
 * Checked marker exception with no message; Spring maps it to 400 when it escapes a handler.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "TEMPLATE_DOES_NOT_EXIST_EXCEPTION")
public class TemplateDoesNotExistException extends Exception {
}
