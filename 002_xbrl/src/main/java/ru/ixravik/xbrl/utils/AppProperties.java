package ru.ixravik.xbrl.utils;

import java.io.InputStream;
import java.util.Properties;

public class AppProperties {
    /**
     * The build's version, from application.properties beside this class (filled in by the build).
     */
    public static final String APP_VERSION = readVersion();

    private static String readVersion() {
        Properties props = new Properties();
        try (InputStream in = AppProperties.class.getResourceAsStream("application.properties")) {
            props.load(in);
        } catch (Exception ex) {
            return "unknown";
        }
        return props.getProperty("version");
    }
}
