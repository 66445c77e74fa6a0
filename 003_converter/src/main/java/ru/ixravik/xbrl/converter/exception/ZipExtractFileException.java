/*
 * ConverterException subtype that Spring MVC answers with 500 Internal Server Error and reason
 * ZIP_EXTRACT_FILE_ERROR.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR, reason="ZIP_EXTRACT_FILE_ERROR")
public class ZipExtractFileException extends ConverterException {
}
