/*
 * Runs a unit of work on a background daemon thread and exposes its progress and a way to stop it.
 * start wraps the subclass's performOperations in a ProcessThread, whose ProcessState carries the
 * progress, and registers the process with ProcessService. The work updates progress through
 * setProgressPercent and announces it via notifyProcessStateChanged. Every access to the state
 * needs start to have run first.
 */
package ru.ixravik.xbrl.core.multitasking;

import org.springframework.context.ApplicationEventPublisher;

public abstract class AbstractProcess {

    /**
     * Null until start is called, so every state accessor throws UnsupportedOperationException
     * before then; start also uses it to refuse a second start.
     */
    protected ProcessThread workingThread;

    private ApplicationEventPublisher applicationEventPublisher;

    public AbstractProcess(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Получить текущее состояние процесса, чтобы показать на UI
     */
    public ProcessState getProcessState() {
        if (workingThread == null) {
            throw new UnsupportedOperationException("process not started");
        }
        return workingThread.getProcessState();
    }

    /**
     * Описание процесса, для показа пользователям
     */
    abstract protected String getProcessDescription();

    /**
     * Технологическое имя процесса (для отладки, мониторинга)
     */
    abstract protected String getThreadName();

    /**
     * Выполнить работу
     */
    abstract protected void performOperations();

    /**
     * Сообщить об изменении состояния процесса
     */
    protected void notifyProcessStateChanged() {
        ProcessEvent processEvent = new ProcessEvent(this);
        applicationEventPublisher.publishEvent(processEvent);
    }

    public void start() {
        if (workingThread != null) {
            throw new UnsupportedOperationException("thread already created");
        }
        workingThread = new ProcessThread(this::performOperations, getProcessDescription(), getThreadName());
        workingThread.setDaemon(true);
        workingThread.start();
        ProcessService.registerProcess(this);
    }

    public void stop() {
        if (workingThread == null) {
            throw new UnsupportedOperationException("process not started");
        }
        // The wait runs on a separate daemon thread so the caller returns at once. That thread
        // polls every 100 ms and ignores its own interrupts until the worker has ended, and only
        // then unregisters the process.
        Thread stoppingThread = new Thread(() -> {
            workingThread.interrupt();
            while (workingThread.isAlive()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {
                }
            }
            ProcessService.unregisterProcess(this);
        });
        stoppingThread.setDaemon(true);
        stoppingThread.start();
    }

    protected double getProgressPercent() {
        return getProcessState().getProgressPercent();
    }

    protected void setProgressPercent(double progressPercent) {
        getProcessState().setProgressPercent(progressPercent);
    }
}
