/*
 * ConverterException subtype answered with HTTP 500 Internal Server Error and reason
 * MOVE_FILE_ERROR.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(code = HttpStatus.INTERNAL_SERVER_ERROR, reason = "MOVE_FILE_ERROR")
public class MoveFileException extends ConverterException {

}
