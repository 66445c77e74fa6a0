package ru.ixravik.xbrl.core.exception;

/**
 * Корневое исключение конвертера
 */
public class ConverterException extends Exception {
}
