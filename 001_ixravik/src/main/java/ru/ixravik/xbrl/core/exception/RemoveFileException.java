/*
 * Spring MVC answers this ConverterException subtype with status 500 and reason REMOVE_FILE_ERROR
 * when a handler throws it.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(code = HttpStatus.INTERNAL_SERVER_ERROR, reason = "REMOVE_FILE_ERROR")
public class RemoveFileException extends ConverterException {
}
