/*
 * Unchecked exception with no message that Spring answers with HTTP 400 and reason
 * CELL_DATA_VALIDATION_ERROR.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "CELL_DATA_VALIDATION_ERROR")
public class CellDataValidationException extends RuntimeException {
}
