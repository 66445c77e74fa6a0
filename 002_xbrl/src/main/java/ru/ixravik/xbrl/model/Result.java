package ru.ixravik.xbrl.model;

import lombok.Getter;
import lombok.ToString;

/**
 * The outcome handed back for a failed call: the exception and the message to show, which is the
 * exception's own message unless one is given.
 */
@Getter
@ToString
public class Result {
    private final Exception exception;
    private final String message;

    public Result(Exception exception) {
        this(exception, exception.getMessage());
    }

    public Result(Exception exception, String message) {
        this.exception = exception;
        this.message = message;
    }
}
