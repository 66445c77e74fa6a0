/*
 * Checked exception answered with HTTP 400 DELETE_TEMPLATE_EXCEPTION that also carries a
 * caller-supplied message.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "DELETE_TEMPLATE_EXCEPTION")
public class DeleteTemplateException extends Exception {
    /**
     * The message is kept for getMessage; the HTTP reason stays the fixed annotation text.
     */
    public DeleteTemplateException(String message) {
        super(message);
    }
}
