/*
 * Checked exception that Spring MVC answers with status 500 and reason SAVE_PACKAGE_ERROR when a
 * handler throws it.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR, reason = "SAVE_PACKAGE_ERROR")
public class SavePackageException extends Exception {
}
