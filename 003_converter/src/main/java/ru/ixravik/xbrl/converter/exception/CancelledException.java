/*
 * Checked ConverterException subtype answered with HTTP 409 CANCELLED; a catch of
 * ConverterException also catches it.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "CANCELLED")
public class CancelledException extends ConverterException {
}
