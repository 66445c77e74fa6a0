/*
 * Unchecked exception for HTTP 400; the annotation sets no reason, so the
 * EXCESS_ROLE_COUNT_EXCEPTION code travels as the exception message instead.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Возникает при избыточном количестве ролей
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class ExcessRoleCountException extends RuntimeException {
    public ExcessRoleCountException() {
        super("EXCESS_ROLE_COUNT_EXCEPTION");
    }
}
