package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Имя файла не уникальное
 */
@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "NOT_UNIQUE_FILE_NAME")
public class FileNameIsNotUnique extends Exception {
}
