/*
 * Checked exception with no message that Spring answers with HTTP 400 and reason
 * DUPLICATE_TEMPLATE_EXCEPTION.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "DUPLICATE_TEMPLATE_EXCEPTION")
public class DuplicateTemplateException extends Exception {
}
