/*
 * Turns on AspectJ-style proxying and registers the auto-log aspect as a bean, handing it the
 * logger API service and application properties that Spring injects into the factory method.
 */
package ru.ixravik.delta.pped.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

import ru.ixravik.delta.pped.log.AutoLogAspect;
import ru.ixravik.delta.pped.service.logger.LoggerAPIService;

@Configuration
@EnableAspectJAutoProxy
public class AspectConfig {

    @Bean
    public AutoLogAspect autoLogAspect(LoggerAPIService loggerAPIService, ApplicationProperties applicationProperties) {
        return new AutoLogAspect(loggerAPIService, applicationProperties);
    }
}
