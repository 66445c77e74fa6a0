/*
 * Checked exception mapped to 409; every instance carries the same fixed Russian message that this
 * taxonomy version is already loaded.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.CONFLICT, reason = "TAXONOMY_VERSION_EXISTS")
public class TaxonomyVersionExistsException extends Exception{

	public TaxonomyVersionExistsException() {
		super("Версия таксономии уже загружена");
	}

}
