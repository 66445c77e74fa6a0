/*
 * Unchecked exception with the same HTTP 400 reason CSV_DATA_NOT_VALID, but no message or
 * localized text.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "CSV_DATA_NOT_VALID")
public class CsvDataNotValidRuntimeException extends RuntimeException {
}
