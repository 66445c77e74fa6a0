/*
 * Checked exception for HTTP 400 with reason DELETE_TEMPLATE_EXCEPTION; the caller's text becomes
 * getMessage while the HTTP reason stays fixed.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "DELETE_TEMPLATE_EXCEPTION")
public class DeleteTemplateException extends Exception {
    public DeleteTemplateException(String message) {
        super(message);
    }
}
