/*
 * Checked exception with no message that Spring answers with HTTP 503 and reason READ_FILE_ERROR.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.SERVICE_UNAVAILABLE, reason = "READ_FILE_ERROR")
public class ReadFileException extends Exception {

}
