/*
 * Interface that callers log through, in place of the HTTP adapter, so that they are not exposed
 * to transport failures.
 */
package ru.ixravik.delta.pped.service.logger;

import java.util.List;

/**
 * Сервис для логгирования действий
 * */
public interface LoggerAPIService {

    /** Установка действий */
    void installPluginActions(String pluginId, List<LoggerActionInfo> loggerActionTypes);

    void uninstallPluginActions(String pluginId);

    /** Возвращает код действия */
    String getActionTypeById(Long id);

    /**
     * Takes a PPEDActions constant rather than a raw type id; the implementation sends its id() to
     * the server.
     */
    Long logActionBegin(PPEDActions ppedActions, String extName, String version);

    void logActionEnd(long actionId, String msg, Integer actionStateId);

    void logEvent(long actionId, String source, String msg, Integer eventStateId);

    /** Добавление списка событий */
    void logEvents(ActionEvents actionEvents);

}
