/*
 * Checked exception answered with 400 Bad Request and reason TAXONOMY_PACKAGE_XML_NOT_FOUND when a
 * Spring MVC handler throws it.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "TAXONOMY_PACKAGE_XML_NOT_FOUND")
public class TaxonomyPackageXmlNotFoundException extends Exception {
}
