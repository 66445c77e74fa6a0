package ru.ixravik.xbrl.core.exception;

/**
 * Исключение, пробрасываемое при пропуске строки в Таблице.
 *
 */
public class SkipTlbException extends Exception {
}
