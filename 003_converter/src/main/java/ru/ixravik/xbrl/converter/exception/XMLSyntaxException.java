/*
 * Checked exception that Spring MVC answers with 400 Bad Request and reason XML_SYNTAX_EXCEPTION.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "XML_SYNTAX_EXCEPTION")
public class XMLSyntaxException extends Exception {

    /**
     * The required detail message is returned by getMessage(), while the HTTP reason still comes
     * from the annotation.
     */
    public XMLSyntaxException(String message) {
        super(message);
    }
}
