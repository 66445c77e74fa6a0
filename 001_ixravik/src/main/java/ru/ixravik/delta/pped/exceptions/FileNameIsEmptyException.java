/*
 * Checked exception with no message that Spring MVC turns into a 400 response with reason
 * EMPTY_FILE_NAME.
 */
package ru.ixravik.delta.pped.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "EMPTY_FILE_NAME")
public class FileNameIsEmptyException extends Exception {

}
