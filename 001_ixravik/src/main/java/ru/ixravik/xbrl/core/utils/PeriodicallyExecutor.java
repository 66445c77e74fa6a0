/*
 * Runs an action on one dedicated scheduler thread, first after one interval and then every
 * interval, until stop is called.
 */
package ru.ixravik.xbrl.core.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Класс выполняет заданное действие с указанным периодом в отдельном потоке
 */
public class PeriodicallyExecutor {

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private final ScheduledFuture<?> actionHandle;

    /**
     * @param intervalInSeconds период вызова
     * @param action            действие
     */
    public PeriodicallyExecutor(int intervalInSeconds, PeriodicallyExecutorAction action) {

        Runnable runnable = () -> action.execute();
        // Runs never overlap: a long run delays the next one, and an exception from the action
        // suppresses all later runs. The interval must be positive.
        this.actionHandle = scheduler.scheduleAtFixedRate(
                runnable, intervalInSeconds, intervalInSeconds, TimeUnit.SECONDS);
    }

    /**
     * Остановка
     */
    public void stop() {
        // Interrupts a run in progress; after shutdown the instance cannot be restarted.
        this.actionHandle.cancel(true);
        this.scheduler.shutdown();
    }

    @FunctionalInterface
    public interface PeriodicallyExecutorAction {
        /**
         * метод, выполняющий действие
         */
        void execute();
    }
}
