/*
 * Holds the identity of one process thread, fixed at construction, and its progress percent, the
 * only mutable field.
 */
package ru.ixravik.xbrl.converter.multitasking;

public class ProcessState {

    private final String processDescription;
    private final String threadName;
    private final Long threadId;
    /**
     * Volatile because the worker thread writes it while request and listener threads read it;
     * this class sets no range on it.
     */
    private volatile double progressPercent = 0.0;

    public ProcessState(long threadId, String processDescription, String threadName) {
        this.threadId = threadId;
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

    public void setProgressPercent(double progressPercent) {
        this.progressPercent = progressPercent;
    }
}
