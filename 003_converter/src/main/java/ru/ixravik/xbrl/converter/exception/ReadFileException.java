/*
 * Checked exception answered with HTTP 503 Service Unavailable and reason READ_FILE_ERROR.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.SERVICE_UNAVAILABLE, reason = "READ_FILE_ERROR")
public class ReadFileException extends Exception {

}
