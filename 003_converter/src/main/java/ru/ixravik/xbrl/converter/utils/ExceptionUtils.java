package ru.ixravik.xbrl.converter.utils;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.converter.utils.functional.ThrowingConsumer;

public class ExceptionUtils {
    private static final Logger log = LoggerFactory.getLogger(ExceptionUtils.class.getName());

    // оборачиваем ThrowingConsumer: при исключении пишем ошибку в лог
    // и завершаем программу
    public static <T> Consumer<T> throwingConsumerWrapper(
            ThrowingConsumer<T, Exception> throwingConsumer) {

        // Any exception from the wrapped consumer is logged with its full stack trace. The JVM
        // then exits with status -1, stopping the whole program rather than just this call.
        return i -> {
            try {
                throwingConsumer.accept(i);
            } catch (Exception ex) {
                log.error("Fatal error " + ex.getMessage());
                // выведет полный stack trace с помощью логгера
                log.error(org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(ex));
                System.exit(-1);
                throw new RuntimeException(ex);

            }
        };
    }

    private ExceptionUtils() {
        // the class may not be constructed
    }
}
