/*
 * Checked exception that Spring answers with HTTP 400 and reason
 * CSV_VALIDATE_HEADER_NOT_CONTAIN_FIELDS; it records the CSV file and the absent header field.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Не содержится определенное поле в заголовке
 */
@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "CSV_VALIDATE_HEADER_NOT_CONTAIN_FIELDS")
public class CsvValidateHeaderNotContainFieldsException extends Exception {

    private String filePath;

    private String field;

    /**
     * Neither value goes into the exception message or the HTTP reason; callers read them through
     * the getters.
     */
    public CsvValidateHeaderNotContainFieldsException(final String filePath, final String field) {
        this.filePath = filePath;
        this.field = field;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getField() {
        return field;
    }
}
