/*
 * Wraps exceptions into new Result objects. Each overload first writes the application version at
 * info level and the caller's log text at error level, then constructs the Result. The
 * three-argument form also passes a separate message to Result.
 */
package ru.ixravik.xbrl.factory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.exceptions.XBRLCoreStarterException;
import ru.ixravik.xbrl.model.Result;
import ru.ixravik.xbrl.utils.AppProperties;

public class ResultFactory {
    private static final Logger log = LoggerFactory.getLogger(ResultFactory.class);

    /**
     * Calls whose argument has the static type XBRLCoreStarterException select this overload at
     * compile time.
     */
    public static Result createResult(XBRLCoreStarterException starterException, String logMessage) {
        addLogMessage(logMessage);

        return new Result(starterException);
    }

    public static Result createResult(Exception baseException, String logMessage) {
        addLogMessage(logMessage);

        return new Result(baseException);
    }

    public static Result createResult(Exception baseException, String message, String logMessage) {
        addLogMessage(logMessage);

        return new Result(baseException, message);
    }

    private static void addLogMessage(String logMessage) {
        log.info(AppProperties.APP_VERSION);
        log.error(logMessage);
    }
}
