/*
 * Checked exception answered with HTTP 400 and reason NOT_UNIQUE_FILE_NAME.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "NOT_UNIQUE_FILE_NAME")
public class FileNameIsNotUnique extends Exception {
}
