/*
 * Checked exception that Spring MVC answers with 400 Bad Request and reason
 * TEMPLATE_ARCHIVE_ENCRYPTION_EXCEPTION when a handler throws it.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "TEMPLATE_ARCHIVE_ENCRYPTION_EXCEPTION")
public class TemplateArchiveEncryptionException extends Exception {
}
