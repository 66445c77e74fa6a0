/*
 * Checked exception answered with HTTP 400 and reason DUPLICATE_TEMPLATE_EXCEPTION.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "DUPLICATE_TEMPLATE_EXCEPTION")
public class DuplicateTemplateException extends Exception {
}
