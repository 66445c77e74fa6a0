/*
 * Checked error in the ConverterException family with no message that Spring answers with HTTP 500
 * and reason MOVE_FILE_ERROR.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(code = HttpStatus.INTERNAL_SERVER_ERROR, reason = "MOVE_FILE_ERROR")
public class MoveFileException extends ConverterException {

}
