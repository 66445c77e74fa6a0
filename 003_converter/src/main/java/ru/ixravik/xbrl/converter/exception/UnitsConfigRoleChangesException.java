/*
 * Checked exception whose caller-supplied message explains a units configuration role change
 * problem; Spring turns it into 400 with reason UNITS_ROLES_CHANGES_EXCEPTION.
 */
package ru.ixravik.xbrl.converter.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "UNITS_ROLES_CHANGES_EXCEPTION")
public class UnitsConfigRoleChangesException extends Exception {
    public UnitsConfigRoleChangesException(String message) {
        super(message);
    }
}
