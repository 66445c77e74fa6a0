/*
 * Checked exception answered with HTTP 400 and reason INCORRECT_XLSX_HEADER.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "INCORRECT_XLSX_HEADER")
public class IncorrectXlsxHeaderException extends Exception
{
    /**
     * The message describing the header problem is kept for getMessage; the client still gets the
     * fixed reason.
     */
    public IncorrectXlsxHeaderException(String message)
    {
        super(message);
    }
}
