package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Исключение возникает, если указанные отчеты несовместимы
 */
@ResponseStatus(value = HttpStatus.NOT_ACCEPTABLE, reason = "INCOMPATIBLE_REPORTS_EXCEPTION")
public class IncompatibleReportsException extends Exception {
}
