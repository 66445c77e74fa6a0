/*
 * Checked exception answered with 400 Bad Request and reason TEMPLATE_NOT_FOUND_EXCEPTION, and
 * kept separate from TemplateDoesNotExistException.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "TEMPLATE_NOT_FOUND_EXCEPTION")
public class TemplateNotFoundException extends Exception {
}
