/*
 * Checked exception answered with HTTP 406 Not Acceptable and reason
 * INCOMPATIBLE_TXT_FILTER_FILE_ENCODING.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.NOT_ACCEPTABLE, reason = "INCOMPATIBLE_TXT_FILTER_FILE_ENCODING")
public class IncompatibleTxtFilterFileEncodingException extends Exception {

}
