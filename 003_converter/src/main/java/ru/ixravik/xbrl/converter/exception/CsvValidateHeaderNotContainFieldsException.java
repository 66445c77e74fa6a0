/*
 * Checked exception naming a CSV file and the required header field it lacks; Spring maps it to
 * 400 with reason CSV_VALIDATE_HEADER_NOT_CONTAIN_FIELDS, and the getters expose both values for
 * building a detailed report.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "CSV_VALIDATE_HEADER_NOT_CONTAIN_FIELDS")
public class CsvValidateHeaderNotContainFieldsException extends Exception {
    public String getFilePath() {
        return filePath;
    }
    public String getField() {
        return field;
    }
    /** Обязательные поле отсутствует в заголовке csv-файла */
    private String filePath;
    private String field;
    public CsvValidateHeaderNotContainFieldsException(String filePath, String field) {
        this.filePath = filePath;
        this.field = field;
    }
}
