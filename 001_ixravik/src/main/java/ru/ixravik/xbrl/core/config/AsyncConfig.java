/*
 * Declares two named thread pools that @Async methods select by bean name. "startChecking" has one
 * core thread, so with the default unbounded queue its tasks run one after another. "calculation"
 * gets one core thread per available processor, for example 8 on an eight-core machine.
 */
package ru.ixravik.xbrl.core.config;

import java.util.concurrent.Executor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Executors of the @Async methods: "startChecking" for the start-up check of the web socket,
 * "calculation" for the axis calculations.
 */
@Configuration
@EnableAsync
public class AsyncConfig {

    @Bean(name = "startChecking")
    public Executor startChecking() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(1);
        executor.setThreadNamePrefix("startChecking-");
        return executor;
    }

    @Bean(name = "calculation")
    public Executor calculation() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // The processor count is read once, when the bean is created.
        executor.setCorePoolSize(Runtime.getRuntime().availableProcessors());
        executor.setThreadNamePrefix("calculation-");
        return executor;
    }
}
