/*
 * Extends the Apache Commons Lang exception helpers with a wrapper that lets a consumer which
 * throws checked exceptions be used where a plain Consumer is needed. Any exception is logged with
 * its stack trace, and the process then exits with status -1.
 */
package ru.ixravik.xbrl.core.utils;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.utils.functional.ThrowingConsumer;

public class ExceptionUtils extends org.apache.commons.lang3.exception.ExceptionUtils {
    private static final Logger log = LoggerFactory.getLogger(ExceptionUtils.class.getName());

    public static <T> Consumer<T> throwingConsumerWrapper(
            ThrowingConsumer<T, Exception> throwingConsumer) {

        return i -> {
            try {
                throwingConsumer.accept(i);
            } catch (Exception e) {
                log.error("Fatal error " + e.getMessage());
                log.error(ExceptionUtils.getStackTrace(e));
                System.exit(-1);
                throw new RuntimeException(e);
            }
        };
    }
    private ExceptionUtils(){}
}
