/*
 * Checked exception for HTTP 400 with reason INCORRECT_TEMPLATE_ARCHIVE_EXCEPTION; it always
 * carries a fixed Russian message saying no properly named zip archive exists at the template
 * path.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "INCORRECT_TEMPLATE_ARCHIVE_EXCEPTION")
public class IncorrectTemplateArchiveException extends Exception {
    public IncorrectTemplateArchiveException() {
        super("По указанному пути шаблона не найден zip-архив с корректным названием");
    }
}
