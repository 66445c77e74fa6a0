/*
 * Checked exception with no message that Spring answers with HTTP 409 and reason
 * INPUT_FILES_ARE_EQUAL.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "INPUT_FILES_ARE_EQUAL")
public class InputFilesAreEqualException extends Exception {
}
