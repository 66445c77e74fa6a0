package ru.ixravik.xbrl.core.config;

import org.springframework.boot.web.servlet.error.DefaultErrorAttributes;

/**
 * Error attributes of the service (SpringConfig): the default set of Spring Boot.
 */
public class CustomErrorAttributes extends DefaultErrorAttributes {
}
