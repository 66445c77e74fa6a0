/*
 * Extends ConverterException and maps to 500; getLocalizedMessage always returns a fixed Russian
 * text for an unzipping error, whatever message is stored.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR, reason = "ZIP_EXTRACT_FILE_ERROR")
public class ZipExtractFileException extends ConverterException {

    @Override
    public String getLocalizedMessage() {
        return "Ошибка разархивирования. ";
    }
}
