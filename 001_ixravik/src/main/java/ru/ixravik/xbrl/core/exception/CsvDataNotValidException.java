/*
 * Checked exception for Spring's HTTP 400 with reason CSV_DATA_NOT_VALID.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "CSV_DATA_NOT_VALID")
public class CsvDataNotValidException extends Exception {

    /**
     * Returns fixed Russian text whatever the cause; getMessage stays null since no message is
     * set.
     */
    @Override
    public String getLocalizedMessage() {
        return "CSV-данные не действительны. ";
    }
}
