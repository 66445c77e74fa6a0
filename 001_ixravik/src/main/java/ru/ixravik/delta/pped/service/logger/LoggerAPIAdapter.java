/*
 * Declares a Feign HTTP client for the logger REST API on localhost at the port set by
 * delta.shell.port. Spring builds the implementation, and each method maps to one endpoint,
 * sending scalars as query parameters and lists or ActionEvents as JSON bodies. Feign throws on
 * connection or HTTP errors, and LoggerAPIServiceImpl catches these.
 */
package ru.ixravik.delta.pped.service.logger;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Адаптер для http запросов
 */
@FeignClient(url = "http://localhost:${delta.shell.port}/logger/api/", name = "LoggerAPI")
public interface LoggerAPIAdapter {

    /**
     * Sends the plugin's action descriptions as a JSON array, with the plugin id as a query
     * parameter.
     */
    @PutMapping(value = "/install-plugin-actions")
    @Deprecated
    void installPluginActions(@RequestParam("pluginId") String pluginId, @RequestBody List<LoggerActionInfo> loggerActionTypes);

    @PostMapping(value = "/uninstall-ext-actions")
    @Deprecated
    void uninstallPluginActions(@RequestParam("pluginId") String pluginId);

    @GetMapping(value = "/get-log-action-type-id")
    String getActionTypeById(@RequestParam(value = "id") Long id);

    /**
     * Opens a logged action and returns the action id that logActionEnd, logEvent and logEvents
     * then pass back.
     */
    @GetMapping(value = "/log-action-begin")
    Long logActionBegin(
            @RequestParam(value = "actionTypeId") String actionTypeId,
            @RequestParam(value = "extName") String extName,
            @RequestParam(value = "version") String version);

    /**
     * Closes an action opened by logActionBegin, recording a final message and a state id.
     */
    @PostMapping(value="/log-action-end")
    void logActionEnd(
            @RequestParam(value = "actionId") long actionId,
            @RequestParam(value = "msg") String msg,
            @RequestParam(value = "actionStateId") Integer actionStateId);

    @PostMapping(value="/log-event")
    void logEvent(
            @RequestParam(value = "actionId") long actionId,
            @RequestParam(value = "source") String source,
            @RequestParam(value = "msg") String msg,
            @RequestParam(value = "eventStateId") Integer eventStateId);

    /**
     * Sends many events in one POST body instead of one logEvent request for each.
     */
    @PostMapping(value="/log-events")
    void logEvents(@RequestBody ActionEvents actionEvents);

}
