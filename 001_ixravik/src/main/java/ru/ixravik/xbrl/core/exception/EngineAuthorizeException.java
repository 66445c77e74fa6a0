package ru.ixravik.xbrl.core.exception;

/**
 * Ошибка авторизации на движке
 */
public class EngineAuthorizeException extends CommandExecutionException {
}
