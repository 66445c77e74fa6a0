/*
 * Checked exception answered with HTTP 409 and reason INPUT_FILES_ARE_EQUAL.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "INPUT_FILES_ARE_EQUAL")
public class InputFilesAreEqualException extends Exception {
}
