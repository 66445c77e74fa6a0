/*
 * Checked error in the ConverterException family that Spring answers with HTTP 409, reason
 * CANCELLED.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Действие прервано
 */
@ResponseStatus(value = HttpStatus.CONFLICT, reason = "CANCELLED")
public class CancelledException extends ConverterException {

    /**
     * Returns fixed Russian text whatever happened; getMessage stays null because no constructor
     * sets a message.
     */
    @Override
    public String getLocalizedMessage() {
        return "Процесс отменен. ";
    }

}
