/*
 * Supplies two shared web beans: a custom ErrorAttributes used for error responses, and a
 * multipart resolver whose encoding and upload limit come from PpedProperties. Scheduling is
 * switched on here for the whole context.
 */
package ru.ixravik.xbrl.core.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

import ru.ixravik.delta.pped.config.PpedProperties;

/**
 * Общая конфигурация спринга
 *
 */
@Configuration
@EnableScheduling
public class SpringConfig {



    private PpedProperties ppedProperties;

    @Autowired
    public void setMultipartProperties(PpedProperties ppedProperties) {
        this.ppedProperties = ppedProperties;
    }

    @Bean
    public ErrorAttributes errorAttributes() {
        return new CustomErrorAttributes();
    }

    @Bean
    public CommonsMultipartResolver multipartResolver() {
        CommonsMultipartResolver commonsMultipartResolver = new CommonsMultipartResolver();
        commonsMultipartResolver.setDefaultEncoding(ppedProperties.getMultipart().getEncoding());
        // The configured size is turned into a plain byte count, which is the unit the resolver's
        // upload limit uses.
        commonsMultipartResolver.setMaxUploadSize(ppedProperties.getMultipart().getMaxSize().toBytes());
        return commonsMultipartResolver;
    }
}
