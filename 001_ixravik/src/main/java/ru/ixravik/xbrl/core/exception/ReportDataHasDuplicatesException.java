/*
 * Checked exception whose message comes from the caller and goes straight to Exception; if it
 * escapes a Spring handler, the reply is 409.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "REPORT_DATA_HAS_DUPLICATES_EXCEPTION")
public class ReportDataHasDuplicatesException extends Exception {

    public ReportDataHasDuplicatesException(String message) {
        super(message);
    }
}
