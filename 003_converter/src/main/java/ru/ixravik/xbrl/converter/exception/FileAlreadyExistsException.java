/*
 * Checked exception answered with HTTP 409 FILE_ALREADY_EXISTS; distinct from
 * java.nio.file.FileAlreadyExistsException, so imports decide which is caught.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "FILE_ALREADY_EXISTS")
public class FileAlreadyExistsException extends Exception {

}
