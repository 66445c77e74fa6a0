/*
 * Checked exception for HTTP 400 with reason INCORRECT_XLSX_HEADER; the caller's detail text goes
 * into getMessage, not into the fixed reason.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "INCORRECT_XLSX_HEADER")
public class IncorrectXlsxHeaderException extends Exception {
    public IncorrectXlsxHeaderException(String message) {
        super(message);
    }
}
