/*
 * Checked exception answered with HTTP 400 and reason PACKAGE_ALREADY_CONTAINS_XBRL_REPORT.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "PACKAGE_ALREADY_CONTAINS_XBRL_REPORT")
public class PackageAlreadyContainsXbrlReportException extends Exception {
}
