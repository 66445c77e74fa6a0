/*
 * Starts the Spring Boot application with Feign clients, service discovery, Swagger and AspectJ
 * proxies enabled, scanning this module's packages together with shared core packages. Once its
 * fields are injected, the init hook writes a start record through the logger service: it opens an
 * action with the configured version and at once closes it as executed. A failure while logging is
 * only written to the log.
 */
package ru.ixravik.delta.pped;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

import ru.ixravik.delta.pped.config.ApplicationProperties;
import ru.ixravik.delta.pped.service.logger.ActionStates;
import ru.ixravik.delta.pped.service.logger.LoggerAPIService;
import ru.ixravik.delta.pped.service.logger.PPEDActions;

import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * Core packages under ru.ixravik.xbrl.core are listed next to this module's own, so beans from
 * both are picked up.
 */
@SpringBootApplication
@ComponentScan(basePackages = { "ru.ixravik.xbrl.core.arelle", "ru.ixravik.xbrl.core.config", "ru.ixravik.xbrl.core.controller", "ru.ixravik.delta.pped.config",
    "ru.ixravik.delta.pped.controller", "ru.ixravik.delta.pped.model.converterDTO", "ru.ixravik.delta.pped.model.dto", "ru.ixravik.xbrl.core.model",
    "ru.ixravik.xbrl.core.repository", "ru.ixravik.xbrl.core.service.taxonomy", "ru.ixravik.xbrl.core.service.printtemplate", "ru.ixravik.delta.pped.repository",
    "ru.ixravik.xbrl.core.repository_main", "ru.ixravik.xbrl.core.service", "ru.ixravik.delta.pped.service", "ru.ixravik.delta.pped.utils", "ru.ixravik.delta.pped.log",
    "ru.ixravik.xbrl.core.exceptionHandler"})
@EnableFeignClients
@EnableDiscoveryClient
@EnableSwagger2
@EnableAspectJAutoProxy
public class PpedApplication {
    private static final Logger log = LoggerFactory.getLogger(PpedApplication.class);

    @Autowired
    private LoggerAPIService loggerAPIService;
    @Autowired
    ApplicationProperties applicationProperties;

    // Falls back to null when the property is absent; the value is only written to the log during
    // startup.
    @Value("${delta.security.authentication:#{null}}")
    private String auth;

    public static void main(String[] args) {

        SpringApplication.run(PpedApplication.class, args);
    }

    @PostConstruct
    private void init() {
        try {
            log.info("auth: {}", auth);
            // The returned operation id links the end record to this begin record, so it must be
            // passed to logActionEnd.
            long operId = loggerAPIService.logActionBegin(PPEDActions.PPED_START, PPEDActions.getExtName(), applicationProperties.getVersion());
            loggerAPIService.logActionEnd(operId, "Запуск расширения ППЭД выполнен.", ActionStates.EXECUTED.Id());
        } catch (Exception e) {
            log.error("Exception while install logger types actions:", e);
        }
    }


}
