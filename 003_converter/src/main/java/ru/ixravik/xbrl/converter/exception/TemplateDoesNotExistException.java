/*
 * Checked exception answered with 400 Bad Request and reason TEMPLATE_DOES_NOT_EXIST_EXCEPTION
 * when thrown from a Spring MVC handler.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "TEMPLATE_DOES_NOT_EXIST_EXCEPTION")
public class TemplateDoesNotExistException extends Exception {
}
