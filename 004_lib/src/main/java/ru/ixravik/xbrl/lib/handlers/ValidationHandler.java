package ru.ixravik.xbrl.lib.handlers;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Обработчик ошибок разбора: ошибка валидации или разбора прерывает разбор документа.
 */
public class ValidationHandler implements ErrorHandler {

    @Override
    public void warning(SAXParseException exception) {
        // предупреждения разбор не прерывают
    }

    @Override
    public void error(SAXParseException exception) throws SAXException {
        throw exception;
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
        throw exception;
    }
}
