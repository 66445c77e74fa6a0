/*
 * Checked exception for HTTP 400 with reason INCORRECT_XLSX_STRUCTURE; the caller's detail text
 * goes into getMessage, while the HTTP reason stays fixed.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "INCORRECT_XLSX_STRUCTURE")
public class IncorrectXlsxStructureException extends Exception {
    public IncorrectXlsxStructureException(String message) {
        super(message);
    }
}
