/*
 * Checked marker exception mapped to 409; its reason code does not repeat the class name.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "WRONG_TAXONOMY_HASH")
public class TaxonomyHashCheckingFailedException extends Exception {
}
