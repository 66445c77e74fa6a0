/*
 * Checked exception answered with HTTP 400 and reason EMPTY_CHECK_LIST.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "EMPTY_CHECK_LIST")
public class EmptyCheckList extends Exception {
}
