/*
 * Unchecked exception keeping a format and the value checked against it; its message is the format
 * appended to OPEN_AXIS_VALIDATION_EXCEPTION-, and Spring answers it with 400.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
public class OpenAxisValidationException extends RuntimeException {
    public OpenAxisValidationException(String format, String value) {
        super(String.format("OPEN_AXIS_VALIDATION_EXCEPTION-%s", format));
        this.format = format;
        this.value = value;
    }
    String value;
    String format;

    public String getValue() {
        return value;
    }

    public String getFormat() {
        return format;
    }
}
