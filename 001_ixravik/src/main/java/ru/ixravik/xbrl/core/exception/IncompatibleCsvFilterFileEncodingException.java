/*
 * Checked exception with no message that Spring answers with HTTP 406 and reason
 * INCOMPATIBLE_CSV_FILTER_FILE_ENCODING.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.NOT_ACCEPTABLE, reason = "INCOMPATIBLE_CSV_FILTER_FILE_ENCODING")
public class IncompatibleCsvFilterFileEncodingException extends Exception {
}
