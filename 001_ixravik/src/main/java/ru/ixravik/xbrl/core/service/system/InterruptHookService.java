package ru.ixravik.xbrl.core.service.system;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Spring calls destroy() when the application context closes, so these shutdown messages are
 * logged once per application stop.
 */
@Component
public class InterruptHookService implements DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(InterruptHookService.class);

    // The 'cachePU' database. SHUTDOWN goes through JDBC, as a JPA update query needs a transaction.
    @Autowired(required = false)
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    public void destroy() {
        // Without an injected 'cachePU' database only the final shutdown line is logged.
        if (jdbcTemplate != null) {
            log.info("Shutting down database 'cachePU'");
            jdbcTemplate.getJdbcTemplate().execute("SHUTDOWN");
            log.info("Database 'cachePU' stopped successful");
        }
        log.info("------------------------------ Application is shutting down! -----------------------------------");
    }
}
