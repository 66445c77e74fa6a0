/*
 * Checked exception answered with 409 Conflict and reason TAXONOMY_VERSION_EXISTS when it escapes
 * a Spring MVC handler.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "TAXONOMY_VERSION_EXISTS")
public class TaxonomyVersionExistsException extends Exception {
}
