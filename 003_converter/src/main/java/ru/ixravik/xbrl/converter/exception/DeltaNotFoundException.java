/*
 * Checked exception answered with HTTP 400 and reason DELTA_NOT_FOUND_EXCEPTION.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "DELTA_NOT_FOUND_EXCEPTION")
public class DeltaNotFoundException extends Exception
{
}
