/*
 * Checked exception mapped to 400 whose only constructor sets a fixed Russian message saying the
 * archive is not a taxonomy package.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "WRONG_TAXONOMY_PACKAGE")
public class WrongTaxonomyPackageException extends Exception{

	public WrongTaxonomyPackageException() {
		super("Архив не является пакетом таксономии");
	}

}
