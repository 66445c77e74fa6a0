/*
 * Checked exception answered with HTTP 400 CSV_DATA_NOT_VALID, the same reason as its unchecked
 * counterpart.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "CSV_DATA_NOT_VALID")
public class CsvDataNotValidException extends Exception {
}
