/*
 * Checked exception with no message that Spring answers with HTTP 409 and reason
 * FILES_STRUCTURE_IS_EQUAL.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "FILES_STRUCTURE_IS_EQUAL")
public class FilesStructuresAreEqualException extends Exception {
}
