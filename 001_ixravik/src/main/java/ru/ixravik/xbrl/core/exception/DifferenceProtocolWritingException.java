/*
 * Checked exception with no message that Spring answers with HTTP 409 and reason
 * DIFFERENCE_PROTOCOL_WRITING_ERROR.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "DIFFERENCE_PROTOCOL_WRITING_ERROR")
public class DifferenceProtocolWritingException extends Exception {
}
