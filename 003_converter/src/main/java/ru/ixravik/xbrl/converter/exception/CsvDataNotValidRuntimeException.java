/*
 * Unchecked counterpart of CsvDataNotValidException with the same HTTP 400 CSV_DATA_NOT_VALID,
 * usable where no throws clause is allowed.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "CSV_DATA_NOT_VALID")
public class CsvDataNotValidRuntimeException extends RuntimeException {
}
