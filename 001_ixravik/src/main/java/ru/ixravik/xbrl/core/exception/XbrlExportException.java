/*
 * Extends ConverterException and maps to 500; getLocalizedMessage returns a fixed Russian
 * export-error text, which the rewritable-file subclass inherits.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(code = HttpStatus.INTERNAL_SERVER_ERROR, reason = "XBRL_EXPORT_ERROR")
public class XbrlExportException extends ConverterException {

    @Override
    public String getLocalizedMessage() {
        return "Ошибка экспорта Xbrl. ";
    }

}
