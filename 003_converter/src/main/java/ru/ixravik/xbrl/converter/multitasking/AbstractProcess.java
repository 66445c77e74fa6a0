/*
 * Runs a subclass's performOperations on its own daemon ProcessThread and exposes that thread's
 * ProcessState for progress reporting. It publishes a ProcessEvent through the Spring publisher
 * whenever the subclass calls notifyProcessStateChanged. start must come first: it creates the
 * thread once, starts it and registers the process with ProcessService. Before that,
 * getProcessState, the progress accessors and stop throw UnsupportedOperationException.
 */
package ru.ixravik.xbrl.converter.multitasking;

import org.springframework.context.ApplicationEventPublisher;

public abstract class AbstractProcess {

    /**
     * Null until start assigns it; the null check is how the other methods tell whether the
     * process was started.
     */
    protected ProcessThread workingThread;

    private ApplicationEventPublisher applicationEventPublisher;

    public AbstractProcess(ApplicationEventPublisher applicationEventPublisher) {

        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Краткое описание процесса
     */
    protected abstract String getProcessDescription();

    /**
     * Имя потока, в котором выполняется процесс
     */
    protected abstract String getThreadName();

    protected abstract void performOperations();

    public ProcessState getProcessState() {
        if (workingThread == null) {
            throw new UnsupportedOperationException("process not started");
        }
        return workingThread.getProcessState();
    }

    /**
     * Разослать событие об изменении состояния процесса
     */
    protected void notifyProcessStateChanged() {
        ProcessEvent processEvent = new ProcessEvent(this);
        applicationEventPublisher.publishEvent(processEvent);
    }

    public void start() {
        if (workingThread != null) {
            throw new UnsupportedOperationException("thread already created");
        }
        // The description and name are read from the subclass at this point, so they must be ready
        // before start; the method reference runs performOperations on the new thread, not the
        // caller's.
        workingThread = new ProcessThread(this::performOperations, getProcessDescription(), getThreadName());
        workingThread.setDaemon(true);
        workingThread.start();
        // Registration follows the thread start, so the process appears in ProcessService's list
        // only once its thread exists.
        ProcessService.registerProcess(this);
    }

    public void stop() {
        if (workingThread == null) {
            throw new UnsupportedOperationException("process not started");
        }
        // The wait runs on a helper daemon thread, so stop returns to the caller at once.
        Thread stoppingThread = new Thread(() ->{
            workingThread.interrupt();
            // Polls every 100 ms until the worker has ended, ignoring interrupts of the helper
            // itself.
            while (workingThread.isAlive()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            // The process leaves the registry only after its worker has died, so a stopping
            // process is still listed until then.
            ProcessService.unregisterProcess(this);
        });
        stoppingThread.setDaemon(true);
        stoppingThread.start();
    }

    /**
     * Both progress accessors go through getProcessState, so they also throw before start.
     */
    protected double getProgressPercent() {
        return getProcessState().getProgressPercent();
    }

    protected void setProgressPercent(double progressPercent) {
        getProcessState().setProgressPercent(progressPercent);
    }
}
