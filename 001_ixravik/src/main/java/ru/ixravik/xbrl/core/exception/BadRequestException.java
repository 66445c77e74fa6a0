package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Некорректный вызов метода REST-сервиса
 */
@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "BAD_REQUEST")
public class BadRequestException extends Exception {
}
