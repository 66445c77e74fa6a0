/*
 * Checked exception that Spring MVC answers with 409 Conflict and reason
 * REPORT_DATA_HAS_DUPLICATES_EXCEPTION.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "REPORT_DATA_HAS_DUPLICATES_EXCEPTION")
public class ReportDataHasDuplicatesException extends Exception {

    /**
     * The message is available through getMessage(), but the HTTP reason still comes from the
     * annotation.
     */
    public ReportDataHasDuplicatesException(String message) {
        super(message);
    }
}
