/*
 * Exception type that passes a message key and its format arguments unchanged to
 * XBRLCoreException.
 */
package ru.ixravik.xbrl.core.service.printtemplate.exception;

import ru.ixravik.xbrl.core.exceptionHandler.XBRLCoreException;

public class TemplateXmlException extends XBRLCoreException {
    public TemplateXmlException(String messageKey, Object... args) {
        super(messageKey, args);
    }
}
