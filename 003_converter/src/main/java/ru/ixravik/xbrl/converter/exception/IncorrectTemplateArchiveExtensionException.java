/*
 * Checked exception answered with HTTP 400 and reason INCORRECT_TEMPLATE_ARCHIVE_EXTENSION.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "INCORRECT_TEMPLATE_ARCHIVE_EXTENSION")
public class IncorrectTemplateArchiveExtensionException extends Exception
{
}
