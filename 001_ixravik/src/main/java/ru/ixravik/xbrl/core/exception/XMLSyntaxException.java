/*
 * Checked exception whose message comes from the caller and goes to Exception; Spring replies 400
 * when it escapes a handler.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "XML_SYNTAX_EXCEPTION")
public class XMLSyntaxException extends Exception {
    public XMLSyntaxException(String message) {
        super(message);
    }
}
