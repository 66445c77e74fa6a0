/*
 * Checked exception that Spring answers with HTTP 400 and reason CSV_VALIDATE_HEADERS_EXCEPTION;
 * it keeps the offending CSV file's path.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Ошибка при попытке извлечь данные из заголовка csv
 */
@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "CSV_VALIDATE_HEADERS_EXCEPTION")
public class CsvValidateHeadersException extends Exception {
    private String filePath;

    /**
     * No message is set, so getMessage is null and only the path describes the failure.
     */
    public CsvValidateHeadersException(final String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
