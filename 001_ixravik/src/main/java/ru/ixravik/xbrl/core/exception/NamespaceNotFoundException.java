/*
 * Unchecked exception with no message that Spring answers with HTTP 500 and reason
 * NAMESPACE_NOT_FOUND.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(code = HttpStatus.INTERNAL_SERVER_ERROR, reason = "NAMESPACE_NOT_FOUND")
public class NamespaceNotFoundException extends RuntimeException {

}
