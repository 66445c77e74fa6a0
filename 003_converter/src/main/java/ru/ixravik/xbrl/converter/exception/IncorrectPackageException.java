/*
 * ConverterException subtype answered with HTTP 400 and reason INCORRECT_PACKAGE when it escapes a
 * handler.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(code = HttpStatus.BAD_REQUEST, reason = "INCORRECT_PACKAGE")
public class IncorrectPackageException extends ConverterException {
}
