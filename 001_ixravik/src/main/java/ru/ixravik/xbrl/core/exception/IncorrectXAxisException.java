package ru.ixravik.xbrl.core.exception;

/**
 * Некорректное значение оси X.
 */
public class IncorrectXAxisException extends Exception {
}
