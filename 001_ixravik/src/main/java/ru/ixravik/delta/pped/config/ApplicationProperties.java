package ru.ixravik.delta.pped.config;

import java.util.Date;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.stereotype.Component;

/**
 * Name, version and build time of the application, filled by the build into application.yml.
 */
@Component
@ConfigurationProperties(prefix = "application")
@Data
public class ApplicationProperties {

    private String name;

    private String version;

    @DateTimeFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    private Date date;
}
