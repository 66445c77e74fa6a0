/*
 * ConverterException subtype that Spring MVC answers with 400 Bad Request and reason
 * XBRL_IMPORT_ERROR.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(code = HttpStatus.BAD_REQUEST, reason = "XBRL_IMPORT_ERROR")
public class XbrlImportException extends ConverterException {
}
