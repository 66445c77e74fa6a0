package ru.ixravik.delta.pped.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Name and version of the application, filled by the build into application.yml.
 */
@Component
@ConfigurationProperties(prefix = "application")
@Data
public class ApplicationProperties {

    private String name;

    private String version;
}
