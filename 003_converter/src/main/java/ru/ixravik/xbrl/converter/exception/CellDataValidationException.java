/*
 * Unchecked exception answered with HTTP 400 and reason CELL_DATA_VALIDATION_ERROR, needing no
 * throws declaration.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "CELL_DATA_VALIDATION_ERROR")
public class CellDataValidationException extends RuntimeException {

}
