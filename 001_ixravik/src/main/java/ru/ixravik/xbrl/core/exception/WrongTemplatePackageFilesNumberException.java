/*
 * Checked exception mapped to 400; its only constructor sets a fixed Russian message saying the
 * uploaded archive holds the wrong number of files.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "WRONG_TEMPLATE_PACKAGE_FILES_NUMBER_EXCEPTION")
public class WrongTemplatePackageFilesNumberException extends Exception {

	public WrongTemplatePackageFilesNumberException() {
		super("Загружаемый архив содержит неверное количество файлов");
	}

}
