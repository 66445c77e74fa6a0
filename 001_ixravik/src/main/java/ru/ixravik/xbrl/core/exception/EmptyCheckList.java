package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Пустые значения для проверки
 */
@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "EMPTY_CHECK_LIST")
public class EmptyCheckList extends Exception {

}
