/*
 * Checked exception mapped to 400 whose only constructor sets a fixed Russian message: the
 * template archive must be closed with the standard password.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "TEMPLATE_ARCHIVE_ENCRYPTION_EXCEPTION")
public class TemplateArchiveEncryptionException extends Exception {

	public TemplateArchiveEncryptionException() {
		super("Архив шаблона должен быть закрыт стандартным паролем");
	}
}
