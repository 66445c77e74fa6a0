/*
 * Checked exception that Spring answers with HTTP 409, reason FILE_ALREADY_EXISTS; it is unrelated
 * to java.nio.file.FileAlreadyExistsException, so imports must pick this one explicitly.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Файл уже существует.
 */
@ResponseStatus(value = HttpStatus.CONFLICT, reason = "FILE_ALREADY_EXISTS")
public class FileAlreadyExistsException extends Exception {
    @Override
    public String getLocalizedMessage() {
        return "Файл уже существует. ";
    }
}
