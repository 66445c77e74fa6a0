package ru.ixravik.delta.pped.exceptions;

/**
 * Ошибка сохранения загруженного файла в хранилище; checked, с причиной, если она есть.
 */
public class FileStorageException extends Exception {

    public FileStorageException(String msg) {
        super(msg);
    }

    public FileStorageException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
