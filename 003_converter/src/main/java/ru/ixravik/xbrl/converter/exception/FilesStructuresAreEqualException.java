/*
 * Checked exception answered with HTTP 409 and reason FILES_STRUCTURE_IS_EQUAL, spelled with
 * singular STRUCTURE and IS.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "FILES_STRUCTURE_IS_EQUAL")
public class FilesStructuresAreEqualException extends Exception {
}
