/*
 * Checked exception answered with HTTP 409 Conflict and reason
 * ACCESS_DENIED_TO_SELECTED_DIRECTORY.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "ACCESS_DENIED_TO_SELECTED_DIRECTORY")
public class AccessDeniedDirectoryException extends Exception {
}
