/*
 * Extends ConverterException and maps to 400; getLocalizedMessage returns a fixed Russian text for
 * an import error, whatever message is held.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(code = HttpStatus.BAD_REQUEST, reason = "XBRL_IMPORT_ERROR")
public class XbrlImportException extends ConverterException {

    @Override
    public String getLocalizedMessage() {
        return "Ошибка импорта. ";
    }
}
