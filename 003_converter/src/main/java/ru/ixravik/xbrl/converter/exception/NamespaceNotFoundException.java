/*
 * Unchecked exception answered with HTTP 500 and reason NAMESPACE_NOT_FOUND, needing no throws
 * clause.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(code = HttpStatus.INTERNAL_SERVER_ERROR, reason = "NAMESPACE_NOT_FOUND")
public class NamespaceNotFoundException extends RuntimeException {
}
