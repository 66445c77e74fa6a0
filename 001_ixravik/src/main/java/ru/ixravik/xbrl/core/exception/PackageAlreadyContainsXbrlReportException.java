package ru.ixravik.xbrl.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Пакет уже содержит XBRL-отчет
 */
@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "PACKAGE_ALREADY_CONTAINS_XBRL_REPORT")
public class PackageAlreadyContainsXbrlReportException extends Exception {
}
