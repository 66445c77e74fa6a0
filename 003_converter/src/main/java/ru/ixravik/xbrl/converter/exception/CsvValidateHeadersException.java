/*
 * Checked exception for a general failure while checking a CSV file's headers, holding only that
 * file's path; Spring answers it with 400 and reason CSV_VALIDATE_HEADERS_EXCEPTION.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "CSV_VALIDATE_HEADERS_EXCEPTION")
public class CsvValidateHeadersException extends Exception {
    public String getFilePath() {
        return filePath;
    }
    /** Исключение при проверке заголовков csv-файла */
    private String filePath;
    public CsvValidateHeadersException(String filePath) {
        this.filePath = filePath;
    }
}
