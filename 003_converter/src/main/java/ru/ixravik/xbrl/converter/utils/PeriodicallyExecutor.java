/*
 * Runs an action on one background thread, first after one interval and then every interval, until
 * stop cancels it, interrupting any run in progress, and shuts the thread down.
 */
package ru.ixravik.xbrl.converter.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PeriodicallyExecutor {

	private final ScheduledExecutorService scheduler;
	
	private final ScheduledFuture<?> actionHandle;
	
	public PeriodicallyExecutor(int intervalInSeconds, PeriodicallyExecutorAction action) {
		scheduler = Executors.newScheduledThreadPool(1);
		
        final Runnable runnable = () -> action.execute();
        
        // If the action throws, all later runs stop.
        actionHandle = scheduler.scheduleAtFixedRate(runnable, intervalInSeconds, intervalInSeconds, TimeUnit.SECONDS);
	}
	
	public void stop() {
		actionHandle.cancel(true);
		scheduler.shutdown();
	}
	
	@FunctionalInterface
	public interface PeriodicallyExecutorAction {
		
		void execute();
	}
}
