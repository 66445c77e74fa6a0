/*
 * Checked exception answered with HTTP 400 and reason DELTA_TAG_NAME_NOT_CORRECT_EXCEPTION.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "DELTA_TAG_NAME_NOT_CORRECT_EXCEPTION")
public class DeltaTagNameNotCorrectException extends Exception
{
    /**
     * The given message is returned by getMessage, while the client still receives the fixed
     * annotation reason.
     */
    public DeltaTagNameNotCorrectException(String message)
    {
        super(message);
    }
}
