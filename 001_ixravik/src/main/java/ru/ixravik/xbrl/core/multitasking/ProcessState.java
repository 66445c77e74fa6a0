/*
 * Holds what the UI shows about one process: a fixed description, name and thread id, plus a
 * volatile progress value. The worker thread writes the progress and other threads read it, and
 * volatile lets those readers see the latest value.
 */
package ru.ixravik.xbrl.core.multitasking;

public class ProcessState {

    /**
     * Описание процесса на русском языке, чтобы пользователи понимали
     */
    private final String processDescription;

    /**
     * Имя процесса на английском
     */
    private final String threadName;

    /**
     * Уникальный идентификатор процесса
     */
    private final Long threadId;

    /**
     * Прогресс выполнения
     */
    private volatile double progressPercent = 0.0;

    /**
     * The id is the Java thread id from ProcessThread; it is boxed into a Long, which
     * ProcessService compares with equals.
     */
    public ProcessState(long id, String processDescription, String threadName) {
        this.threadId = id;
        this.processDescription = processDescription;
        this.threadName = threadName;
    }

    public String getProcessDescription() {
        return processDescription;
    }

    public String getThreadName() {
        return threadName;
    }

    public Long getThreadId() {
        return threadId;
    }

    public double getProgressPercent() {
        return progressPercent;
    }

    public void setProgressPercent(final double progressPercent) {
        this.progressPercent = progressPercent;
    }

}
