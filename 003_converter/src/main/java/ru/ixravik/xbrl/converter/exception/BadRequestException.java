/*
 * Checked exception answered with HTTP 400 and reason BAD_REQUEST when it escapes a controller.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "BAD_REQUEST")
public class BadRequestException extends Exception {
}
