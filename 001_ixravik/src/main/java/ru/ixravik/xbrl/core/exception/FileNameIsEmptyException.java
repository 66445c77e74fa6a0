package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Имя файла пустое
 */
@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "EMPTY_FILE_NAME")
public class FileNameIsEmptyException extends Exception {
}
