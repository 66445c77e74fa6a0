/*
 * Checked exception that Spring MVC answers with 400 Bad Request and reason WRONG_TAXONOMY_PACKAGE
 * when a handler throws it.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "WRONG_TAXONOMY_PACKAGE")
public class WrongTaxonomyPackageException extends Exception {
}
