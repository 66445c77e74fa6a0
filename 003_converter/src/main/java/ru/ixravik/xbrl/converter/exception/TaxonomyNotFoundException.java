/*
 * ConverterException subtype whose annotation makes Spring MVC answer with 404 Not Found and
 * reason TAXONOMY_NOT_FOUND.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.NOT_FOUND, reason = "TAXONOMY_NOT_FOUND")
public class TaxonomyNotFoundException extends ConverterException {
}
