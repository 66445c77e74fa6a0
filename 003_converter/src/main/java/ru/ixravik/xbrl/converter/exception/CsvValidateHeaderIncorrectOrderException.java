/*
 * Checked exception carrying the path of a CSV file whose header fields come in an unexpected
 * order; when Spring handles it, the response is 400 with reason
 * CSV_VALIDATE_HEADER_INCORRECT_ORDER.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "CSV_VALIDATE_HEADER_INCORRECT_ORDER")
public class CsvValidateHeaderIncorrectOrderException extends Exception {
    public String getFilePath() {
        return filePath;
    }
    /** Неожиданный порядок полей в заголовке csv-файла */
    private String filePath;
    public CsvValidateHeaderIncorrectOrderException(String filePath) {
        this.filePath = filePath;
    }
}
