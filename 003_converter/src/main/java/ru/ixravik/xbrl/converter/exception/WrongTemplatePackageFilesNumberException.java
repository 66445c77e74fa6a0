/*
 * Checked exception answered with 400 Bad Request and reason
 * WRONG_TEMPLATE_PACKAGE_FILES_NUMBER_EXCEPTION when it escapes a Spring MVC handler.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "WRONG_TEMPLATE_PACKAGE_FILES_NUMBER_EXCEPTION")
public class WrongTemplatePackageFilesNumberException extends Exception {
}
