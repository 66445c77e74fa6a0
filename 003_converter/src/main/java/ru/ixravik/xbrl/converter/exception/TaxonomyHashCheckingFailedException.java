/*
 * Checked exception answered with 409 Conflict and reason WRONG_TAXONOMY_HASH, a reason that
 * differs from the class name.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "WRONG_TAXONOMY_HASH")
public class TaxonomyHashCheckingFailedException extends Exception {
}
