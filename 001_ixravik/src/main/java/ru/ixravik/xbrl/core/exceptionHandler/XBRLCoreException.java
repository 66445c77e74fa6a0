package ru.ixravik.xbrl.core.exceptionHandler;

import lombok.Getter;

/**
 * Error of the xbrl core with a message key and its arguments; GlobalExceptionHandler looks the key
 * up in the message source.
 */
@Getter
public class XBRLCoreException extends RuntimeException {

    private final String messageKey;

    private final Object[] args;

    public XBRLCoreException(String messageKey, Object... args) {
        super(messageKey);
        this.messageKey = messageKey;
        this.args = args;
    }
}
