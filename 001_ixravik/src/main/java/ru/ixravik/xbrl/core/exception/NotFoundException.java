/*
 * Checked error in the ConverterException family that Spring answers with HTTP 404 and reason
 * NOT_FOUND; its localized message is fixed Russian text, while getMessage stays null.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.NOT_FOUND, reason = "NOT_FOUND")
public class NotFoundException extends ConverterException {

    @Override
    public String getLocalizedMessage() {
        return "Не удалось найти. ";
    }
}
