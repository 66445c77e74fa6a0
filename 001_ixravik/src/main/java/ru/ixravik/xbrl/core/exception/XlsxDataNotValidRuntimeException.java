/*
 * Unchecked exception with no message; when it escapes a Spring handler, the reply is 400 with its
 * reason.
 */
package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "XLSX_DATA_NOT_VALID")
public class XlsxDataNotValidRuntimeException extends RuntimeException {

}
