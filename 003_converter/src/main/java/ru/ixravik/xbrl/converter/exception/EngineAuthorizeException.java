/*
 * Subtype of CommandExecutionException that adds nothing, so a catch of the parent also catches
 * it.
 */
package ru.ixravik.xbrl.converter.exception;

public class EngineAuthorizeException extends CommandExecutionException {
}
