/*
 * Thread that runs a process's work and carries the ProcessState describing it.
 */
package ru.ixravik.xbrl.converter.multitasking;

class ProcessThread extends Thread {

    private final ProcessState processState;

    public ProcessThread(Runnable target, String processDescription, String threadName) {
        super(target);
        // The id is already assigned by the super constructor, so both the thread name and the
        // state carry it.
        setName(threadName + " " + getId());
        processState = new ProcessState(getId(), processDescription, threadName);
    }

    public ProcessState getProcessState() {
        return processState;
    }
}
