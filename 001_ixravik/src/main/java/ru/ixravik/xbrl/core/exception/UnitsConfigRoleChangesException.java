/*
 * Checked exception whose message comes from the caller; it has no HTTP status mapping.
 */
package ru.ixravik.xbrl.core.exception;

public class UnitsConfigRoleChangesException extends Exception {

	public UnitsConfigRoleChangesException(String message) {
		super(message);
	}
}
