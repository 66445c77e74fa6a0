/*
 * Checked exception that Spring MVC answers with 400 Bad Request, not 404, and reason
 * TAXONOMY_ENTRY_POINTS_NOT_FOUND.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "TAXONOMY_ENTRY_POINTS_NOT_FOUND")
public class TaxonomyEntryPointsNotFoundException extends Exception {
}
