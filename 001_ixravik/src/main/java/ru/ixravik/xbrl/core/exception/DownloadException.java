package ru.ixravik.xbrl.core.exception;

/**
 * Ошибка загрузки
 */
public class DownloadException extends Exception {
}
