package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Некорректный пакет XBRL
 */
@ResponseStatus(code = HttpStatus.BAD_REQUEST, reason = "INCORRECT_PACKAGE")
public class IncorrectPackageException extends ConverterException {

}
