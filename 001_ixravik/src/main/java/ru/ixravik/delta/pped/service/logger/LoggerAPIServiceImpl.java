/*
 * Wraps each LoggerAPIAdapter call in a try/catch so that logger failures are not rethrown.
 * Instead they go to the local SLF4J log and, where a value is expected, are replaced by null or
 * -1. The -1 from logActionBegin acts as a sentinel: logActionEnd, logEvent and logEvents check
 * for a negative action id and then log the message locally without calling the server. One failed
 * begin therefore turns the whole action into local-only logging.
 */
package ru.ixravik.delta.pped.service.logger;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LoggerAPIServiceImpl implements LoggerAPIService {
    private static final Logger log = LoggerFactory.getLogger(LoggerAPIServiceImpl.class);

    @Autowired
    LoggerAPIAdapter loggerAPIAdapter;

    @Override
    @Deprecated
    public void installPluginActions(String pluginId, List<LoggerActionInfo> loggerActionTypes) {
        try {
            loggerAPIAdapter.installPluginActions(pluginId, loggerActionTypes);
        } catch (Exception e) {
            log.warn("error installPluginActions: {}", e.getLocalizedMessage());
        }
    }

    @Override
    @Deprecated
    public void uninstallPluginActions(String pluginId) {
        try {
            loggerAPIAdapter.uninstallPluginActions(pluginId);
        } catch (Exception e) {
            log.warn("error uninstallPluginActions: {}", e.getLocalizedMessage());
        }
    }

    @Override
    public String getActionTypeById(Long id) {
        try {
            return loggerAPIAdapter.getActionTypeById(id);
        } catch (Exception e) {
            log.warn("error getActionTypeById: {}", e.getLocalizedMessage());
            // null tells the caller the type code could not be fetched, so callers must handle it.
            return null;
        }
    }

    @Override
    public Long logActionBegin(PPEDActions action, String extName, String version){
        try {
            return loggerAPIAdapter.logActionBegin(action.id(), extName, version);
        } catch (Exception e) {
            //дальнейшая обработка не нужна, логи писать некуда
            log.info("logActionBegin: {} ", action.getName());
            // Example: with the server down this returns -1L, and a later logActionEnd(-1, "done",
            // 3) only writes "logActionEnd: done" to the local log.
            return -1L;
        }
    }

    @Override
    public void logActionEnd(long actionId, String msg, Integer actionStateId) {
        // A negative id comes from a failed logActionBegin, so there is no server-side action to
        // close and the message is kept only locally.
        if (actionId < 0L) {
            log.info("logActionEnd: {}", msg);
            return;
        }
        try{
            loggerAPIAdapter.logActionEnd(actionId, msg, actionStateId);
        }catch (Exception e){
            //дальнейшая обработка не нужна, логи писать некуда
            log.info("logActionEnd: {}", msg);
        }

    }

    @Override
    public void logEvent(long actionId, String source, String msg, Integer eventStateId) {
        if (actionId < 0L) {
            log.info("logEvent: {}", msg);
            return;
        }

        try {
            loggerAPIAdapter.logEvent(actionId, source, msg, eventStateId);
        } catch (Exception e) {
            log.warn("error logEvent: {}", e.getLocalizedMessage());
        }
    }

    @Override
    public void logEvents(ActionEvents actionEvents) {
        // A null batch skips this check and goes to the adapter. A negative batch id means the
        // begin failed, so each event message is logged locally instead.
        if (actionEvents != null && actionEvents.getId() < 0L) {
            actionEvents.getLogEventExt().forEach(event -> log.info("logEvent: {}", event.getMsg()));
            return;
        }

        try {
            loggerAPIAdapter.logEvents(actionEvents);
        } catch (Exception e) {
            log.warn("error logEvents: {}", e.getLocalizedMessage());
        }
    }

}
