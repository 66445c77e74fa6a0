package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Уведомляет о некорректном введенном адресе обновления таксономий.
 */
@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "INCORRECT_TAXONOMY_UPDATE_URL")
public class IncorrectTaxonomyUpdateUrl extends Exception {
}
