/*
 * Checked exception that Spring MVC answers with 409 Conflict, not 500, and reason
 * WRITE_FILE_ERROR.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "WRITE_FILE_ERROR")
public class WriteFileException extends Exception {
}
