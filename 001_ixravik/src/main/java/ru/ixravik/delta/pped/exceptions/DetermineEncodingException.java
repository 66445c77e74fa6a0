/*
 * Checked exception that carries a message and, through the two-argument constructor, the
 * underlying cause.
 */
package ru.ixravik.delta.pped.exceptions;

public class DetermineEncodingException extends Exception {

    public DetermineEncodingException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public DetermineEncodingException(String msg) {
        super(msg);
    }
}
