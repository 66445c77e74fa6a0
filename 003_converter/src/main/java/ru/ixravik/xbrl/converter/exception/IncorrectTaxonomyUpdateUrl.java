/*
 * Checked exception answered with HTTP 400 and reason INCORRECT_TAXONOMY_UPDATE_URL.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "INCORRECT_TAXONOMY_UPDATE_URL")
public class IncorrectTaxonomyUpdateUrl extends Exception {
}
