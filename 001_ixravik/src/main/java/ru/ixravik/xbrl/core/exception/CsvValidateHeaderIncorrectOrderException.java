/*
 * Checked exception that Spring answers with HTTP 400 and reason
 * CSV_VALIDATE_HEADER_INCORRECT_ORDER; it records which CSV file failed.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Некорректный ввод заголовков csv. Например порядок неверный
 */
@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "CSV_VALIDATE_HEADER_INCORRECT_ORDER")
public class CsvValidateHeaderIncorrectOrderException extends Exception {
    /**
     * Holds the path as passed in, possibly null; the fixed HTTP reason does not include it, so
     * only getFilePath exposes it.
     */
    private String filePath;

    public CsvValidateHeaderIncorrectOrderException(final String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
