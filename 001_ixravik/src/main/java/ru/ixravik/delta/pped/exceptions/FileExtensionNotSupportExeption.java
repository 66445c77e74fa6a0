/*
 * Checked exception carrying a message, optionally with the underlying cause, so callers must
 * declare or catch it.
 */
package ru.ixravik.delta.pped.exceptions;

public class FileExtensionNotSupportExeption extends Exception {
    /**
     * Расширение файла не поддерживается
     * @param msg
     */
    public FileExtensionNotSupportExeption(String msg) {
        super(msg);
    }

    /**
     * Keeps the original throwable as the cause so its stack trace stays attached.
     */
    public FileExtensionNotSupportExeption(String msg, Throwable cause) {
        super(msg, cause);
    }
}
