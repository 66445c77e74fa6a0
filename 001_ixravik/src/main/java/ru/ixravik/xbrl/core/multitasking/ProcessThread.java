/*
 * Thread that runs a process's work and owns its ProcessState, tagged with this thread's id.
 */
package ru.ixravik.xbrl.core.multitasking;

class ProcessThread extends Thread {

    private final ProcessState processState;

    public ProcessThread(Runnable target, String processDescription, String threadName) {
        super(target);
        // For thread id 42, the name becomes the threadName followed by " 42".
        setName(threadName + " " + getId());
        processState = new ProcessState(getId(), processDescription, threadName);
    }

    public ProcessState getProcessState() {
        return processState;
    }

}
