/*
 * Unchecked wrapper that keeps a message and the underlying cause together.
 */
package ru.ixravik.xbrl.converter.exception;

public class FileCreateException extends RuntimeException {
    public  FileCreateException(String msg, Throwable t) {
        super(msg, t);
    }
}
