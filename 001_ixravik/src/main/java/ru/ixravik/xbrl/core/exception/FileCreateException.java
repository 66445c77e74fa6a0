/*
 * Unchecked wrapper that keeps both a message and the underlying cause.
 */
package ru.ixravik.xbrl.core.exception;

public class FileCreateException extends RuntimeException {

    public FileCreateException(String message, Throwable cause){
        super(message, cause);
    }
}
