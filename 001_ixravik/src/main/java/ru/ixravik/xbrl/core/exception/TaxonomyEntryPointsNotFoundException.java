/*
 * Checked exception with no message or state; an instance that escapes a handler gives a 400
 * response with its reason.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "TAXONOMY_ENTRY_POINTS_NOT_FOUND")
public class TaxonomyEntryPointsNotFoundException extends Exception {
}
