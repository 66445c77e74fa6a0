/*
 * Checked exception mapped to 400; getLocalizedMessage always returns a fixed Russian text saying
 * the XBRL data is not valid, so toString shows that text.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "XBRL_DATA_NOT_VALID")
public class XbrlDataNotValidException extends Exception {

    @Override
    public String getLocalizedMessage() {
        return "Xbrl-данные не действительны. ";
    }
}
