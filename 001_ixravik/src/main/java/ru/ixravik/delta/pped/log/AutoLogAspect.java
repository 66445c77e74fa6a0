/*
 * Wraps each call to a method annotated with AutoLog. It writes start and finish lines to the
 * target class's log4j logger and opens an action record through the logger API service before the
 * call. It then closes that record as executed, with the call description, or as an error, with
 * the exception message. Failures are rethrown wrapped.
 */
package ru.ixravik.delta.pped.log;

import java.util.Arrays;

import lombok.RequiredArgsConstructor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

import ru.ixravik.delta.pped.config.ApplicationProperties;
import ru.ixravik.delta.pped.service.logger.ActionStates;
import ru.ixravik.delta.pped.service.logger.LoggerAPIService;
import ru.ixravik.delta.pped.service.logger.PPEDActions;

/**
 * Logs the start, finish and errors of methods annotated with {@link AutoLog}.
 */
@Aspect
@RequiredArgsConstructor
public class AutoLogAspect {
    private final LoggerAPIService loggerAPIService;
    private final ApplicationProperties applicationProperties;

    @Around("@annotation(ru.ixravik.delta.pped.log.AutoLog)")
    public Object doAutoLog(ProceedingJoinPoint joinPoint) throws Throwable {
        getLogger(joinPoint).info("AUTOLOG START {}", getMethodCall(joinPoint));
        // Starts at 0 so the catch block can still close a record if logActionBegin itself throws.
        long actionId = 0;
        try {
            actionId = loggerAPIService.logActionBegin(PPEDActions.PPED_COMMON, PPEDActions.getExtName(), applicationProperties.getVersion());
            Object result = joinPoint.proceed();
            loggerAPIService.logActionEnd(actionId, getMethodCall(joinPoint), ActionStates.EXECUTED.Id());
            return result;
        } catch (Throwable e) {
            getLogger(joinPoint).error("AUTOLOG START ERROR {}", getMethodCall(joinPoint), e);
            getLogger(joinPoint).error(e.getMessage(), e);
            loggerAPIService.logActionEnd(actionId, e.getLocalizedMessage(), ActionStates.ACTION_ERROR.Id());
            // Checked and unchecked failures alike reach the caller wrapped in a RuntimeException,
            // with the original as its cause.
            throw new RuntimeException(e);
        } finally {
            // Runs on both paths, after the action record is closed.
            getLogger(joinPoint).info("AUTOLOG FINISH {}", getMethodCall(joinPoint));
        }
    }

    private Logger getLogger(ProceedingJoinPoint joinPoint) {
        return LogManager.getLogger(joinPoint.getTarget().getClass());
    }

    private String getMethodCall(ProceedingJoinPoint joinPoint) {
        String className = joinPoint.getTarget().getClass().getName();
        String methodName = joinPoint.getSignature().getName();
        // With args 5 and "a" this gives com.x.Svc#run([5, a]); with no args it gives
        // com.x.Svc#run().
        String params = joinPoint.getArgs() != null && joinPoint.getArgs().length > 0 ? Arrays.toString(joinPoint.getArgs()) : "";
        return className + "#" + methodName + "(" + params + ")";
    }

}
