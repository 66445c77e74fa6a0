/*
 * Checked exception holding a message and, when built with two arguments, the underlying throwable
 * as its cause.
 */
package ru.ixravik.delta.pped.exceptions;

public class SaveMultipartFilesToTmpDirException extends Exception {

    public SaveMultipartFilesToTmpDirException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public SaveMultipartFilesToTmpDirException(String msg) {
        super(msg);
    }
}
