/*
 * Unchecked exception carrying a caller message, with no HTTP status annotation of its own.
 */
package ru.ixravik.xbrl.converter.exception;

public class ImportProcessNotFoundException extends RuntimeException {

    public ImportProcessNotFoundException(String msg) {
        super(msg);
    }
}
