/*
 * Checks how ResultFactory.createResult fills a Result. The exception object is always kept as the
 * same instance. With two arguments the exception's own message wins over the second string, and
 * with three arguments the second argument replaces it.
 */
package ru.ixravik.xbrl.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import ru.ixravik.xbrl.exceptions.XBRLCoreStarterException;
import ru.ixravik.xbrl.model.Result;

class ResultFactoryTest {

    @Test
    void resultCarriesTheExceptionAndItsMessage() {
        XBRLCoreStarterException exception = new XBRLCoreStarterException("Не удалось запустить ядро");

        // The second string is not used as the message, as the assertions below show.
        Result result = ResultFactory.createResult(exception, "start failed");

        assertSame(exception, result.getException());
        assertEquals("Не удалось запустить ядро", result.getMessage());
    }

    @Test
    void givenMessageReplacesTheExceptionMessage() {
        IllegalStateException exception = new IllegalStateException("state");

        // Here the exception's text "state" is dropped in favour of the given message.
        Result result = ResultFactory.createResult(exception, "Отчёт не найден", "report missing");

        assertSame(exception, result.getException());
        assertEquals("Отчёт не найден", result.getMessage());
    }
}
