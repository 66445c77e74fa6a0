/*
 * Checked error in the ConverterException family that Spring answers with HTTP 409 and reason
 * INCOMPATIBLE_SCHEMA_REF_ERROR; its localized message is fixed Russian text, while getMessage
 * stays null.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(code = HttpStatus.CONFLICT, reason = "INCOMPATIBLE_SCHEMA_REF_ERROR")
public class IncompatibleSchemaRefException extends ConverterException {

    @Override
    public String getLocalizedMessage() {
        return "Несовместимая схема. ";
    }
}
