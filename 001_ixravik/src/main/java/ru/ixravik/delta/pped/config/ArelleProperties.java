/*
 * Binds settings under the arelle prefix: paths for the executable and diff tool, a logs storage
 * location, and nested options for sending logs over a socket.
 */
package ru.ixravik.delta.pped.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

import ru.ixravik.xbrl.core.utils.FileUtils;

@Component
@ConfigurationProperties(prefix = "arelle")
@Data
public class ArelleProperties {

    private String exePath;

    private String diffPath;

    private String logsStorage;

    private Logs logs;

    /**
     * Returns whatever FileUtils.mkDirs yields for the raw field, not the field itself, on each
     * call.
     */
    public String getLogsStorage() {
        return FileUtils.mkDirs(logsStorage);
    }

    public String getArelleExePath() {
        String fullPath = exePath;
        return fullPath;
    }

    @Data
    public static class Logs {
        private boolean overSocket;
        private int socketPort;
    }
}
