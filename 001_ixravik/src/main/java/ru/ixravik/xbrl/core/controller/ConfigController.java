/*
 * Endpoints under config for a liveness check and cache clearing, plus a startup notice over the
 * message broker and a method that stops the application.
 */
package ru.ixravik.xbrl.core.controller;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.xbrl.core.service.CacheManagementService;

@RestController
@RequestMapping("config")
public class ConfigController {

    private static final Logger log = LoggerFactory.getLogger(ConfigController.class);


    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    @Autowired
    private ApplicationContext appContext;

    @Autowired
    private CacheManagementService cacheManagementService;

    /**
     * Runs once when this bean is initialised and publishes true to /topic/backend-loaded, so
     * subscribed clients learn that the backend is up.
     */
    @PostConstruct
    private void postConstruct() {
        simpMessagingTemplate.convertAndSend("/topic/backend-loaded", true);
    }

    /**
     * Empty body: a 200 reply on its own shows that the server is answering.
     */
    @GetMapping("check-alive")
    public void checkAlive() {
    }

    /**
     * SpringApplication.exit closes the context and yields returnCode from the generator; that
     * code is not passed to System.exit here.
     */
    public void initiateShutdown(int returnCode) {
        SpringApplication.exit(appContext, new ExitCodeGenerator[]{() -> returnCode});
    }

    @Deprecated
    @GetMapping("clear-cache")
    public void clearCache() {
        cacheManagementService.clearCache();
    }
}
