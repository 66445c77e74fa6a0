/*
 * Checked exception that, if it escapes a Spring MVC handler, produces a 500 response with reason
 * LOAD_METADATA_EXCEPTION, whichever constructor built it.
 */
package ru.ixravik.delta.pped.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR, reason = "LOAD_METADATA_EXCEPTION")
public class LoadMetadataException extends Exception {

    /**
     * Supplies a fixed Russian default message so callers need not pass one.
     */
    public LoadMetadataException() {

        super("Ошибка загрузки метаданных");

    }

    public LoadMetadataException(String message) {
        super(message);
    }

    public LoadMetadataException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause, Throwable takes the message from the cause's toString, or null if the
     * cause is null.
     */
    public LoadMetadataException(Throwable cause) {
        super(cause);
    }
}
