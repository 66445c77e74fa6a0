/*
 * Checked exception that Spring answers with HTTP 400 and reason
 * DELTA_TAG_NAME_NOT_CORRECT_EXCEPTION, for a delta tag with a wrong name.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "DELTA_TAG_NAME_NOT_CORRECT_EXCEPTION")
public class DeltaTagNameNotCorrectException extends Exception {
    public DeltaTagNameNotCorrectException() {
        super("Неверное имя тэга Дельты");
    }

    /**
     * Replaces the default wrong-tag-name text with the caller's own message.
     */
    public DeltaTagNameNotCorrectException(String message) {
        super(message);
    }
}
