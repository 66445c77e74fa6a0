/*
 * Checked exception that Spring answers with HTTP 409 and reason
 * ACCESS_DENIED_TO_SELECTED_DIRECTORY; it carries no message.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "ACCESS_DENIED_TO_SELECTED_DIRECTORY")
public class AccessDeniedDirectoryException extends Exception {
}
