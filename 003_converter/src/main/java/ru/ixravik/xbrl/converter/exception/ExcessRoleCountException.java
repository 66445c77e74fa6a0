/*
 * Unchecked exception answered with HTTP 400, carrying a fixed message rather than an annotation
 * reason.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
public class ExcessRoleCountException extends RuntimeException {
    /**
     * With no annotation reason, the status comes from the annotation and this text is only the
     * exception message.
     */
    public ExcessRoleCountException() {
        super("EXCESS_ROLE_COUNT_EXCEPTION");
    }
}
