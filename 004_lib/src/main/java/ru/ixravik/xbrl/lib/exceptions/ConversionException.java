/*
 * Checked exception for a failed xbrl-to-table conversion, carrying an Error category beside the
 * message and cause.
 */
package ru.ixravik.xbrl.lib.exceptions;

/**
 * Класс ошибки при переводе xbrl-отчета в табличное представление.
 */
public class ConversionException extends Exception {

    private final Error errorType;

    public ConversionException(Error e, String msg, Throwable t) {
        super(msg, t);
        this.errorType = e;
    }

    /**
     * Returns the category text, not the message passed in.
     */
    @Override
    public String getLocalizedMessage() {
        return errorType.toString();
    }

    public Error getErrorType() {
        return errorType;
    }
}
