/*
 * ConverterException subtype answered with HTTP 404 and reason NOT_FOUND.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.NOT_FOUND, reason = "NOT_FOUND")
public class NotFoundException extends ConverterException {
}
