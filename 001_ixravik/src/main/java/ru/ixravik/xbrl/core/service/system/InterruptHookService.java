package ru.ixravik.xbrl.core.service.system;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

/**
 * Spring calls destroy() when the application context closes, so these shutdown messages are
 * logged once per application stop.
 */
@Component
public class InterruptHookService implements DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(InterruptHookService.class);

    @PersistenceContext(unitName = "cachePU")
    private EntityManager entityManager;

    @Override
    public void destroy() {
        // Without an injected 'cachePU' context only the final shutdown line is logged.
        if (entityManager != null) {
            log.info("Shutting down database 'cachePU'");
            entityManager.createNativeQuery("SHUTDOWN");
            log.info("Database 'cachePU' stopped successful");
        }
        log.info("------------------------------ Application is shutting down! -----------------------------------");
    }
}
