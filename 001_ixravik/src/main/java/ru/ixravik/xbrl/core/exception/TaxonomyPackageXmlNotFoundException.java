/*
 * Checked marker exception with no message; Spring turns an instance that escapes a handler into a
 * 400 reply.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "TAXONOMY_PACKAGE_XML_NOT_FOUND")
public class TaxonomyPackageXmlNotFoundException extends Exception{

}
