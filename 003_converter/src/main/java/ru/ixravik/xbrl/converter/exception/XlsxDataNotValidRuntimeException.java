/*
 * Unchecked exception answered with 400 Bad Request and reason XLSX_DATA_NOT_VALID, and callers
 * need not declare it.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "XLSX_DATA_NOT_VALID")
public class XlsxDataNotValidRuntimeException extends RuntimeException {
}
