/*
 * Unchecked exception with a caller-given message and no @ResponseStatus annotation.
 */
package ru.ixravik.xbrl.core.exception;

public class ImportProcessNotFoundException  extends RuntimeException {

    public ImportProcessNotFoundException(String message) {
        super(message);
    }
}
