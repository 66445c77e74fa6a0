/*
 * Checked exception mapped to 409; getLocalizedMessage always returns the fixed Russian text for a
 * file write error, whatever message is stored.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "WRITE_FILE_ERROR")
public class WriteFileException extends Exception{

    @Override
    public String getLocalizedMessage() {
        return "Ошибка при записи файла. ";
    }

}
